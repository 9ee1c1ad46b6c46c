/*
 * Queries a WMS server for the features under one map pixel and hands them, parsed from GeoJSON,
 * to a listener. The caller supplies the service URL, layer name, pixel coordinates and tile
 * bounding box as strings. doInBackground sends a GetFeatureInfo request and stores the parsed
 * collection; onPostExecute closes the optional progress dialog and always calls the listener. The
 * request field is shared with the dialog's dismiss handler, so closing the dialog cancels the
 * call.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.content.Context;
import android.os.AsyncTask;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.ANResponse;
import com.carto.geometry.FeatureCollection;
import com.carto.geometry.GeoJSONGeometryReader;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;

import org.json.JSONObject;

public class FeatureInfoTask extends AsyncTask<Void, Void, Void> {

    private final FeatureInfoListener listener;
    private final DialogProgressView progressView;

    private final String url;
    private final String bbox;
    private final String pixelX;
    private final String pixelY;
    private final String layerName;

    private ANRequest request;
    /**
     * Remains null when the request fails, the result is not JSON or parsing throws; the listener
     * then receives null.
     */
    private FeatureCollection features;

    public FeatureInfoTask(Context context, String url, String layerName, String pixelX, String pixelY,
                           String bbox, FeatureInfoListener listener) {
        this.url = url;
        this.layerName = layerName;
        this.pixelX = pixelX;
        this.pixelY = pixelY;
        this.bbox = bbox;
        this.listener = listener;

        if (context != null) {
            progressView = new DialogProgressView(context);
            progressView.setTitleText(context.getString(R.string.dialog_loading));
            progressView.setCancelable(true);
            // Before doInBackground has built the request, dismissing only closes the dialog.
            progressView.setDismissListener(v -> {
                if (request != null) request.cancel(true);
                progressView.dismiss();
            });
        } else progressView = null;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The request describes a 256 by 256 pixel image covering bbox in EPSG:3857 coordinates,
        // so X and Y are pixel positions within that tile, from 0 to 255. The same layer is both
        // drawn and queried, and at most 10 features are requested.
        request = AndroidNetworking.get(url)
                .addQueryParameter("SERVICE", "WMS")
                .addQueryParameter("VERSION", "1.1.1")
                .addQueryParameter("REQUEST", "GetFeatureInfo")
                .addQueryParameter("STYLES", "")
                .addQueryParameter("SRS", "EPSG:3857")
                .addQueryParameter("WIDTH", "256")
                .addQueryParameter("HEIGHT", "256")
                .addQueryParameter("FEATURE_COUNT", "10")
                .addQueryParameter("LAYERS", layerName)
                .addQueryParameter("QUERY_LAYERS", layerName)
                .addQueryParameter("X", pixelX).addQueryParameter("Y", pixelY)
                .addQueryParameter("BBOX", bbox)
                .addQueryParameter("INFO_FORMAT", "application/json")
                .addQueryParameter("EXCEPTIONS", "application/json")
                .build();

        ANResponse<JSONObject> response = request.executeForJSONObject();
        if (response != null && response.isSuccess()) {
            Object calc = response.getResult();
            if (calc instanceof JSONObject) {
                try {
                    GeoJSONGeometryReader reader = new GeoJSONGeometryReader();
                    // The JSON result is turned back into text because the reader parses a GeoJSON
                    // string.
                    features = reader.readFeatureCollection(calc.toString());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (progressView != null) progressView.dismiss();
        // layerName is passed back so a caller running several queries can tell the answers apart.
        if (listener != null) listener.onFeatureInfoFinished(layerName, features);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (progressView != null) progressView.show();
    }

    public interface FeatureInfoListener {
        void onFeatureInfoFinished(String name, FeatureCollection features);
    }
}
