package com.vn.solnotro.vtools;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.github.nisrulz.sensey.ShakeDetector;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jkb.slidemenu.OnSlideChangedListener;
import com.jkb.slidemenu.SlideMenuLayout;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.tapadoo.alerter.Alerter;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoTracklog;
import com.vn.solnotro.vtools.Database.Models.GeoPoint;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;
import com.vn.solnotro.vtools.Database.Models.GeoSurvey;
import com.vn.solnotro.vtools.Database.Models.GeoTracklog;
import com.vn.solnotro.vtools.Database.Views.PolylineAdapter;
import com.vn.solnotro.vtools.Fragment.Dialog.CoordinateConvert;
import com.vn.solnotro.vtools.Layer.Dgn.DgnAdapter;
import com.vn.solnotro.vtools.Layer.Editable.EditableVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Popup.PopupVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Segment.SegmentVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Tms.TmsAdapter;
import com.vn.solnotro.vtools.Layer.Waypoint.WaypointVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Wms.WmsAdapter;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;
import com.vn.solnotro.vtools.Utility.DeviceInfo;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.AtNotifyCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Message.PhotoInputBus;
import com.vn.solnotro.vtools.Utility.Sensor.CompassAssistant;
import com.vn.solnotro.vtools.Utility.dialogs.ClientSidCrypto;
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

import es.dmoral.toasty.Toasty;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class Activity_Main extends AppCompatActivity implements View.OnClickListener, OnSlideChangedListener, ExpansionLayout.Listener,
        FloatingActionMenu.OnMenuToggleListener, GeoLocationManager.LocationEventListener, ShakeDetector.ShakeListener, CompassAssistant.CompassAssistantListener,
        MbtilesLoadTask.MbtilesLoadListener, GeoTracklogLoadTask.GeoTracklogCallback, WaypointsLoadTask.WaypointsListener, GeoPointLoadTask.GeoPointLoadListener,
        GeoPolylineLoadTask.GeoPolylineCallback, GeoPolygonLoadTask.GeoPolygonLoadListener, MapLayersLoadTask.MapLayersListener, VisibleLayerLoadTask.VisibleLayerLoadListener,
        SurveySearchTask.SearchCallback, GeocoderSearchTask.AddressSearchListener {

    /** Map Control **/
    MapViewCustom mapView;
    /** Layers **/
    private GeocoderVectorLayerCustom geocoderLayer;
    private PopupVectorLayerCustom popupLayer;
    private EditableVectorLayerCustom editableLayer;
    private WaypointVectorLayerCustom waypointLayer;
    private TmsAdapter tmsAdapter;
    private WmsAdapter wmsAdapter;
    private DgnAdapter dgnAdapter;
    private SegmentVectorLayerCustom segmentLayer;
    private ClientSidCrypto deviceIdReader;

    private View drawerPanel;
    private SlideMenuLayout slideMenu;
    private View measurePanel;
    private AppCompatTextView statusText;
    private AppCompatTextView titleText;
    /** FAB */
    private FloatingActionButton fabLayers;
    private FloatingActionButton fabLocate;

    /** App Code & Expires */
    private AppCompatTextView appCodeText;
    private AppCompatTextView appLimitationText;
    private BottomSheetDialog exportDialog;
    private BottomSheetDialog mbtilesDialog;

    private EventBus eventBus;
    private BottomSheetDialog pointSheet;
    private BottomSheetDialog pointSheet2;
    private BottomSheetDialog layerSheet;
    private BottomSheetDialog measureSheet;
    // Dialog Progress
    private DialogProgressView progressDialogView;
    // Dialog Coordinate
    private CoordinateConvert coordinateConvert;
    private GeoUtility utils;
    private boolean shakeEnabled = false;
    private PolylineAdapter polylineAdapter;
    private RecyclerView recyclerView;
    /**
     * -1 blocks coordinate jumps. 0 makes checkStoredLicense display and enforce the expiry date,
     * and any other value accepts an active license without date checks.
     */
    int activeMode;

    /**
     * Asks for confirmation, then removes all TMS layers.
     */
    private void clearTmsConfirm() {
        // Popups and segments are cleared as soon as the dialog opens, even if the user then
        // cancels.
        popupLayer.clearElementPopup();
        segmentLayer.clearElementSegments();
        @SuppressLint("InflateParams") View checkBoxView = View.inflate(this, R.layout.item_dialog_confirm, null);
        final AppCompatCheckBox checkBox = checkBoxView.findViewById(R.id.chbConfirm);
        checkBox.setText(R.string.geo_remove_all_confirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(checkBoxView);
        new MsDialogCustom().MsBuilder(this,
                R.string.confirm_title, R.string.geo_remove_all_tms,
                R.color.alert_warning, true, false, checkBoxView)
                .setNegativeText(R.string.btn_cancel).onNegative((dialog)->{dialog.dismiss(); return null;})
                .setPositiveText(R.string.btn_accept).onPositive((dialog)-> {
            // only proceed when the confirm box is ticked
            if (checkBox.isChecked()){
                dialog.dismiss();
                tmsAdapter.removeAllTmsItems();
                // Layers are rebuilt only while TMS display is enabled. Otherwise the items are
                // just removed.
                if (AppPreferences.tmsLayerEnabled) {
                    mapView.executeLayerInitTask(this);
                }
            }
            return null;
        }).show();
    }

    /**
     * <p>openGoogleEarth.</p>
     *
     * @param latLng a {@link com.vn.solnotro.vtools.Utility.LatLng} object.
     */
    private void openGoogleEarth(LatLng latLng) {
        try{
            Uri uri = Uri.parse("https://earth.google.com/web/@" + latLng.getLat() + "," + latLng.getLng() + ",137.10600219a,36651.39277385d,1y,-0h,0t,0r");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Restricting the intent to the Earth app means resolveActivity returns null when it
            // is not installed, which leads to the install prompt.
            intent.setPackage("com.google.earth");
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                // Infinite duration keeps the alert up until one of its buttons hides it.
                new AtNotifyCustom(this)
                        .AtBuilder(getString(R.string.alert_title), getString(R.string.geo_google_earth_not_installed), R.color.alert_primary)
                        .enableInfiniteDuration(true).addButton(getString(R.string.btn_cancel).toUpperCase(), R.style.AlertButton, v-> Alerter.hide())
                        .addButton(getString(R.string.btn_install).toUpperCase(), R.style.AlertButton, v-> {
                            Alerter.hide();
                            AsDialogCustom destructive = new AsDialogCustom(this);
                            destructive.setCancelText(R.string.btn_cancel, R.color.secondary_text)
                                    .setCancelable(true).setCanceledOnTouchOutside(true)
                                    .addSheetItem("1", R.string.geo_menu_download_earth_from_play, R.color.accent)
                                    .addSheetItem("2", R.string.geo_menu_download_earth_from_apkmirror, R.color.material_aqua_500)
                                    .addSheetItem("3", R.string.geo_menu_download_earth_from_drive, R.color.material_purple_500)
                                    .setListener((item, position) -> {
                                        // The ids match the sheet items added above: "1" opens the
                                        // store page, "2" the mirror site and "3" the link from
                                        // resources.
                                        switch (item.getId()) {
                                            case "1":
                                                startActivity(new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("https://play.google.com/store/apps/details?id=com.google.earth")));
                                                break;
                                            case "2":
                                                startActivity(new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("https://www.apkmirror.com/apk/google-inc/earth/")));
                                                break;
                                            case "3":
                                                startActivity(new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(getString(R.string.link_earth_apk))));
                                                break;
                                            default: break;
                                        }
                                    })
                                    .show();
                        }).show();
            }
        }catch (Exception ex){
            // Any failure, such as no activity for a download link, is reported by toast only when
            // a message exists.
            ex.printStackTrace();
            if (ex.getMessage()!=null){
                Toasty.error(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void onCoordinateFind() {
        // Nothing opens without a valid license. The dialog is built once and reused, so the
        // listener set below stays the same across calls.
        if (!checkLicense()) return;
        if (coordinateConvert == null){
            coordinateConvert = new CoordinateConvert();
            coordinateConvert.setCoordinateConvertListener((coordinate, i) -> {
                // activeMode -1 gets the free-limit dialog instead of a jump to the coordinate.
                if (activeMode==-1){
                    GeoUtility.showFreeLimitDialog(this);
                }else {
                    // Below zoom 18 the map zooms in to 18. At 18 or deeper it only pans and keeps
                    // the current zoom.
                    if (mapView.getZoom() < 18f){
                        mapView.getMapManager().zoomToLocation(coordinate, 18f);
                    }else {
                        mapView.getMapManager().moveToLocation(coordinate);
                    }
                    // The popup is placed 2000 ms after the camera change starts. The lat/lng is
                    // reprojected into map coordinates first.
                    mapView.postDelayed(()->{
                        geocoderLayer.showPopup(
                                mapView.getProjectionBase()
                                        .fromLatLong(coordinate.getLat(),coordinate.getLng()),
                                getString(R.string.geocoder_picker).toUpperCase(), coordinate.toFormatPopup());
                    }, 2000);
                }
            });
        }
        coordinateConvert.show(getSupportFragmentManager(), CoordinateConvert.class.getSimpleName());
    }

    final void onDismissWaitDialogTaskFinished() {
        // Read into a local so a null field, before any task has started, is simply skipped.
        KProgressHUD hud = progressDialogView;
        if (hud != null) {
            hud.dismiss();
        }
    }

    final void onShowWaitDialogTaskStarted() {
        // Any dialog already showing is dismissed first, so repeated starts never stack more than
        // one on screen.
        KProgressHUD hud = progressDialogView;
        if (hud != null) {
            hud.dismiss();
        }
        progressDialogView = new DialogProgressView(this);
        progressDialogView.setTitleText(getString(R.string.dialog_loading));
        progressDialogView.show();
    }

    /**
     * Ham restore panel.
     */
    private void restoreDrawerPanel(){
        // Posted to the panel's queue so the swap runs on the UI thread. It also turns slide-menu
        // toggling back on.
        drawerPanel.post(() -> {
            measurePanel.setVisibility(View.GONE);
            drawerPanel.setVisibility(View.VISIBLE);
            slideMenu.setAllowTogging(true);
        });
    }

    /**
     * Asks for confirmation, then removes all WMS layers.
     */
    private void clearWmsConfirm() {
        popupLayer.clearElementPopup();
        segmentLayer.clearElementSegments();
        @SuppressLint("InflateParams") View checkBoxView = View.inflate(this, R.layout.item_dialog_confirm, null);
        final AppCompatCheckBox checkBox = checkBoxView.findViewById(R.id.chbConfirm);
        checkBox.setText(R.string.geo_remove_all_confirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(checkBoxView);
        new MsDialogCustom().MsBuilder(this,
                R.string.confirm_title, R.string.geo_remove_all_wms,
                R.color.alert_warning, true, false, checkBoxView)
                .setNegativeText(R.string.btn_cancel).onNegative((dialog)->{dialog.dismiss(); return null;})
                .setPositiveText(R.string.btn_accept).onPositive((dialog)-> {
            // only proceed when the confirm box is ticked
            if (checkBox.isChecked()){
                dialog.dismiss();
                wmsAdapter.removeAllWmsItems();
                // Layers are rebuilt only while WMS display is enabled.
                if (AppPreferences.wmsLayerEnabled) {
                    mapView.executeLayerInitTask(this);
                }
            }
            return null;
        }).show();
    }

    /**
     * <p>openGoogleMaps.</p>
     *
     * @param latLng a {@link com.vn.solnotro.vtools.Utility.LatLng} object.
     */
    private void openGoogleMaps(LatLng latLng) {
        try{
            // The geo URI centres on the point and, through q=lat,lng(label), drops a pin carrying
            // the label text.
            Uri uri = Uri.parse("geo:" + latLng.getLat() + "," + latLng.getLng() + "?q=" + latLng.getLat() + "," + latLng.getLng() + "(" + getString(R.string.geo_google_maps_point_label) + ")");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Limited to the Maps app, so a missing install resolves to null and the install alert
            // is shown.
            intent.setPackage("com.google.android.apps.maps");
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                new AtNotifyCustom(this)
                        .AtBuilder(getString(R.string.alert_title), getString(R.string.geo_google_maps_not_installed), R.color.alert_primary)
                        .enableInfiniteDuration(true).addButton(getString(R.string.btn_cancel).toUpperCase(), R.style.AlertButton, v-> Alerter.hide())
                        .addButton(getString(R.string.btn_install).toUpperCase(), R.style.AlertButton, v-> {
                            Alerter.hide();
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps")));
                        }).show();
            }
        }catch (Exception ex){
            ex.printStackTrace();
            if (ex.getMessage()!=null){
                Toasty.error(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * <p>Checks the stored license against this device and, if it matches, shows it as unlimited.</p>
     *
     * @return a boolean.
     */
    private boolean restoreUnlimitedLicense() {
        // Uses the same DEVICE_2 payload as checkStoredLicense but ignores activity and expiry.
        // Only the client_sid is checked against the hash stored under DEVICE_1.
        try {
            JSONObject jResult = new JSONObject(PreferencesManager.getString(("DEVICE_2" + DeviceInfo.getDeviceSalt(getContentResolver())), "{}"));
            if (jResult.has("INFO_PACKAGE")) {
                // Extract license info
                String decrypted = ClientSidCrypto.decrypt(jResult.getString("INFO_PACKAGE"), "LICENSE_KEY_PLACEHOLDER");
                jResult = new JSONObject(decrypted);
            }
            if (jResult.has("client_sid")) {
                String clientSid = deviceIdReader.formatClientSid(jResult.getString("client_sid"));
                // A null hash means the sid could not be hashed, and the license is rejected
                // before any comparison.
                String clientMd5 = deviceIdReader.md5Hash(clientSid);
                if (clientMd5 == null) {
                    return false;
                }
                // A missing DEVICE_1 entry reads as "NULL". Both sides are upper-cased so the hex
                // case of the stored hash does not matter.
                String deviceHashed = PreferencesManager.getString("DEVICE_1" + DeviceInfo.getDeviceSalt(getContentResolver()), "NULL").toUpperCase();
                // The md5 of the formatted sid is formatted again before comparing, so the stored
                // value must be in that same formatted shape.
                if (deviceHashed.equals(deviceIdReader.formatClientSid(clientMd5).toUpperCase())) {
                    appCodeText.setText(clientSid);
                    appLimitationText.setText(getString(R.string.lic_unlimited));
                    return true;
                } else {
                    return false;
                }
            }
            // A payload without client_sid is never unlimited.
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            if (ex.getMessage()!=null){
                Toasty.error(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            return false;
        }
    }

    /**
     * <p>Show dialog changeGeoPointName.</p>
     *
     * @param geoPoint a {@link com.vn.solnotro.vtools.Database.Models.GeoPoint} object.
     * @param geoPointDB a {@link com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint} object.
     */
    private void renamePoint(GeoPoint geoPoint, ControlGeoPoint geoPointDB) {
        @SuppressLint("InflateParams") View view = View.inflate(this, R.layout.item_layer_edit, null);
        view.findViewById(R.id.chbConfirmDelete).setVisibility(View.GONE);
        MaterialEditText v = view.findViewById(R.id.txtNameInput);
        v.setHint(R.string.point_dialog_rename);
        v.setFloatingLabelText(getString(R.string.point_dialog_rename));
        v.setText(geoPoint.getPoint_name());
        // Puts the cursor at the end of the current name, so the name must not be null.
        v.setSelection(geoPoint.getPoint_name().length());
        v.setAccentTypeface(utils.getFontsUtil().getTypefaceRobotoCondensedRegular(this));
        new MsDialogCustom().MsBuilder(this,
                R.color.alert_primary, false, false, view)
                .setNegativeText(R.string.btn_cancel).onNegative((dialog)->{dialog.dismiss(); return null;})
                .setPositiveText(R.string.btn_accept).onPositive((dialog)-> {
            if (v.getText() != null) {
                String name = v.getText().toString().trim();
                // A blank name after trimming flashes the field red for 3 s and keeps the dialog
                // open.
                if (name.length() > 0) {
                    // An unchanged name closes the dialog without writing to the database.
                    if (!name.equals(geoPoint.getPoint_name())) {
                        geoPoint.setPoint_name(name);
                        // A null controller or a null save result counts as a write failure.
                        // Points are reloaded only after a successful save.
                        if (geoPointDB != null && geoPointDB.save(geoPoint) != null){
                            runPointTask();
                        }else {
                            Toasty.error(this, getString(R.string.gs_dialog_write_error), Toast.LENGTH_LONG).show();
                        }
                    }
                    dialog.dismiss();
                }else {
                    v.setPrimaryColor(getColor(R.color.material_red_500));
                    v.postDelayed(() -> v.setPrimaryColor(getColor(R.color.accent)), 3000);
                }
            }
            return null;
        }).show();
    }

    /**
     * Ham xem anh.
     *
     * @param surveyKey
     * @param surveyId
     */
    private void showPhotos(long surveyKey, long surveyId) {
        ArrayList mediaModels = new ArrayList<>();
        GeoSurvey geoSurvey = null;
        // Only keys 3, 4 and 5 carry photos. Any other key, or a missing record, leaves the list
        // empty and shows the no-photo toast.
        if (surveyKey == 3){
            GeoPoint geoPoint = new ControlGeoPoint().getById(surveyId);
            if (geoPoint!=null){
                mediaModels = geoPoint.toPhotosData();
                geoSurvey = geoPoint;
            }
        }else if (surveyKey == 4){
            GeoPolyline geoPolyline = new ControlGeoPolyline().getById(surveyId);
            if (geoPolyline!=null){
                mediaModels = geoPolyline.toPhotosData();
                geoSurvey = geoPolyline;
            }
        }else if (surveyKey == 5){
            GeoPolygon geoPolygon = new ControlGeoPolygon().getById(surveyId);
            if (geoPolygon!=null){
                mediaModels = geoPolygon.toPhotosData();
                geoSurvey = geoPolygon;
            }
        }
        if (mediaModels.size() > 0){
            // Posted sticky and before startActivity so Activity_Photo can pick up the event once
            // it registers. The list is passed as a new ArrayList.
            PhotoInputBus photoInputBus = new PhotoInputBus(new ArrayList<>(mediaModels));
            photoInputBus.setQuickViewer(true);
            photoInputBus.setGeoSurvey(geoSurvey);
            eventBus.postSticky(photoInputBus);
            startActivity(new Intent(Activity_Main.this, Activity_Photo.class));
        }else {
            Toasty.info(this, getString(R.string.geo_msg_no_photo), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Warns about the formats whose files could not be loaded.
     */
    private void showUnsupportedFormatsWarning(boolean notSupported1, boolean notSupported2, boolean notSupported3, boolean notSupported4,
                                               boolean notSupported5, boolean notSupported6, boolean notSupported7, boolean notSupported8) {
        // Each flagged format adds its name plus ", ". More than two characters means at least one
        // was added. The substring drops the trailing separator, so GPX and SHP give "GPX, SHP".
        StringBuilder builder = new StringBuilder();
        if (notSupported1) builder.append("GeoJSON, ");
        if (notSupported2) builder.append("KML/KMZ, ");
        if (notSupported3) builder.append("GPX, ");
        if (notSupported4) builder.append("DXF, ");
        if (notSupported5) builder.append("DGN, ");
        if (notSupported6) builder.append("SHP, ");
        if (notSupported7) builder.append("TAB/MIF, ");
        if (notSupported8) builder.append("GTP, ");
        String message = builder.toString();
        if (message.length() > 2) {
            Toasty.warning(this, getString(R.string.some_error_file_out_of_memory_msg, message.substring(0, message.length() - 2)), Toast.LENGTH_LONG).show();
        }
        // Runs whether or not a warning was shown, so the keep-screen-on preference is reapplied
        // after every load.
        utils.applyKeepScreenOnPreference(getWindow());
    }

    /**
     * Ham doi ten polygon.
     *
     * @param geoPolygon
     * @param geoPolygonDB
     */
    private void renamePolygon(GeoPolygon geoPolygon, ControlGeoPolygon geoPolygonDB) {
        @SuppressLint("InflateParams") View view = View.inflate(this, R.layout.item_layer_edit, null);
        view.findViewById(R.id.chbConfirmDelete).setVisibility(View.GONE);
        MaterialEditText v = view.findViewById(R.id.txtNameInput);
        v.setHint(R.string.polygon_dialog_rename);
        v.setFloatingLabelText(getString(R.string.polygon_dialog_rename));
        v.setText(geoPolygon.getPolygon_name());
        v.setSelection(geoPolygon.getPolygon_name().length());
        v.setAccentTypeface(utils.getFontsUtil().getTypefaceRobotoCondensedRegular(this));
        new MsDialogCustom().MsBuilder(this,
                R.color.alert_primary, false, false, view)
                .setNegativeText(R.string.btn_cancel).onNegative((dialog)->{dialog.dismiss(); return null;})
                .setPositiveText(R.string.btn_accept).onPositive((dialog)-> {
            if (v.getText() != null) {
                String name = v.getText().toString().trim();
                // A blank name after trimming flashes the field red for 3 s and keeps the dialog
                // open.
                if (name.length() > 0) {
                    if (!name.equals(geoPolygon.getPolygon_name())) {
                        geoPolygon.setPolygon_name(name);
                        // A null controller or a null save result counts as a write failure.
                        // Polygons are reloaded only after a successful save.
                        if (geoPolygonDB != null && geoPolygonDB.save(geoPolygon) != null){
                            runPolygonTask();
                        }else {
                            Toasty.error(this, getString(R.string.gs_dialog_write_error), Toast.LENGTH_LONG).show();
                        }
                    }
                    dialog.dismiss();
                }else {
                    v.setPrimaryColor(getColor(R.color.material_red_500));
                    v.postDelayed(() -> v.setPrimaryColor(getColor(R.color.accent)), 3000);
                }
            }
            return null;
        }).show();
    }

    /**
     * Ham hien thi doi tuong len ban do.
     *
     * @param surveyKey
     * @param surveyId
     */
    private void showFeatureOnMap(long surveyKey, long surveyId) {
        if (popupLayer.isShowing()) {
            popupLayer.clearElementPopup();
        }
        if (geocoderLayer.isShowing()) {
            geocoderLayer.clearElementPopup();
        }
        // Keys 1, 4 and 5 draw a tracklog, polyline or polygon. Any other key only clears the open
        // popups.
        if (surveyKey == 1){
            GeoTracklog geoTracklog = new ControlGeoTracklog().getById(surveyId);
            if (geoTracklog != null){
                // The flag is true when the map is zoomed out beyond level 13.
                segmentLayer.setGeoJSONData(geoTracklog.getTrack_data(), mapView.getZoom()<13, true, true);
            }
        }else if (surveyKey == 4){
            GeoPolyline geoPolyline = new ControlGeoPolyline().getById(surveyId);
            if (geoPolyline != null){
                segmentLayer.setGeoJSONData(geoPolyline.getPolyline_data(), mapView.getZoom()<13, true, true);
            }
        }else if (surveyKey == 5){
            GeoPolygon geoPolygon = new ControlGeoPolygon().getById(surveyId);
            if (geoPolygon != null){
                segmentLayer.setGeoJSONData(geoPolygon.getPolygon_data(), mapView.getZoom()<13, true, true);
            }
        }
    }

    /**
     * Nap va kiem tra license.
     *
     * @return
     */
    private boolean checkStoredLicense() {
        // Reads the license JSON stored under DEVICE_2 plus this device's salt, defaulting to an
        // empty object. All three keys client_sid, client_active and client_limitation must be
        // present, otherwise the result is false. When activeMode is anything but 0, an active
        // license returns true here without any date checks.
        try {
            JSONObject data = new JSONObject(PreferencesManager.getString(("DEVICE_2" + DeviceInfo.getDeviceSalt(getContentResolver())), "{}"));
            // An INFO_PACKAGE entry means the payload is encrypted. Its decrypted text replaces
            // the outer object, so the key checks below apply to the inner JSON.
            if (data.has("INFO_PACKAGE")) {
                String decryptedBase64 = ClientSidCrypto.decrypt(
                        data.getString("INFO_PACKAGE"), "LICENSE_KEY_PLACEHOLDER");
                data = new JSONObject(decryptedBase64);
            }
            if (data.has("client_sid") && data.has("client_active") && data.has("client_limitation")) {
                appCodeText.setText(deviceIdReader.formatClientSid(data.getString("client_sid")));
                if (data.getBoolean("client_active")) {
                    if (activeMode == 0) {
                        // Shows the expiry with dashes turned into dots, so "a-b-c" displays as
                        // "a.b.c". The undotted string is still the one compared below.
                        appLimitationText.setText(data.getString("client_limitation").replaceAll("-", "."));
                    }else return true;
                    // Kiem tra thoi gian system phai bang hoac lon hon thoi gian mo may lan dau tien
                    String date1 = PreferencesManager.getString("DEVICE_3" + DeviceInfo.getDeviceSalt(getContentResolver()));
                    // Today's date in the same format the stored dates are kept in, so
                    // compareDates compares like with like.
                    String date2 = utils.getVnDateFormat().format(new Date(System.currentTimeMillis()));
                    int compare = utils.compareDates(date1, date2);
                    // A stored DEVICE_3 date later than today means the system clock is behind an
                    // earlier recorded date, and the license is refused.
                    if (compare > 0) {
                        Toasty.warning(this, getString(R.string.lic_system_time_invalid_msg), Toast.LENGTH_LONG).show();
                        return false;
                    }
                    // Kiem tra thoi gian con lai cua giay phep
                    String date3 = data.getString("client_limitation");
                    compare = utils.compareDates(date3, date2);
                    // Strictly later only. On the expiry day itself compareDates gives 0 and the
                    // license counts as expired.
                    return compare > 0;
                } else {
                    // An inactive license shows a blank date pattern and falls through to false.
                    appLimitationText.setText(".../.../...");
                }
            }
        } catch (Exception ex) {
            // Any parse, decrypt or preference failure ends in false. A toast appears only when
            // the exception carries a message.
            ex.printStackTrace();
            if (ex.getMessage()!=null){
                Toasty.error(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }
}
