package com.vn.solnotro.vtools;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.carto.core.MapBounds;
import com.carto.core.MapPosVector;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.styles.LineStyleBuilder;
import com.carto.vectorelements.Line;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.github.nisrulz.sensey.ShakeDetector;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jkb.slidemenu.OnSlideChangedListener;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.rm.rmswitch.RMSwitch;
import com.tapadoo.alerter.Alerter;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoTracklog;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon;
import com.vn.solnotro.vtools.Database.Models.GeoTracklog;
import com.vn.solnotro.vtools.Database.Views.PointAdapter;
import com.vn.solnotro.vtools.Database.Views.PolygonAdapter;
import com.vn.solnotro.vtools.Database.Views.PolylineAdapter;
import com.vn.solnotro.vtools.Layer.Editable.EditableVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Point.PointVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Polygon.PolygonVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Polyline.PolylineVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Popup.PopupVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Satellite.SatelliteImageAdapter;
import com.vn.solnotro.vtools.Layer.Satellite.SatelliteTileLayerCustom;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.Kotlin.AtNotifyCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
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

/**
 * Main map screen; it is the listener for the location, sensor, load-task and search-task
 * callbacks it implements.
 */
public class Activity_Main extends AppCompatActivity implements
        View.OnClickListener,
        OnSlideChangedListener,
        ExpansionLayout.Listener,
        FloatingActionMenu.OnMenuToggleListener,
        GeoLocationManager.LocationEventListener,
        ShakeDetector.ShakeListener,
        CompassAssistant.CompassAssistantListener,
        MbtilesLoadTask.Listener,
        GeoTracklogLoadTask.Listener,
        WaypointsLoadTask.Listener,
        GeoPointLoadTask.Listener,
        GeoPolylineLoadTask.Listener,
        GeoPolygonLoadTask.Listener,
        MapLayersLoadTask.Listener,
        VisibleLayerLoadTask.Listener,
        SurveySearchTask.Listener,
        GeocoderSearchTask.Listener {

    MapViewCustom mapView;
    private AppCompatImageView compassImage;
    private AppCompatImageView polylineServiceIndicator;

    private FloatingActionButton
            fabLocate, fabLayers;
    private BottomSheetDialog
            layerSheet,  measureSheet, exportDialog;

    BottomSheetDialog satelliteSheet;
    private BottomSheetDialog mbtilesDialog, polylineDialog2,
            pointListSheet;

    private RecyclerView satelliteRecycler,
            pointRecycler, polylineRecycler, polygonRecycler;

    // Vector layers declaration
    SatelliteTileLayerCustom satelliteLayer, satelliteLayerB;

    private PolylineVectorLayerCustom polylineLayer;
    private PolygonVectorLayerCustom polygonLayer;
    private PointVectorLayerCustom pointLayer;

    private EditableVectorLayerCustom editableLayer;
    private GeocoderVectorLayerCustom geocoderLayer;
    private PopupVectorLayerCustom popupLayer;

    private BadgerView polygonBadge, polylineBadge;
    private BadgerView pointBadge;
    private AppCompatTextView statusText;
    private View contentView;

    private Animation blinkAnimation;
    private IcDrawableCustom iconDrawables;
    private IconicsDrawable removeAllIcon, extentAllIcon, alertIcon;
    private IconicsDrawable eyeOffIcon, checkedIcon, closeIcon;

    /**
     * -1 is the free-plan mode: the polyline entry points and satellite comparison check for it to
     * apply their limits.
     */
    int activeMode;

    private GeoUtility utils;

    // Adapters
    private PointAdapter pointAdapter;
    private PolylineAdapter polylineAdapter;
    private PolygonAdapter polygonAdapter;
    private SatelliteImageAdapter satelliteAdapter;

    private BottomSheetDialog polygonDialog;

    private BottomSheetDialog pointSheet2;
    private BottomSheetDialog pointSheet;

    // Set by the "extent all" buttons; the map zooms to the layer once the sheet is dismissed
    private boolean zoomToPointsOnDismiss = false;
    private boolean zoomToPolylinesOnDismiss = false;
    private boolean zoomToPolygonsOnDismiss = false;


    private void showPointLayersSheet() {

        View view = View.inflate(this, R.layout.bs_list_point, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);

        final View txtTitle = view.findViewById(R.id.txtBsTitle);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(txtTitle);

        AppCompatImageView icLayers = view.findViewById(R.id.imgPointTitle);
        icLayers.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_map_marker));
        pointBadge = utils.createBadge(this, icLayers);

        AppCompatImageView downClose = view.findViewById(R.id.imgPointClose);
        downClose.setImageDrawable(closeIcon);
        downClose.setOnClickListener(Activity_Main.this);

        RMSwitch switchDeleteAndShow = view.findViewById(R.id.swtPointShowOrHideAll);
        switchDeleteAndShow.setSwitchToggleCheckedDrawable(checkedIcon);
        switchDeleteAndShow.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
        // The switch is set checked before its observer is added, so this first state does not
        // toggle the adapter. Each later change toggles, whatever isChecked says, so the switch
        // and the adapter stay in step only if both start out as "all shown".
        switchDeleteAndShow.setChecked(true);
        switchDeleteAndShow.addSwitchObserver((switchView, isChecked) -> {
            if (pointAdapter != null) {
                pointAdapter.toggleShowOrHideAllPoint();
            }
        });

        AppCompatImageView zoomExtentAll = view.findViewById(R.id.imgPointExtentAll);
        zoomExtentAll.setImageDrawable(extentAllIcon);
        zoomExtentAll.setOnClickListener(view13 -> {
            // Only the flag is set here; the zoom runs in the dismiss listener, after the sheet
            // has closed.
            zoomToPointsOnDismiss = true;
            pointListSheet.dismiss();
        });

        AppCompatImageView removeAllPoint = view.findViewById(R.id.imgPointDeleteAll);
        removeAllPoint.setImageDrawable(removeAllIcon);
        removeAllPoint.setOnClickListener(view12 -> {
            pointListSheet.dismiss();
            deleteAllPoints();
        });

        pointRecycler = view.findViewById(R.id.lvPointLayers);
        pointRecycler.setNestedScrollingEnabled(true);
        LinearLayoutManager manager1 = new LinearLayoutManager(this);
        pointRecycler.setLayoutManager(manager1);
        utils.setupRecyclerScroll(pointRecycler, true,
                view.findViewById(R.id.fastScroller));

        pointListSheet = new BottomSheetDialog(this);
        pointListSheet.setContentView(view);
        pointListSheet.setCanceledOnTouchOutside(true);
        // The load task runs on every show, so the list is rebuilt each time the sheet opens; this
        // activity receives the result as GeoPointLoadTask.Listener.
        pointListSheet.setOnShowListener(dialogInterface -> mapView.executePointLoadTask(this));
        pointListSheet.setOnDismissListener(dialogInterface -> {
            // A changed list takes precedence: the layer is reloaded and any pending zoom waits,
            // because the zoom flag is only read and cleared on this branch.
            if (AppPreferences.pointListChanged) {
                AppPreferences.pointListChanged = false;
                this.runPointTask();
            } else if (zoomToPointsOnDismiss) {
                zoomToPointsOnDismiss = false;
                LocalVectorDataSource dataSourcePoint = pointLayer.getPointDataSource();
                // An empty data source has no extent to zoom to, so the user is told instead.
                if (dataSourcePoint.getAll().size() > 0) {
                    MapBounds pointExtent = dataSourcePoint.getDataExtent();
                    mapView.getMapManager().zoomToExtent(pointExtent);
                } else Toasty.info(this,
                        getString(R.string.point_is_hide_all_object),
                        Toast.LENGTH_LONG).show();
            }
        });
        // Called after setContentView, since the inflated view has no parent until the dialog
        // attaches it.
        utils.expandBottomSheet(view.getParent());
    }

    private void addDatabaseGeometry(long id,
                                     long item) {
        // Only id 1 (tracklog) and id 5 (polygon) are handled; any other id does nothing. A
        // missing record shows a database error, while a record whose geometry is not the expected
        // type is skipped with no message.
        if (id == 1L) {
            ControlGeoTracklog poly = new ControlGeoTracklog();
            final GeoTracklog poli = poly.getById(item);
            if (poli != null) {
                Geometry geo = poli.toGeometryData();
                if (geo instanceof LineGeometry) {
                    Line line = new Line((LineGeometry) geo,
                            new LineStyleBuilder().buildStyle());
                    this.showPolylineCreateAlert(line);
                }
            } else Toasty.error(this,
                    getString(R.string.gs_access_to_database_error),
                    Toast.LENGTH_LONG).show();
        } else if (id == 5L) {
            ControlGeoPolygon gi = new ControlGeoPolygon();
            final GeoPolygon polygon = gi.getById(item);
            if (polygon != null) {
                Geometry geom = polygon.toGeometryData();
                if (geom instanceof PolygonGeometry) {
                    // The polygon's vertices become an open line, so no closing segment is added
                    // back to the first vertex.
                    LineGeometry line = new LineGeometry(((PolygonGeometry) geom).getPoses());
                    Line polyline = new Line(line, new LineStyleBuilder().buildStyle());
                    this.showPolylineCreateAlert(polyline);
                }
            } else Toasty.error(this,
                    getString(R.string.gs_access_to_database_error),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showPolygonLayersSheet() {

        View view = View.inflate(this, R.layout.bs_list_polygon, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);

        final View txtTitle = view.findViewById(R.id.txtBsTitle);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(txtTitle);

        AppCompatImageView icLayers = view.findViewById(R.id.imgPolygonTitle);
        icLayers.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_pentagon_outline));

        polygonBadge = utils.createBadge(this, icLayers);

        AppCompatImageView downClose = view.findViewById(R.id.imgPolygonClose);
        downClose.setImageDrawable(closeIcon);
        downClose.setOnClickListener(this);

        RMSwitch switchDeleteAndShow = view.findViewById(R.id.swtPolygonShowOrHideAll);
        switchDeleteAndShow.setSwitchToggleCheckedDrawable(checkedIcon);
        switchDeleteAndShow.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
        switchDeleteAndShow.setChecked(true);
        switchDeleteAndShow.addSwitchObserver((switchView, isChecked) -> {
            if (polygonAdapter != null) {
                polygonAdapter.toggleShowOrHideAllPolygon();
            }
        });
        AppCompatImageView zoomExtentAll = view.findViewById(R.id.imgPolygonExtentAll);
        zoomExtentAll.setImageDrawable(extentAllIcon);
        zoomExtentAll.setOnClickListener(view1 -> {
            // As with points, the zoom is deferred to the dismiss listener through this flag.
            zoomToPolygonsOnDismiss = true;
            polygonDialog.dismiss();
        });
        AppCompatImageView removeAllPolygon = view.findViewById(R.id.imgPolygonDeleteAll);
        removeAllPolygon.setImageDrawable(removeAllIcon);
        removeAllPolygon.setOnClickListener(view14 -> {
            polygonDialog.dismiss();
            deleteAllPolygons();
        });

        polygonRecycler = view.findViewById(R.id.lvPolygonLayers);
        polygonRecycler.setNestedScrollingEnabled(true);
        LinearLayoutManager manager1 = new LinearLayoutManager(this);
        polygonRecycler.setLayoutManager(manager1);
        utils.setupRecyclerScroll(polygonRecycler, true,
                view.findViewById(R.id.fastScroller));

        polygonDialog = new BottomSheetDialog(this);
        polygonDialog.setContentView(view);
        polygonDialog.setCanceledOnTouchOutside(true);
        // The polygon list is reloaded on every show.
        polygonDialog.setOnShowListener(dialogInterface -> mapView.executePolygonLoadTask(this));
        polygonDialog.setOnDismissListener(dialogInterface -> {
            if (AppPreferences.polygonListChanged) {
                AppPreferences.polygonListChanged = false;
                // A changed list is reloaded first, and the zoom flag is then left for a later
                // dismiss.
                this.runPolygonTask();
            } else if (zoomToPolygonsOnDismiss) {
                zoomToPolygonsOnDismiss = false;
                LocalVectorDataSource dataSource = polygonLayer.getPolygonDataSource();
                // An empty polygon source has no extent; a message is shown instead.
                if (dataSource.getAll().size() > 0) {
                    MapBounds gExtent = dataSource.getDataExtent();
                    mapView.getMapManager().zoomToExtent(gExtent);
                } else Toasty.info(this,
                        getString(R.string.polygon_is_hide_all_object),
                        Toast.LENGTH_LONG).show();
            }
        });
        utils.expandBottomSheet(view.getParent());
    }

    private void startPolylineSurvey() {
        if (!this.checkLicense()) return;
        // In mode -1 only one polyline may be stored; any existing record blocks a new survey and
        // shows the free-limit dialog.
        if (activeMode == -1) {
            ControlGeoPolyline gpc = new ControlGeoPolyline();
            if (gpc.countAllRecords() > 0) {
                GeoUtility.showFreeLimitDialog(Activity_Main.this);
                return;
            }
        }
        // If the polyline service is already running, the survey screen is opened directly and no
        // second service is started.
        if (utils.isServiceRunning(this, Service_Polyline.class)) {
            Intent background = new Intent(Activity_Main.this, Activity_Survey.class);
            // Survey type 2 is the polyline survey; the same value is passed on both paths.
            background.putExtra("KEY_SURVEY_TYPE", 2);
            startActivity(background);
        } else {
            new MsDialogCustom().MsBuilder(
                    Activity_Main.this,
                    R.string.alert_title,
                    R.string.polyline_dialog_start,
                    R.color.alert_warning)
                    .setNegativeText(R.string.btn_cancel)
                    .setPositiveText(R.string.btn_accept)
                    .onPositive(dialog -> {
                        dialog.dismiss();
                        // A foreground-service start is used so the service keeps running after
                        // this screen goes to the background.
                        ContextCompat.startForegroundService(Activity_Main.this,
                                new Intent(Activity_Main.this, Service_Polyline.class));
                        // The blinking indicator marks on the map that the polyline service is
                        // running.
                        polylineServiceIndicator.setVisibility(View.VISIBLE);
                        polylineServiceIndicator.startAnimation(blinkAnimation);
                        Intent application = new Intent(Activity_Main.this,
                                Activity_Survey.class);
                        application.putExtra("KEY_SURVEY_TYPE", 2);
                        startActivity(application);
                        // These callbacks are Kotlin function types, so Java must return a value;
                        // null stands in for Unit.
                        return null;
                    }).setNeutralText(R.string.btn_setting)
                    .onNeutral(dialog -> {
                        dialog.dismiss();
                        openAppSettings();
                        return null;
                    }).show();
        }
    }

    private void showPolylineLayersSheet() {

        View view = View.inflate(this, R.layout.bs_list_polyline, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);

        final View txtTitle = view.findViewById(R.id.txtBsTitle);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(txtTitle);

        AppCompatImageView icLayers = view.findViewById(R.id.imgPolylineTitle);
        icLayers.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_chart_line_variant));
        polylineBadge = utils.createBadge(this, icLayers);

        AppCompatImageView downClose = view.findViewById(R.id.imgPolylineClose);
        downClose.setImageDrawable(closeIcon);
        downClose.setOnClickListener(this);

        RMSwitch switchDeleteAndShow = view.findViewById(R.id.swtPolylineShowOrHideAll);
        switchDeleteAndShow.setSwitchToggleCheckedDrawable(checkedIcon);
        switchDeleteAndShow.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
        switchDeleteAndShow.setChecked(true);
        switchDeleteAndShow.addSwitchObserver((switchView, isChecked) -> {
            if (polylineAdapter != null) {
                polylineAdapter.toggleShowOrHideAllPolyline();
            }
        });
        AppCompatImageView zoomExtentAll = view.findViewById(R.id.imgPolylineExtentAll);
        zoomExtentAll.setImageDrawable(extentAllIcon);
        zoomExtentAll.setOnClickListener(view13 -> {
            // Deferred to the dismiss listener, like the point and polygon sheets.
            zoomToPolylinesOnDismiss = true;
            polylineDialog2.dismiss();
        });
        AppCompatImageView removeAllPolyline = view.findViewById(R.id.imgPolylineDeleteAll);
        removeAllPolyline.setImageDrawable(removeAllIcon);
        removeAllPolyline.setOnClickListener(view12 -> {
            polylineDialog2.dismiss();
            deleteAllPolylines();
        });
        polylineRecycler = view.findViewById(R.id.lvPolylineLayers);
        polylineRecycler.setNestedScrollingEnabled(true);
        LinearLayoutManager manager1 = new LinearLayoutManager(this);
        polylineRecycler.setLayoutManager(manager1);
        utils.setupRecyclerScroll(polylineRecycler, true,
                view.findViewById(R.id.fastScroller));

        polylineDialog2 = new BottomSheetDialog(this);
        polylineDialog2.setContentView(view);
        polylineDialog2.setCanceledOnTouchOutside(true);
        // The polyline list is reloaded on every show.
        polylineDialog2.setOnShowListener(dialogInterface -> mapView.executePolylineLoadTask(this));
        polylineDialog2.setOnDismissListener(dialogInterface -> {
            if (AppPreferences.polylineListChanged) {
                AppPreferences.polylineListChanged = false;
                // A changed list takes precedence over a pending zoom.
                this.runPolylineTask();
            } else if (zoomToPolylinesOnDismiss) {
                zoomToPolylinesOnDismiss = false;
                LocalVectorDataSource polyline = polylineLayer.getPolylineDataSource();
                // An empty polyline source has no extent; a message is shown instead.
                if (polyline.getAll().size() > 0) {
                    MapBounds pExtent = polyline.getDataExtent();
                    mapView.getMapManager().zoomToExtent(pExtent);
                } else Toasty.info(this,
                        getString(R.string.polyline_is_hide_all_object),
                        Toast.LENGTH_LONG).show();
            }
        });
        utils.expandBottomSheet(view.getParent());
    }

    /**
     * Same free-mode limit as the other polyline entry points: in mode -1 any stored polyline
     * blocks a new one.
     */
    private void startManualPolyline() {
        if (!this.checkLicense()) return;
        if (activeMode == -1) {
            ControlGeoPolyline gpc = new ControlGeoPolyline();
            if (gpc.countAllRecords() > 0) {
                GeoUtility.showFreeLimitDialog(this);
                return;
            }
        }
        Intent background = new Intent(this, Activity_Manual.class);
        // The manual editor is told, through this string extra, to draw a polyline.
        background.putExtra("REQUEST_KEY_GEOSURVEY_TYPE",
                "GEOTYPE_POLYLINE");
        this.startActivity(background);
    }

    private void showSatelliteSheet() {
        View view = View.inflate(this, R.layout.bs_satellite, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);

        final View txtTitle = view.findViewById(R.id.txtBsTitle);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(txtTitle);
        AppCompatImageView icLayers = view.findViewById(R.id.imgImageSatelliteTitle);
        icLayers.setImageDrawable(iconDrawables.IcActionBarWhite(GoogleMaterial.Icon.gmd_satellite));
        BadgerView satelliteBadge = utils.createBadge(this,
                icLayers);

        AppCompatImageView downClose = view.findViewById(R.id.imgImageSatelliteClose);
        downClose.setImageDrawable(closeIcon);
        downClose.setOnClickListener(this);

        AppCompatImageView manualDownload = view.findViewById(R.id.imgImageSatelliteSearch);
        manualDownload.setImageDrawable(iconDrawables.IcActionBarWhite(GoogleMaterial.Icon.gmd_search));
        manualDownload.setOnClickListener(view13 -> {
            satelliteSheet.dismiss();
            startActivity(new Intent(Activity_Main.this, Activity_Earth.class));
        });

        AppCompatButton button1 = view.findViewById(R.id.btnSatelliteCompare);
        // The compare button stays hidden until the layer switch is turned on.
        button1.setVisibility(View.GONE);
        button1.setOnClickListener(view12 -> {
            // Comparison needs a non-free mode, both layers holding a scene, and the two scenes
            // differing, checked in that order.
            if (activeMode == -1) {
                Toasty.warning(Activity_Main.this, R.string.lic_has_plan_free_limited,
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (satelliteLayer.getTileUrl() == null) {
                Toasty.warning(Activity_Main.this, getString(R.string.earth_warning_not_set_first_msg),
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (satelliteLayerB.getTileUrl() == null) {
                Toasty.warning(Activity_Main.this, getString(R.string.earth_warning_not_set_second_msg),
                        Toast.LENGTH_LONG).show();
                return;
            }
            String firstImage = satelliteLayer.getTileUrl();
            String lastImage = satelliteLayerB.getTileUrl();
            // Both tile URLs were null-checked above, so equals() is safe to call here; comparing
            // a scene with itself is refused.
            if (firstImage.equals(lastImage)) {
                Toasty.warning(Activity_Main.this, getString(R.string.earth_warning_duplicate_scenes_msg),
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (!mapView.getCompareController().isExpanded()) {
                mapView.getCompareController().expand(true);
                mapView.getCompareController().setActivated(true);
            }
            satelliteSheet.dismiss();
        });
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(button1);

        RMSwitch switchDeleteAndShow = view.findViewById(R.id.swtSatelliteLayerOnOff);
        switchDeleteAndShow.setSwitchToggleCheckedDrawable(checkedIcon);
        switchDeleteAndShow.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
        switchDeleteAndShow.addSwitchObserver((switchView, isChecked) -> {
            if (isChecked) {
                // Turning the switch on with no scene in either layer puts it back off, so the
                // switch never shows on while nothing can be drawn.
                if (satelliteLayer.getTileUrl() == null && satelliteLayerB.getTileUrl() == null) {
                    Toasty.warning(Activity_Main.this, getString(R.string.earth_warning_not_set_both_msg),
                            Toast.LENGTH_LONG).show();
                    switchDeleteAndShow.setChecked(false);
                    return;
                }
                // Only a layer that has a tile URL is made visible; a layer without one stays
                // hidden when only the other is set.
                if (satelliteLayer.getTileUrl() != null) {
                    satelliteLayer.setVisible(true);
                }
                if (satelliteLayerB.getTileUrl() != null) {
                    satelliteLayerB.setVisible(true);
                }
                button1.setVisibility(View.VISIBLE);
            } else {
                satelliteLayer.setVisible(false);
                satelliteLayerB.setVisible(false);
                // Switching off also closes the compare view, since comparing needs both layers
                // visible.
                mapView.getCompareController().collapse(true);
                button1.setVisibility(View.GONE);
            }
        });
        satelliteRecycler = view.findViewById(R.id.lvImageSatelliteLayers);
        satelliteRecycler.setNestedScrollingEnabled(true);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        satelliteRecycler.setLayoutManager(lm);

        satelliteSheet = new BottomSheetDialog(this);
        satelliteSheet.setContentView(view);
        satelliteSheet.setCanceledOnTouchOutside(true);
        satelliteSheet.setOnShowListener(dialogInterface -> {
            // With no saved satellite images the sheet closes right away and opens the image
            // search instead of showing an empty list.
            if (utils.getSatelliteImages().size() > 0) {
                // The adapter is built on the first show only; later shows pass it the current
                // image list.
                if (satelliteAdapter == null) {
                    satelliteAdapter = new SatelliteImageAdapter(this,
                            utils.getSatelliteImages(), true);
                    // The listener gets the switch and the compare button so that picking an image
                    // can update both.
                    satelliteAdapter.setImageSatelliteListener(new SatelliteListener(this, switchDeleteAndShow, button1));
                    satelliteRecycler.setAdapter(satelliteAdapter);
                } else satelliteAdapter.setSatelliteImageArrayList(utils.getSatelliteImages());

                satelliteBadge.setText(String.valueOf(utils.getSatelliteImages().size()));
            } else {
                satelliteSheet.dismiss();
                startActivity(new Intent(Activity_Main.this, Activity_Earth.class));
            }
        });

        utils.expandBottomSheet(view.getParent());

        // The compare controller is given this sheet so it can work with the satellite list.
        mapView.getCompareController().setBottomSheetSatellite(satelliteSheet);
    }

    /**
     * Same license check and free-mode polyline limit as the survey and manual entry points.
     */
    private void startMeasurePolyline() {
        if (!this.checkLicense()) return;
        if (activeMode == -1) {
            ControlGeoPolyline gpc = new ControlGeoPolyline();
            if (gpc.countAllRecords() > 0) {
                GeoUtility.showFreeLimitDialog(Activity_Main.this);
                return;
            }
        }
        // Open popups are cleared so they do not sit over the line being drawn.
        if (geocoderLayer.isShowing()) {
            geocoderLayer.clearElementPopup();
        }
        if (popupLayer.isShowing()) {
            popupLayer.clearElementPopup();
        }
        // The map is turned back to north-up and the compass icon is reset with it, so the two
        // match while measuring.
        mapView.getMapManager().setMapRotation(0f);
        compassImage.setRotation(0f);
        // Measuring starts from an empty line with no vertices; the editable layer holds it as it
        // grows.
        editableLayer.setElement(new Line(new MapPosVector(), new LineStyleBuilder().buildStyle()));

        // The hint stays for 15000 ms (15 s) unless the button hides it sooner.
        new AtNotifyCustom(this).AtBuilder(R.string.measure_alert_title_polyline,
                        R.string.measure_create_starting,
                        R.color.alert_primary)
                .setDuration(15000L)
                .setIcon(alertIcon)
                .addButton(getString(R.string.btn_accept).toUpperCase(),
                        R.style.AlertButton,
                        view -> Alerter.hide()).show();
    }
}
