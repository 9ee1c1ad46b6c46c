/*
 * Loads all stored waypoints on a worker thread and passes them, together with the controller that
 * loaded them, to a listener on the UI thread.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.os.AsyncTask;

import com.vn.solnotro.vtools.Database.Controllers.ControlGeoWaypoint;
import com.vn.solnotro.vtools.Database.Models.GeoWaypoint;

import java.util.List;

public class WaypointsLoadTask extends AsyncTask<Void, Void, Void> {

    private final WaypointsListener listener;

    private List<GeoWaypoint> waypoints;
    private ControlGeoWaypoint control;

    public WaypointsLoadTask(WaypointsListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The controller is created off the UI thread and handed on together with the list it
        // produced.
        control = new ControlGeoWaypoint();
        waypoints = control.geoWaypointAllList();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // waypoints is whatever the controller returned; this code does not check it for null.
        if (listener != null) listener.onWaypointsLoaded(waypoints, control);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (listener != null) listener.onWaypointsLoadStarted();
    }

    public interface WaypointsListener {
        void onWaypointsLoadStarted();
        void onWaypointsLoaded(List<GeoWaypoint> waypoints, ControlGeoWaypoint control);
    }
}
