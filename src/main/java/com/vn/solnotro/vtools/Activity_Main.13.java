package com.vn.solnotro.vtools;

import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.vectorelements.BalloonPopup;
import com.carto.vectorelements.VectorElement;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.github.nisrulz.sensey.ShakeDetector;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jkb.slidemenu.OnSlideChangedListener;
import com.jkb.slidemenu.SlideMenuLayout;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoTracklog;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoWaypoint;
import com.vn.solnotro.vtools.Database.Models.GeoPoint;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;
import com.vn.solnotro.vtools.Database.Models.GeoTracklog;
import com.vn.solnotro.vtools.Database.Models.GeoWaypoint;
import com.vn.solnotro.vtools.Fragment.Dialog.CoordinateGeocoder;
import com.vn.solnotro.vtools.Fragment.Dialog.CoordinateList;
import com.vn.solnotro.vtools.Layer.Location.LocationVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Mbtiles.MbtilesAdapter;
import com.vn.solnotro.vtools.Layer.Popup.PopupVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Segment.SegmentVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Shp.ShpAdapter;
import com.vn.solnotro.vtools.Layer.Tab.TabAdapter;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.Custom.FabProgressView;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Sensor.CompassAssistant;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.task.MbtilesLoadTask;
import com.vn.solnotro.vtools.Utility.task.VisibleLayerLoadTask;
import com.vn.solnotro.vtools.Utility.task.SurveySearchTask;
import com.vn.solnotro.vtools.Utility.task.GeoPointLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeocoderSearchTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolygonLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolylineLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoTracklogLoadTask;
import com.vn.solnotro.vtools.Utility.task.WaypointsLoadTask;
import com.vn.solnotro.vtools.Utility.task.MapLayersLoadTask;

import es.dmoral.toasty.Toasty;
import java.util.ArrayList;

public class Activity_Main extends AppCompatActivity implements View.OnClickListener, OnSlideChangedListener, ExpansionLayout.Listener, FloatingActionMenu.OnMenuToggleListener, GeoLocationManager.LocationEventListener, ShakeDetector.ShakeListener, CompassAssistant.CompassAssistantListener, MbtilesLoadTask.MbtilesLoadListener, GeoTracklogLoadTask.GeoTracklogCallback, WaypointsLoadTask.WaypointsListener, GeoPointLoadTask.GeoPointLoadListener, GeoPolylineLoadTask.GeoPolylineCallback, GeoPolygonLoadTask.GeoPolygonLoadListener, MapLayersLoadTask.MapLayersListener, VisibleLayerLoadTask.VisibleLayerLoadListener, SurveySearchTask.SearchCallback, GeocoderSearchTask.AddressSearchListener {

    /**
     * The value -1 puts toggleTracklog under the free limit of one stored tracklog.
     */
    int activeMode;

    MapViewCustom mapView;

    private SegmentVectorLayerCustom segmentLayer;

    private BottomSheetDialog measureDialog;

    private VectorClickListener elementListener;

    private BottomSheetDialog waypointDialog;

    private BottomSheetDialog importDialog;

    private IcDrawableCustom iconDrawables;

    private MbtilesAdapter mbtilesAdapter;

    private BottomSheetDialog polylineDialog;

    private BottomSheetDialog polygonDialog2;

    private BottomSheetDialog mbtilesDialog;

    private AppCompatImageView trackingIndicator;

    private View editPanel;

    private BottomSheetDialog exportDialog;

    private AppCompatTextView statusText;

    private ShpAdapter shpAdapter;

    private FloatingActionMenu    fabMenu;

    private FabProgressView       locationFab;

    private FloatingActionButton  fabPrimary;

    private View drawerPanel;

    private IconicsDrawable crosshairsIcon;

    private FloatingActionButton  zoomInFab;

    private FloatingActionButton  zoomOutFab;

    private FloatingActionButton  fabLocate;

    private TabAdapter       tabAdapter;

    private AppCompatImageView arrowImageView;

    private LocationVectorLayerCustom locationLayer;

    private BottomSheetDialog pointSheet;

    private Animation blinkAnimation;

    private FloatingActionButton  fabLayers;

    private BottomSheetDialog mapLayerDetailSheet;

    private BottomSheetDialog measureSheet;

    private PopupVectorLayerCustom popupLayer;

    private GeoUtility utils;

    private SlideMenuLayout slideMenu;

    private BottomSheetDialog pointSheet2;

    private RecyclerView recyclerView;

    private View expandedMenuView;

    private View contentView;

    private View loadingView;

    private void toggleTracklog() {
        if(!checkLicense())return;
        // In mode -1, once any tracklog record exists, the free-limit dialog is shown instead of
        // either prompt. This applies even while the service is running, so in that mode the stop
        // prompt is not reachable from here.
        if(activeMode == -1 && (new ControlGeoTracklog().countAllRecords() > 0)){GeoUtility.showFreeLimitDialog(this);return;}

        // The running service, not a flag, decides whether the stop or the start prompt is shown.
        if (utils.isServiceRunning(Activity_Main.this, Service_Tracklog.class)) {
            MsDialogCustom dialog = new MsDialogCustom();
            dialog.MsBuilder(this, R.string.alert_title, R.string.tracklog_dialog_stop, R.color.alert_warning)
                    .setNegativeText(R.string.btn_cancel)
                    .setPositiveText(R.string.btn_accept)
                    .onPositive(dialog1 -> {
                        dialog1.dismiss();
                        stopTracklog();
                        return null;
                    })
                    .show();
        } else {
            // Only the start prompt offers the settings shortcut, so settings can be changed
            // before tracking begins.
            MsDialogCustom dialog = new MsDialogCustom();
            dialog.MsBuilder(this, R.string.alert_title, R.string.tracklog_dialog_start, R.color.alert_warning)
                    .setNegativeText(R.string.btn_cancel)
                    .setPositiveText(R.string.btn_accept)
                    .onPositive(dialog1 -> {
                        dialog1.dismiss();
                        startTracklog();
                        return null;
                    })
                    .setNeutralText(R.string.btn_setting)
                    .onNeutral(dialog1 -> {
                        dialog1.dismiss();
                        openAppSettings();
                        return null;
                    })
                    .show();
        }
    }

    private void setupFabs(){
        locationFab = this.findViewById(R.id.fabLocation);
        // The location button starts disabled and not spinning; this method does nothing to enable
        // it.
        locationFab.setEnabledFab(false);
        locationFab.setIndeterminateFab(false);
        locationFab.setImageDrawableFab(crosshairsIcon);
        locationFab.setOnClickListenerFab(view -> {
            if(mapView.isHideLocation()){
                mapView.setHideLocation(false);
                // The location layer is made visible only once a focus location exists; before the
                // first fix it stays hidden even though hiding is turned off.
                if(locationLayer.getFocusLocation() != null)
                    locationLayer.setVisible(true);
            }
            // The view recenters only when a position is known and shown. It moves to zoom 18, and
            // the second arguments are the animation durations.
            if(locationLayer.isVisible() && locationLayer.getFocusLocation() != null){
                mapView.setFocusPos(locationLayer.getFocusLocation(), 1.2f);
                mapView.setZoom(18, 2.2f);
            }
        });

        zoomInFab = this.findViewById(R.id.fabZoomIn);
        zoomInFab.setImageDrawable(iconDrawables.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_magnify_plus_outline, 21));
        zoomInFab.setOnClickListener(v -> mapView.getMapManager().zoomIn());

        zoomOutFab = this.findViewById(R.id.fabZoomOut);
        zoomOutFab.setImageDrawable(iconDrawables.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_magnify_minus_outline, 21));
        zoomOutFab.setOnClickListener(v -> mapView.getMapManager().zoomOut());

        expandedMenuView = this.findViewById(R.id.fabMenusBackground);
        // The listener is registered before fabMenu is assigned below, hence the null check.
        // Tapping the dimmed background only closes the menu when it is open.
        expandedMenuView.setOnClickListener(v -> {
            if(fabMenu != null && fabMenu.isOpened())
                fabMenu.close(true);
        });

        fabMenu = this.findViewById(R.id.fabMenus);
        fabMenu.setOnMenuToggleListener(this);
        fabMenu.getMenuIconView().setImageDrawable(iconDrawables.IcSizeDpWhite(CommunityMaterial.Icon3.cmd_plus, 12));

        FloatingActionButton measureFabItem = new FloatingActionButton(this);
        measureFabItem.setColorNormalResId(R.color.fab_location_bg);
        measureFabItem.setColorPressedResId(R.color.primary);
        measureFabItem.setColorRippleResId(R.color.yellow_500);
        measureFabItem.setButtonSize(FloatingActionButton.SIZE_NORMAL);
        measureFabItem.setLabelText(getString(R.string.fab_create_measure));
        measureFabItem.setImageDrawable(iconDrawables.IcSizeDpBlue(CommunityMaterial.Icon.cmd_android_studio, 18));
        // Each menu item closes the menu first, then acts only if the license check passes. A
        // failed check still closes the menu.
        measureFabItem.setOnClickListener(v -> {
            if(fabMenu.isOpened())
                fabMenu.close(true);
            if(checkLicense())
                measureDialog.show();
        });
        fabMenu.addMenuButton(measureFabItem);

        FloatingActionButton waypointFabItem = new FloatingActionButton(this);
        waypointFabItem.setColorNormalResId(R.color.fab_location_bg);
        waypointFabItem.setColorPressedResId(R.color.primary);
        waypointFabItem.setColorRippleResId(R.color.yellow_500);
        waypointFabItem.setButtonSize(FloatingActionButton.SIZE_NORMAL);
        waypointFabItem.setLabelText(getString(R.string.fab_create_waypoint));
        waypointFabItem.setImageResource(R.drawable.waypoint_plus);
        waypointFabItem.setOnClickListener(v -> {
            if(fabMenu.isOpened())
                fabMenu.close(true);
            if(checkLicense())
                waypointDialog.show();
        });
        fabMenu.addMenuButton(waypointFabItem);

        FloatingActionButton pointFabItem = new FloatingActionButton(this);
        pointFabItem.setColorNormalResId(R.color.fab_location_bg);
        pointFabItem.setColorPressedResId(R.color.primary);
        pointFabItem.setColorRippleResId(R.color.yellow_500);
        pointFabItem.setButtonSize(FloatingActionButton.SIZE_NORMAL);
        pointFabItem.setLabelText(getString(R.string.fab_create_point));
        pointFabItem.setImageDrawable(iconDrawables.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_map_marker_plus, 18));
        pointFabItem.setOnClickListener(v -> {
            if(fabMenu.isOpened())
                fabMenu.close(true);
            if(checkLicense())
                importDialog.show();
        });
        fabMenu.addMenuButton(pointFabItem);

        FloatingActionButton polylineFabItem = new FloatingActionButton(this);
        polylineFabItem.setColorNormalResId(R.color.fab_location_bg);
        polylineFabItem.setColorPressedResId(R.color.primary);
        polylineFabItem.setColorRippleResId(R.color.yellow_500);
        polylineFabItem.setButtonSize(FloatingActionButton.SIZE_NORMAL);
        polylineFabItem.setLabelText(getString(R.string.fab_create_polyline));
        polylineFabItem.setImageResource(R.drawable.polyline_plus);
        polylineFabItem.setOnClickListener(v -> {
            if(fabMenu.isOpened())
                fabMenu.close(true);
            if(checkLicense())
                polylineDialog.show();
        });
        fabMenu.addMenuButton(polylineFabItem);

        FloatingActionButton polygonFabItem = new FloatingActionButton(this);
        polygonFabItem.setColorNormalResId(R.color.fab_location_bg);
        polygonFabItem.setColorPressedResId(R.color.primary);
        polygonFabItem.setColorRippleResId(R.color.yellow_500);
        polygonFabItem.setButtonSize(FloatingActionButton.SIZE_NORMAL);
        polygonFabItem.setLabelText(getString(R.string.fab_create_polygon));
        polygonFabItem.setImageDrawable(iconDrawables.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_shape_polygon_plus, 18));
        polygonFabItem.setOnClickListener(v -> {
            if(fabMenu.isOpened())
                fabMenu.close(true);
            if(checkLicense())
                polygonDialog2.show();
        });
        fabMenu.addMenuButton(polygonFabItem);

        fabPrimary = new FloatingActionButton(this);
        fabPrimary.setColorNormalResId(R.color.fab_location_bg);
        fabPrimary.setColorPressedResId(R.color.primary);
        fabPrimary.setColorRippleResId(R.color.yellow_500);
        fabPrimary.setButtonSize(FloatingActionButton.SIZE_NORMAL);
        // The license is checked here and again inside toggleTracklog.
        fabPrimary.setOnClickListener(v -> {
            if(fabMenu.isOpened())
                fabMenu.close(true);
            if(checkLicense())
                toggleTracklog();
        });
        // The initial label and icon follow the service's actual state, not a field. Tracking may
        // still be running from an earlier session of this activity, and the label must then offer
        // "stop".
        if (utils.isServiceRunning(Activity_Main.this, Service_Tracklog.class)) {
            fabPrimary.setLabelText(getString(R.string.tracklog_stop_tracking));
            fabPrimary.setImageDrawable(iconDrawables.IcSizeDp(CommunityMaterial.Icon3.cmd_run_fast, R.color.material_red_500, 18));
        } else {
            fabPrimary.setLabelText(getString(R.string.tracklog_start_tracking));
            fabPrimary.setImageDrawable(iconDrawables.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_run_fast, 18));
        }
        fabMenu.addMenuButton(fabPrimary);
        utils.getFontHelper().applyTypefaceRobotoCondensedBold(fabMenu);
    }

    private void confirmRemoveMbtiles() {
        // The open popup and measurement segments are cleared before the dialog opens, so they are
        // gone even if the user cancels.
        popupLayer.clearElementPopup();segmentLayer.clearElementSegments();
        View customView = View.inflate(this, R.layout.item_dialog_confirm, null);
        AppCompatCheckBox    chbMbtiles = customView.findViewById(R.id.chbConfirm);
        chbMbtiles.setText(R.string.geo_remove_all_confirm);
        utils.getFontHelper().applyTypefaceRobotoCondensedRegular(customView);
        MsDialogCustom dialog = new MsDialogCustom();
        dialog.MsBuilder(this, R.string.confirm_title, R.string.geo_remove_all_mbtiles, R.color.alert_warning, true, false, customView)
                .setNegativeText(R.string.btn_cancel)
                .onNegative(dialog1 -> {
                    dialog1.dismiss();
                    return null;
                })
                .setPositiveText(R.string.btn_accept)
                .onPositive(dialog1 -> {
                    // While the confirm box is unchecked, pressing accept does nothing and the
                    // dialog stays open. The layers are rebuilt only if the mbtiles flag says they
                    // were loaded; otherwise only the adapter items are removed.
                    if (chbMbtiles.isChecked()) {
                        dialog1.dismiss();
                        mbtilesAdapter.removeAllMbtilesItems();
                        if(AppPreferences.isMbtilesLoaded)
                            mapView.executeLayerInitTask(this);
                    }
                    return null;
                })
                .show();
    }

    private void startTracklog() {
        fabPrimary.setLabelText(getString(R.string.tracklog_stop_tracking));
        // Label colors are the reverse of those in stopTracklog, so the label color shows the
        // current tracking state.
        fabPrimary.setLabelColors(getColor(R.color.material_red_500), getColor(R.color.green_500), getColor(R.color.yellow_500));
        fabPrimary.setImageDrawable(iconDrawables.IcSizeDp(CommunityMaterial.Icon3.cmd_run_fast, R.color.material_red_500, 18));

        Intent trackingService = new Intent(Activity_Main.this, Service_Tracklog.class);
        // ContextCompat chooses startForegroundService on newer platforms. The service it starts
        // is then expected to promote itself to the foreground promptly.
        ContextCompat.startForegroundService(Activity_Main.this, trackingService);
        trackingIndicator.setVisibility(View.VISIBLE);
        trackingIndicator.startAnimation(blinkAnimation);
    }

    private void showElementCoordinates(VectorElement clickedVectorElement) {
        if(!checkLicense())return;
        // Only balloon popups open the geocoder. Any other element type, or a popup with no
        // computable center, is ignored.
        if (clickedVectorElement instanceof BalloonPopup) {
            MapPos center = utils.getElementCenter(clickedVectorElement);
            if(center != null) {
                // The center is in map projection coordinates and is converted to latitude and
                // longitude through the view's base projection.
                CoordinateGeocoder coordinateGeocoder = utils.createGeocoder(new LatLng(mapView.getProjectionBase(), center), mapView);
                coordinateGeocoder.show(getSupportFragmentManager(), CoordinateGeocoder.class.getSimpleName());
            }
        }
    }

    private void confirmRemoveShp() {
        popupLayer.clearElementPopup();segmentLayer.clearElementSegments();
        View customView = View.inflate(this, R.layout.item_dialog_confirm, null);
        AppCompatCheckBox    chbShp = customView.findViewById(R.id.chbConfirm);
        chbShp.setText(R.string.geo_remove_all_confirm);
        utils.getFontHelper().applyTypefaceRobotoCondensedRegular(customView);
        MsDialogCustom dialog = new MsDialogCustom();
        dialog.MsBuilder(this, R.string.confirm_title, R.string.geo_remove_all_shp, R.color.alert_warning, true, false, customView)
                .setNegativeText(R.string.btn_cancel)
                .onNegative(dialog1 -> {
                    dialog1.dismiss();
                    return null;
                })
                .setPositiveText(R.string.btn_accept)
                .onPositive(dialog1 -> {
                    // As with mbtiles, accept is ignored until the box is checked, and the layer
                    // reload runs only when shp layers were loaded.
                    if (chbShp.isChecked()) {
                        dialog1.dismiss();
                        shpAdapter.removeAllShpItems();
                        if(AppPreferences.isShpLoaded)
                            mapView.executeLayerInitTask(this);
                    }
                    return null;
                })
                .show();
    }

    /**
     * This stops the service regardless of whether it was running, and resets the button to offer
     * "start".
     */
    private void stopTracklog() {
        fabPrimary.setLabelText(getString(R.string.tracklog_start_tracking));
        fabPrimary.setLabelColors(getColor(R.color.green_500), getColor(R.color.material_red_500), getColor(R.color.yellow_500));
        fabPrimary.setImageDrawable(iconDrawables.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_run, 18));
        stopService(new Intent(Activity_Main.this, Service_Tracklog.class));
        trackingIndicator.clearAnimation();
        trackingIndicator.setVisibility(View.GONE);
    }

    private void showMainPanel() {
        // Posting to the view's queue lets this be called from task callbacks and applies the
        // visibility change on the UI thread. The slide menu can be toggled only after the content
        // is shown.
        contentView.post(() -> {
            loadingView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
            slideMenu.setAllowTogging(true);
        });
    }

    private void confirmRemoveTabs() {
        popupLayer.clearElementPopup();segmentLayer.clearElementSegments();
        View customView = View.inflate(this, R.layout.item_dialog_confirm, null);
        AppCompatCheckBox        chbTabs = customView.findViewById(R.id.chbConfirm);
        chbTabs.setText(R.string.geo_remove_all_confirm);
        utils.getFontHelper().applyTypefaceRobotoCondensedRegular(customView);
        new MsDialogCustom().MsBuilder(this, R.string.confirm_title, R.string.geo_remove_all_tab, R.color.alert_warning, true, false, customView)
                .setNegativeText(R.string.btn_cancel)
                .onNegative(dialog -> { dialog.dismiss(); return null; })
                .setPositiveText(R.string.btn_accept)
                .onPositive(dialog -> {
                    // Accept is ignored until the box is checked. The layer reload runs only when
                    // tab layers were loaded.
                    if (chbTabs.isChecked()) {
                        dialog.dismiss();
                        tabAdapter.removeAllTabItems();
                        if(AppPreferences.isTabLoaded)
                            mapView.executeLayerInitTask(this);
                    }
                    return null;
                })
                .show();
    }

    private void showGeometryCoordinates(Geometry gom){
        if(gom != null){
            ArrayList<LatLng>   originalLatLngs = new ArrayList<>();

            // Every position goes through the map's base projection, so the dialog lists latitude
            // and longitude, not projected coordinates.
            if (gom instanceof PointGeometry) originalLatLngs.add(new LatLng(mapView.getProjectionBase(),((PointGeometry) gom).getPos()));
            else if(gom instanceof LineGeometry) {
                MapPosVector posVector = ((LineGeometry) gom).getPoses();
                for(int i = 0; i < posVector.size(); i++){
                    originalLatLngs.add(new LatLng(mapView.getProjectionBase(),posVector.get(i)));
                }
            }else if(gom instanceof PolygonGeometry){
                MapPosVector posVector = ((PolygonGeometry) gom).getPoses();
                // An empty ring produces no coordinates, and with none the list dialog below is
                // never opened. Example: a triangle with 3 vertices is listed as 4 coordinates,
                // the last equal to the first.
                if(posVector.size() > 0){
                    // close the ring by repeating the first vertex
                    posVector.add(new MapPos(posVector.get(0).getX(), posVector.get(0).getY(), posVector.get(0).getZ()));
                    for(int i = 0; i < posVector.size(); i++){
                        originalLatLngs.add(new LatLng(mapView.getProjectionBase(), posVector.get(i)));
                    }
                }
            }

            // Null geometry, an empty polygon, or a geometry type other than point, line or
            // polygon leaves the list empty, so nothing is shown.
            if(originalLatLngs.size() > 0){
                CoordinateList coordinateList = new CoordinateList();
                coordinateList.setLatLngsInit(originalLatLngs);
                coordinateList.show(getSupportFragmentManager(), CoordinateList.class.getSimpleName());
            }
        }
    }

    // modeType: 1 tracklog, 2 waypoint, 3 point, 4 polyline, 5 polygon
    private void hideGeoObject(long modeType, long id) {
        // Hiding marks the record invisible and saves it, then reloads that layer's task so the
        // map redraws without it. The record is not deleted.
        if(modeType == 3){
            ControlGeoPoint controlGeoPoint = new ControlGeoPoint();
            GeoPoint        point = controlGeoPoint.getById(id);
            if (point != null) {
                point.setVisible(false);
                // A null return from save means the change was not stored, so the map is left
                // untouched and only the error toast appears.
                if (controlGeoPoint.save(point) != null)
                    runPointTask();
                else
                    Toasty.error(this, getString(R.string.gs_msg_hide_error), Toast.LENGTH_LONG).show();
            } else
                Toasty.error(this, getString(R.string.gs_msg_hide_error), Toast.LENGTH_LONG).show();
        }else if(modeType == 4){
            ControlGeoPolyline controlGeoPolyline = new ControlGeoPolyline();
            GeoPolyline        polyline = controlGeoPolyline.getById(id);
            if (polyline != null) {
                polyline.setVisible(false);
                if (controlGeoPolyline.save(polyline) != null)
                    runPolylineTask();
                else
                    Toasty.error(this, getString(R.string.gs_msg_hide_error), Toast.LENGTH_LONG).show();
            } else
                Toasty.error(this, getString(R.string.gs_msg_hide_error), Toast.LENGTH_LONG).show();
        }else if(modeType == 5){
            ControlGeoPolygon controlGeoPolygon = new ControlGeoPolygon();
            GeoPolygon        polygon = controlGeoPolygon.getById(id);
            if (polygon != null) {
                polygon.setVisible(false);
                if (controlGeoPolygon.save(polygon) != null)
                    runPolygonTask();
                else
                    Toasty.error(this, getString(R.string.gs_msg_hide_error), Toast.LENGTH_LONG).show();
            } else
                Toasty.error(this, getString(R.string.gs_msg_hide_error), Toast.LENGTH_LONG).show();
        }else if(modeType == 1){
            ControlGeoTracklog controlGeoTracklog = new ControlGeoTracklog();
            GeoTracklog        geoTracklog = controlGeoTracklog.getById(id);
            if (geoTracklog != null) {
                geoTracklog.setVisible(false);
                // Tracklog and waypoint controllers report save success as a boolean. Point,
                // polyline and polygon controllers return the saved object, with null meaning
                // failure.
                if (controlGeoTracklog.save(geoTracklog))
                    runTracklogTask();
                else
                    Toasty.error(this, getString(R.string.gs_msg_hide_error), Toast.LENGTH_LONG).show();
            } else
                Toasty.error(this, getString(R.string.gs_msg_hide_error), Toast.LENGTH_LONG).show();
        }else if(modeType == 2){
            ControlGeoWaypoint controlGeoWaypoint = new ControlGeoWaypoint();
            GeoWaypoint        geoWaypoint = controlGeoWaypoint.getById(id);
            if (geoWaypoint != null) {
                geoWaypoint.setVisible(false);
                if (controlGeoWaypoint.save(geoWaypoint))
                    runWaypointTask();
                else
                    Toasty.error(this, getString(R.string.gs_msg_hide_error), Toast.LENGTH_LONG).show();
            } else
                Toasty.error(this, getString(R.string.gs_msg_hide_error), Toast.LENGTH_LONG).show();
        }
    }
}
