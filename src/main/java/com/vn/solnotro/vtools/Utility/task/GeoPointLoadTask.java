/*
 * Loads every GeoPoint through a new ControlGeoPoint off the UI thread, then hands the list and
 * that same controller to the listener. AsyncTask fixes the order: onPreExecute signals the start
 * on the UI thread, doInBackground fills the two fields, and onPostExecute reads them on the UI
 * thread after the background work ends.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.os.AsyncTask;

import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Models.GeoPoint;

import java.util.List;

public class GeoPointLoadTask extends AsyncTask<Void, Void, Void> {

    /**
     * May be null; both callbacks are then skipped and the loaded list is dropped.
     */
    private final GeoPointLoadListener listener;
    private ControlGeoPoint controller;
    private List<GeoPoint> geoPoints;

    public interface GeoPointLoadListener {
        void onGeoPointLoadStarted();
        void onLoadFinished(List<GeoPoint> pointList, ControlGeoPoint controlGeoPoint);
    }

    public GeoPointLoadTask(GeoPointLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... param) {
        // Created on the background thread next to the query and returned with the list.
        controller = new ControlGeoPoint();
        geoPoints = controller.geoPointAllList();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (listener != null) {
            listener.onLoadFinished(geoPoints, controller);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onGeoPointLoadStarted();
        }
    }
}
