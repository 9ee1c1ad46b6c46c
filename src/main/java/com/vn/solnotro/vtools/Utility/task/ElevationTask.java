/*
 * Fetches the ground elevation of one point from a web elevation service on a worker thread and
 * reports it to a listener on the UI thread. The constructor builds an optional cancelable
 * progress dialog, onPreExecute shows it, and doInBackground stores its outcome in elevation and
 * error. onPostExecute then dismisses the dialog and calls exactly one of the two listener
 * methods. The request field is shared between the worker and the dialog's dismiss handler, so
 * dismissing the dialog can cancel the call in flight.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.content.Context;
import android.os.AsyncTask;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.ANResponse;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;
import com.vn.solnotro.vtools.Utility.LatLng;

import org.json.JSONObject;

public class ElevationTask extends AsyncTask<Void, Void, Void> {

    private final DialogProgressView progressView;
    private final ElevationListener listener;
    private final LatLng location;

    /**
     * Stays 0 unless the JSON path in doInBackground is read successfully.
     */
    private double elevation;
    private ANRequest request;
    private boolean error;

    public ElevationTask(Context context, LatLng location, ElevationListener listener) {
        this.location = location;
        this.listener = listener;

        elevation = 0;
        error = false;

        if (context != null) {
            progressView = new DialogProgressView(context);
            progressView.setTitleText(context.getString(R.string.dialog_loading));
            progressView.setCancelable(true);
            // Dismissing the dialog cancels the request only if doInBackground has already built
            // it; before that, request is still null and only the dialog closes.
            progressView.setDismissListener(v -> {
                if (request != null) request.cancel(true);
                progressView.dismiss();
            });
        } else progressView = null;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The points parameter is "lat,lng", e.g. 10.5,106.7 for a point at latitude 10.5 and
        // longitude 106.7.
        request = AndroidNetworking.get("http://dev.virtualearth.net/REST/v1/Elevation/List")
                .addQueryParameter("key", "YOUR_BING_MAPS_KEY")
                .addQueryParameter("points", location.getLat() + "," + location.getLng())
                .build();

        // Blocking call, allowed here because doInBackground runs off the UI thread.
        ANResponse<JSONObject> response = request.executeForJSONObject();
        if (response != null && response.isSuccess()) {
            Object calc = response.getResult();
            if (calc instanceof JSONObject) {
                try {
                    // Reads resourceSets[0].resources[0].elevations[0]; a missing key, an empty
                    // array or a non-numeric value throws and sets error.
                    elevation = ((JSONObject) calc)
                            .getJSONArray("resourceSets").getJSONObject(0)
                            .getJSONArray("resources").getJSONObject(0)
                            .getJSONArray("elevations").getDouble(0);
                } catch (Throwable e) {
                    error = true;
                }
            }
        } else error = true;
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (progressView != null) progressView.dismiss();
        if (listener != null) {
            // error is set on a failed or absent response, or on a parse failure.
            if (error) listener.onElevationGetError();
            else listener.onElevationGetFinished(elevation);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (progressView != null) progressView.show();
    }

    public interface ElevationListener {
        void onElevationGetFinished(double elevation);
        void onElevationGetError();
    }
}
