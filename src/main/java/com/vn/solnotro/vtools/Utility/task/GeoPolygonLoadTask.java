/*
 * Loads every GeoPolygon off the UI thread through a ControlGeoPolygon built in the background,
 * then passes the list and controller to the listener. AsyncTask runs onPreExecute, then
 * doInBackground, then onPostExecute. The two fields carry the result from the background step to
 * the last one.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.os.AsyncTask;

import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon;

import java.util.List;

public class GeoPolygonLoadTask extends AsyncTask<Void, Void, Void> {

    /**
     * Nullable: with no listener the task still runs the query but reports nothing, not even the
     * start.
     */
    private final GeoPolygonLoadListener listener;
    private ControlGeoPolygon controller;
    private List<GeoPolygon> geoPolygons;

    public interface GeoPolygonLoadListener {
        void onGeoPolygonLoadStarted();
        void onLoadFinished(List<GeoPolygon> polygonList, ControlGeoPolygon controlGeoPolygon);
    }

    public GeoPolygonLoadTask(GeoPolygonLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... param) {
        controller = new ControlGeoPolygon();
        geoPolygons = controller.geoPolygonAllList();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (listener != null) {
            listener.onLoadFinished(geoPolygons, controller);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onGeoPolygonLoadStarted();
        }
    }
}
