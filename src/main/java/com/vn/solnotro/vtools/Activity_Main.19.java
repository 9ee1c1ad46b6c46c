package com.vn.solnotro.vtools;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.geometry.Geometry;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.github.nisrulz.sensey.ShakeDetector;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jkb.slidemenu.OnSlideChangedListener;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoTracklog;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoWaypoint;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;
import com.vn.solnotro.vtools.Database.Models.GeoTracklog;
import com.vn.solnotro.vtools.Database.Models.GeoWaypoint;
import com.vn.solnotro.vtools.Database.Views.PolygonAdapter;
import com.vn.solnotro.vtools.Database.Views.PolylineAdapter;
import com.vn.solnotro.vtools.Database.Views.TracklogAdapter;
import com.vn.solnotro.vtools.Database.Views.WaypointAdapter;
import com.vn.solnotro.vtools.Layer.Editable.EditableVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Point.PointVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Polygon.PolygonVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Polyline.PolylineVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Popup.PopupVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Tab.TabAdapter;
import com.vn.solnotro.vtools.Layer.Tracklog.TracklogVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Waypoint.WaypointVectorLayerCustom;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.Sensor.CompassAssistant;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.task.MbtilesLoadTask;
import com.vn.solnotro.vtools.Utility.task.VisibleLayerLoadTask;
import com.vn.solnotro.vtools.Utility.task.LabelLayerTask;
import com.vn.solnotro.vtools.Utility.task.SurveySearchTask;
import com.vn.solnotro.vtools.Utility.task.GeoPointLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeocoderSearchTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolygonLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolylineLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoTracklogLoadTask;
import com.vn.solnotro.vtools.Utility.task.WaypointsLoadTask;
import com.vn.solnotro.vtools.Utility.task.MapLayersLoadTask;

import es.dmoral.toasty.Toasty;
import java.util.List;

/**
 * Main map screen. It receives callbacks from the background load and search tasks and wires the
 * loaded waypoints, tracklogs, polylines and polygons into their list sheets and map layers.
 */
public class Activity_Main extends AppCompatActivity implements View.OnClickListener, OnSlideChangedListener, ExpansionLayout.Listener,
        FloatingActionMenu.OnMenuToggleListener, GeoLocationManager.LocationEventListener, ShakeDetector.ShakeListener, CompassAssistant.CompassAssistantListener,
        MbtilesLoadTask.MbtilesLoadListener, GeoTracklogLoadTask.GeoTracklogCallback, WaypointsLoadTask.WaypointsListener, GeoPointLoadTask.GeoPointLoadListener,
        GeoPolylineLoadTask.GeoPolylineCallback, GeoPolygonLoadTask.GeoPolygonLoadListener,  MapLayersLoadTask.MapLayersListener,
        VisibleLayerLoadTask.VisibleLayerLoadListener, SurveySearchTask.SearchCallback, GeocoderSearchTask.AddressSearchListener {

    MapViewCustom mapView;
    private MapViewCustom mapViewAlt, auxMapView;
    private FloatingActionButton fabCompute, fabLocate, fabLayers;
    private TracklogVectorLayerCustom tracklogLayer;
    private WaypointVectorLayerCustom waypointLayer;
    private EditableVectorLayerCustom editableLayer;
    private PopupVectorLayerCustom popupLayer;
    private PointVectorLayerCustom pointLayer;
    private PolylineVectorLayerCustom polylineLayer;
    private PolygonVectorLayerCustom polygonLayer;
    private GeocoderVectorLayerCustom geocoderLayer;
    private TabAdapter tabAdapter;
    private AppCompatTextView titleText;
    private WaypointAdapter waypointAdapter;
    private PolygonAdapter polygonAdapter;
    private PolylineAdapter polylineAdapter;
    private RecyclerView recyclerView, tracklogRecycler, polygonRecycler;
    private TracklogAdapter tracklogAdapter;
    private RecyclerView polylineRecycler;
    private BottomSheetDialog waypointDialog, polylineDialog, polylineDialog2, polygonDialog, polygonDialog2, measureSheet, pointSheet, exifSheet;
    private BottomSheetDialog exportDialog, layerSheet, kmlDialog, mbtilesDialog, pointSheet2;
    private BadgerView waypointBadge;
    private BadgerView tracklogBadge;
    private BadgerView polylineBadge;
    private BadgerView polygonBadge;
    private GeoUtility utils;
    // Pending requests to zoom to a layer's extent, handled in onLoadFinished
    private boolean zoomWaypointExtent = false;
    private boolean zoomTracklogExtent = false;
    private boolean zoomPointExtent = false;
    private boolean zoomPolylineExtent = false;
    private boolean zoomPolygonExtent = false;

    @Override
    public void onWaypointsLoaded(List<GeoWaypoint> waypoints, ControlGeoWaypoint controlWaypoint) {
        // On an empty list the method returns before the adapter is touched, so an existing
        // adapter keeps the waypoints it showed before. The wait dialog is closed before the alert
        // appears.
        if (waypoints.size() == 0) {
            exportDialog.dismiss();
            onDismissWaitDialogTaskFinished();
            new MsDialogCustom().MsBuilder(this, R.string.alert_title, R.string.waypoint_layers_empty, R.color.alert_warning)
                    .setNegativeText(R.string.btn_cancel).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
                        dialog.dismiss();
                        waypointDialog.show();
                        return null;
                    }).show();
            return;
        }

        // The adapter, its controller and its listener are set up only on the first non-empty
        // load. Later loads only replace the list, so only the first call's controlWaypoint is
        // kept.
        if (waypointAdapter == null) {
            waypointAdapter = new WaypointAdapter(this, waypoints);
            waypointAdapter.setControlGeoWaypoint(controlWaypoint);
            waypointAdapter.setRootFrameView(exportDialog.findViewById(R.id.rootFrameView));
            waypointAdapter.setBadgerTitle(waypointBadge);
            waypointAdapter.setWaypointAdapterListener(new WaypointAdapter.WaypointAdapterListener() {
                @Override
                public void onRemoveAllWaypoint() {
                    // Removing every waypoint leaves nothing to list, so the sheet is closed.
                    exportDialog.dismiss();
                }

                @Override
                public void onWaypointItemZoom(Geometry geometry) {
                    exportDialog.dismiss();
                    if(geometry != null) {
                        // A waypoint has no useful extent, so the map zooms to its center at a
                        // fixed zoom of 20 instead of to its bounds.
                        mapView.getMapManager().zoomToPosition(geometry.getCenterPos(), 20.0f);
                        // The highlight runs 1800 ms later so it is shown once the view has moved
                        // to the geometry.
                        mapView.postDelayed(() -> popupLayer.makeFlashLight(geometry), 1800);
                    }
                }
            });
            recyclerView.setAdapter(waypointAdapter);
        } else {
            waypointAdapter.setWaypoints(waypoints);
        }
        onDismissWaitDialogTaskFinished();
    }

    @Override
    public void onLoadStarted3() {
        // Every load start opens the wait dialog. Each loaded callback closes it again on both the
        // empty path and the normal path.
        onShowWaitDialogTaskStarted();
    }

    @Override
    public void onLoadStarted4() {
        onShowWaitDialogTaskStarted();
    }

    @Override
    public void onLoadFinished(boolean waypointsLabelEnabled, boolean pointsLabelEnabled, boolean polylinesLabelEnabled, boolean polygonsLabelEnabled, boolean tracklogsLabelEnabled) {
        popupLayer.clearElementPopup();
        // When several flags are set, each zoomToBounds call is made in turn: tracklog, waypoint,
        // point, polyline, then polygon.
        if (zoomTracklogExtent) {
            // Each flag is cleared before it is acted on, so a request zooms only once and is not
            // repeated by the next load that finishes.
            zoomTracklogExtent = false;
            LocalVectorDataSource tracklogDataSource = tracklogLayer.getTracklogDataSource();
            // The extent is used only when the source holds at least one element. An empty source,
            // for example when every object of the layer is hidden, shows a message instead.
            if (tracklogDataSource.getAll().size() > 0) {
                mapView.getMapManager().zoomToBounds(tracklogDataSource.getDataExtent());
            } else {
                Toasty.info(this, getString(R.string.tracklog_is_hide_all_object), Toast.LENGTH_LONG).show();
            }
        }

        if (zoomWaypointExtent) {
            zoomWaypointExtent = false;
            LocalVectorDataSource dataSource = waypointLayer.getWaypointDataSource();
            if (dataSource.getAll().size() > 0) {
                mapView.getMapManager().zoomToBounds(dataSource.getDataExtent());
            } else {
                Toasty.info(this, getString(R.string.waypoint_is_hide_all_object), Toast.LENGTH_LONG).show();
            }
        }

        if (zoomPointExtent) {
            zoomPointExtent = false;
            LocalVectorDataSource dataSource = pointLayer.getPointDataSource();
            if (dataSource.getAll().size() > 0) {
                mapView.getMapManager().zoomToBounds(dataSource.getDataExtent());
            } else {
                Toasty.info(this, getString(R.string.point_is_hide_all_object), Toast.LENGTH_LONG).show();
            }
        }

        if (zoomPolylineExtent) {
            zoomPolylineExtent = false;
            LocalVectorDataSource dataSource = polylineLayer.getPolylineDataSource();
            if (dataSource.getAll().size() > 0) {
                mapView.getMapManager().zoomToBounds(dataSource.getDataExtent());
            } else {
                Toasty.info(this, getString(R.string.polyline_is_hide_all_object), Toast.LENGTH_LONG).show();
            }
        }

        if (zoomPolygonExtent) {
            zoomPolygonExtent = false;
            LocalVectorDataSource dataSource = polygonLayer.getPolygonDataSource();
            if (dataSource.getAll().size() > 0) {
                mapView.getMapManager().zoomToBounds(dataSource.getDataExtent());
            } else {
                Toasty.info(this, getString(R.string.polygon_is_hide_all_object), Toast.LENGTH_LONG).show();
            }
        }

        // The label task starts only when at least one layer has labels enabled. With all five
        // flags false, no task or progress is created.
        if (waypointsLabelEnabled || pointsLabelEnabled
                || polylinesLabelEnabled || polygonsLabelEnabled
                || tracklogsLabelEnabled) {
            LabelLayerTask labelLayerTask = new LabelLayerTask(mapView);
            labelLayerTask.initProgress(this);
            labelLayerTask.setWaypointLabelEnabled(waypointsLabelEnabled);
            labelLayerTask.setPointLabelEnabled(pointsLabelEnabled);
            labelLayerTask.setPolylineLabelEnabled(polylinesLabelEnabled);
            labelLayerTask.setPolygonLabelEnabled(polygonsLabelEnabled);
            labelLayerTask.setTracklogLabelEnabled(tracklogsLabelEnabled);
            // Uses the thread pool executor so the task does not wait behind other AsyncTasks on
            // the default serial executor.
            labelLayerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onWaypointsLoadStarted() {
        onShowWaitDialogTaskStarted();
    }

    @Override
    public void onTracklogsLoaded(List<GeoTracklog> tracklogs, ControlGeoTracklog controlTracklog) {
        // An empty result closes the tracklog sheet and leaves the adapter holding its previous
        // list.
        if (tracklogs.size() == 0) {
            measureSheet.dismiss();
            onDismissWaitDialogTaskFinished();
            // When the tracklog service is already running, only a message is shown. The offer to
            // start a tracklog appears only when no recording is in progress.
            if (utils.isServiceRunning(this, Service_Tracklog.class)) {
                Toasty.info(this, getString(R.string.tracklog_layers_empty_msg), Toast.LENGTH_LONG).show();
            } else {
                new MsDialogCustom().MsBuilder(this, R.string.alert_title, R.string.tracklog_layers_empty_dialog, R.color.alert_warning)
                        .setNegativeText(R.string.btn_cancel).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
                    dialog.dismiss();
                    startTracklog();
                    return null;
                }).show();
            }
            return;
        }

        // Built once on the first non-empty load, the same as the waypoint adapter. Later calls
        // only swap the tracklog list, and only the first controlTracklog is kept.
        if (tracklogAdapter == null) {
            tracklogAdapter = new TracklogAdapter(this, tracklogs);
            tracklogAdapter.setControlGeoTracklog(controlTracklog);
            tracklogAdapter.setRootFrameView(measureSheet.findViewById(R.id.rootFrameView));
            tracklogAdapter.setBadgerTitle(tracklogBadge);
            tracklogAdapter.setTracklogAdapterListener(new TracklogAdapter.TracklogAdapterListener() {
                @Override
                public void onTracklogAllTracklog() {
                    measureSheet.dismiss();
                }

                @Override
                public void onTracklogItemZoom(Geometry geometry) {
                    measureSheet.dismiss();
                    if(geometry != null) {
                        mapView.getMapManager().zoomToBounds(geometry.getBounds());
                        mapView.postDelayed(() -> popupLayer.makeFlashLight(geometry), 1800);
                    }
                }
            });
            tracklogRecycler.setAdapter(tracklogAdapter);
        } else {
            tracklogAdapter.setTracklogs(tracklogs);
        }
        onDismissWaitDialogTaskFinished();
    }

    @Override
    public void onLoadStarted2() {
        onShowWaitDialogTaskStarted();
    }

    @Override
    public void onPolygonsLoaded(List<GeoPolygon> polygons, ControlGeoPolygon controlGeoPolygon) {
        // An empty result closes the list sheet and offers polygonDialog2 instead. The adapter
        // keeps whatever it showed before.
        if (polygons.size() == 0) {
            polygonDialog.dismiss();
            onDismissWaitDialogTaskFinished();
            new MsDialogCustom().MsBuilder(this, R.string.alert_title, R.string.polygon_layers_empty, R.color.alert_warning)
                    .setNegativeText(R.string.btn_cancel).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
                        dialog.dismiss();
                        polygonDialog2.show();
                        return null;
                    }).show();
            return;
        }

        // Built once, the same as the other adapters. Later loads only call setPolygons, and only
        // the first controlGeoPolygon is kept.
        if (polygonAdapter == null) {
            polygonAdapter = new PolygonAdapter(this, polygons);
            polygonAdapter.setControlGeoPolygon(controlGeoPolygon);
            polygonAdapter.setRootFrameView(polygonDialog.findViewById(R.id.rootFrameView));
            polygonAdapter.setBadgerTitle(polygonBadge);
            polygonAdapter.setPolygonAdapterListener(new PolygonAdapter.PolygonAdapterListener() {
                @Override
                public void onPolygonItemZoom(Geometry geometry) {
                    polygonDialog.dismiss();
                    if(geometry != null) {
                        mapView.getMapManager().zoomToBounds(geometry.getBounds());
                        mapView.postDelayed(() -> popupLayer.makeFlashLight(geometry), 1800);
                    }
                }

                @Override
                public void onRemoveAllPolygon() {
                    polygonDialog.dismiss();
                }
            });
            polygonRecycler.setAdapter(polygonAdapter);
        } else {
            polygonAdapter.setPolygons(polygons);
        }
        onDismissWaitDialogTaskFinished();
    }

    @Override
    public void onPolylinesLoaded(List<GeoPolyline> polylines, ControlGeoPolyline controlGeoPolyline) {
        // For polylines the list lives in polylineDialog2, and polylineDialog is the one offered
        // when the list is empty. This is the reverse of how the polygon sheets are named.
        if (polylines.size() == 0) {
            polylineDialog2.dismiss();
            onDismissWaitDialogTaskFinished();
            new MsDialogCustom().MsBuilder(this, R.string.alert_title, R.string.polyline_layers_empty, R.color.alert_warning)
                    .setNegativeText(R.string.btn_cancel).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
                        dialog.dismiss();
                        polylineDialog.show();
                        return null;
                    }).show();
            return;
        }

        // Built once. Later loads only call setPolylines, and only the first controlGeoPolyline is
        // kept.
        if (polylineAdapter == null) {
            polylineAdapter = new PolylineAdapter(this, polylines);
            polylineAdapter.setControlGeoPolyline(controlGeoPolyline);
            polylineAdapter.setRootFrameView(polylineDialog2.findViewById(R.id.rootFrameView));
            polylineAdapter.setBadgerTitle(polylineBadge);

            polylineAdapter.setPolylineAdapterListener(new PolylineAdapter.PolylineAdapterListener() {
                @Override
                public void onPolylineItemZoom(Geometry geometry) {
                    polylineDialog2.dismiss();
                    if(geometry != null) {
                        mapView.getMapManager().zoomToBounds(geometry.getBounds());
                        mapView.postDelayed(() -> popupLayer.makeFlashLight(geometry), 1800);
                    }
                }

                @Override
                public void onRemoveAllPolyline() {
                    polylineDialog2.dismiss();
                }
            });
            polylineRecycler.setAdapter(polylineAdapter);
        } else {
            polylineAdapter.setPolylines(polylines);
        }
        onDismissWaitDialogTaskFinished();
    }

}
