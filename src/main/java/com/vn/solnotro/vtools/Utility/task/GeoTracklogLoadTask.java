/*
 * Fetches every stored tracklog on a background thread and delivers the list together with the
 * controller that produced it. AsyncTask runs onPreExecute, then doInBackground, then
 * onPostExecute. A non-null callback therefore hears onTracklogLoadStarted on the UI thread before
 * onTracklogsLoaded. The controller is created inside doInBackground, so both its construction and
 * the full-list query stay off the main thread.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.os.AsyncTask;

import com.vn.solnotro.vtools.Database.Controllers.ControlGeoTracklog;
import com.vn.solnotro.vtools.Database.Models.GeoTracklog;

import java.util.List;

public class GeoTracklogLoadTask extends AsyncTask<Void, Void, Void> {
    private final GeoTracklogCallback callback;
    private List<GeoTracklog> geoTracklogs;
    private ControlGeoTracklog controlGeoTracklog;

    public GeoTracklogLoadTask(GeoTracklogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        controlGeoTracklog = new ControlGeoTracklog();
        geoTracklogs = controlGeoTracklog.geoTracklogAllList();
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        if (callback != null) {
            callback.onTracklogsLoaded(geoTracklogs, controlGeoTracklog);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (callback != null) {
            callback.onTracklogLoadStarted();
        }
    }

    public interface GeoTracklogCallback{
        void onTracklogsLoaded(List<GeoTracklog> geoTracklogs, ControlGeoTracklog controlGeoTracklog);

        void onTracklogLoadStarted();
    }
}
