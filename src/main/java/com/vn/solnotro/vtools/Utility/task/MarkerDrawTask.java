/*
 * Rebuilds two EXIF marker layers, one of geotag markers and one of thumbnail markers, from a list
 * of items on a worker thread, shows percent progress in an optional dialog, and may then move the
 * map. doInBackground clears both layers, adds each item to both and only then draws them.
 * onPostExecute closes the dialog and applies the zoom flags. showProgress, setZoomToMain and
 * setZoomToSingle must be called before execute.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.content.Context;
import android.os.AsyncTask;

import com.vn.solnotro.vtools.Layer.Exif.ExifItem;
import com.vn.solnotro.vtools.Layer.Exif.ExifVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;
import com.vn.solnotro.vtools.Utility.LatLng;

import java.util.ArrayList;

public class MarkerDrawTask extends AsyncTask<Void, Integer, Void> {

    private final ArrayList<ExifItem> items;
    private final ExifVectorLayerCustom geotagLayer;
    private final ExifVectorLayerCustom thumbnailLayer;

    private DialogProgressView progressView;
    private boolean zoomToMain;
    private boolean zoomToSingle;

    public MarkerDrawTask(ArrayList<ExifItem> items, ExifVectorLayerCustom geotagLayer,
                          ExifVectorLayerCustom thumbnailLayer) {
        this.items = items;
        this.geotagLayer = geotagLayer;
        this.thumbnailLayer = thumbnailLayer;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Old markers are cleared first, so each run shows only the given items.
        geotagLayer.clearMarkerGeotag();
        thumbnailLayer.clearMarkerThumbnail();

        // A lone 0, sent before any item is added, puts the dialog into indeterminate mode and
        // hides the detail text.
        publishProgress(0);

        int total = items.size();
        int count = 0;
        // An empty list skips the loop, so total is never zero in the division below.
        for (ExifItem item : items) {
            geotagLayer.addMarkerGeotag(item);
            thumbnailLayer.addMarkerThumbnail(item);

            count++;
            // Sends a whole-number percentage plus count and total for the detail line, e.g. item
            // 3 of 8 gives 37 and "3 / 8".
            publishProgress(count * 100 / total, count, total);
        }

        // Drawing happens once, after all markers are added, not once per item.
        geotagLayer.drawMarkerGeotag();
        thumbnailLayer.drawMarkerThumbnail();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (progressView != null) progressView.dismiss();
        // Zooms to the main element when that flag is set. Otherwise a lone item gets centred
        // when single zoom is enabled.
        if (zoomToMain) geotagLayer.zoomToMainElement();
        else if (zoomToSingle && items.size() == 1) {
            ExifItem item = items.get(0);
            MapViewCustom mapView = geotagLayer.getMapView();
            // Below zoom 18 the map zooms in to 18; at 18 or above it only recentres and keeps the
            // current closer zoom.
            if (mapView.getZoom() < 18) {
                mapView.getMapManager().moveToLatLngWithZoom(new LatLng(item.getLat(), item.getLng()), 18);
            } else mapView.getMapManager().moveToLatLng(new LatLng(item.getLat(), item.getLng()));
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        if (progressView != null && values != null && values.length > 0) {
            int progress = values[0];
            if (progress > 0) {
                progressView.setPercentText(progress + "%");
                progressView.setCpbIndeterminateMode(false);
            } else progressView.setCpbIndeterminateMode(true);
            progressView.setCpbProgress(progress);

            // Only the per-item calls carry three values; the initial call carries one.
            if (values.length > 2) progressView.setDetailText(values[1] + " / " + values[2]);
            else progressView.setHideDetailText();
        }
    }

    public void setZoomToSingle(boolean singleEnable) {
        zoomToSingle = singleEnable;
    }

    public void showProgress(Context context) {
        progressView = new DialogProgressView(context);
        progressView.setTitleText(context.getString(R.string.dialog_loading));
    }

    public void setZoomToMain(boolean mainEnable) {
        zoomToMain = mainEnable;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (progressView != null) progressView.show();
    }
}
