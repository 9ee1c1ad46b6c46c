package com.vn.solnotro.vtools;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.geometry.PointGeometry;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.github.nisrulz.sensey.ShakeDetector;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jkb.slidemenu.OnSlideChangedListener;
import com.jkb.slidemenu.SlideMenuLayout;
import com.vn.solnotro.vtools.Database.Models.GeoSurvey;
import com.vn.solnotro.vtools.Database.Views.SearchAdapter;
import com.vn.solnotro.vtools.Layer.Location.LocationVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Popup.PopupVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Satellite.SatelliteTileLayerCustom;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Sensor.CompassAssistant;
import com.vn.solnotro.vtools.Utility.task.MapLayersLoadTask;
import com.vn.solnotro.vtools.Utility.task.MbtilesLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoPointLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeocoderSearchTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolygonLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolylineLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoTracklogLoadTask;
import com.vn.solnotro.vtools.Utility.task.WaypointsLoadTask;
import com.vn.solnotro.vtools.Utility.task.SurveySearchTask;
import com.vn.solnotro.vtools.Utility.task.VisibleLayerLoadTask;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Main map screen. It receives callbacks from the background load and search tasks, from location,
 * compass and shake sensors, and from the slide menu and the floating action menu.
 */
public class Activity_Main extends AppCompatActivity implements View.OnClickListener, OnSlideChangedListener, ExpansionLayout.Listener,
        FloatingActionMenu.OnMenuToggleListener, GeoLocationManager.LocationEventListener, ShakeDetector.ShakeListener,
        CompassAssistant.CompassAssistantListener,
        MbtilesLoadTask.MbtilesLoadListener, GeoTracklogLoadTask.GeoTracklogCallback, 
        WaypointsLoadTask.WaypointsListener,
        GeoPointLoadTask.GeoPointLoadListener, GeoPolylineLoadTask.GeoPolylineCallback, GeoPolygonLoadTask.GeoPolygonLoadListener,
        MapLayersLoadTask.MapLayersListener, VisibleLayerLoadTask.VisibleLayerLoadListener,
        SurveySearchTask.SearchCallback, GeocoderSearchTask.AddressSearchListener {

    private BottomSheetDialog searchDialog;
    private CompassAssistant compassAssistant;
    private EventBus eventBus;
    private GeoUtility utils;
    private boolean isStarted;
    private FloatingActionMenu fabMenu;
    MapViewCustom mapView;
    private MapViewCustom mapViewB;
    private MapViewCustom auxMapView;
    private LocationVectorLayerCustom locationLayer;
    private FloatingActionButton primaryActionButton;
    private PopupVectorLayerCustom popupLayer;
    private FloatingActionButton secondaryActionButton;
    private ExpansionLayout expansionLayout;
    private BottomSheetDialog layersDialog;
    private BottomSheetDialog toolsDialog;
    private BottomSheetDialog overlayDialog;
    private BottomSheetDialog coordinateDialog;
    private BottomSheetDialog measureDialog;
    private BottomSheetDialog optionsDialog;
    private RecyclerView geocoderRecycler;
    private RasterTileClickListener rasterListener;
    SatelliteTileLayerCustom satelliteLayer;
    SatelliteTileLayerCustom satelliteLayerB;
    private GeoLocationManager locationManager;
    private AppCompatTextView statusTextView;

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, before the map views and their controllers are resumed.
        utils.initObjectBox((Apps) this.getApplication());
        mapView.onResume();
        // The main map resumes before its coordinate, overlay and compare controllers run their
        // resume checks.
        mapView.getCoordinateController().onCheckResume();
        mapView.getOverlayController().onCheckResume();
        mapView.getCompareController().onCheckResume();
        auxMapView.onResume();
        mapViewB.onResume();
        utils.applyKeepScreenOnPreference(getWindow());
        applyPreferences();
    }

    @Override public void onShakeDetected() {
        utils.vibrate(this, 80);
    }
    @Override public void onShakeStopped() {
        // When shaking stops, the map re-centres on the location layer's focus location.
        mapView.getMapManager().focusOnLocation(locationLayer.getFocusLocation());
    }

    @Override
    public void onSlideChanged(SlideMenuLayout slideMenuLayout, boolean menuOpened, boolean menuClosed) {
        if (menuOpened && fabMenu.isOpened()) {
            fabMenu.close(true);
        }
        if (menuOpened && mapView.getPreviewController().isVisiblePreview()) {
            mapView.getPreviewController().hidePreview();
        }
        // Unlike the two checks above, this one runs on every slide change, whether the menu
        // opened or closed. It collapses without animation.
        if (expansionLayout.isExpanded()) {
            expansionLayout.collapse(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // isStarted is true only between onStart and onStop.
        isStarted = true;
        locationManager.start();
        compassAssistant.start();
        // Registration is paired with unregister in onStop. EventBus throws if the same subscriber
        // is registered twice, so these two calls must stay in matching lifecycle methods.
        eventBus.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStarted = false;
        locationManager.stop();
        compassAssistant.stop();
        eventBus.unregister(this);
    }

    @Override
    public void onLoadStarted() { onShowWaitDialogTaskStarted(); }

    @Override
    public void onTracklogLoadStarted() { onShowWaitDialogTaskStarted(); }

    @Override
    public void onResultsReady(ArrayList<GeoSurvey> results) {
        // The wait dialog opened by onLoadStarted is closed here before the results are shown.
        onDismissWaitDialogTaskFinished();
        // Each result set gets a new adapter that replaces the previous one.
        SearchAdapter adapter = new SearchAdapter(this, results);
        adapter.setSearchAdapterListener(feature -> {
            // The dialog closes on any selection, even a null feature. A null feature leaves the
            // map unchanged.
            searchDialog.dismiss();
            if (feature != null) {
                if (feature instanceof PointGeometry) {
                    // A point has no extent to fit, so it zooms to its position at level 20. Other
                    // geometries fit their bounds.
                    mapView.getMapManager().zoomToPosition(((PointGeometry) feature).getPos(), 20.0F);
                } else {
                    mapView.getMapManager().fitToBounds(feature.getBounds());
                }
                // Highlight the selected feature once the camera has moved
                mapView.postDelayed(() -> popupLayer.makeFlashLight(feature), 1800L);
            }
        });
        geocoderRecycler.setAdapter(adapter);
    }

    /**
     * Compass and location-availability changes cause no action on this screen.
     */
    @Override public void onAzimuthChanged(int azimuth) {

    }
    @Override public void onCompassStarted() {

    }
    @Override public void onCompassStopped() {

    }
    @Override public void onLocationDisabled() {

    }
    @Override public void onLocationEnabled() {

    }
    @Override public void onNewDegreesToNorth(float degreesToNorth) {

    }
}
