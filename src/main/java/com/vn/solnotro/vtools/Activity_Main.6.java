package com.vn.solnotro.vtools;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.MapBounds;
import com.carto.core.MapPosVector;
import com.carto.styles.PolygonStyleBuilder;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;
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
import com.vn.solnotro.vtools.Layer.Contour.ContourTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Editable.EditableVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Kml.KmlAdapter;
import com.vn.solnotro.vtools.Layer.Kml.KmlDragItem;
import com.vn.solnotro.vtools.Layer.Kml.KmlItem;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Mbtiles.MbtilesAdapter;
import com.vn.solnotro.vtools.Layer.Mbtiles.MbtilesDragItem;
import com.vn.solnotro.vtools.Layer.Measure.MeasureVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Popup.PopupVectorLayerCustom;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.Extent.SnapUtil;
import com.vn.solnotro.vtools.Utility.Kotlin.AtNotifyCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Sensor.CompassAssistant;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.task.GeoPointLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolygonLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolylineLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoTracklogLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeocoderSearchTask;
import com.vn.solnotro.vtools.Utility.task.MapLayersLoadTask;
import com.vn.solnotro.vtools.Utility.task.MbtilesLoadTask;
import com.vn.solnotro.vtools.Utility.task.SurveySearchTask;
import com.vn.solnotro.vtools.Utility.task.VisibleLayerLoadTask;
import com.vn.solnotro.vtools.Utility.task.WaypointsLoadTask;
import com.woxthebox.draglistview.DragListView;
import java.util.ArrayList;

/**
 * This is the main map screen. It listens to its own views, the slide menu, the expansion panels,
 * the FAB menu, location, shake and compass events, and the background load and search tasks, so
 * all their callbacks arrive here.
 */
public class Activity_Main extends AppCompatActivity implements View.OnClickListener,
    OnSlideChangedListener,
    ExpansionLayout.Listener,
    FloatingActionMenu.OnMenuToggleListener,
    GeoLocationManager.LocationEventListener,
    ShakeDetector.ShakeListener,
    CompassAssistant.CompassAssistantListener,
    MbtilesLoadTask.MbtilesLoadListener,
    GeoTracklogLoadTask.GeoTracklogCallback,
    WaypointsLoadTask.WaypointsListener,
    GeoPointLoadTask.GeoPointLoadListener,
    GeoPolylineLoadTask.GeoPolylineCallback,
    GeoPolygonLoadTask.GeoPolygonLoadListener,
    MapLayersLoadTask.MapLayersListener,
    VisibleLayerLoadTask.VisibleLayerLoadListener,
    SurveySearchTask.SearchCallback,
    GeocoderSearchTask.AddressSearchListener {

    MapViewCustom mapView;
    private GeocoderVectorLayerCustom geocoderLayer;
    private FloatingActionButton fabLayers, fabLocate;

    private PopupVectorLayerCustom popupLayer;
    private MapViewCustom mapViewAlt;
    private View contentView;
    private AppCompatTextView statusText, titleText;

    private BottomSheetDialog pointSheet, pointSheet2, layerSheet, measureSheet, scannerSheet, kmlDialog;

    private EditableVectorLayerCustom editableLayer;
    private MeasureVectorLayerCustom measureLayer;
    private ContourTileLayerCustom contourLayer;
    private RecyclerView recyclerView;

    private GeoUtility utils;

    // Set when the options screen is opened from a sheet, so dismissing it does not reload the layers
    private boolean mbtilesSettingsOpened = false, kmlSettingsOpened = false;

    private DragListView dragListPolygons, dragListPolylines2, mbtilesListView;
    private KmlAdapter kmlAdapter;
    private IcDrawableCustom iconDrawables;
    private IconicsDrawable checkedIcon, eyeOffIcon, removeAllIcon, closeIcon, alertIcon;

    private BottomSheetDialog mbtilesDialog, exportDialog;
    private MbtilesAdapter mbtilesAdapter;
    private BadgerView mbtilesBadge;
    private AppCompatImageView compassImage;

    /**
     * A value of -1 enables the polygon limit in startPolygonSurvey2 and startPolygonMeasure.
     */
    int activeMode;

    private void startPolygonSurvey2() {
        if (!checkLicense()) return;
        // When activeMode is -1, a survey may start only while no polygon record exists. A single
        // stored record shows the limit dialog instead of opening Activity_Manual.
        if (activeMode == -1 && new ControlGeoPolygon().countAllRecords() > 0L) {
            GeoUtility.showFreeLimitDialog(this);
            return;
        }
        final Intent intent = new Intent(this, Activity_Manual.class);
        intent.putExtra("REQUEST_KEY_GEOSURVEY_TYPE", "GEOTYPE_POLYGON");
        startActivity(intent);
    }

    /**
     * This builds the KML layer sheet without showing it. Each show repopulates the list from the
     * map manager.
     */
    private void showKmlDialog() {
        final View bottomSheetView = View.inflate(this, R.layout.bs_file_kml, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(bottomSheetView);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(bottomSheetView.findViewById(R.id.txtBsTitle));
        final AppCompatImageView headerIcon = bottomSheetView.findViewById(R.id.imgKmlTitle);
        headerIcon.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_xml));

        final AppCompatImageView imgKmlClose = bottomSheetView.findViewById(R.id.imgKmlClose);
        imgKmlClose.setImageDrawable(closeIcon);
        imgKmlClose.setOnClickListener(this);

        final RMSwitch showOrHideAllKmlS = bottomSheetView.findViewById(R.id.swtKmlShowOrHideAll);
        showOrHideAllKmlS.setSwitchToggleCheckedDrawable(checkedIcon);
        showOrHideAllKmlS.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
        showOrHideAllKmlS.setChecked(true);
        // This guards against a toggle before kmlAdapter exists; the adapter is created further
        // down.
        showOrHideAllKmlS.addSwitchObserver((switchView, isChecked) -> {
            if (kmlAdapter != null) kmlAdapter.toggleShowOrHideAllKml();
        });

        final AppCompatImageView imgKmlOpenCloseS = bottomSheetView.findViewById(R.id.imgKmlSettings);
        imgKmlOpenCloseS.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_cog));
        imgKmlOpenCloseS.setOnClickListener(view -> {
            // This must be set before dismiss(), because the dismiss listener reads it and skips
            // executeLayerInitTask while the user goes to Options.
            kmlSettingsOpened = true;
            kmlDialog.dismiss();
            Intent intent = new Intent(this, Activity_Options.class);
            // This opens tab 4 of Activity_Options. The empty-list path below uses the same index,
            // and the MBTiles sheet uses 2.
            intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 4);
            startActivity(intent);
        });


        final AppCompatImageView imgKmlRemoveAll = bottomSheetView.findViewById(R.id.imgKmlRemoveAll);
        imgKmlRemoveAll.setImageDrawable(removeAllIcon);
        imgKmlRemoveAll.setOnClickListener(view -> {
            kmlDialog.dismiss();
            confirmRemoveKml();
        });


        // The dialog is created after the buttons whose lambdas dismiss it. They read kmlDialog at
        // click time, so this order works.
        kmlDialog = new BottomSheetDialog(this);
        kmlDialog.setContentView(bottomSheetView);
        kmlDialog.setCanceledOnTouchOutside(true);
        // This lambda reads dragListPolygons and kmlAdapter only when the dialog is shown, not
        // here, so assigning them further down is enough. Posting to the list defers the work
        // until it is attached. Each show clears kmlSettingsOpened, so a flag left from an earlier
        // trip to Options cannot block the next reload.
        kmlDialog.setOnShowListener(dialog -> dragListPolygons.post(() -> {
            kmlSettingsOpened = false;
            kmlAdapter.initKmlItems(mapView.getMapManager().b().f());
            // An empty list makes the sheet useless, so it closes itself and opens Options on tab
            // 4 instead. That dismiss happens with kmlSettingsOpened false, so when
            // AppPreferences.flagU is set the dismiss listener also runs executeLayerInitTask.
            if (kmlAdapter.getItemCount() == 0) {
                kmlDialog.dismiss();
                Intent intent = new Intent(this, Activity_Options.class);
                intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 4);
                startActivity(intent);
            }
        }));
        // Layers are re-initialised on every close except one caused by the settings button, and
        // only when AppPreferences.flagU is set. Closing through remove-all, zoom-to-bounds or
        // search also takes this reload path.
        kmlDialog.setOnDismissListener(dialog -> {
            if (AppPreferences.flagU && !kmlSettingsOpened)
                mapView.executeLayerInitTask(this);
        });
        // This must follow setContentView, because only then does bottomSheetView have a parent to
        // expand.
        utils.expandBottomSheet((View) bottomSheetView.getParent());

        dragListPolygons = bottomSheetView.findViewById(R.id.lvKmlLayers);
        dragListPolygons.setNestedScrollingEnabled(false);
        // Rows can only be dragged vertically, which reorders layers.
        dragListPolygons.setCanDragHorizontally(false);

        dragListPolygons.setLayoutManager(new LinearLayoutManager(this));
        dragListPolygons.setCustomDragItem(new KmlDragItem(this, R.layout.item_kml_layer, false));

        final SnapUtil snapUtil = new SnapUtil();
        snapUtil.attachToRecyclerView(dragListPolygons.getRecyclerView());

        kmlAdapter = new KmlAdapter(new ArrayList<>(), R.layout.item_kml_layer, R.id.imgMove, false, false);
        kmlAdapter.setActivity(this);
        kmlAdapter.setMapView(mapView);
        kmlAdapter.setBadgerTitle(utils.createBadge(this, headerIcon));
        kmlAdapter.setKmlAdapterListener(new KmlAdapter.KmlAdapterListener() {
            @Override
            public void onKmlLayerBounds(MapBounds bounds, int positionInAdapter, int orderInMgmtDb) {
                // The sheet is closed before zooming so the map is visible. The close also goes
                // through the flagU reload path.
                Activity_Main.this.kmlDialog.dismiss();
                Activity_Main.this.utils.zoomToBounds(Activity_Main.this.mapView, bounds, positionInAdapter, orderInMgmtDb, Activity_Main.this);
            }

            @Override
            public void onKmlLayerSearch(KmlItem item) {
                Activity_Main.this.kmlDialog.dismiss();
                // A null item only closes the sheet.
                if (item != null) Activity_Main.this.showLayerSearchDialog(item);
            }
        });
        dragListPolygons.setAdapter(kmlAdapter, true);
    }


    private void startPolygonMeasure() {
        if (!checkLicense()) return;
        // This is the same activeMode -1 limit as startPolygonSurvey2. It is checked before any
        // map state changes, so a refused start leaves popups and the compass untouched.
        if (activeMode == -1 && new ControlGeoPolygon().countAllRecords() > 0L) {
            GeoUtility.showFreeLimitDialog(this);
            return;
        }
        if (geocoderLayer.isShowing()) geocoderLayer.clearElementPopup();
        if (popupLayer.isShowing()) popupLayer.clearElementPopup();

        mapView.getMapManager().h0(0.0F);
        // This resets the compass image to 0 in step with the h0(0.0F) call above.
        compassImage.setRotation(0f);

        // The measurement starts from a polygon with no vertices and the default style.
        editableLayer.setElement(new Polygon(new MapPosVector(), new PolygonStyleBuilder().buildStyle()));

        // At 15000 ms, the hint closes by itself after 15 seconds or when accept is tapped.
        new AtNotifyCustom(this)
            .AtBuilder(R.string.measure_alert_title_polygon, R.string.measure_create_starting, R.color.alert_primary)
            .setDuration(15000L)
            .setIcon(alertIcon)
            .addButton(getString(R.string.btn_accept).toUpperCase(),
                R.style.AlertButton, v -> Alerter.hide())
            .show();
    }

    /**
     * This builds the layers sheet into pointSheet2 but does not call show(). Every row and the
     * close icon send clicks to this activity's onClick.
     */
    private void showLayersManager() {
        final View sheetView = View.inflate(this, R.layout.bs_layers_manager, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(sheetView);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(sheetView.findViewById(R.id.txtBsTitle));

        final AppCompatImageView headerIcon = sheetView.findViewById(R.id.imgManagerTitle);
        headerIcon.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_buffer));

        final AppCompatImageView imgManagerClose = sheetView.findViewById(R.id.imgManagerClose);
        imgManagerClose.setImageDrawable(closeIcon);

        final AppCompatImageView imgPhotos = sheetView.findViewById(R.id.imgManagerPhoto);
        imgPhotos.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon2.cmd_google_photos, R.color.material_purple_500));

        final AppCompatImageView imgWaypoint = sheetView.findViewById(R.id.imgManagerWaypoint);
        imgWaypoint.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_flag_variant));

        final AppCompatImageView imgPoint = sheetView.findViewById(R.id.imgManagerPoint);
        imgPoint.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_map_marker));

        final AppCompatImageView imgPolyline = sheetView.findViewById(R.id.imgManagerPolyline);
        imgPolyline.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon.cmd_chart_line_variant));

        final AppCompatImageView imgPolygon = sheetView.findViewById(R.id.imgManagerPolygon);
        imgPolygon.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_pentagon_outline));

        final AppCompatImageView imgTracklogs = sheetView.findViewById(R.id.imgManagerTracklog);
        imgTracklogs.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_run_fast));

        final AppCompatImageView imgContour = sheetView.findViewById(R.id.imgManagerContour);
        imgContour.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon2.cmd_fingerprint, R.color.material_orange_500));

        final AppCompatImageView imgGtp = sheetView.findViewById(R.id.imgManagerGtp);
        imgGtp.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon2.cmd_hexagon_multiple, R.color.green_500));

        final AppCompatImageView imgTab = sheetView.findViewById(R.id.imgManagerTab);
        imgTab.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_text_box_multiple_outline, R.color.green_500));

        final AppCompatImageView imgShp = sheetView.findViewById(R.id.imgManagerShp);
        imgShp.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_text_box_multiple, R.color.green_500));

        final AppCompatImageView imgDgn = sheetView.findViewById(R.id.imgManagerDgn);
        imgDgn.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_text_box_outline, R.color.green_500));

        final AppCompatImageView imgDxf = sheetView.findViewById(R.id.imgManagerDxf);
        imgDxf.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_text_box, R.color.green_500));

        final AppCompatImageView imgGpx = sheetView.findViewById(R.id.imgManagerGpx);
        imgGpx.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_xml, R.color.green_500));

        final AppCompatImageView imgKml = sheetView.findViewById(R.id.imgManagerKml);
        imgKml.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_xml, R.color.green_500));

        final AppCompatImageView imgGeojson = sheetView.findViewById(R.id.imgManagerGeojson);
        imgGeojson.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon.cmd_code_json, R.color.green_500));

        final AppCompatImageView imgMbtiles = sheetView.findViewById(R.id.imgManagerMbtiles);
        imgMbtiles.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_map, R.color.green_500));

        final AppCompatImageView imgSatellite = sheetView.findViewById(R.id.imgManagerSatellite);
        imgSatellite.setImageDrawable(iconDrawables.IcActionBar(GoogleMaterial.Icon.gmd_satellite, R.color.material_aqua_500));

        final AppCompatImageView imgTms = sheetView.findViewById(R.id.imgManagerTms);
        imgTms.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_wan, R.color.material_aqua_500));

        final AppCompatImageView imgWms = sheetView.findViewById(R.id.imgManagerWms);
        imgWms.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_wan, R.color.material_aqua_500));

        final AppCompatImageView imgBase = sheetView.findViewById(R.id.imgManagerBasemap);
        imgBase.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon2.cmd_google_maps, R.color.material_aqua_500));

        sheetView.findViewById(R.id.managerPhotos).setOnClickListener(this);
        sheetView.findViewById(R.id.managerWaypoints).setOnClickListener(this);
        sheetView.findViewById(R.id.managerPoints).setOnClickListener(this);
        sheetView.findViewById(R.id.managerPolylines).setOnClickListener(this);
        sheetView.findViewById(R.id.managerPolygons).setOnClickListener(this);
        sheetView.findViewById(R.id.managerTracklogs).setOnClickListener(this);
        sheetView.findViewById(R.id.managerContour).setOnClickListener(this);
        sheetView.findViewById(R.id.managerGtp).setOnClickListener(this);
        sheetView.findViewById(R.id.managerTab).setOnClickListener(this);
        sheetView.findViewById(R.id.managerShp).setOnClickListener(this);
        sheetView.findViewById(R.id.managerDgn).setOnClickListener(this);
        sheetView.findViewById(R.id.managerDxf).setOnClickListener(this);
        sheetView.findViewById(R.id.managerGpx).setOnClickListener(this);
        sheetView.findViewById(R.id.managerKml).setOnClickListener(this);
        sheetView.findViewById(R.id.managerGeojson).setOnClickListener(this);
        sheetView.findViewById(R.id.managerMbtiles).setOnClickListener(this);
        sheetView.findViewById(R.id.managerSatellite).setOnClickListener(this);
        sheetView.findViewById(R.id.managerTms).setOnClickListener(this);
        sheetView.findViewById(R.id.managerWms).setOnClickListener(this);
        sheetView.findViewById(R.id.managerBasemap).setOnClickListener(this);
        // This is the same view fetched into imgManagerClose above; this line sets its only click
        // listener.
        sheetView.findViewById(R.id.imgManagerClose).setOnClickListener(this);

        pointSheet2 = new BottomSheetDialog(this);
        pointSheet2.setContentView(sheetView);
        // This must follow setContentView, because only then does sheetView have a parent.
        utils.expandBottomSheet((View) sheetView.getParent());
    }

    /**
     * Unlike the measure and survey paths, this one applies no activeMode limit. element must not
     * be null, because its bounds are read below.
     */
    private void startPolygonCreate(final VectorElement element) {
        if (!checkLicense()) return;

        mapView.getMapManager().h0(0.0F);
        // This is cleared unconditionally here, while startPolygonMeasure checks isShowing()
        // first, and the geocoder popup is left as it is.
        popupLayer.clearElementPopup();
        measureLayer.setElement(element);
        mapView.getMapManager().j0(element.getBounds());

        // With infinite duration, the hint stays until the accept button calls Alerter.hide().
        new AtNotifyCustom(this)
            .AtBuilder(R.string.polygon_create_alert_title, R.string.polygon_create_alert_desc, R.color.alert_primary)
            .enableInfiniteDuration(true)
            .setIcon(alertIcon)
            .addButton(getString(R.string.btn_accept).toUpperCase(),
                R.style.AlertButton, v -> Alerter.hide())
            .show();
    }

    /**
     * This builds the MBTiles sheet without showing it. The header badge is stored in
     * mbtilesBadge.
     */
    private void showMbtilesDialog() {
        final View bottomSheetView = View.inflate(this, R.layout.bs_file_mbtiles, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(bottomSheetView);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(bottomSheetView.findViewById(R.id.txtBsTitle));
        final AppCompatImageView headerIcon = bottomSheetView.findViewById(R.id.imgMbtilesTitle);
        headerIcon.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_map));
        mbtilesBadge = utils.createBadge(this, headerIcon);

        final AppCompatImageView imgMbtilesClose = bottomSheetView.findViewById(R.id.imgMbtilesClose);
        imgMbtilesClose.setImageDrawable(closeIcon);
        imgMbtilesClose.setOnClickListener(this);

        final RMSwitch showOrHideAllMbtilesS = bottomSheetView.findViewById(R.id.swtMbtilesShowOrHideAll);
        showOrHideAllMbtilesS.setSwitchToggleCheckedDrawable(checkedIcon);
        showOrHideAllMbtilesS.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
        showOrHideAllMbtilesS.setChecked(true);
        // mbtilesAdapter is not assigned in this method, so the switch does nothing while it is
        // null.
        showOrHideAllMbtilesS.addSwitchObserver((switchView, isChecked) -> {
            if (mbtilesAdapter != null) mbtilesAdapter.toggleShowOrHideAllMbtiles();
        });

        final AppCompatImageView imgMbtilesOpenCloseS = bottomSheetView.findViewById(R.id.imgMbtilesSettings);
        imgMbtilesOpenCloseS.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_cog));
        imgMbtilesOpenCloseS.setOnClickListener(view -> {
            // This must be set before dismiss(), so the dismiss listener does not reload layers on
            // the way to Options.
            mbtilesSettingsOpened = true;
            mbtilesDialog.dismiss();
            Intent intent = new Intent(this, Activity_Options.class);
            intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 2);
            startActivity(intent);
        });


        final AppCompatImageView imgMbtilesRemoveAll = bottomSheetView.findViewById(R.id.imgMbtilesRemoveAll);
        imgMbtilesRemoveAll.setImageDrawable(removeAllIcon);
        imgMbtilesRemoveAll.setOnClickListener(view -> {
            mbtilesDialog.dismiss();
            confirmRemoveMbtiles();
        });

        mbtilesListView = bottomSheetView.findViewById(R.id.lvMbtilesLayers);
        mbtilesListView.setNestedScrollingEnabled(false);
        mbtilesListView.setCanDragHorizontally(false);

        mbtilesListView.setLayoutManager(new LinearLayoutManager(this));
        mbtilesListView.setCustomDragItem(new MbtilesDragItem(this, R.layout.item_mbtiles_layer, false));

        final SnapUtil snapUtil = new SnapUtil();
        snapUtil.attachToRecyclerView(mbtilesListView.getRecyclerView());

        mbtilesDialog = new BottomSheetDialog(this);
        mbtilesDialog.setContentView(bottomSheetView);
        mbtilesDialog.setCanceledOnTouchOutside(true);
        // Every show clears the settings flag and reloads the MBTiles list through
        // executeMbtilesLoadTask. This activity receives the MbtilesLoadListener callbacks.
        mbtilesDialog.setOnShowListener(dialog -> {
            mbtilesSettingsOpened = false;
            mapView.executeMbtilesLoadTask(this);
        });
        // This mirrors the KML sheet but is gated by AppPreferences.flagN instead of flagU.
        mbtilesDialog.setOnDismissListener(dialog -> {
            if (AppPreferences.flagN && !mbtilesSettingsOpened)
                mapView.executeLayerInitTask(this);
        });
        // This must follow setContentView, because only then does bottomSheetView have a parent.
        utils.expandBottomSheet((View) bottomSheetView.getParent());
    }

    /**
     * This opens Activity_Forms on tab index 1.
     */
    private void openFormsScreen() {
        Intent intent = new Intent(this, Activity_Forms.class);
        intent.putExtra("KEY_FORMS_INIT_TAB_INDEX", 1);
        startActivity(intent);
    }
}
