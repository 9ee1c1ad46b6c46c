package com.vn.solnotro.vtools;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.VectorElement;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.nisrulz.sensey.ShakeDetector;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jkb.slidemenu.OnSlideChangedListener;
import com.jkb.slidemenu.SlideMenuLayout;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.rm.rmswitch.RMSwitch;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoTracklog;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoWaypoint;
import com.vn.solnotro.vtools.Fragment.Dialog.CoordinateConvert;
import com.vn.solnotro.vtools.Layer.Contour.ContourTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Dxf.DxfAdapter;
import com.vn.solnotro.vtools.Layer.Editable.EditableVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Exif.ExifVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonAdapter;
import com.vn.solnotro.vtools.Layer.Gpx.GpxAdapter;
import com.vn.solnotro.vtools.Layer.Gtp.GtpAdapter;
import com.vn.solnotro.vtools.Layer.Kml.KmlAdapter;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Point.PointVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Polygon.PolygonVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Polyline.PolylineVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Popup.PopupVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Segment.SegmentVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Tracklog.TracklogVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Waypoint.WaypointVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Wms.WmsAdapter;
import com.vn.solnotro.vtools.Layer.Wms.WmsDragItem;
import com.vn.solnotro.vtools.Layer.Wms.WmsInfoLayerCustom;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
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
 * Main map screen. It owns the map view, the vector layers and the bottom sheets, and it receives
 * the callbacks of the load and search tasks listed here.
 */
public class Activity_Main extends AppCompatActivity implements
        View.OnClickListener,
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


    private IconicsDrawable closeIcon;
    private SlideMenuLayout slideMenu;
    private BottomSheetDialog dataMenuSheet;
    private IcDrawableCustom iconDrawables;
    ExifVectorLayerCustom exifLayer;
    private IconicsDrawable checkedIcon;
    private IconicsDrawable eyeOffIcon;
    private IconicsDrawable removeAllIcon;
    private GpxAdapter gpxAdapter;
    private DxfAdapter dxfAdapter;
    private GtpAdapter gtpAdapter;
    private GeojsonAdapter geojsonAdapter;
    private KmlAdapter kmlAdapter;
    private DragListView dragListLines;
    private WmsAdapter wmsAdapter;
    private FloatingActionButton addFab;
    private FloatingActionButton actionFab;
    private FloatingActionButton menuFab;
    private BottomSheetDialog mainMenuSheet;
    private BottomSheetDialog layerMenuSheet;
    private BottomSheetDialog toolMenuSheet;
    private BottomSheetDialog fileMenuSheet;
    private BottomSheetDialog shareMenuSheet;
    private BottomSheetDialog infoMenuSheet;
    private BottomSheetDialog wmsSheet;
    private WmsInfoLayerCustom wmsInfoLayer;
    private PopupVectorLayerCustom popupLayer;
    private GeocoderVectorLayerCustom geocoderLayer;
    private EditableVectorLayerCustom editableLayer;
    private TracklogVectorLayerCustom tracklogLayer;
    private WaypointVectorLayerCustom waypointLayer;
    private PointVectorLayerCustom pointLayer;
    private PolylineVectorLayerCustom polylineLayer;
    private PolygonVectorLayerCustom polygonLayer;
    private SegmentVectorLayerCustom segmentLayer;
    private View drawerPanel;
    private View editPanel;
    private View measurePanel;
    private AppCompatTextView statusText;
    private View contentView;
    private ContourTileLayerCustom contourLayer;
    private CoordinateConvert coordinateConvert;
    private GeoUtility utils;
    // Set while the WMS sheet is closed to open the options screen, so the layers are not re-initialised
    private boolean openingWmsOptions = false;
    /**
     * Written only by the get-info switch in the WMS sheet.
     */
    private boolean allowWmsInfo = false;
    MapViewCustom mapView;

    /**
     * Asks for a ticked confirmation before removing every DXF item. Any open popup and segment
     * overlay are cleared first, so none is left pointing at removed data.
     */
    private void confirmRemoveDxf() {
        popupLayer.clearElementPopup();
        segmentLayer.clearElementSegments();
        View view = View.inflate(this, R.layout.item_dialog_confirm, null);
        AppCompatCheckBox confirmCheckBox = view.findViewById(R.id.chbConfirm);
        confirmCheckBox.setText(R.string.geo_remove_all_confirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        new MsDialogCustom().MsBuilder(this, R.string.confirm_title, R.string.geo_remove_all_dxf, R.color.alert_warning, true, false, view).setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
            // The dialog closes and the data is removed only when the confirmation box is ticked;
            // otherwise accept leaves the dialog open.
            if (confirmCheckBox.isChecked()) {
                dialog.dismiss();
                dxfAdapter.removeAllDxfItems();
                // The layers are rebuilt only when DXF layers are shown, since hidden ones have
                // nothing on the map to refresh.
                if (AppPreferences.showDxfLayers) {
                    mapView.executeLayerInitTask(Activity_Main.this);
                }
            }
            return null;
        }).show();
    }

    /**
     * Deletes every tracklog from the database, then from the map layer, then refreshes that
     * layer. The database goes first, so the success toast follows the stored delete.
     */
    private void confirmDeleteTracklogs() {
        popupLayer.clearElementPopup();
        segmentLayer.clearElementSegments();
        View view = View.inflate(this, R.layout.item_dialog_confirm, null);
        AppCompatCheckBox confirmCheckBox = view.findViewById(R.id.chbConfirm);
        confirmCheckBox.setText(R.string.geo_delete_all_confirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        new MsDialogCustom().MsBuilder(this, R.string.confirm_title, R.string.geo_delete_all_tracklog, R.color.alert_warning, true, false, view).setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
            if (confirmCheckBox.isChecked()) {
                dialog.dismiss();
                new ControlGeoTracklog().removeAll();
                tracklogLayer.removeAllTracklog();
                mapView.getMapManager().refreshTracklogLayer();
                Toasty.success(Activity_Main.this, getString(R.string.geo_msg_delete_all_tracklog), Toast.LENGTH_LONG).show();
            }
            return null;
        }).show();
    }

    /**
     * Same sequence as confirmDeleteTracklogs, applied to waypoints.
     */
    private void confirmDeleteWaypoints() {
        popupLayer.clearElementPopup();
        segmentLayer.clearElementSegments();
        View view = View.inflate(this, R.layout.item_dialog_confirm, null);
        AppCompatCheckBox confirmCheckBox = view.findViewById(R.id.chbConfirm);
        confirmCheckBox.setText(R.string.geo_delete_all_confirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        new MsDialogCustom().MsBuilder(this, R.string.confirm_title, R.string.geo_delete_all_waypoint, R.color.alert_warning, true, false, view).setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
            if (confirmCheckBox.isChecked()) {
                dialog.dismiss();
                new ControlGeoWaypoint().removeAll();
                waypointLayer.removeAllWaypoint();
                mapView.getMapManager().refreshWaypointLayer();
                Toasty.success(Activity_Main.this, getString(R.string.geo_msg_delete_all_waypoint), Toast.LENGTH_LONG).show();
            }
            return null;
        }).show();
    }

    /**
     * Same confirmation flow as confirmRemoveDxf, for GeoJSON items and the GeoJSON visibility
     * setting.
     */
    private void confirmRemoveGeojson() {
        popupLayer.clearElementPopup();
        segmentLayer.clearElementSegments();
        View view = View.inflate(this, R.layout.item_dialog_confirm, null);
        AppCompatCheckBox confirmCheckBox = view.findViewById(R.id.chbConfirm);
        confirmCheckBox.setText(R.string.geo_remove_all_confirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        new MsDialogCustom().MsBuilder(this, R.string.confirm_title, R.string.geo_remove_all_geojson, R.color.alert_warning, true, false, view).setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
            if (confirmCheckBox.isChecked()) {
                dialog.dismiss();
                geojsonAdapter.removeAllGeojsonItems();
                if (AppPreferences.showGeojsonLayers) {
                    mapView.executeLayerInitTask(Activity_Main.this);
                }
            }
            return null;
        }).show();
    }

    /**
     * Same confirmation flow as confirmRemoveDxf, for GPX items and the GPX visibility setting.
     */
    private void confirmRemoveGpx() {
        popupLayer.clearElementPopup();
        segmentLayer.clearElementSegments();
        View view = View.inflate(this, R.layout.item_dialog_confirm, null);
        AppCompatCheckBox confirmCheckBox = view.findViewById(R.id.chbConfirm);
        confirmCheckBox.setText(R.string.geo_remove_all_confirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        new MsDialogCustom().MsBuilder(this, R.string.confirm_title, R.string.geo_remove_all_gpx, R.color.alert_warning, true, false, view).setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
            if (confirmCheckBox.isChecked()) {
                dialog.dismiss();
                gpxAdapter.removeAllGpxItems();
                if (AppPreferences.showGpxLayers) {
                    mapView.executeLayerInitTask(Activity_Main.this);
                }
            }
            return null;
        }).show();
    }

    /**
     * Same confirmation flow as confirmRemoveDxf, for GTP items and the GTP visibility setting.
     */
    private void confirmRemoveGtp() {
        popupLayer.clearElementPopup();
        segmentLayer.clearElementSegments();
        View view = View.inflate(this, R.layout.item_dialog_confirm, null);
        AppCompatCheckBox confirmCheckBox = view.findViewById(R.id.chbConfirm);
        confirmCheckBox.setText(R.string.geo_remove_all_confirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        new MsDialogCustom().MsBuilder(this, R.string.confirm_title, R.string.geo_remove_all_gtp, R.color.alert_warning, true, false, view).setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
            if (confirmCheckBox.isChecked()) {
                dialog.dismiss();
                gtpAdapter.removeAllGtpItems();
                if (AppPreferences.showGtpLayers) {
                    mapView.executeLayerInitTask(Activity_Main.this);
                }
            }
            return null;
        }).show();
    }

    /**
     * Same confirmation flow as confirmRemoveDxf, for KML items and the KML visibility setting.
     */
    private void confirmRemoveKml() {
        popupLayer.clearElementPopup();
        segmentLayer.clearElementSegments();
        View view = View.inflate(this, R.layout.item_dialog_confirm, null);
        AppCompatCheckBox confirmCheckBox = view.findViewById(R.id.chbConfirm);
        confirmCheckBox.setText(R.string.geo_remove_all_confirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        new MsDialogCustom().MsBuilder(this, R.string.confirm_title, R.string.geo_remove_all_kml, R.color.alert_warning, true, false, view).setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
            if (confirmCheckBox.isChecked()) {
                dialog.dismiss();
                kmlAdapter.removeAllKmlItems();
                if (AppPreferences.showKmlLayers) {
                    mapView.executeLayerInitTask(Activity_Main.this);
                }
            }
            return null;
        }).show();
    }

    // Element types: 1 tracklog, 2 waypoint, 3 point, 4 polyline, 5 polygon
    private void confirmDeleteElement(final long elementType, final long elementId) {
        View view = View.inflate(this, R.layout.item_dialog_confirm, null);
        AppCompatCheckBox confirmCheckBox = view.findViewById(R.id.chbConfirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        // Built once before the type check. A type other than 1 to 5 gets no positive action and
        // is never shown.
        MaterialStyledDialog.Builder builder = new MsDialogCustom().MsBuilder(this, R.string.confirm_title, R.string.gs_dialog_delete_desc, R.color.alert_warning, true, false, view).setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept);
        if (elementType == 3L) {
            confirmCheckBox.setText(R.string.gs_confirm_delete_point);
            builder.onPositive(dialog -> {
                // While the box is unchecked the accept button does nothing and the dialog stays
                // open.
                if (confirmCheckBox.isChecked()) {
                    if (new ControlGeoPoint().remove(elementId)) {
                        runPointTask();
                    } else {
                        // A failed delete still closes the dialog, and the layer is not reloaded.
                        Toasty.error(this, getString(R.string.gs_msg_delete_error), Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                }
                return null;
            }).show();
        } else if (elementType == 4L) {
            confirmCheckBox.setText(R.string.gs_confirm_delete_polyline);
            builder.onPositive(dialog -> {
                if (confirmCheckBox.isChecked()) {
                    if (new ControlGeoPolyline().remove(elementId)) {
                        runPolylineTask();
                    } else {
                        Toasty.error(this, getString(R.string.gs_msg_delete_error), Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                }
                return null;
            }).show();
        } else if (elementType == 5L) {
            confirmCheckBox.setText(R.string.gs_confirm_delete_polygon);
            builder.onPositive(dialog -> {
                if (confirmCheckBox.isChecked()) {
                    if (new ControlGeoPolygon().remove(elementId)) {
                        runPolygonTask();
                    } else {
                        Toasty.error(this, getString(R.string.gs_msg_delete_error), Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                }
                return null;
            }).show();
        } else if (elementType == 1L) {
            confirmCheckBox.setText(R.string.gs_confirm_delete_tracklog);
            builder.onPositive(dialog -> {
                if (confirmCheckBox.isChecked()) {
                    if (new ControlGeoTracklog().remove(elementId)) {
                        runTracklogTask();
                    } else {
                        Toasty.error(this, getString(R.string.gs_msg_delete_error), Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                }
                return null;
            }).show();
        } else if (elementType == 2L) {
            confirmCheckBox.setText(R.string.gs_confirm_delete_waypoint);
            builder.onPositive(dialog -> {
                if (confirmCheckBox.isChecked()) {
                    if (new ControlGeoWaypoint().remove(elementId)) {
                        runWaypointTask();
                    } else {
                        Toasty.error(this, getString(R.string.gs_msg_delete_error), Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                }
                return null;
            }).show();
        }
    }

    /**
     * The dialog closes before the element is selected, so the map moves with no dialog over it.
     */
    private void confirmEditGeometry(final long elementType, final long elementId) {
        new MsDialogCustom().MsBuilder(this, R.string.alert_title, R.string.gs_dialog_edit_geometry_warning, R.color.alert_warning).setNegativeText(R.string.btn_cancel).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
            dialog.dismiss();
            selectElementById(elementType, elementId);
            return null;
        }).show();
    }

    private void showWmsSheet() {
        View view = View.inflate(this, R.layout.bs_file_wms, null);
        this.utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        this.utils.getFontsUtil().applyTypefaceRobotoCondensedBold(view.findViewById(R.id.txtBsTitle));
        AppCompatImageView icon = view.findViewById(R.id.imgWmsTitle);
        icon.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_wan));
        AppCompatImageView close = view.findViewById(R.id.imgWmsClose);
        close.setImageDrawable(closeIcon);
        close.setOnClickListener(Activity_Main.this);
        RMSwitch swtAll = view.findViewById(R.id.swtWmsShowOrHideAll);
        swtAll.setSwitchToggleCheckedDrawable(checkedIcon);
        swtAll.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
        // Set before the observer is added, so the initial state does not call
        // toggleShowOrHideAllWms.
        swtAll.setChecked(true);
        // Toggles every WMS item whatever isChecked is, so the switch and the items stay in step
        // only if each change goes through here. The null check covers a callback that arrives
        // before the adapter is created further down.
        swtAll.addSwitchObserver((switchView, isChecked) -> {
            if (wmsAdapter != null) {
                wmsAdapter.toggleShowOrHideAllWms();
            }
        });
        AppCompatImageView imgSettings = view.findViewById(R.id.imgWmsSettings);
        imgSettings.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_cog));
        imgSettings.setOnClickListener(v -> {
            // Must be set before dismiss() so the dismiss listener sees it and skips the layer
            // rebuild while the options screen is being opened.
            openingWmsOptions = true;
            wmsSheet.dismiss();
            Intent intent = new Intent(Activity_Main.this, Activity_Options.class);
            // Same tab index as the empty-list path in the show listener, so both routes open the
            // same options tab.
            intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 12);
            startActivity(intent);
        });
        AppCompatImageView imgRemove = view.findViewById(R.id.imgWmsRemoveAll);
        imgRemove.setImageDrawable(removeAllIcon);
        imgRemove.setOnClickListener(v -> {
            // Dismissing first lets the dismiss listener rebuild the WMS layers when they are
            // shown.
            wmsSheet.dismiss();
            Activity_Main.this.removeAllWmsItems();
        });
        SwitchCompat swtAllowWmsTool = view.findViewById(R.id.swtAllowGetInfoWms);
        // The change listener is attached after setChecked, so building the sheet never writes
        // allowWmsInfo; only a user toggle does.
        swtAllowWmsTool.setChecked(false);
        swtAllowWmsTool.setOnCheckedChangeListener((buttonView, isChecked) -> {
            allowWmsInfo = isChecked;
        });
        wmsSheet = new BottomSheetDialog(this);
        wmsSheet.setContentView(view);
        wmsSheet.setCanceledOnTouchOutside(true);
        // Posted to the list's queue so it runs after the sheet is on screen and dragListLines,
        // assigned further down in this method, is laid out. Clearing openingWmsOptions here means
        // a later dismiss rebuilds the WMS layers again. With no WMS items the sheet closes and
        // the options screen opens instead of showing an empty list.
        wmsSheet.setOnShowListener(dialog -> dragListLines.post(() -> {
            openingWmsOptions = false;
            wmsAdapter.initWmsItems(mapView.getMapManager().getLayerSettings().getWmsItems());
            if (wmsAdapter.getItemCount() == 0) {
                wmsSheet.dismiss();
                Intent intent = new Intent(Activity_Main.this, Activity_Options.class);
                intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 12);
                startActivity(intent);
            }
        }));
        // Rebuilds the map layers on every close while WMS layers are shown, except when the close
        // was caused by the settings button.
        wmsSheet.setOnDismissListener(dialog -> {
            if (AppPreferences.showWmsLayers && !openingWmsOptions) {
                mapView.executeLayerInitTask(Activity_Main.this);
            }
        });
        // Only valid after setContentView, because the inflated view has no parent before that.
        utils.expandBottomSheet(view.getParent());
        dragListLines = view.findViewById(R.id.lvWmsLayers);
        dragListLines.setNestedScrollingEnabled(false);
        dragListLines.setCanDragHorizontally(false);
        dragListLines.setLayoutManager(new LinearLayoutManager(this));
        dragListLines.setCustomDragItem(new WmsDragItem(Activity_Main.this, R.layout.item_wms_layer, false));
        SnapUtil snap = new SnapUtil();
        snap.attachToRecyclerView(dragListLines.getRecyclerView());
        // Starts empty; the items are loaded in the show listener each time the sheet opens.
        wmsAdapter = new WmsAdapter(new ArrayList<>(), R.layout.item_wms_layer, R.id.imgMove, false, false);
        wmsAdapter.setActivity(Activity_Main.this);
        wmsAdapter.setBadgerTitle(utils.createBadge(Activity_Main.this, icon));
        dragListLines.setAdapter(wmsAdapter, true);
    }

    /**
     * Puts a copy of a point, polyline or polygon into the editable layer and moves the map to it.
     * Any popup, geocoder popup or segment overlay is cleared first. Types 1 and 2 and unknown
     * types only clear the overlays. If no element has the id, nothing is edited and the map stays
     * where it is.
     */
    private void selectElementById(final long elementType, final long elementId) {
        VectorElement element;
        if (popupLayer.isShowing()) {
            popupLayer.clearElementPopup();
        }
        if (geocoderLayer.isShowing()) {
            geocoderLayer.clearElementPopup();
        }
        if (segmentLayer.isShowing()) {
            segmentLayer.clearElementSegments();
        }
        if (elementType == 3L) {
            element = pointLayer.findAndClonePointById(elementId);
            if (element != null) {
                editableLayer.setElement(element);
                // The cast relies on the point layer returning a Marker. A point has no extent, so
                // the map zooms to a fixed level of 20.
                mapView.getMapManager().moveToMarker((Marker) element, 20.0f);
            }
        } else if (elementType == 4L) {
            element = polylineLayer.findAndClonePolylineById(elementId);
            if (element != null) {
                editableLayer.setElement(element);
                // Lines and polygons are framed by their bounds, so the whole shape is in view.
                mapView.getMapManager().moveToBounds(element.getBounds());
            }
        } else if (elementType == 5L) {
            element = polygonLayer.findAndClonePolygonById(elementId);
            if (element != null) {
                editableLayer.setElement(element);
                mapView.getMapManager().moveToBounds(element.getBounds());
            }
        }
    }

    /**
     * Shows the edit panel in place of the drawer and locks the slide menu, so it cannot be opened
     * while editing. Like the other panel methods, it posts to drawerPanel so the change runs on
     * the UI thread after pending layout.
     */
    private void showFirstPanel() {
        drawerPanel.post(() -> {
            editPanel.setVisibility(View.VISIBLE);
            drawerPanel.setVisibility(View.GONE);
            slideMenu.setAllowTogging(false);
        });
    }

    /**
     * Posts only when the drawer is hidden. It does not hide the edit or measure panels.
     */
    private void showMainPanel() {
        if (drawerPanel.getVisibility() != View.VISIBLE) {
            drawerPanel.post(() -> {
                drawerPanel.setVisibility(View.VISIBLE);
                slideMenu.setAllowTogging(true);
            });
        }
    }

    /**
     * Same as showFirstPanel, but shows the measure panel.
     */
    private void showSecondPanel() {
        drawerPanel.post(() -> {
            measurePanel.setVisibility(View.VISIBLE);
            drawerPanel.setVisibility(View.GONE);
            slideMenu.setAllowTogging(false);
        });
    }

    /**
     * The slide menu is unlocked exactly when the drawer is visible. Hiding the drawer also gives
     * a short vibration; showing it does not.
     */
    private void togglePanel() {
        drawerPanel.post(() -> {
            if (drawerPanel.getVisibility() == View.VISIBLE) {
                drawerPanel.setVisibility(View.GONE);
                slideMenu.setAllowTogging(false);
                utils.vibrate(Activity_Main.this, 50);
            } else {
                drawerPanel.setVisibility(View.VISIBLE);
                slideMenu.setAllowTogging(true);
            }
        });
    }


}
