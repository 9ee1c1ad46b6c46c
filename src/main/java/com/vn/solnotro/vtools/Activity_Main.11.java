package com.vn.solnotro.vtools;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.carto.datasources.LocalVectorDataSource;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.github.nisrulz.sensey.ShakeDetector;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jkb.slidemenu.OnSlideChangedListener;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.rm.rmswitch.RMSwitch;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Views.TracklogAdapter;
import com.vn.solnotro.vtools.Database.Views.WaypointAdapter;
import com.vn.solnotro.vtools.Layer.Dgn.DgnAdapter;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Point.PointVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Polygon.PolygonVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Polyline.PolylineVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Popup.PopupVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Segment.SegmentVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Tms.TmsAdapter;
import com.vn.solnotro.vtools.Layer.Tms.TmsDragItem;
import com.vn.solnotro.vtools.Layer.Tracklog.TracklogVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Waypoint.WaypointVectorLayerCustom;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.Custom.Scroller.RecyclerFastScroller;
import com.vn.solnotro.vtools.Utility.Extent.SnapUtil;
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
import com.woxthebox.draglistview.DragListView;

import es.dmoral.toasty.Toasty;
import java.util.ArrayList;

/**
 * Main map screen. It implements the listener interfaces of its background load tasks, sensors and
 * widgets, so each task reports back here by calling this activity.
 */
public class Activity_Main extends AppCompatActivity
        implements View.OnClickListener,

        OnSlideChangedListener,
        ExpansionLayout.Listener,
        FloatingActionMenu.OnMenuToggleListener,
        GeoLocationManager.LocationEventListener,
        ShakeDetector.ShakeListener,
        CompassAssistant.CompassAssistantListener,

        MapLayersLoadTask.MapLayersListener,
        MbtilesLoadTask.MbtilesLoadListener,
        GeocoderSearchTask.AddressSearchListener,
        GeoTracklogLoadTask.GeoTracklogCallback,
        WaypointsLoadTask.WaypointsListener,
        GeoPolylineLoadTask.GeoPolylineCallback,
        GeoPolygonLoadTask.GeoPolygonLoadListener,
        VisibleLayerLoadTask.VisibleLayerLoadListener,
        GeoPointLoadTask.GeoPointLoadListener,
        SurveySearchTask.SearchCallback {

    //svg - icon
    private IcDrawableCustom iconDrawables;
    private IconicsDrawable checkedIcon;
    private IconicsDrawable eyeOffIcon;
    private IconicsDrawable closeIcon;
    private IconicsDrawable removeAllIcon;
    private IconicsDrawable extentAllIcon;

    private GeoUtility utils;
    private DragListView dragListLayers;
    private BadgerView waypointBadge;
    private TmsAdapter tmsAdapter;
    private BadgerView tracklogBadge;

    //view
    MapViewCustom mapView;

    private FloatingActionButton gpsMainFab;
    private FloatingActionButton zoomOutFab;
    private FloatingActionButton fabLayers;
    private FloatingActionButton fabLocate;

    //popup
    private PopupVectorLayerCustom popupLayer;
    private DgnAdapter dgnAdapter;
    private FloatingActionButton segmentUndoButton;

    //layer
    private TracklogVectorLayerCustom tracklogLayer;
    private PolygonVectorLayerCustom polygonLayer;
    private BottomSheetDialog layerSheet;
    private PolylineVectorLayerCustom polylineLayer;
    private BottomSheetDialog pointSheet;
    private RecyclerView waypointRecyclerView;
    private PointVectorLayerCustom pointLayer;
    private BottomSheetDialog exportSheet;
    private WaypointVectorLayerCustom waypointLayer;
    private BottomSheetDialog waypointSheet;
    private BottomSheetDialog tracklogSheet;
    private RecyclerView tracklogRecyclerView;
    private BottomSheetDialog measureSheet;
    private BottomSheetDialog tmsSheet;
    private WaypointAdapter waypointAdapter;
    private TracklogAdapter tracklogAdapter;
    private SegmentVectorLayerCustom segmentLayer;

    //location
    private GeoLocationManager locationManager;

    //Segment UI
    private AppCompatTextView statusText;
    private View contentView;

    // zoom to all waypoints when the waypoint sheet closes
    private boolean zoomToWaypointsOnDismiss = false;
    // zoom to all tracklogs when the tracklog sheet closes
    private boolean zoomToTracklogsOnDismiss = false;
    // TMS sheet closed to open the options screen
    private boolean openingTmsOptions = false;

    /**
     * Builds the TMS layer sheet. It must run before the sheet is first shown, because the show
     * and dismiss handlers use dragListLayers and tmsAdapter, which are assigned at the end of
     * this method.
     */
    private void initTmsSheet() {
        final View view = View.inflate(this, R.layout.bs_file_tms, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(view.findViewById(R.id.txtBsTitle));

        //get view
        final AppCompatImageView imgTmsTitle = (AppCompatImageView) view.findViewById(R.id.imgTmsTitle);
        imgTmsTitle.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_wan));

        final AppCompatImageView imgTmsClose = (AppCompatImageView) view.findViewById(R.id.imgTmsClose);
        imgTmsClose.setImageDrawable(closeIcon);
        imgTmsClose.setOnClickListener(this);

        //Event
        final RMSwitch swTmsShowOrHideAll = (RMSwitch) view.findViewById(R.id.swtTmsShowOrHideAll);
        swTmsShowOrHideAll.setSwitchToggleCheckedDrawable(checkedIcon);
        swTmsShowOrHideAll.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
        // Checked before the observer is attached, so setting the start state does not fire
        // toggleShowOrHideAllTms.
        swTmsShowOrHideAll.setChecked(true);
        // The observer ignores isChecked and only flips every layer. The switch and the layers
        // stay in step only while each change passes through here.
        swTmsShowOrHideAll.addSwitchObserver((switchView, isChecked) -> {
            if (tmsAdapter != null) {
                tmsAdapter.toggleShowOrHideAllTms();
            }
        });

        final AppCompatImageView imgTmsSettings = (AppCompatImageView) view.findViewById(R.id.imgTmsSettings);
        imgTmsSettings.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_cog));
        imgTmsSettings.setOnClickListener(v -> {
            //click
            openingTmsOptions = true;
            tmsSheet.dismiss();
            final Intent intent = new Intent(this, Activity_Options.class);
            // Same tab index as the empty-list route in the show handler. Change both together.
            intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 11);
            startActivity(intent);
        });

        final AppCompatImageView imgTmsRemoveAll = (AppCompatImageView) view.findViewById(R.id.imgTmsRemoveAll);
        imgTmsRemoveAll.setImageDrawable(removeAllIcon);
        imgTmsRemoveAll.setOnClickListener(v -> {
            // The sheet closes first, so the confirmation dialog is not stacked on top of it.
            tmsSheet.dismiss();
            confirmRemoveAllTms();
        });

        // Created after the click lambdas that read tmsSheet. They read the field only when
        // clicked, so it is set by then.
        tmsSheet = new BottomSheetDialog(this);
        tmsSheet.setContentView(view);
        tmsSheet.setCanceledOnTouchOutside(true);
        tmsSheet.setOnShowListener(dialogInterface -> {
            // Posting defers the reload until the sheet is on screen. The list is rebuilt from the
            // current layer config on every show, so edits made in the options screen appear.
            dragListLayers.post(() -> {
                openingTmsOptions = false;

                tmsAdapter.initTmsItems(mapView.getMapManager().getLayerConfig().getTmsLayers());
                // With no TMS layers there is nothing to list, so the sheet closes and the options
                // screen opens instead. openingTmsOptions is false at this point, so the dismiss
                // handler may still re-init the layers.
                if (tmsAdapter.getItemCount() == 0) {
                    tmsSheet.dismiss();

                    final Intent intent = new Intent(this, Activity_Options.class);
                    intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 11);
                    startActivity(intent);
                }
            });
        });
        tmsSheet.setOnDismissListener(dialog -> {
            // Layers are rebuilt only when TMS settings changed and the sheet was not closed to
            // open the options screen.
            if (AppPreferences.tmsChanged && !openingTmsOptions) {
                mapView.executeLayerInitTask(this);
            }
        });

        //fix slide
        utils.expandBottomSheet(view.getParent());

        //Drag List
        dragListLayers = (DragListView) view.findViewById(R.id.lvTmsLayers);

        //Init
        dragListLayers.setNestedScrollingEnabled(false);
        // Vertical drag only, so items can be reordered but not swiped sideways.
        dragListLayers.setCanDragHorizontally(false);
        dragListLayers.setLayoutManager(new LinearLayoutManager(this));
        dragListLayers.setCustomDragItem(new TmsDragItem(this, R.layout.item_tms_layer, false));

        SnapUtil snapUtil = new SnapUtil();
        snapUtil.attachToRecyclerView(dragListLayers.getRecyclerView());

        //Init Adapter
        tmsAdapter = new TmsAdapter(new ArrayList<>(), R.layout.item_tms_layer, R.id.imgMove, false, false);
        tmsAdapter.setActivity(this);

        tmsAdapter.setBadgerTitle(utils.createBadge(this, imgTmsTitle));

        dragListLayers.setAdapter(tmsAdapter, true);
    }

    /**
     * Deletes every point after a confirm dialog. The popup and segment overlays are cleared
     * first, so none is left showing for a point that is about to go.
     */
    private void confirmDeleteAllPoints() {
        //Hide info
        popupLayer.clearElementPopup();
        segmentLayer.clearElementSegments();

        //Dialog
        final View dlgConfirmView = View.inflate(this, R.layout.item_dialog_confirm, null);
        final AppCompatCheckBox chkConfirm = (AppCompatCheckBox) dlgConfirmView.findViewById(R.id.chbConfirm);
        chkConfirm.setText(R.string.geo_delete_all_confirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(dlgConfirmView);

        new MsDialogCustom().MsBuilder(
                this,
                R.string.confirm_title,
                R.string.geo_delete_all_point,
                R.color.alert_warning, true, false,
                dlgConfirmView)
                .setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
            // Accept does nothing, and the dialog stays open, unless the confirm box is ticked.
            if (chkConfirm.isChecked()) {
                dialog.dismiss();

                // Database rows go first, then the map layer, then the map manager is told. The
                // map then matches what is stored.
                new ControlGeoPoint().removeAll();
                pointLayer.removeAllPoint();
                mapView.getMapManager().onAllPointsRemoved();
                // Toast duration 1 is Toast.LENGTH_LONG.
                Toasty.success(this, getString(R.string.geo_msg_delete_all_point), 1).show();
            }
            return null;
        }).show();
    }

    /**
     * Reloads only the visible tracklogs into tracklogLayer. THREAD_POOL_EXECUTOR lets it run
     * alongside other AsyncTasks instead of queuing behind them on the serial default.
     */
    private void loadVisibleTracklogs() {
        VisibleLayerLoadTask task = new VisibleLayerLoadTask();
        task.setActivity(this);
        task.setListener(this);
        task.setTracklogLayer(tracklogLayer);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Builds the tracklog list sheet. Its list is reloaded each time the sheet is shown.
     */
    private void initTracklogSheet() {
        final View view = View.inflate(this, R.layout.bs_list_tracklog, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(view.findViewById(R.id.txtBsTitle));

        //get view
        final AppCompatImageView imgTracklogTitle = (AppCompatImageView) view.findViewById(R.id.imgTracklogTitle);
        imgTracklogTitle.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_run_fast));
        tracklogBadge = utils.createBadge(this, imgTracklogTitle);

        final AppCompatImageView imgTracklogClose = (AppCompatImageView) view.findViewById(R.id.imgTracklogClose);
        imgTracklogClose.setImageDrawable(closeIcon);
        imgTracklogClose.setOnClickListener(this);

        //Event
        final RMSwitch swTracklogShowOrHideAll = (RMSwitch) view.findViewById(R.id.swtTracklogShowOrHideAll);
        swTracklogShowOrHideAll.setSwitchToggleCheckedDrawable(checkedIcon);
        swTracklogShowOrHideAll.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
        swTracklogShowOrHideAll.setChecked(true);
        swTracklogShowOrHideAll.addSwitchObserver((switchView, isChecked) -> {
            TracklogAdapter adapter = tracklogAdapter;
            if (adapter != null) {
                adapter.toggleShowOrHideAllTracklog();
            }
        });

        final AppCompatImageView imgTracklogExtentAll = (AppCompatImageView) view.findViewById(R.id.imgTracklogExtentAll);
        imgTracklogExtentAll.setImageDrawable(extentAllIcon);
        imgTracklogExtentAll.setOnClickListener(v -> {
            // Setting the flag and then dismissing makes the zoom happen in the dismiss handler,
            // after the sheet is gone.
            zoomToTracklogsOnDismiss = true;
            tracklogSheet.dismiss();
        });

        final AppCompatImageView imgTracklogDeleteAll = (AppCompatImageView) view.findViewById(R.id.imgTracklogDeleteAll);
        imgTracklogDeleteAll.setImageDrawable(removeAllIcon);
        imgTracklogDeleteAll.setOnClickListener(v -> {
            // The sheet closes before the confirm dialog opens.
            tracklogSheet.dismiss();
            confirmDeleteAllTracklogs();
        });

        tracklogRecyclerView = (RecyclerView) view.findViewById(R.id.lvTracklogLayers);
        tracklogRecyclerView.setNestedScrollingEnabled(true);
        tracklogRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        utils.attachFastScroller(tracklogRecyclerView, true, (RecyclerFastScroller) view.findViewById(R.id.fastScroller));

        tracklogSheet = new BottomSheetDialog(this);
        tracklogSheet.setContentView(view);
        tracklogSheet.setCanceledOnTouchOutside(true);
        // Reloads the tracklog list every time the sheet opens.
        tracklogSheet.setOnShowListener(dialogInterface -> mapView.executeTracklogLoadTask(this));
        tracklogSheet.setOnDismissListener(dialog -> {
            // A visibility change takes priority. The visible tracklogs are reloaded and the zoom
            // request is not handled on this dismiss.
            if (AppPreferences.tracklogVisibilityChanged) {
                AppPreferences.tracklogVisibilityChanged = false;
                loadVisibleTracklogs();
            } else if (zoomToTracklogsOnDismiss) {
                zoomToTracklogsOnDismiss = false;
                LocalVectorDataSource tracklogDataSource = tracklogLayer.getTracklogDataSource();
                // getAll() returns a vector whose size() is a long. An empty source means every
                // tracklog is hidden, so an info toast is shown instead of zooming to an empty
                // extent.
                if (tracklogDataSource.getAll().size() > 0L) {
                    mapView.getMapManager().zoomToExtent(tracklogDataSource.getDataExtent());
                } else {
                    Toasty.info(this, getString(R.string.tracklog_is_hide_all_object), 1).show();
                }
            }
        });

        //fix slide
        utils.expandBottomSheet(view.getParent());
    }

    /**
     * Deletes every polygon after a confirm dialog, in the same order as confirmDeleteAllPoints:
     * overlays, database, layer, map manager.
     */
    private void confirmDeleteAllPolygons() {
        //Hide info
        popupLayer.clearElementPopup();
        segmentLayer.clearElementSegments();

        //Dialog
        final View dlgConfirmView = View.inflate(this, R.layout.item_dialog_confirm, null);
        final AppCompatCheckBox chkConfirm = (AppCompatCheckBox) dlgConfirmView.findViewById(R.id.chbConfirm);
        chkConfirm.setText(R.string.geo_delete_all_confirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(dlgConfirmView);

        new MsDialogCustom().MsBuilder(
                this,
                R.string.confirm_title,
                R.string.geo_delete_all_polygon,
                R.color.alert_warning, true, false,
                dlgConfirmView)
                .setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
            // Without the ticked box, Accept leaves the dialog open and deletes nothing.
            if (chkConfirm.isChecked()) {
                dialog.dismiss();

                new ControlGeoPolygon().removeAll();
                polygonLayer.removeAllPolygon();
                mapView.getMapManager().onAllPolygonsRemoved();
                Toasty.success(this, getString(R.string.geo_msg_delete_all_polygon), 1).show();
            }
            return null;
        }).show();
    }

    /**
     * Same as loadVisibleTracklogs but for waypointLayer, also run on the thread pool.
     */
    private void loadVisibleWaypoints() {
        VisibleLayerLoadTask task = new VisibleLayerLoadTask();
        task.setActivity(this);
        task.setListener(this);
        task.setWaypointLayer(waypointLayer);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Builds the waypoint list sheet. Its list is reloaded each time the sheet is shown.
     */
    private void initWaypointSheet() {
        final View view = View.inflate(this, R.layout.bs_list_waypoint, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(view.findViewById(R.id.txtBsTitle));

        //get view
        final AppCompatImageView imgWaypointTitle = (AppCompatImageView) view.findViewById(R.id.imgWaypointTitle);
        imgWaypointTitle.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon2.cmd_flag_variant));
        waypointBadge = utils.createBadge(this, imgWaypointTitle);

        final AppCompatImageView imgWaypointClose = (AppCompatImageView) view.findViewById(R.id.imgWaypointClose);
        imgWaypointClose.setImageDrawable(closeIcon);
        imgWaypointClose.setOnClickListener(this);

        //Event
        final RMSwitch swWaypointShowOrHideAll = (RMSwitch) view.findViewById(R.id.swtWaypointShowOrHideAll);
        swWaypointShowOrHideAll.setSwitchToggleCheckedDrawable(checkedIcon);
        swWaypointShowOrHideAll.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
        swWaypointShowOrHideAll.setChecked(true);
        // Like the TMS switch, this flips every waypoint and does not read isChecked.
        swWaypointShowOrHideAll.addSwitchObserver((switchView, isChecked) -> {
            WaypointAdapter adapter = waypointAdapter;
            if (adapter != null) {
                adapter.toggleShowOrHideAllWaypoint();
            }
        });

        final AppCompatImageView imgWaypointExtentAll = (AppCompatImageView) view.findViewById(R.id.imgWaypointExtentAll);
        imgWaypointExtentAll.setImageDrawable(extentAllIcon);
        imgWaypointExtentAll.setOnClickListener(v -> {
            // The zoom is deferred to the dismiss handler, so it runs once the sheet has closed.
            zoomToWaypointsOnDismiss = true;
            waypointSheet.dismiss();
        });

        final AppCompatImageView imgWaypointDeleteAll = (AppCompatImageView) view.findViewById(R.id.imgWaypointDeleteAll);
        imgWaypointDeleteAll.setImageDrawable(removeAllIcon);
        imgWaypointDeleteAll.setOnClickListener(v -> {
            waypointSheet.dismiss();
            confirmDeleteAllWaypoints();
        });

        waypointRecyclerView = (RecyclerView) view.findViewById(R.id.lvWaypointLayers);
        waypointRecyclerView.setNestedScrollingEnabled(true);
        waypointRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        utils.attachFastScroller(waypointRecyclerView, true, (RecyclerFastScroller) view.findViewById(R.id.fastScroller));

        waypointSheet = new BottomSheetDialog(this);
        waypointSheet.setContentView(view);
        waypointSheet.setCanceledOnTouchOutside(true);
        // Reloads the waypoint list every time the sheet opens.
        waypointSheet.setOnShowListener(dialogInterface -> mapView.executeWaypointLoadTask(this));
        waypointSheet.setOnDismissListener(dialog -> {
            // When visibility changed, only the reload runs on this dismiss. The zoom branch is
            // skipped.
            if (AppPreferences.waypointVisibilityChanged) {
                AppPreferences.waypointVisibilityChanged = false;
                loadVisibleWaypoints();
            } else if (zoomToWaypointsOnDismiss) {
                zoomToWaypointsOnDismiss = false;
                LocalVectorDataSource waypointDataSource = waypointLayer.getWaypointDataSource();
                // Zero waypoints in the source means all are hidden. An info toast replaces the
                // zoom.
                if (waypointDataSource.getAll().size() > 0L) {
                    mapView.getMapManager().zoomToExtent(waypointDataSource.getDataExtent());
                } else {
                    Toasty.info(this, getString(R.string.waypoint_is_hide_all_object), 1).show();
                }
            }
        });

        //fix slide
        utils.expandBottomSheet(view.getParent());
    }

    /**
     * Deletes every polyline after a confirm dialog: overlays, database, layer, then the map
     * manager.
     */
    private void confirmDeleteAllPolylines() {
        //Hide info
        popupLayer.clearElementPopup();
        segmentLayer.clearElementSegments();

        //Dialog
        final View dlgConfirmView = View.inflate(this, R.layout.item_dialog_confirm, null);
        final AppCompatCheckBox chkConfirm = (AppCompatCheckBox) dlgConfirmView.findViewById(R.id.chbConfirm);
        chkConfirm.setText(R.string.geo_delete_all_confirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(dlgConfirmView);

        new MsDialogCustom().MsBuilder(
                this,
                R.string.confirm_title,
                R.string.geo_delete_all_polyline,
                R.color.alert_warning, true, false,
                dlgConfirmView)
                .setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
            // The checkbox must be ticked. Otherwise the dialog stays open and nothing is removed.
            if (chkConfirm.isChecked()) {
                dialog.dismiss();

                new ControlGeoPolyline().removeAll();
                polylineLayer.removeAllPolyline();
                mapView.getMapManager().onAllPolylinesRemoved();
                Toasty.success(this, getString(R.string.geo_msg_delete_all_polyline), 1).show();
            }
            return null;
        }).show();
    }

    /**
     * Removes all DGN items from the adapter after confirmation. No database call is made here.
     */
    private void confirmRemoveAllDgn() {
        //Hide info
        popupLayer.clearElementPopup();
        segmentLayer.clearElementSegments();

        //Dialog
        final View dlgConfirmView = View.inflate(this, R.layout.item_dialog_confirm, null);
        final AppCompatCheckBox chkConfirm = (AppCompatCheckBox) dlgConfirmView.findViewById(R.id.chbConfirm);
        chkConfirm.setText(R.string.geo_remove_all_confirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(dlgConfirmView);

        new MsDialogCustom().MsBuilder(
                this,
                R.string.confirm_title,
                R.string.geo_remove_all_dgn,
                R.color.alert_warning, true, false,
                dlgConfirmView)
                .setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
            if (chkConfirm.isChecked()) {
                dialog.dismiss();

                dgnAdapter.removeAllDgnItems();
                // The map layers are rebuilt only when a DGN layer is active. Otherwise the
                // removal changes nothing on the map.
                if (AppPreferences.dgnLayerActive) {
                    mapView.executeLayerInitTask(this);
                }
            }
            return null;
        }).show();
    }

}
