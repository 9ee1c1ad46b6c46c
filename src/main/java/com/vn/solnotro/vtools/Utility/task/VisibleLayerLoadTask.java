/*
 * Fills each vector layer that was set with its visible records from the database on a background
 * thread, shows an optional progress dialog meanwhile, and tells a listener which layer kinds were
 * loaded. Callers must set layers, listener and dialog through the setters and
 * createProgressDialog before execute, since doInBackground reads those fields. A layer left null
 * is skipped and its flag stays false. The flags are written in doInBackground and read in
 * onPostExecute, which dismisses the dialog before calling the listener.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.content.Context;
import android.os.AsyncTask;

import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoTracklog;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoWaypoint;
import com.vn.solnotro.vtools.Layer.Point.PointVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Polygon.PolygonVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Polyline.PolylineVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Tracklog.TracklogVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Waypoint.WaypointVectorLayerCustom;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;

public class VisibleLayerLoadTask extends AsyncTask<Void, Void, Void> {
    private PointVectorLayerCustom pointLayer;
    private PolygonVectorLayerCustom polygonLayer;
    private PolylineVectorLayerCustom polylineLayer;
    private TracklogVectorLayerCustom tracklogLayer;
    private WaypointVectorLayerCustom waypointLayer;
    private DialogProgressView progressDialog;
    private VisibleLayerLoadListener listener;
    /**
     * Each flag turns true only after its layer was non-null and its onUpdateFromDatabase call
     * returned, so the listener can tell which kinds were refreshed.
     */
    private boolean waypointsLoaded = false;
    private boolean pointsLoaded = false;
    private boolean polylinesLoaded = false;
    private boolean polygonsLoaded = false;
    private boolean tracklogsLoaded = false;

    @Override
    protected Void doInBackground(Void... voids) {
        // Load visible geo waypoints
        if (waypointLayer != null) {
            // Layers load in a fixed order: waypoints, points, polylines, polygons, tracklogs.
            // Each step uses a fresh controller and passes its visible list straight to the layer
            // on the worker thread.
            waypointLayer.onUpdateFromDatabase(new ControlGeoWaypoint().geoWaypointVisibleList());
            waypointsLoaded = true;
        }
        // Load visible geo points
        if (pointLayer != null) {
            pointLayer.onUpdateFromDatabase(new ControlGeoPoint().geoPointVisibleList());
            pointsLoaded = true;
        }
        // Load visible geo polylines
        if (polylineLayer != null) {
            polylineLayer.onUpdateFromDatabase(new ControlGeoPolyline().geoPolylineVisibleList());
            polylinesLoaded = true;
        }
        // Load visible geo polygons
        if (polygonLayer != null) {
            polygonLayer.onUpdateFromDatabase(new ControlGeoPolygon().geoPolygonVisibleList());
            polygonsLoaded = true;
        }
        // Load visible geo tracklogs
        if (tracklogLayer != null) {
            tracklogLayer.onUpdateFromDatabase(new ControlGeoTracklog().geoTracklogVisibleList());
            tracklogsLoaded = true;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The dialog exists only if createProgressDialog was called before execute.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (listener != null) {
            listener.onLoadFinished(waypointsLoaded, pointsLoaded, polylinesLoaded, polygonsLoaded, tracklogsLoaded);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressDialog != null) {
            // Shown on the UI thread before the background work starts.
            progressDialog.show();
        }
    }

    public void setListener(VisibleLayerLoadListener listener) {
        this.listener = listener;
    }

    public void setPointLayer(PointVectorLayerCustom pointLayer) {
        this.pointLayer = pointLayer;
    }

    public void setPolygonLayer(PolygonVectorLayerCustom polygonLayer) {
        this.polygonLayer = polygonLayer;
    }

    public void setPolylineLayer(PolylineVectorLayerCustom polylineLayer) {
        this.polylineLayer = polylineLayer;
    }

    /**
     * Must be called before execute to take effect; the title comes from the dialog_loading string
     * resource.
     */
    public void createProgressDialog(Context context){
        progressDialog = new DialogProgressView(context);
        progressDialog.setTitleText(context.getString(R.string.dialog_loading));
    }

    public void setTracklogLayer(TracklogVectorLayerCustom tracklogLayer) {
        this.tracklogLayer = tracklogLayer;
    }

    public void setWaypointLayer(WaypointVectorLayerCustom waypointLayer) {
        this.waypointLayer = waypointLayer;
    }

    public interface VisibleLayerLoadListener {
        /**
         * Flags arrive in the same order as the loading steps; a false one means that layer was
         * never set.
         */
        void onLoadFinished(boolean waypointsLoaded, boolean pointsLoaded, boolean polylinesLoaded, boolean polygonsLoaded, boolean tracklogsLoaded);
    }
}
