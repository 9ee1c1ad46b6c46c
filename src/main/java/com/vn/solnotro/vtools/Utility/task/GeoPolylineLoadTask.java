/*
 * Fetches every stored polyline on a background thread and delivers the list together with the
 * controller that produced it. AsyncTask runs onPreExecute, then doInBackground, then
 * onPostExecute. A non-null callback therefore hears onPolylineLoadStarted on the UI thread before
 * onPolylinesLoaded. The controller is created inside doInBackground, so both its construction and
 * the full-list query stay off the main thread.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.os.AsyncTask;

import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;

import java.util.List;

public class GeoPolylineLoadTask extends AsyncTask<Void, Void, Void> {
    private final GeoPolylineCallback callback;
    private List<GeoPolyline> geoPolylines;
    private ControlGeoPolyline controlGeoPolyline;

    public GeoPolylineLoadTask(GeoPolylineCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        controlGeoPolyline = new ControlGeoPolyline();
        geoPolylines = controlGeoPolyline.geoPolylineAllList();
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        if (callback != null) {
            callback.onPolylinesLoaded(geoPolylines,controlGeoPolyline);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (callback != null) {
            callback.onPolylineLoadStarted();
        }
    }

    public interface GeoPolylineCallback{
        void onPolylinesLoaded(List<GeoPolyline> geoPolylines, ControlGeoPolyline controlGeoPolyline);

        void onPolylineLoadStarted();
    }
}
