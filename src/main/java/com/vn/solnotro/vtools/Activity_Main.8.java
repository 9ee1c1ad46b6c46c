package com.vn.solnotro.vtools;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.carto.core.MapPos;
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
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.tapadoo.alerter.Alerter;
import com.vn.solnotro.vtools.Database.Views.PolylineAdapter;
import com.vn.solnotro.vtools.Fragment.Dialog.CoordinateGeocoder;
import com.vn.solnotro.vtools.Layer.Editable.EditableVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Measure.MeasureVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Point.PointVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Polygon.PolygonVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Polyline.PolylineVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Popup.PopupVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Shp.ShpAdapter;
import com.vn.solnotro.vtools.Layer.Tracklog.TracklogVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Waypoint.WaypointVectorLayerCustom;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.AtNotifyCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Sensor.CompassAssistant;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.DeviceInfo;
import com.vn.solnotro.vtools.Utility.task.MbtilesLoadTask;
import com.vn.solnotro.vtools.Utility.task.VisibleLayerLoadTask;
import com.vn.solnotro.vtools.Utility.task.SurveySearchTask;
import com.vn.solnotro.vtools.Utility.task.GeocoderSearchTask;
import com.vn.solnotro.vtools.Utility.task.GeoPointLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolygonLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolylineLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoTracklogLoadTask;
import com.vn.solnotro.vtools.Utility.task.WaypointsLoadTask;
import com.vn.solnotro.vtools.Utility.task.MapLayersLoadTask;
import com.vn.solnotro.vtools.Utility.task.ReverseGeocodeTask;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import es.dmoral.toasty.Toasty;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

// This section of the main activity covers the bottom sheets for the QR scanner, the long-press
// menu, the search dialog, and the exit confirmation. It relies on these members declared
// elsewhere in the class:
//   private void createPointFromLatLng(LatLng lng)
//   private void openInGoogleEarth(LatLng lng)
//   private void openInGoogleMaps(LatLng lng)
//   private boolean checkLicense()
//   private void showAddWaypointDialog(LatLng lng)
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

    private GeoUtility utils;
    private View contentView;
    private IcDrawableCustom iconDrawables;
    MapViewCustom mapView;

    //region Define view
    //-------
    private AppCompatEditText searchBox;
    private AppCompatTextView titleText, statusText;
    private SwitchCompat addressSwitch;
    //-------
    private View measurePanel, editPanel;
    //-------
    private RecyclerView recyclerView, geocoderRecycler;
    //-------
    private BottomSheetDialog
            layerSheet, measureSheet,
            pointSheet, pointSheet2,
            searchDialog;
    private BottomSheetDialog scannerSheet;
    private BottomSheetDialog exportDialog, importDialog;
    //-------
    private FloatingActionButton fabLocate, fabLayers;
    //-------
    private ZXingScannerView scannerView;
    //-------
    private IconicsDrawable alertIcon;
    //endregion

    //region Define layer
    //-------
    private ShpAdapter shpAdapter;
    private PointVectorLayerCustom pointLayer;
    private PolylineVectorLayerCustom polylineLayer;
    private PolygonVectorLayerCustom polygonLayer;
    private WaypointVectorLayerCustom waypointLayer;
    private TracklogVectorLayerCustom tracklogLayer;
    //-------
    private GeocoderVectorLayerCustom geocoderLayer;
    private EditableVectorLayerCustom editableLayer;
    private MeasureVectorLayerCustom measureLayer;
    private PopupVectorLayerCustom popupLayer;
    //-------
    private PolylineAdapter polylineAdapter;
    //endregion

    private void showQrScanSheet() {
        View sheetView = View.inflate(this, R.layout.bs_qr_code_scan_coordinate, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(sheetView);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(sheetView.findViewById(R.id.txtTitle));
        AppCompatImageView os = sheetView.findViewById(R.id.imgTitle);
        os.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_qrcode_scan));
        AppCompatImageView cancelImgV = sheetView.findViewById(R.id.imgClose);
        cancelImgV.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));
        // The lambda reads the field when it is clicked, not when it is created, so assigning
        // scannerSheet below is still in time.
        cancelImgV.setOnClickListener(v -> scannerSheet.dismiss());
        scannerView = sheetView.findViewById(R.id.scannerView);
        scannerSheet = new BottomSheetDialog(this);
        scannerSheet.setContentView(sheetView);
        // The camera runs only while the sheet is visible: it starts on show and is released on
        // dismiss, so every way of closing the sheet stops it.
        scannerSheet.setOnShowListener(dialogInterface -> scannerView.startCamera());
        scannerSheet.setOnDismissListener(dialogInterface -> scannerView.stopCamera());
        // This must come after setContentView, because the inflated view has no parent until the
        // dialog adopts it.
        utils.expandBottomSheet(sheetView.getParent());
    }

    private void onMapLongPress(MapPos mapPos) {
        // Long-press is ignored while an element is being edited or measured, or either panel is
        // open, so the gesture cannot open a popup or menu over that session.
        if (editableLayer.getSelectedVectorElement() != null
                || editPanel.getVisibility() == View.VISIBLE
                || measureLayer.getSelectedVectorElement() != null
                || measurePanel.getVisibility() == View.VISIBLE) {
            return;
        }
        // Gestures are on unless the preference was turned off. Address lookup is off by default.
        boolean isLongPress = PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_LONGPRESS_GESTURES", true);
        if (!isLongPress) {
            return;
        }
        boolean isTouchPress = PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_LONGPRESS_GETADDRESS", false);
        if (isTouchPress) {
            utils.vibrate(Activity_Main.this, 120);
            // The reverse geocode runs on the thread pool. The zoom is truncated to an int, so
            // 12.7 is passed as 12.
            mapView.post(() -> new ReverseGeocodeTask(Activity_Main.this, (int) mapView.getZoom(), new LatLng(mapView.getProjectionBase(), mapPos), (address, mLatLng) -> {
                // If no coordinate comes back, no popup is shown.
                if (mLatLng == null) {
                    return;
                }
                // The result is converted back to map projection coordinates, because the popup is
                // placed in projection space.
                MapPos offlineMapPos = mapView.getProjectionBase().fromLatLong(mLatLng.getLat(),
                        mLatLng.getLng());
                if (address != null) {
                    geocoderLayer.showPopup(
                            offlineMapPos,
                            getString(R.string.geocoder_place).toUpperCase(),
                            utils.getWordUtil().wrap(address, 30)
                    );
                } else {
                    geocoderLayer.showPopup(
                            offlineMapPos,
                            getString(R.string.geocoder_picker).toUpperCase(),
                            mLatLng.toFormatPopup()
                    );
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        } else {
            // At zoom 5 or wider, a long press does nothing in this mode.
            if (mapView.getZoom() <= 5.0f) {
                return;
            }
            utils.vibrate(Activity_Main.this, 160);
            mapView.post(() -> {
                if (mapPos == null) return;
                LatLng llPos = new LatLng(mapView.getProjectionBase(), mapPos);
                geocoderLayer.showPopup(mapPos,
                        getString(R.string.geocoder_picker).toUpperCase(),
                        llPos.toFormatPopup());
                new AsDialogCustom(Activity_Main.this)
                        .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("1", R.string.geo_menu_make_point, R.color.accent)
                        .addSheetItem("2", R.string.geo_menu_make_waypoint, R.color.material_aqua_500)
                        .addSheetItem("3", R.string.geo_menu_go_to_google_maps, R.color.primary_text)
                        .addSheetItem("4", R.string.geo_menu_go_to_google_earth, R.color.primary_text)
                        .addSheetItem("5", R.string.geo_menu_location_detail, R.color.primary_text)
                        .setListener((item, position) -> {
                            // The ids are the strings passed to addSheetItem above, so a renamed
                            // or added item needs a matching case here. An unmatched id falls
                            // through the switch and does nothing.
                            switch (item.getId()) {
                                case "1":
                                    // The picker popup is cleared before a point or waypoint is
                                    // created. The map and earth options leave it visible.
                                    geocoderLayer.clearElementPopup();
                                    createPointFromLatLng(llPos);
                                    break;

                                case "2":
                                    geocoderLayer.clearElementPopup();
                                    showAddWaypointDialog(llPos);
                                    break;

                                case "3":
                                    openInGoogleMaps(llPos);
                                    break;

                                case "4":
                                    openInGoogleEarth(llPos);
                                    break;

                                case "5":
                                    // Location details need a license. Without one, only a warning
                                    // toast is shown.
                                    if (DeviceInfo.licensed) {
                                        utils.createGeocoder(llPos, mapView)
                                                .show(getSupportFragmentManager(),
                                                        CoordinateGeocoder.class.getSimpleName());
                                    } else {
                                        Toasty.warning(Activity_Main.this, R.string.lic_invalid_msg, Toast.LENGTH_LONG).show();
                                    }
                                    break;
                            }
                        })
                        .show();
            });
        }
    }

    private void showPolylineCreateAlert(VectorElement element) {
        // The license is checked before anything on the map changes, so a refusal leaves rotation
        // and popups as they were.
        if (!checkLicense()) return;
        // Rotation is reset to zero before fitting bounds, so the element is framed north-up.
        mapView.getMapManager().setMapRotation(0.0f);
        popupLayer.clearElementPopup();
        measureLayer.setElement(element);
        mapView.getMapManager().fitBounds(element.getBounds());
        // The alert never times out. It goes away only when the accept button calls
        // Alerter.hide().
        new AtNotifyCustom(this)
                .AtBuilder(R.string.polyline_create_alert_title, R.string.polyline_create_alert_desc, R.color.alert_primary)
                .enableInfiniteDuration(true)
                .setIcon(alertIcon)
                .addButton(getString(R.string.btn_accept).toUpperCase(), R.style.AlertButton, v -> Alerter.hide())
                .show();
    }

    /**
     * Each call inflates a new sheet and reassigns searchBox, addressSwitch, geocoderRecycler and
     * searchDialog.
     */
    private void showSearchSheet() {
        View sheetView = View.inflate(this, R.layout.bs_search_info, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(sheetView);

        addressSwitch = sheetView.findViewById(R.id.swtSearchByAddress);
        searchBox = sheetView.findViewById(R.id.txtSearchBox);
        searchBox.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // With no text, the key press is not consumed.
                if (searchBox.getText() == null) return false;
                // The switch picks the search: address geocoding when on, survey data when off.
                // Both get the trimmed text.
                if (addressSwitch.isChecked()) {
                    new GeocoderSearchTask(this,
                            searchBox.getText().toString().trim(),
                            this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new SurveySearchTask(this,
                            searchBox.getText().toString().trim(),
                            this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                // Returning true consumes the search action, so the keyboard's default handling
                // does not also run.
                return true;
            }
            return false;
        });

        AppCompatImageView backImgV = sheetView.findViewById(R.id.imgSearchClose);
        backImgV.setImageDrawable(iconDrawables.IcActionBarBlue(GoogleMaterial.Icon.gmd_arrow_back));
        backImgV.setOnClickListener(this);

        AppCompatImageView clearTxtImgV = sheetView.findViewById(R.id.imgSearchClear);
        clearTxtImgV.setImageDrawable(iconDrawables.IcActionBar(GoogleMaterial.Icon.gmd_close, R.color.divider));
        // A first tap clears the text and, in survey mode, reruns the search with an empty query.
        // A tap on an already empty box closes the dialog.
        clearTxtImgV.setOnClickListener(v -> {
            if (searchBox != null && searchBox.getText() != null && searchBox.getText().length() != 0) {
                searchBox.setText("");
                if (!addressSwitch.isChecked()) {
                    // execute() uses AsyncTask's serial executor, unlike the thread-pool calls in
                    // the editor listener.
                    new SurveySearchTask(this, "", this).execute();
                }
                return;
            }
            searchDialog.dismiss();
        });

        geocoderRecycler = sheetView.findViewById(R.id.lvSearchResult);
        geocoderRecycler.setNestedScrollingEnabled(true);
        geocoderRecycler.setLayoutManager(new LinearLayoutManager(this));
        utils.setupRecyclerScroll(geocoderRecycler,
                true,
                sheetView.findViewById(R.id.fastScroller));

        searchDialog = new BottomSheetDialog(this);
        searchDialog.setContentView(sheetView);
        // On show, survey mode searches with the current text right away. Address mode waits for
        // the user to submit.
        searchDialog.setOnShowListener(dialogInterface -> {
            if (searchBox == null || searchBox.getText() == null) {
                return;
            }
            if (!addressSwitch.isChecked()) {
                if (searchBox.getText().length() == 0) {
                    // Focus and the keyboard are delayed by 600 ms and requested only when the box
                    // is empty.
                    searchBox.postDelayed(() -> {
                        searchBox.requestFocus();
                        utils.getKeyboardUtil().show(this, searchBox);
                    }, 600L);
                }
                new SurveySearchTask(this, searchBox.getText().toString().trim(), this)
                        .execute();
            }
            // The cursor is placed at the end of any existing text.
            searchBox.setSelection(searchBox.getText().length());
        });
        // Reload the layers whose data changed while the search sheet was open
        searchDialog.setOnDismissListener(dialogInterface -> {
            // The task runs only if at least one layer was flagged. Each flag is cleared before
            // the task starts, so a change triggers one reload, and only the flagged layers are
            // handed to the task.
            if (AppPreferences.reloadTracklog || AppPreferences.reloadWaypoint || AppPreferences.reloadPoint
                    || AppPreferences.reloadPolyline || AppPreferences.reloadPolygon) {
                VisibleLayerLoadTask task = new VisibleLayerLoadTask();
                task.setActivity(this);
                task.setListener(this);
                if (AppPreferences.reloadTracklog) {
                    AppPreferences.reloadTracklog = false;
                    task.setTracklogLayer(tracklogLayer);
                }
                if (AppPreferences.reloadWaypoint) {
                    AppPreferences.reloadWaypoint = false;
                    task.setWaypointLayer(waypointLayer);
                }
                if (AppPreferences.reloadPolygon) {
                    AppPreferences.reloadPolygon = false;
                    task.setPolygonLayer(polygonLayer);
                }
                if (AppPreferences.reloadPolyline) {
                    AppPreferences.reloadPolyline = false;
                    task.setPolylineLayer(polylineLayer);
                }
                if (AppPreferences.reloadPoint) {
                    AppPreferences.reloadPoint = false;
                    task.setPointLayer(pointLayer);
                }
                task.execute();
            }
        });
        // As with the scanner sheet, the parent exists only once setContentView has attached the
        // view to the dialog.
        utils.expandBottomSheet(sheetView.getParent());
    }

    private void confirmExit() {
        // If any of the three services is running, the user gets the checkbox dialog. Otherwise a
        // plain confirmation is shown.
        boolean isTracklogRunning = utils.isServiceRunning(this, Service_Tracklog.class);
        boolean isPolygonRunning = utils.isServiceRunning(this, Service_Polygon.class);
        boolean isPolylineRunning = utils.isServiceRunning(this, Service_Polyline.class);
        if (isTracklogRunning || isPolygonRunning || isPolylineRunning) {
            View view = View.inflate(this, R.layout.item_dialog_exit, null);
            AppCompatCheckBox chbConfirmTracklog = view.findViewById(R.id.chbConfirmTracklog);
            // Each checkbox is hidden when its service is not running, so the dialog offers to
            // stop only active services.
            if (!utils.isServiceRunning(this, Service_Tracklog.class)) {
                chbConfirmTracklog.setVisibility(View.GONE);
            }
            AppCompatCheckBox chbConfirmPolygon = view.findViewById(R.id.chbConfirmPolygon);
            if (!utils.isServiceRunning(this, Service_Polygon.class)) {
                chbConfirmPolygon.setVisibility(View.GONE);
            }
            AppCompatCheckBox chbConfirmPolyline = view.findViewById(R.id.chbConfirmPolyline);
            if (!utils.isServiceRunning(this, Service_Polyline.class)) {
                chbConfirmPolyline.setVisibility(View.GONE);
            }
            utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
            new MsDialogCustom()
                    .MsBuilder(this,
                            R.string.alert_title,
                            R.string.exit_msg_when_service_has_started,
                            R.color.alert_warning,
                            true,
                            view)
                    .setNegativeText(R.string.btn_cancel)
                    .setPositiveText(R.string.btn_accept)
                    .onPositive(dialog -> {
                        dialog.dismiss();
                        if (chbConfirmTracklog.isChecked()) {
                            // forceStop is set before stopService so the tracklog service sees it
                            // while it stops.
                            Service_Tracklog.forceStop = true;
                            stopService(new Intent(this, Service_Tracklog.class));
                        }
                        if (chbConfirmPolygon.isChecked()) {
                            stopService(new Intent(this, Service_Polygon.class));
                        }
                        if (chbConfirmPolyline.isChecked()) {
                            stopService(new Intent(this, Service_Polyline.class));
                        }
                        // The activity finishes whatever boxes are ticked. Services whose box is
                        // left unticked are not stopped here.
                        finish();
                        // The positive callback must return a value, and null is returned here.
                        return null;
                    })
                    .show();
        } else {
            new MsDialogCustom()
                    .MsBuilder(this, R.string.confirm_title, R.string.exit_msg, true)
                    .setNegativeText(R.string.btn_cancel)
                    .setPositiveText(R.string.btn_accept)
                    .onPositive(dialog -> {
                        dialog.dismiss();
                        // This static cache is cleared and dropped only on the path where no
                        // recording service is running.
                        if (GeoUtility.satelliteImages != null) {
                            GeoUtility.satelliteImages.clear();
                            GeoUtility.satelliteImages = null;
                        }
                        finish();
                        return null;
                    })
                    .show();
        }
    }
}
