package com.vn.solnotro.vtools;

import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.MapBounds;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.styles.PolygonStyleBuilder;
import com.carto.vectorelements.Polygon;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.github.nisrulz.sensey.ShakeDetector;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jkb.slidemenu.OnSlideChangedListener;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.rm.rmswitch.RMSwitch;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoTracklog;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;
import com.vn.solnotro.vtools.Database.Models.GeoTracklog;
import com.vn.solnotro.vtools.Fragment.Dialog.CoordinateConvert;
import com.vn.solnotro.vtools.Layer.Exif.ExifVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonAdapter;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonDragItem;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonItem;
import com.vn.solnotro.vtools.Layer.Gpx.GpxAdapter;
import com.vn.solnotro.vtools.Layer.Gpx.GpxDragItem;
import com.vn.solnotro.vtools.Layer.Gpx.GpxItem;
import com.vn.solnotro.vtools.Layer.Gtp.GtpAdapter;
import com.vn.solnotro.vtools.Layer.Gtp.GtpDragItem;
import com.vn.solnotro.vtools.Layer.Gtp.GtpItem;
import com.vn.solnotro.vtools.Layer.Location.LocationVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Popup.PopupVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Wms.WmsInfoLayerCustom;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.Utils;
import com.vn.solnotro.vtools.Utility.Extent.SnapUtil;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.Sensor.CompassAssistant;
import com.vn.solnotro.vtools.Utility.task.GeoPointLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolygonLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolylineLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoTracklogLoadTask;
import com.vn.solnotro.vtools.Utility.task.MapLayersLoadTask;
import com.vn.solnotro.vtools.Utility.task.MbtilesLoadTask;
import com.vn.solnotro.vtools.Utility.task.SurveySearchTask;
import com.vn.solnotro.vtools.Utility.task.VisibleLayerLoadTask;
import com.vn.solnotro.vtools.Utility.task.WaypointsLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeocoderSearchTask;
import com.woxthebox.draglistview.DragListView;

import es.dmoral.toasty.Toasty;
import java.util.ArrayList;

/**
 * Main map screen. Clicks, slide menu, panel, FAB menu, location, shake and compass events arrive
 * through the interfaces listed here, as do the results of the background load and search tasks.
 */
public class Activity_Main extends AppCompatActivity implements View.OnClickListener,
        OnSlideChangedListener, ExpansionLayout.Listener, FloatingActionMenu.OnMenuToggleListener,
        GeoLocationManager.LocationEventListener, ShakeDetector.ShakeListener, CompassAssistant.CompassAssistantListener,
        MbtilesLoadTask.MbtilesLoadListener, GeoTracklogLoadTask.GeoTracklogCallback,
        WaypointsLoadTask.WaypointsListener, GeoPointLoadTask.GeoPointLoadListener,
        GeoPolylineLoadTask.GeoPolylineCallback, GeoPolygonLoadTask.GeoPolygonLoadListener,
        MapLayersLoadTask.MapLayersListener, VisibleLayerLoadTask.VisibleLayerLoadListener,
        SurveySearchTask.SearchCallback, GeocoderSearchTask.AddressSearchListener {

    private CoordinateConvert coordinateConvert;
    private IcDrawableCustom iconDrawables;
    private IconicsDrawable checkedIcon;
    private IconicsDrawable eyeOffIcon;
    private IconicsDrawable closeIcon;
    private IconicsDrawable removeAllIcon;
    private BottomSheetDialog actionSheet;
    private Utils utils;
    /**
     * The value -1 limits polygon surveys to a single saved record; see startPolygonSurvey.
     */
    int activeMode;
    private Animation blinkAnimation;
    private DragListView dragListPolylines;
    private DragListView dragListPolylines2;
    private AppCompatImageView polygonServiceIndicator;
    private DragListView gtpDragList;
    MapViewCustom mapView;
    private GeojsonAdapter geojsonAdapter;
    private MapViewCustom overviewMapView;
    private MapViewCustom compareMapView;
    private GpxAdapter gpxAdapter;
    private LocationVectorLayerCustom locationLayer;
    private FloatingActionButton primaryFab;
    private PopupVectorLayerCustom popupLayer;
    private FloatingActionButton secondaryFab;
    private BottomSheetDialog listSheet;
    private GtpAdapter gtpAdapter;
    private BottomSheetDialog scannerSheet;
    private RecyclerView listRecyclerView;
    private AppCompatTextView statusText;
    private BottomSheetDialog menuSheet;
    private BottomSheetDialog detailSheet;
    private BottomSheetDialog toolsSheet;
    private BottomSheetDialog layersSheet;
    private BottomSheetDialog geojsonDialog;
    private BottomSheetDialog gpxDialog;
    ExifVectorLayerCustom exifLayer;
    private WmsInfoLayerCustom wmsInfoLayer;
    private BottomSheetDialog gtpDialog;
    private AppCompatTextView titleText;
    private View containerView;
    // Set when a sheet is closed to open the settings, so its layers are not reloaded on dismiss
    private boolean geojsonSettingsOpened = false;
    private boolean gpxSettingsOpened = false;
    private boolean gtpSettingsOpened = false;

    /**
     * Builds the GeoJSON layer sheet but does not show it; showing geojsonDialog is left to the
     * caller.
     */
    private void showGeojsonSheet() {
        View bsTracklogs = View.inflate(this, R.layout.bs_file_geojson, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(bsTracklogs);
        TextView txtBsTitle = bsTracklogs.findViewById(R.id.txtBsTitle);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(txtBsTitle);
        AppCompatImageView imgTitleIcon = bsTracklogs.findViewById(R.id.imgGeojsonTitle);
        imgTitleIcon.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_code_json));
        AppCompatImageView imgCloseIcon = bsTracklogs.findViewById(R.id.imgGeojsonClose);
        imgCloseIcon.setImageDrawable(closeIcon);
        imgCloseIcon.setOnClickListener(this);
        RMSwitch swtGeojsonShowHide = bsTracklogs.findViewById(R.id.swtGeojsonShowOrHideAll);
        swtGeojsonShowHide.setSwitchToggleCheckedDrawable(checkedIcon);
        swtGeojsonShowHide.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
        // The switch is checked before the observer is attached, so this initial state does not
        // call toggleShowOrHideAllGeojson.
        swtGeojsonShowHide.setChecked(true);
        swtGeojsonShowHide.addSwitchObserver((switchView, isChecked) -> {
            // The adapter is created later in this method; the check covers a change before it
            // exists.
            if (null != geojsonAdapter) {
                geojsonAdapter.toggleShowOrHideAllGeojson();
            }
        });
        AppCompatImageView imgSettings = bsTracklogs.findViewById(R.id.imgGeojsonSettings);
        imgSettings.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_cog));
        imgSettings.setOnClickListener(v -> {
            // Must be set before dismiss() so the dismiss listener sees it and skips the layer
            // reload.
            geojsonSettingsOpened = true;
            geojsonDialog.dismiss();
            Intent intent = new Intent(this, Activity_Options.class);
            // Tab index 3 is also used for the empty-list case in the show listener; keep the two
            // in step.
            intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 3);
            startActivity(intent);
        });
        AppCompatImageView imgRemoveAll = bsTracklogs.findViewById(R.id.imgGeojsonRemoveAll);
        imgRemoveAll.setImageDrawable(removeAllIcon);
        imgRemoveAll.setOnClickListener(v -> {
            geojsonDialog.dismiss();
            confirmRemoveGeojson();
        });
        // The click lambdas above read geojsonDialog only when tapped, so creating it here, after
        // them, is enough.
        geojsonDialog = new BottomSheetDialog(this);
        geojsonDialog.setContentView(bsTracklogs);
        geojsonDialog.setCanceledOnTouchOutside(true);
        // This lambda reads geojsonAdapter and dragListPolylines when the sheet is shown, not now.
        // Both are assigned further down, so geojsonDialog must not be shown before this method
        // returns. Posting to the list defers loading until after the show callback.
        geojsonDialog.setOnShowListener(dialog -> dragListPolylines.post(() -> {
            // Cleared on every show, so the next plain dismiss reloads layers again even if the
            // previous one went to settings.
            geojsonSettingsOpened = false;
            geojsonAdapter.initGeojsonItems(mapView.getMapManager().getLayerStore().getGeojsonLayers());
            // With no GeoJSON layers there is nothing to manage here. The sheet closes and the
            // options screen opens on the same tab as the settings button.
            if (geojsonAdapter.getItemCount() == 0) {
                geojsonDialog.dismiss();
                Intent intent = new Intent(this, Activity_Options.class);
                intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 3);
                startActivity(intent);
            }
        }));
        geojsonDialog.setOnDismissListener(dialog -> {
            // Rebuilds the map layers after an ordinary close, but only while GeoJSON layers are
            // enabled in preferences and the sheet was not left for settings.
            if (AppPreferences.showGeojsonLayers && !geojsonSettingsOpened) {
                mapView.executeLayerInitTask(this);
            }
        });
        // getParent() is non-null only once setContentView has placed the layout in the dialog, so
        // this call must stay after it.
        utils.expandBottomSheet(bsTracklogs.getParent());
        dragListPolylines = bsTracklogs.findViewById(R.id.lvGeojsonLayers);
        dragListPolylines.setNestedScrollingEnabled(false);
        dragListPolylines.setCanDragHorizontally(false);
        dragListPolylines.setLayoutManager(new LinearLayoutManager(this));
        dragListPolylines.setCustomDragItem(new GeojsonDragItem(this, R.layout.item_geojson_layer, false));
        new SnapUtil().attachToRecyclerView(dragListPolylines.getRecyclerView());
        // Starts empty; its items are replaced from the layer store each time the sheet is shown.
        geojsonAdapter = new GeojsonAdapter(new ArrayList<>(), R.layout.item_geojson_layer, R.id.imgMove, false, false);
        geojsonAdapter.setActivity(this);
        geojsonAdapter.setMapView(mapView);
        geojsonAdapter.setBadgerTitle(utils.createBadge(this, imgTitleIcon));
        geojsonAdapter.setGeojsonAdapterListener(new GeojsonAdapter.GeojsonAdapterListener() {
            @Override
            public void onGeojsonLayerBounds(MapBounds mapBounds, int margin, int duration) {
                // The sheet closes first so the map is visible while it zooms.
                geojsonDialog.dismiss();
                utils.zoomToBounds(mapView, mapBounds, margin, duration, Activity_Main.this);
            }

            @Override
            public void onGeojsonLayerSearch(GeojsonItem item) {
                geojsonDialog.dismiss();
                // A null item closes the sheet without opening a search.
                if (null != item) {
                    showLayerSearchDialog(item);
                }
            }
        });
        dragListPolylines.setAdapter(geojsonAdapter, true);
    }

    /**
     * Opens the forms screen on tab index 2.
     */
    private void openFormsActivity2() {
        Intent intent = new Intent(this, Activity_Forms.class);
        intent.putExtra("KEY_FORMS_INIT_TAB_INDEX", 2);
        startActivity(intent);
    }

    /**
     * Builds the GPS command sheet into scannerSheet without showing it. Taps on the four command
     * rows and the close icon all go to this activity's onClick.
     */
    private void showGpsCommandSheet() {
        View view = View.inflate(this, R.layout.bs_gps_command, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        TextView txtBsTitle = view.findViewById(R.id.txtBsTitle);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(txtBsTitle);
        AppCompatImageView imgTitleIcon = view.findViewById(R.id.imgCmdTitle);
        imgTitleIcon.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_map_marker_multiple));
        AppCompatImageView imgCmdForceRestart = view.findViewById(R.id.imgCmdForceRestart);
        imgCmdForceRestart.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_restart));
        AppCompatImageView imgCmdForceTimeInjection = view.findViewById(R.id.imgCmdForceTimeInjection);
        imgCmdForceTimeInjection.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_timelapse));
        AppCompatImageView imgCmdForceXtraInjection = view.findViewById(R.id.imgCmdForceXtraInjection);
        imgCmdForceXtraInjection.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon.cmd_access_point_network));
        AppCompatImageView imgCmdDeleteAidingData = view.findViewById(R.id.imgCmdDeleteAidingData);
        imgCmdDeleteAidingData.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_map_marker_off, R.color.material_red_500));
        AppCompatImageView imgCmdClose = view.findViewById(R.id.imgCmdClose);
        imgCmdClose.setImageDrawable(closeIcon);
        view.findViewById(R.id.cmdForceRestart).setOnClickListener(this);
        view.findViewById(R.id.cmdForceTimeInjection).setOnClickListener(this);
        view.findViewById(R.id.cmdForceXtraInjection).setOnClickListener(this);
        view.findViewById(R.id.cmdDeleteAidingData).setOnClickListener(this);
        view.findViewById(R.id.imgCmdClose).setOnClickListener(this);
        scannerSheet = new BottomSheetDialog(this);
        scannerSheet.setContentView(view);
        // Needs the parent that setContentView just created.
        utils.expandBottomSheet(view.getParent());
    }

    /**
     * Turns a saved line record into a polygon and starts polygon creation with it. Type 1 reads a
     * tracklog and type 4 a polyline; any other type does nothing. A record whose geometry is not
     * a LineGeometry is ignored without a message, while a missing record shows a database error.
     */
    private void showSavedGeometry(long type, long id) {
        if (type == 1) {
            ControlGeoTracklog controlGeoTracklog = new ControlGeoTracklog();
            GeoTracklog geoTracklog = controlGeoTracklog.getById(id);
            if (null != geoTracklog) {
                Geometry geometryData = geoTracklog.toGeometryData();
                if (geometryData instanceof LineGeometry) {
                    LineGeometry lineGeometry = (LineGeometry) geometryData;
                    PolygonStyleBuilder builder = new PolygonStyleBuilder();
                    // The line's vertices become the polygon's outer ring, styled with the
                    // builder's default settings.
                    Polygon polygon = new Polygon(lineGeometry.getPoses(), builder.buildStyle());
                    startPolygonCreate(polygon);
                }
            } else {
                Toasty.error(this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
            }
        } else if (type == 4) {
            ControlGeoPolyline controlGeoPolyline = new ControlGeoPolyline();
            GeoPolyline geoPolyline = controlGeoPolyline.getById(id);
            if (null != geoPolyline) {
                Geometry geometryData = geoPolyline.toGeometryData();
                if (geometryData instanceof LineGeometry) {
                    LineGeometry lineGeometry = (LineGeometry) geometryData;
                    PolygonStyleBuilder builder = new PolygonStyleBuilder();
                    Polygon polygon = new Polygon(lineGeometry.getPoses(), builder.buildStyle());
                    startPolygonCreate(polygon);
                }
            } else {
                Toasty.error(this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same structure as showGeojsonSheet, for GPX layers with options tab 5. The show listener
     * likewise needs gpxAdapter and dragListPolylines2 assigned before gpxDialog is shown.
     */
    private void showGpxSheet() {
        View bsTracklogs = View.inflate(this, R.layout.bs_file_gpx, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(bsTracklogs);
        TextView txtBsTitle = bsTracklogs.findViewById(R.id.txtBsTitle);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(txtBsTitle);
        AppCompatImageView imgTitleIcon = bsTracklogs.findViewById(R.id.imgGpxTitle);
        imgTitleIcon.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_xml));
        AppCompatImageView imgCloseIcon = bsTracklogs.findViewById(R.id.imgGpxClose);
        imgCloseIcon.setImageDrawable(closeIcon);
        imgCloseIcon.setOnClickListener(this);
        RMSwitch swtGeojsonShowHide = bsTracklogs.findViewById(R.id.swtGpxShowOrHideAll);
        swtGeojsonShowHide.setSwitchToggleCheckedDrawable(checkedIcon);
        swtGeojsonShowHide.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
        swtGeojsonShowHide.setChecked(true);
        swtGeojsonShowHide.addSwitchObserver((switchView, isChecked) -> {
            if (null != gpxAdapter) {
                gpxAdapter.toggleShowOrHideAllGpx();
            }
        });
        AppCompatImageView imgSettings = bsTracklogs.findViewById(R.id.imgGpxSettings);
        imgSettings.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_cog));
        imgSettings.setOnClickListener(v -> {
            // Set before dismiss() so the dismiss listener skips the layer reload.
            gpxSettingsOpened = true;
            gpxDialog.dismiss();
            Intent intent = new Intent(this, Activity_Options.class);
            // Tab 5 matches the empty-list case in the show listener.
            intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 5);
            startActivity(intent);
        });
        AppCompatImageView imgRemoveAll = bsTracklogs.findViewById(R.id.imgGpxRemoveAll);
        imgRemoveAll.setImageDrawable(removeAllIcon);
        imgRemoveAll.setOnClickListener(v -> {
            gpxDialog.dismiss();
            confirmRemoveGpx();
        });
        gpxDialog = new BottomSheetDialog(this);
        gpxDialog.setContentView(bsTracklogs);
        gpxDialog.setCanceledOnTouchOutside(true);
        gpxDialog.setOnShowListener(dialog -> dragListPolylines2.post(() -> {
            // Cleared on every show so a later plain close reloads layers again.
            gpxSettingsOpened = false;
            gpxAdapter.initGpxItems(mapView.getMapManager().getLayerStore().getGpxLayers());
            if (gpxAdapter.getItemCount() == 0) {
                gpxDialog.dismiss();
                Intent intent = new Intent(this, Activity_Options.class);
                intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 5);
                startActivity(intent);
            }
        }));
        gpxDialog.setOnDismissListener(dialog -> {
            // Reloads on an ordinary close only when GPX layers are enabled and settings were not
            // opened.
            if (AppPreferences.showGpxLayers && !gpxSettingsOpened) {
                mapView.executeLayerInitTask(this);
            }
        });
        // Needs the parent that setContentView just created.
        utils.expandBottomSheet(bsTracklogs.getParent());
        dragListPolylines2 = bsTracklogs.findViewById(R.id.lvGpxLayers);
        dragListPolylines2.setNestedScrollingEnabled(false);
        dragListPolylines2.setCanDragHorizontally(false);
        dragListPolylines2.setLayoutManager(new LinearLayoutManager(this));
        dragListPolylines2.setCustomDragItem(new GpxDragItem(this, R.layout.item_gpx_layer, false));
        new SnapUtil().attachToRecyclerView(dragListPolylines2.getRecyclerView());
        gpxAdapter = new GpxAdapter(new ArrayList<>(), R.layout.item_gpx_layer, R.id.imgMove, false, false);
        gpxAdapter.setActivity(this);
        gpxAdapter.setMapView(mapView);
        gpxAdapter.setBadgerTitle(utils.createBadge(this, imgTitleIcon));
        gpxAdapter.setGpxAdapterListener(new GpxAdapter.GpxAdapterListener() {
            @Override
            public void onGpxLayerBounds(MapBounds mapBounds, int margin, int duration) {
                gpxDialog.dismiss();
                utils.zoomToBounds(mapView, mapBounds, margin, duration, Activity_Main.this);
            }

            @Override
            public void onGpxLayerSearch(GpxItem item) {
                gpxDialog.dismiss();
                if (null != item) {
                    showLayerSearchDialog(item);
                }
            }
        });
        dragListPolylines2.setAdapter(gpxAdapter, true);
    }

    /**
     * Starts or resumes the polygon survey, with the license check first. When activeMode is -1, a
     * new survey is allowed only while no polygon record exists; once one is saved, the free-limit
     * dialog is shown instead.
     */
    private void startPolygonSurvey() {
        if (!checkLicense()) return;
        if (activeMode == -1) {
            ControlGeoPolygon controlSurvey = new ControlGeoPolygon();
            long totalSurveys = controlSurvey.countAllRecords();
            if (totalSurveys > 0) {
                Utils.showFreeLimitDialog(this);
                return;
            }
        }
        // If the service is already running, go straight to the survey screen without asking again
        // or starting the service again.
        if (utils.isServiceRunning(this, Service_Polygon.class)) {
            Intent intent = new Intent(this, Activity_Survey.class);
            intent.putExtra("KEY_SURVEY_TYPE", 1);
            startActivity(intent);
        } else {
            new MsDialogCustom()
                    .MsBuilder(this, R.string.alert_title, R.string.polygon_dialog_start, R.color.alert_warning)
                    .setNegativeText(R.string.btn_cancel)
                    .setPositiveText(R.string.btn_accept)
                    .onPositive(dialog -> {
                        dialog.dismiss();
                        // On Android 8 and later ContextCompat uses startForegroundService, which
                        // requires Service_Polygon to call startForeground soon after it starts.
                        ContextCompat.startForegroundService(this, new Intent(this, Service_Polygon.class));
                        // The blinking indicator marks that the polygon service is running.
                        polygonServiceIndicator.setVisibility(View.VISIBLE);
                        polygonServiceIndicator.startAnimation(blinkAnimation);
                        Intent intent = new Intent(this, Activity_Survey.class);
                        intent.putExtra("KEY_SURVEY_TYPE", 1);
                        startActivity(intent);
                        // The Kotlin callback expects Unit, which Java returns as null.
                        return null;
                    })
                    .setNeutralText(R.string.btn_setting)
                    .onNeutral(dialog -> {
                        dialog.dismiss();
                        openAppSettings();
                        return null;
                    })
                    .show();
        }
    }

    /**
     * Same structure as showGeojsonSheet, for GTP layers with options tab 10. gtpAdapter and
     * gtpDragList must be assigned before gtpDialog is shown.
     */
    private void showGtpSheet() {
        View bsTracklogs = View.inflate(this, R.layout.bs_file_gtp, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(bsTracklogs);
        TextView txtBsTitle = bsTracklogs.findViewById(R.id.txtBsTitle);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(txtBsTitle);
        AppCompatImageView imgTitleIcon = bsTracklogs.findViewById(R.id.imgGtpTitle);
        imgTitleIcon.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon2.cmd_hexagon_multiple));
        AppCompatImageView imgCloseIcon = bsTracklogs.findViewById(R.id.imgGtpClose);
        imgCloseIcon.setImageDrawable(closeIcon);
        imgCloseIcon.setOnClickListener(this);
        RMSwitch swtGtpShowHide = bsTracklogs.findViewById(R.id.swtGtpShowOrHideAll);
        swtGtpShowHide.setSwitchToggleCheckedDrawable(checkedIcon);
        swtGtpShowHide.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
        swtGtpShowHide.setChecked(true);
        swtGtpShowHide.addSwitchObserver((switchView, isChecked) -> {
            if (null != gtpAdapter) {
                gtpAdapter.toggleShowOrHideAllGtp();
            }
        });
        AppCompatImageView imgSettings = bsTracklogs.findViewById(R.id.imgGtpSettings);
        imgSettings.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_cog));
        imgSettings.setOnClickListener(v -> {
            // Set before dismiss() so the dismiss listener skips the layer reload.
            gtpSettingsOpened = true;
            gtpDialog.dismiss();
            Intent intent = new Intent(this, Activity_Options.class);
            // Tab 10 matches the empty-list case in the show listener.
            intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 10);
            startActivity(intent);
        });
        AppCompatImageView imgRemoveAll = bsTracklogs.findViewById(R.id.imgGtpRemoveAll);
        imgRemoveAll.setImageDrawable(removeAllIcon);
        imgRemoveAll.setOnClickListener(v -> {
            gtpDialog.dismiss();
            confirmRemoveGtp();
        });
        gtpDialog = new BottomSheetDialog(this);
        gtpDialog.setContentView(bsTracklogs);
        gtpDialog.setCanceledOnTouchOutside(true);
        gtpDialog.setOnShowListener(dialog -> gtpDragList.post(() -> {
            gtpSettingsOpened = false;
            gtpAdapter.initGtpItems(mapView.getMapManager().getLayerStore().getGtpLayers());
            if (gtpAdapter.getItemCount() == 0) {
                gtpDialog.dismiss();
                Intent intent = new Intent(this, Activity_Options.class);
                intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 10);
                startActivity(intent);
            }
        }));
        gtpDialog.setOnDismissListener(dialog -> {
            // Reloads on an ordinary close only when GTP layers are enabled and settings were not
            // opened.
            if (AppPreferences.showGtpLayers && !gtpSettingsOpened) {
                mapView.executeLayerInitTask(this);
            }
        });
        // Needs the parent that setContentView just created.
        utils.expandBottomSheet(bsTracklogs.getParent());
        gtpDragList = bsTracklogs.findViewById(R.id.lvGtpLayers);
        gtpDragList.setNestedScrollingEnabled(false);
        gtpDragList.setCanDragHorizontally(false);
        gtpDragList.setLayoutManager(new LinearLayoutManager(this));
        gtpDragList.setCustomDragItem(new GtpDragItem(this, R.layout.item_gtp_layer, false));
        new SnapUtil().attachToRecyclerView(gtpDragList.getRecyclerView());
        gtpAdapter = new GtpAdapter(new ArrayList<>(), R.layout.item_gtp_layer, R.id.imgMove, false, false);
        gtpAdapter.setActivity(this);
        gtpAdapter.setMapView(mapView);
        gtpAdapter.setBadgerTitle(utils.createBadge(this, imgTitleIcon));
        gtpAdapter.setGtpAdapterListener(new GtpAdapter.GtpAdapterListener() {
            @Override
            public void onGtpLayerBounds(MapBounds mapBounds, int margin, int duration) {
                gtpDialog.dismiss();
                utils.zoomToBounds(mapView, mapBounds, margin, duration, Activity_Main.this);
            }

            @Override
            public void onGtpLayerSearch(GtpItem item) {
                gtpDialog.dismiss();
                if (null != item) {
                    showLayerSearchDialog(item);
                }
            }

            @Override
            public void onGtpLayerReprojection(GtpItem item) {

            }
        });
        gtpDragList.setAdapter(gtpAdapter, true);
    }
}
