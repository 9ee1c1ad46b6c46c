package com.vn.solnotro.vtools;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.geometry.Feature;
import com.carto.geometry.GeoJSONGeometryReader;
import com.carto.geometry.GeoJSONGeometryWriter;
import com.carto.geometry.Geometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.vectorelements.BalloonPopup;
import com.carto.vectorelements.VectorElement;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.github.nisrulz.sensey.ShakeDetector;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jkb.slidemenu.OnSlideChangedListener;
import com.mikepenz.iconics.IconicsDrawable;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.snatik.storage.Storage;
import com.tapadoo.alerter.Alerter;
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
import com.vn.solnotro.vtools.Database.Views.PolylineAdapter;
import com.vn.solnotro.vtools.Fragment.Dialog.CoordinateConvert;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Measure.MeasureVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Popup.PopupVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Segment.SegmentVectorLayerCustom;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.DeviceInfo;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.AtNotifyCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Sensor.CompassAssistant;
import com.vn.solnotro.vtools.Utility.dialogs.ClientSidCrypto;
import com.vn.solnotro.vtools.Utility.task.GeocoderSearchTask;
import com.vn.solnotro.vtools.Utility.task.GeoPointLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolygonLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolylineLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoTracklogLoadTask;
import com.vn.solnotro.vtools.Utility.task.MapLayersLoadTask;
import com.vn.solnotro.vtools.Utility.task.MbtilesLoadTask;
import com.vn.solnotro.vtools.Utility.task.SurveySearchTask;
import com.vn.solnotro.vtools.Utility.task.VisibleLayerLoadTask;
import com.vn.solnotro.vtools.Utility.task.WaypointsLoadTask;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class Activity_Main extends AppCompatActivity implements View.OnClickListener,
        OnSlideChangedListener, ExpansionLayout.Listener, FloatingActionMenu.OnMenuToggleListener,
        GeoLocationManager.LocationEventListener, ShakeDetector.ShakeListener,
        CompassAssistant.CompassAssistantListener, MbtilesLoadTask.MbtilesLoadListener,
        GeoTracklogLoadTask.GeoTracklogCallback,
        WaypointsLoadTask.WaypointsListener,
        GeoPointLoadTask.GeoPointLoadListener, GeoPolylineLoadTask.GeoPolylineCallback, GeoPolygonLoadTask.GeoPolygonLoadListener, MapLayersLoadTask.MapLayersListener,
        VisibleLayerLoadTask.VisibleLayerLoadListener,
        SurveySearchTask.SearchCallback, GeocoderSearchTask.AddressSearchListener {
    // Init Views
    private FloatingActionButton addFab;
    private FloatingActionButton actionFab;
    private BottomSheetDialog bottomSheetA, bottomSheetB,
            bottomSheetC, bottomSheetD,
            bottomSheetE, bottomSheetF;

    private RecyclerView recyclerView;
    MapViewCustom mapView;
    private AppCompatTextView titleText, infoText;
    private PolylineAdapter polylineAdapter;
    private CoordinateConvert coordinateConvertDialog;
    private BottomSheetDialog scannerSheet;
    private ZXingScannerView scannerView;
    private AppCompatImageView compassIcon2;
    // Parameters
    private boolean unlocked = false;

    private SegmentVectorLayerCustom segmentLayer;
    private MeasureVectorLayerCustom measureLayer;
    private PopupVectorLayerCustom popupLayer;
    private GeocoderVectorLayerCustom geocoderLayer;
    private GeoUtility utils;
    private IconicsDrawable alertIcon;
    private GeoLocationManager locationManager;
    private ClientSidCrypto deviceIdReader;
    int activeMode;

    /**
     * Renames a waypoint in place. The dialog stays open on empty input. An unchanged name closes
     * it without writing.
     */
    private void showRenameWaypointDialog(@NonNull GeoWaypoint marker,
                                          ControlGeoWaypoint db) {
        View view = View.inflate(this, R.layout.item_layer_edit, null);
        view.findViewById(R.id.chbConfirmDelete).setVisibility(View.GONE);
        MaterialEditText name = view.findViewById(R.id.txtNameInput);
        name.setHint(R.string.waypoint_dialog_rename);
        name.setFloatingLabelText(getString(R.string.waypoint_dialog_rename));
        name.setText(marker.getWaypoint_name());
        // The cursor is placed at the end of the current name so typing appends to it.
        name.setSelection(marker.getWaypoint_name().length());
        name.setAccentTypeface(utils.getFontsUtil().getTypefaceRobotoCondensedRegular(this));
        new MsDialogCustom()
                .MsBuilder(this, R.color.alert_primary, false, false, view)
                .setNegativeText(R.string.btn_cancel)
                .onNegative((materialDialog) -> {
                    materialDialog.dismiss();
                    // The dialog callbacks return null to satisfy their Kotlin Unit-returning
                    // signature.
                    return null;
                })
                .setPositiveText(R.string.btn_accept)
                .onPositive((materialDialog) -> {
                    if (name.getText() != null) {
                        String rs = name.getText().toString().trim();
                        if (rs.length() > 0) {
                            if (!rs.equals(marker.getWaypoint_name())) {
                                marker.setWaypoint_name(rs);
                                // The waypoint list is only reloaded after a successful save. A
                                // null controller is reported like a failed write.
                                if (db != null && db.save(marker)) {
                                    loadSavedWaypoints();
                                } else {
                                    Toasty.error(this, getString(R.string.gs_dialog_write_error),
                                      Toast.LENGTH_LONG).show();
                                }
                            }
                            materialDialog.dismiss();
                        } else {
                            // Empty input flashes the field red for 3000 ms (3 s) and keeps the
                            // dialog open.
                            name.setPrimaryColor(getColor(R.color.material_red_500));
                            name.postDelayed(() -> name
                                    .setPrimaryColor(getColor(R.color.accent)), 3000);
                        }
                    }
                    return null;
                }).show();
    }

    private void createPointAtGps2() {
        Location location = locationManager.getLastLocation();
        if (location == null) {
            Toasty.warning(this, getString(R.string.point_create_gps_not_available),
                    Toast.LENGTH_LONG).show();
        } else if (location.getAccuracy() > 100) {
            Toasty.warning(this, getString(R.string.point_create_gps_not_good),
                    Toast.LENGTH_LONG).show();
        } else {
            // The stored altitude is the antenna altitude minus the configured antenna height,
            // giving the ground height. For example, 25.4 m with a 1.8 m antenna gives 23.6 m.
            // With no preference set the default of 0 leaves the altitude unchanged.
            float antennaHeight = PreferencesManager.getFloat(
                    "KEY_PREFERENCES_ANTENNA_HEIGHT", 0f);
            LatLng initLatLng = new LatLng(location.getLatitude(), location.getLongitude(),
                    location.getAltitude() - antennaHeight);
            showAddWaypointDialog(initLatLng);
        }
    }

    /**
     * Other overlays are cleared first so their popups and segments do not overlap the
     * measurement.
     */
    private void startMeasuring(@Nullable VectorElement element) {
        if (!checkLicense()) {
            return;
        }
        if (geocoderLayer.isShowing()) {
            geocoderLayer.clearElementPopup();
        }
        if (popupLayer.isShowing()) {
            popupLayer.clearElementPopup();
        }
        if (segmentLayer.isShowing()) {
            segmentLayer.clearElementSegments();
        }
        // The map is turned back to north, and the compass icon is reset to match it.
        mapView.getMapManager().setMapRotation(0);
        compassIcon2.setRotation(0);
        measureLayer.setElement(element);
        // The start hint stays up for 15000 ms (15 s) unless it is dismissed with the button.
        new AtNotifyCustom(this)
                .AtBuilder(R.string.measure_alert_title, R.string.measure_create_starting,
                        R.color.alert_primary)
                .setDuration(15000)
                .setIcon(alertIcon)
                .addButton(getString(R.string.btn_accept).toUpperCase(), R.style.AlertButton,
                        v -> Alerter.hide())
                .show();
    }

    // elementType: 1 tracklog, 2 waypoint, 3 point, 4 polyline, 5 polygon
    private void shareFeature(long elementType, long elementId, boolean includePhotoList) {
        // An activeMode of -1 blocks sharing before any database or file work and shows the
        // free-limit dialog instead.
        if (activeMode == -1) {
            GeoUtility.showFreeLimitDialog(this);
            return;
        }
        Feature feature = null;
        ArrayList<String> photoList = new ArrayList<>();
        // Each branch loads the saved row by id and builds a Feature from its stored GeoJSON
        // geometry and its attributes. A missing row shows a database error and stops. An
        // elementType outside 1 to 5 leaves feature null, so nothing is written or shared.
        if (elementType == 3) {
            GeoPoint saved = new ControlGeoPoint().getById(elementId);
            if (saved != null) {
                GeoJSONGeometryReader reader = new GeoJSONGeometryReader();
                feature = new Feature(reader.readGeometry(saved.getPoint_data()),
                        saved.toAttributeData(this, utils));
                // Photo paths are only collected for points, polylines and polygons. Tracklogs and
                // waypoints never add photos, so sharing them with includePhotoList set ends in
                // the empty-photo branch.
                if (includePhotoList) {
                    photoList.addAll(saved.toPhotoList());
                }
            } else {
                Toasty.error(this, getString(R.string.gs_access_to_database_error),
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else if (elementType == 4) {
            GeoPolyline saved = new ControlGeoPolyline().getById(elementId);
            if (saved != null) {
                GeoJSONGeometryReader reader = new GeoJSONGeometryReader();
                feature = new Feature(reader.readGeometry(saved.getPolyline_data()),
                        saved.toAttributeData(this, utils));
                if (includePhotoList) {
                    photoList.addAll(saved.toPhotoList());
                }
            } else {
                Toasty.error(this, getString(R.string.gs_access_to_database_error),
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else if (elementType == 5) {
            GeoPolygon saved = new ControlGeoPolygon().getById(elementId);
            if (saved != null) {
                GeoJSONGeometryReader reader = new GeoJSONGeometryReader();
                Geometry polygonGeometryTemp = reader.readGeometry(saved.getPolygon_data());
                if (polygonGeometryTemp instanceof PolygonGeometry) {
                    // Only the exterior ring is copied into the new PolygonGeometry; interior
                    // rings are not carried over.
                    MapPosVector exteriorRing = ((PolygonGeometry) polygonGeometryTemp).getPoses();
                    // GeoJSON linear rings must be closed, so the first position is appended again
                    // at the end. For example, A,B,C is written as A,B,C,A. An empty ring is left
                    // as it is.
                    if (exteriorRing.size() > 0) {
                        exteriorRing.add(exteriorRing.get(0));
                    }
                    feature = new Feature(new PolygonGeometry(exteriorRing),
                            saved.toAttributeData(this, utils));
                    if (includePhotoList) {
                        photoList.addAll(saved.toPhotoList());
                    }
                }
            } else {
                Toasty.error(this, getString(R.string.gs_access_to_database_error),
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else if (elementType == 1) {
            GeoTracklog saved = new ControlGeoTracklog().getById(elementId);
            if (saved != null) {
                GeoJSONGeometryReader reader = new GeoJSONGeometryReader();
                feature = new Feature(reader.readGeometry(saved.getTrack_data()),
                        saved.toAttributeData(this, utils));
            } else {
                Toasty.error(this, getString(R.string.gs_access_to_database_error),
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else if (elementType == 2) {
            GeoWaypoint saved = new ControlGeoWaypoint().getById(elementId);
            if (saved != null) {
                GeoJSONGeometryReader reader = new GeoJSONGeometryReader();
                feature = new Feature(reader.readGeometry(saved.getWaypoint_data()),
                        saved.toAttributeData(this, utils));
            } else {
                Toasty.error(this, getString(R.string.gs_access_to_database_error),
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        if (feature != null) {
            GeoJSONGeometryWriter writer = new GeoJSONGeometryWriter();
            // setZ keeps altitude as the third coordinate in the exported file.
            writer.setZ(true);
            Storage storage = new Storage(this);
            boolean createDirectory = true;
            // The export directory is created on demand. If it can neither be found nor created,
            // the share is abandoned before any file is written.
            if (!storage.isDirectoryExists(GeoUtility.exportDir)) {
                if (!storage.createDirectory(GeoUtility.exportDir)) {
                    createDirectory = false;
                }
            }
            if (!createDirectory) {
                Toasty.error(this, getString(R.string.msg_toast_error_write_to_sdcard),
                        Toast.LENGTH_LONG).show();
                return;
            }
            // The timestamp gives each share its own file name, down to the resolution of the
            // stamp format, so earlier exports are not overwritten.
            String filePath = GeoUtility.exportDir + File.separator +
                    "vTools_Share_" + utils.getFileStampFormat().format(new Date()) +
                    ".geojson";
            String data = writer.writeFeature(feature);
            if (storage.createFile(filePath, data)) {
                File file = new File(filePath);
                // createFile reporting success is not taken as enough; the file is checked on disk
                // before its URI is handed out.
                if (file.exists()) {
                    if (includePhotoList) {
                        if (photoList.size() > 0) {
                            ArrayList<Uri> photoListUri = new ArrayList<>();
                            for (String s : photoList) {
                                File photo = new File(s);
                                // Photo paths whose files no longer exist are skipped, not
                                // reported one by one.
                                if (photo.exists()) {
                                    photoListUri.add(GeoUtility.getFileUri(this, photo));
                                }
                            }
                            // If every photo file is missing, the warning is shown but the share
                            // still goes ahead with the GeoJSON alone.
                            if (photoListUri.size() == 0) {
                                Toasty.warning(this, getString(R.string.geo_share_empty_photo_msg),
                                        Toast.LENGTH_LONG).show();
                            }
                            // The GeoJSON is appended after the photos, so the multiple-send list
                            // always holds at least this one stream.
                            photoListUri.add(GeoUtility.getFileUri(this, file));

                            Intent shareFileIntent = new Intent();
                            shareFileIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            shareFileIntent.setType("*/*");
                            shareFileIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                                    photoListUri);
                            startActivity(Intent.createChooser(shareFileIntent,
                                    getString(R.string.export_share_msg)));
                        } else {
                            Toasty.warning(this, getString(R.string.geo_share_empty_photo_msg),
                                    Toast.LENGTH_LONG).show();
                            Intent shareFileIntent = new Intent();
                            shareFileIntent.setAction(Intent.ACTION_SEND);
                            shareFileIntent.putExtra(Intent.EXTRA_STREAM,
                                    GeoUtility.getFileUri(this, file));
                            shareFileIntent.setType("*/*");
                            startActivity(Intent.createChooser(shareFileIntent,
                                    getString(R.string.export_share_msg)));
                        }
                    } else {
                        Intent shareFileIntent = new Intent();
                        shareFileIntent.setAction(Intent.ACTION_SEND);
                        shareFileIntent.putExtra(Intent.EXTRA_STREAM,
                                GeoUtility.getFileUri(this, file));
                        shareFileIntent.setType("*/*");
                        startActivity(Intent.createChooser(shareFileIntent,
                                getString(R.string.export_share_msg)));
                    }
                } else {
                    Toasty.error(this, getString(R.string.msg_toast_error_write_to_sdcard),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toasty.error(this, getString(R.string.export_error_msg),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The dialog is seeded from the last GPS fix, with raw GPS altitude. Without a fix it falls
     * back to the map focus position in the base projection.
     */
    private void showCoordinateConvert() {
        LatLng initLatLng;
        Location location = locationManager.getLastLocation();
        if (location != null) {
            initLatLng = new LatLng(location.getLatitude(), location.getLongitude(),
                    location.getAltitude());
        } else {
            initLatLng = new LatLng(mapView.getProjectionBase(),
                    mapView.getFocusPos());
        }
        // The dialog is created once and reused. setLatLngInit and the listener are only set on
        // that first creation, so later opens keep the first seed position.
        if (coordinateConvertDialog == null) {
            coordinateConvertDialog = new CoordinateConvert();
            coordinateConvertDialog.setLatLngInit(initLatLng);
            coordinateConvertDialog.setCoordinateConvertListener((location1, isWaypoint) -> {
                // Waypoints created from a converted coordinate are subject to the same free-limit
                // gate as sharing.
                if (activeMode == -1) {
                    GeoUtility.showFreeLimitDialog(this);
                    return;
                }
                showAddWaypointDialog(location1);
            });
        }
        coordinateConvertDialog.show(getSupportFragmentManager(),
                CoordinateConvert.class.getSimpleName());
    }

    private void checkLicense2() {
        // DeviceInfo.rooted holds the outcome of these checks. A valid key settles it at once,
        // with no network use.
        DeviceInfo.rooted = isLicenseKeyValid();
        if (DeviceInfo.rooted) {
            return;
        }
        // A stored license is only reloaded while the network is connected, so an offline start
        // keeps the stored result. When nothing is stored, loadLicense runs whatever the
        // connectivity.
        DeviceInfo.rooted = isLicenseStored();
        if (DeviceInfo.rooted) {
            if (utils.getNetworkUtils().isConnected(this)) {
                loadLicense(false);
            }
        } else {
            loadLicense(false);
        }
    }

    private void shareGeometry(@Nullable Geometry geometry) {
        if (activeMode == -1) {
            GeoUtility.showFreeLimitDialog(this);
            return;
        }
        // The free-limit check runs before the null check, so a limited mode still sees its dialog
        // even when there is nothing to share.
        if (geometry == null) {
            return;
        }
        GeoJSONGeometryWriter writer = new GeoJSONGeometryWriter();
        // Map geometries are in the map's base projection. The source projection lets the writer
        // turn them into longitude and latitude for GeoJSON.
        writer.setSourceProjection(mapView.getProjectionBase());
        writer.setZ(true);
        Storage storage = new Storage(this);
        boolean createDirectory = true;
        if (!storage.isDirectoryExists(GeoUtility.exportDir)) {
            if (!storage.createDirectory(GeoUtility.exportDir)) {
                createDirectory = false;
            }
        }
        if (!createDirectory) {
            Toasty.error(this, getString(R.string.msg_toast_error_write_to_sdcard),
                    Toast.LENGTH_LONG).show();
            return;
        }
        String filePath = GeoUtility.exportDir + File.separator +
                "vTools_Share_" + utils.getFileStampFormat().format(new Date()) +
                ".geojson";
        String data = writer.writeGeometry(geometry);
        if (storage.createFile(filePath, data)) {
            File file = new File(filePath);
            if (file.exists()) {
                Intent shareFileIntent = new Intent();
                shareFileIntent.setAction(Intent.ACTION_SEND);
                shareFileIntent.putExtra(Intent.EXTRA_STREAM, GeoUtility.getFileUri(this, file));
                shareFileIntent.setType("*/*");
                startActivity(Intent.createChooser(shareFileIntent,
                        getString(R.string.export_share_msg)));
            } else {
                Toasty.error(this, getString(R.string.msg_toast_error_write_to_sdcard),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toasty.error(this, getString(R.string.export_error_msg),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void goToPoint(long pointId) {
        GeoPoint saved = new ControlGeoPoint().getById(pointId);
        if (saved != null) {
            // A point whose stored data gives no LatLng is reported as a database error, the same
            // as a missing row.
            LatLng initLatLng = saved.toLatLngData();
            if (initLatLng != null) {
                showAddWaypointDialog(initLatLng);
            } else {
                Toasty.error(this, getString(R.string.gs_access_to_database_error),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toasty.error(this, getString(R.string.gs_access_to_database_error),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showLicenseKeyDialog() {
        // Without a client SID the dialog is not shown, since the device code is what the user
        // copies to obtain a key.
        String clientSid = deviceIdReader.getClientSid(getContentResolver());
        if (clientSid == null) {
            Toasty.warning(this, getString(R.string.lic_sid_not_exist_msg),
                    Toast.LENGTH_LONG).show();
            return;
        }
        View view = View.inflate(this, R.layout.item_input_key, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        MaterialEditText txtKeyInput = view.findViewById(R.id.txtKeyInput);
        txtKeyInput.setHint(R.string.lic_input_hint);
        txtKeyInput.setFloatingLabelText(getString(R.string.lic_input_hint));
        // setAllCaps only changes how the text is displayed. The stored key is upper-cased
        // separately below.
        txtKeyInput.setAllCaps(true);
        txtKeyInput.setAccentTypeface(utils.getFontsUtil().getTypefaceRobotoCondensedRegular(this));
        AppCompatTextView txtDeviceCode = view.findViewById(R.id.txtDeviceCode);
        txtDeviceCode.setText(clientSid);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(txtDeviceCode);
        utils.getFontsUtil().applyTypefaceRobotoCondensedItalic(view.findViewById(R.id.txtKeyNoteSave));
        AppCompatButton btnCopyDeviceCode = view.findViewById(R.id.btnCopyDeviceCode);
        btnCopyDeviceCode.setOnClickListener(v -> utils.copyToClipboard(this, clientSid));
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(btnCopyDeviceCode);
        new MsDialogCustom()
                .MsBuilder(this, R.color.alert_warning, false,
                        false, view)
                .setNegativeText(R.string.btn_cancel)
                .setPositiveText(R.string.btn_accept)
                .onNegative(dialog -> {
                    dialog.dismiss();
                    return null;
                })
                .onPositive(dialog -> {
                    if (txtKeyInput.getText() != null) {
                        String keyInput = txtKeyInput.getText().toString().trim();
                        Runnable showDefault = () -> txtKeyInput
                                .setPrimaryColor(getColor(R.color.accent));
                        if (keyInput.length() > 0) {
                            // The key is saved under a device-salted preference name before
                            // isLicenseKeyValid is called. An entry that fails the check is not
                            // removed here.
                            PreferencesManager.putString("DEVICE_1" +
                                    DeviceInfo.getDeviceSalt(getContentResolver()),
                                    keyInput.toUpperCase());
                            if (isLicenseKeyValid()) {
                                dialog.dismiss();
                                DeviceInfo.rooted = true;
                                showLicenseSuccessAlert();
                            } else {
                                Toasty.error(this, getString(R.string.lic_check_invalid_msg),
                                        Toast.LENGTH_LONG).show();
                                txtKeyInput.setPrimaryColor(
                                        getColor(R.color.material_red_500));
                                // A rejected or empty key turns the field red for 3 s and leaves
                                // the dialog open for another try.
                                txtKeyInput.postDelayed(showDefault, 3000);
                            }
                        } else {
                            txtKeyInput.setPrimaryColor(getColor(R.color.material_red_500));
                            txtKeyInput.postDelayed(showDefault, 3000);
                        }
                    }
                    return null;
                })
                .show();
    }

    private void showElementOptions(@Nullable VectorElement element) {
        if (!checkLicense()) {
            return;
        }
        // Only BalloonPopup elements get the map-app menu. Other elements fall straight through to
        // clearing the popup.
        if (element instanceof BalloonPopup) {
            MapPos elementPos = utils.getElementCenter(element);
            // If no centre can be computed for the element, no menu is offered.
            if (elementPos != null) {
                new AsDialogCustom(this)
                        .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("1", R.string.geo_menu_go_to_google_maps, R.color.accent)
                        .addSheetItem("2", R.string.geo_menu_go_to_google_earth,
                                R.color.material_aqua_500)
                        .setListener((sheetItem, position) -> {
                            // These ids must match the ids passed to addSheetItem above.
                            switch (sheetItem.getId()) {
                                case "1":
                                    LatLng yourLatLng1 = new LatLng(mapView.getProjectionBase(),
                                            elementPos);
                                    openInGoogleMaps(yourLatLng1);
                                    break;
                                case "2":
                                    LatLng yourLatLng2 = new LatLng(mapView.getProjectionBase(),
                                            elementPos);
                                    openInGoogleEarth(yourLatLng2);
                                    break;
                            }
                        }).show();
            }
        }
        // The popup layer is cleared on every path past the license check, including when the menu
        // has just opened.
        popupLayer.clearElementPopup();
    }

    private void showScannerSheet() {
        // The result handler is attached before the sheet is shown.
        scannerView.setResultHandler(scanLineHandler);
        scannerSheet.show();
    }

}
