package com.vn.solnotro.vtools;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.nisrulz.sensey.ShakeDetector;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jkb.slidemenu.OnSlideChangedListener;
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
import com.vn.solnotro.vtools.Layer.Dgn.DgnAdapter;
import com.vn.solnotro.vtools.Layer.Editable.EditableVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Exif.ExifVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.DeviceInfo;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.AtNotifyCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.Sensor.CompassAssistant;
import com.vn.solnotro.vtools.Utility.dialogs.ClientSidCrypto;
import com.vn.solnotro.vtools.Utility.task.ExportTask;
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

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Main extends AppCompatActivity
        implements View.OnClickListener, OnSlideChangedListener, ExpansionLayout.Listener, FloatingActionMenu.OnMenuToggleListener,
        GeoLocationManager.LocationEventListener, ShakeDetector.ShakeListener, CompassAssistant.CompassAssistantListener,
        MbtilesLoadTask.MbtilesLoadListener, GeoTracklogLoadTask.GeoTracklogCallback, WaypointsLoadTask.WaypointsListener,
        GeoPointLoadTask.GeoPointLoadListener, GeoPolylineLoadTask.GeoPolylineCallback,
        GeoPolygonLoadTask.GeoPolygonLoadListener, MapLayersLoadTask.MapLayersListener,
        VisibleLayerLoadTask.VisibleLayerLoadListener, SurveySearchTask.SearchCallback,
        GeocoderSearchTask.AddressSearchListener {

    private static final String KEY_NAME = "<INFO_PACKAGE_KEY>";

    private GeoUtility utils;
    private DeviceInfo deviceId;
    private JSONObject jsonSettings;

    private View rootView;
    private FloatingActionButton firstFab;
    private FloatingActionButton fabE;
    private FloatingActionButton addFab;

    private AppCompatTextView titleText;
    private MapViewCustom mapViewAlt, auxMapView;

    private BadgerView badgerView;
    private BottomSheetDialog bottomSheetA, bottomSheetB, bottomSheetC,
            bottomSheetD,bottomSheetE, bottomSheetF;
    private RecyclerView polygonRecycler;
    private DragListView dragListV, mbtilesListView;
    private HashMap<String,BottomSheetDialog> dialogMap;
    ExifVectorLayerCustom exifLayer;
    int activeMode;
    private EditableVectorLayerCustom editableLayer;
    private GeocoderVectorLayerCustom geocoderLayer;
    private PolylineAdapter polylineAdapter;
    private DgnAdapter dgnAdapter;
    private RasterTileClickListener rasterListener;
    private ClientSidCrypto deviceIdReader;

    private boolean unlocked = false;

    //  Kiểm tra license với server
    private void loadLicense(final boolean showProgress) {
        if (deviceId == null) {
            deviceId = new DeviceInfo(this);
        }
        //  Đọc info của máy
        if (jsonSettings == null) { //  Đọc thông tin từ file config rồi cập nhật lại jsonSettings
            String licenseFile = utils.readSystemConfig(Activity_Main.this);
            if (licenseFile != null && licenseFile.length() > 0) {
                try {
                    jsonSettings = new JSONObject(ClientSidCrypto.decrypt(licenseFile,
                            DeviceInfo.getDeviceSalt(Activity_Main.this.getContentResolver())));
                    //  app VERSION
                    jsonSettings.put("VERSION_CODE", 114);
                    jsonSettings.put("VERSION_NAME", "4.0.6");
                } catch (Throwable e) {
                    //  Xóa file config nếu không đọc được
                    utils.deleteSystemConfig(Activity_Main.this);
                }
            } else {
                //  Xóa file config nếu không đọc được
                utils.deleteSystemConfig(Activity_Main.this);
            }
        }
        if (jsonSettings == null) { //  Đọc thông tin từ file config cũ bằng Preferences Manager
            String deviceStr = PreferencesManager.getString(
                    "DEVICE_0" + DeviceInfo.getDeviceSalt(Activity_Main.this.getContentResolver()), null);
            if (deviceStr != null && deviceStr.length() > 0) {
                try {
                    jsonSettings = new JSONObject(deviceStr);
                    //  app VERSION
                    jsonSettings.put("VERSION_CODE", 114);
                    jsonSettings.put("VERSION_NAME", "4.0.6");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        if (jsonSettings == null) {
            jsonSettings = deviceId.getEncryptedInfo(Activity_Main.this);
            if (jsonSettings != null) {
                //  Cập nhật jsonSettings và version
                try {
                    //  app VERSION
                    jsonSettings.put("VERSION_CODE", 114);
                    jsonSettings.put("VERSION_NAME", "4.0.6");
                } catch (Throwable e) {
                    if (e.getMessage() != null) {
                        Toasty.error(Activity_Main.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    return;
                }
            }
        }

        if (jsonSettings == null) {
            Toasty.error(Activity_Main.this, getString(R.string.lic_client_is_null), Toast.LENGTH_LONG).show();
            return;
        }

        if (showProgress) { //  Thông báo đang tải nếu show mode === true
            onShowWaitDialogTaskStarted();
        }
        //  Gửi thông tin thiết bị lên server để xác thực
        AndroidNetworking.post(getString(R.string.server_url) + getString(R.string.server_port) + getString(R.string.server_path))
                .addJSONObjectBody(jsonSettings)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        //  Tắt thông báo đang tải nếu show mode === true
                        if (showProgress) {
                            onDismissWaitDialogTaskFinished();
                        }

                        //  Check decode
                        if (response.has("decode")) {
                            try {
                                if (!response.getBoolean("decode")) {
                                    //  Xóa file config nếu không đọc được
                                    utils.deleteSystemConfig(Activity_Main.this);
                                    jsonSettings = null;
                                    //  Set đăng ký
                                    DeviceInfo.rooted = false;
                                    Toasty.error(Activity_Main.this, getString(R.string.lic_device_is_decode_fail), Toast.LENGTH_LONG).show();
                                    return;
                                }
                            } catch (JSONException ex) {
                                if (ex.getMessage() != null) {
                                    Toasty.error(Activity_Main.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                                }
                                //  Set đăng ký
                                DeviceInfo.rooted = false;
                                return;
                            }
                        }

                        //  Check blocked
                        if (response.has("blocked")) {
                            try {
                                //  Thiết bị bị blocked trên server nên return
                                if (response.getBoolean("blocked")) {
                                    Toasty.error(Activity_Main.this, getString(R.string.lic_device_is_blocked), Toast.LENGTH_LONG).show();
                                    //  Set đăng ký
                                    DeviceInfo.rooted = false;
                                    return;
                                }
                            } catch (JSONException ex) {
                                //  Set đăng ký
                                if (ex.getMessage() != null) {
                                    Toasty.error(Activity_Main.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                                }
                                DeviceInfo.rooted = false;
                                return;
                            }
                        }

                        //  Thông tin gói license từ server đã decrypt
                        JSONObject jsonInfo;

                        if (response.has("INFO_PACKAGE")) {
                            try {
                                jsonInfo = new JSONObject(ClientSidCrypto.decrypt(
                                        response.getString("INFO_PACKAGE"),
                                        KEY_NAME));
                            } catch (Exception e) {
                                Toasty.error(Activity_Main.this, R.string.lic_check_error_msg, Toast.LENGTH_LONG).show();
                                //  Set đăng ký
                                DeviceInfo.rooted = false;
                                return;
                            }

                            //  Check version lite
                            if (jsonInfo.has("version_released") && jsonInfo.has("force_update")) {
                                try {
                                    if (jsonInfo.getInt("version_released") > 114) {
                                        //  Check version force_update
                                        if (jsonInfo.getBoolean("force_update")) {
                                            //  Update bắt buộc qua PlayStore
                                            new AtNotifyCustom(Activity_Main.this)
                                                    .AtBuilder(R.string.alert_title, R.string.lic_has_version_updated, R.color.alert_danger)
                                                    .enableInfiniteDuration(true)
                                                    .addButton(getString(R.string.btn_update).toUpperCase(), R.style.AlertButton,
                                                            view -> {
                                                                Alerter.hide();
                                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.vn.solnotro.vtools.lite")));
                                                            }).show();
                                            //  Set đăng ký
                                            DeviceInfo.rooted = false;
                                            return;
                                        } else {
                                            //  Update tùy thích
                                            new AtNotifyCustom(Activity_Main.this)
                                                    .AtBuilder(R.string.alert_title, R.string.lic_has_version_updated, R.color.alert_primary)
                                                    .enableInfiniteDuration(true)
                                                    .addButton(getString(R.string.btn_cancel).toUpperCase(), R.style.AlertButton,
                                                            view -> Alerter.hide())
                                                    .addButton(getString(R.string.btn_update).toUpperCase(), R.style.AlertButton,
                                                            view -> {
                                                                Alerter.hide();
                                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.vn.solnotro.vtools.lite")));
                                                            }).show();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    if (e.getMessage() != null) {
                                        Toasty.error(Activity_Main.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            //  Lưu current date từ server xuống device
                            try {
                                PreferencesManager.putString("DEVICE_3" +
                                                DeviceInfo.getDeviceSalt(Activity_Main.this.getContentResolver()),
                                        jsonInfo.getString("date_now"));
                                //  Check xem ngày trên server và ngày hiện tại trên device có sync hay không rồi load
                                if (jsonInfo.getString("date_now").equals(utils.getVnDateFormat().format(new Date(System.currentTimeMillis())))) {
                                    if (jsonSettings != null) {
                                        //  Lưu jsonSettings bằng 2 cách: file config đã encrypt và PreferencesManager
                                        try {
                                            utils.writeSystemConfig(Activity_Main.this,
                                                    ClientSidCrypto.encrypt(jsonSettings.toString(),
                                                            DeviceInfo.getDeviceSalt(Activity_Main.this.getContentResolver())));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        PreferencesManager.putString(
                                                "DEVICE_0" + DeviceInfo.getDeviceSalt(Activity_Main.this.getContentResolver()),
                                                jsonSettings.toString());
                                    }
                                    //  Đem response từ server xuống device lưu lại
                                    PreferencesManager.putString(
                                            "DEVICE_2" + DeviceInfo.getDeviceSalt(Activity_Main.this.getContentResolver()),
                                            response.toString());
                                    //  Xác thực license
                                    DeviceInfo.rooted = isLicenseValid();
                                } else {
                                    //  Thông báo system time not sync
                                    Toasty.warning(Activity_Main.this, getString(R.string.lic_system_time_invalid_msg), Toast.LENGTH_LONG).show();
                                    //  Set đăng ký
                                    DeviceInfo.rooted = false;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (e.getMessage() != null) {
                                    Toasty.error(Activity_Main.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }

                            //  Xuất thông báo theo kết quả xác thực
                            if (DeviceInfo.rooted) {
                                if (activeMode == 0) {
                                    try {
                                        //  Check device rooted
                                        if (DeviceInfo.isDeviceRooted()) {
                                            //  Trường hợp rooted nên check số ngày để khóa và Alert
                                            if (jsonInfo.has("days_count") && jsonInfo.getInt("days_count") < 9) {
                                                //  Dialog thông báo
                                                new MsDialogCustom()
                                                        .MsBuilder(Activity_Main.this, R.string.alert_title,
                                                                R.string.lic_check_rooted_msg, R.color.alert_danger, R.drawable.root, false)
                                                        .setNegativeText(R.string.btn_cancel)
                                                        .setPositiveText(R.string.btn_help).onPositive(dialog -> {
                                            startActivity(new Intent(Activity_Main.this, Activity_About.class));
                                            return null;
                                        })
                                                        .setNeutralText(R.string.btn_active).onNeutral(dialog -> {
                                            showLicenseKeyDialog();
                                            return null;
                                        })
                                                        .show();
                                                //  Set đăng ký
                                                DeviceInfo.rooted = false;
                                            } else {
                                                //  Show thông báo xác thực
                                                if (showProgress) {
                                                    showLicenseSuccessAlert();
                                                }
                                            }
                                        } else {
                                            //  Show thông báo xác thực
                                            if (showProgress) {
                                                showLicenseSuccessAlert();
                                            }
                                        }
                                    } catch (Exception e) {
                                        //  Set đăng ký
                                        DeviceInfo.rooted = false;
                                        if (e.getMessage() != null) {
                                            Toasty.error(Activity_Main.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } else {
                                    //  Show thông báo xác thực
                                    if (showProgress) {
                                        showLicenseSuccessAlert();
                                    }
                                }
                            } else {
                                //  Thông báo chưa verify
                                MaterialStyledDialog.Builder builder =
                                        new MsDialogCustom()
                                                .MsBuilder(Activity_Main.this, R.string.alert_title,
                                                        R.string.lic_invalid_msg, R.color.alert_warning, R.drawable.lock, false)
                                                .setNegativeText(R.string.btn_cancel)
                                                .setPositiveText(R.string.btn_accept).onPositive(dialog -> {
                                            startActivity(new Intent(Activity_Main.this, Activity_About.class));
                                            return null;
                                        });
                                if (activeMode == 0) {
                                    builder.setNeutralText(R.string.btn_active).onNeutral(dialog -> {
                                        showLicenseKeyDialog();
                                        return null;
                                    });
                                }
                                builder.show();
                            }
                        } else {
                            //  Response không có INFO_PACKAGE
                            Toasty.error(Activity_Main.this, R.string.lic_check_error_msg, Toast.LENGTH_LONG).show();
                            //  Set đăng ký
                            DeviceInfo.rooted = false;
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        //  Tắt thông báo đang tải nếu show mode === true
                        if (showProgress) {
                            onDismissWaitDialogTaskFinished();
                        }

                        if (activeMode == 1) {
                            //  Set đăng ký
                            DeviceInfo.rooted = true;
                        } else {
                            //  Không nhận được response từ server và client SID local có tồn tại
                            if (deviceIdReader.hasClientSid(Activity_Main.this.getContentResolver())) {
                                //  Chỉ hiển thị dialog nếu show mode === true
                                if (showProgress) {
                                    MaterialStyledDialog.Builder builder =
                                            new MsDialogCustom()
                                                    .MsBuilder(
                                                            Activity_Main.this,
                                                            getString(R.string.alert_title),
                                                            getString(R.string.lic_check_error_msg) + System.lineSeparator() + "( " + anError.getErrorDetail() + " )",
                                                            R.color.alert_danger,
                                                            R.drawable.lock,
                                                            false)
                                                    .setNegativeText(R.string.btn_cancel)
                                                    .setPositiveText(R.string.btn_accept).onPositive(dialog -> {
                                                startActivity(new Intent(Activity_Main.this, Activity_About.class));
                                                return null;
                                            });
                                    if (activeMode == 0) {
                                        builder.setNeutralText(R.string.btn_active).onNeutral(dialog -> {
                                            showLicenseKeyDialog();
                                            return null;
                                        });
                                    }
                                    builder.build().show();
                                }
                            } else {  //  Client SID local không tồn tại
                                MsDialogCustom msDialogCustom = new MsDialogCustom();
                                msDialogCustom
                                        .MsBuilder(
                                                Activity_Main.this,
                                                getString(R.string.alert_title),
                                                getString(R.string.lic_check_sid_not_exist) + System.lineSeparator() + "( " + anError.getErrorDetail() + " )",
                                                R.color.alert_danger,
                                                R.drawable.lock,
                                                false)
                                        .setNegativeText(R.string.btn_cancel)
                                        .setPositiveText(R.string.btn_accept).onPositive(dialog -> {
                                    startActivity(new Intent(Activity_Main.this, Activity_About.class));
                                    return null;
                                }).show();
                            }
                        }
                    }
                });
    }

    private void shareExport(long what, long recordId, boolean exportPhotos) {
        //  Phiên bản Free thì không cho chia sẻ
        if (activeMode == -1) {
            GeoUtility.showFreeLimitDialog(this);
            return;
        }

        Storage st = new Storage(Activity_Main.this);
        if (!st.isDirectoryExists(GeoUtility.exportDir)) {
            //  Tạo mới directory trên sdcard
            if (!st.createDirectory(GeoUtility.exportDir)) {
                Toasty.error(Activity_Main.this, getString(R.string.msg_toast_error_write_to_sdcard), Toast.LENGTH_LONG).show();
                return;
            }
        }

        //  Đường dẫn đến file export
        String filePath = GeoUtility.exportDir +
                File.separator +
                "vTools_Share_" +
                utils.getFileStampFormat().format(new Date()) +
                ".kml";
        ExportTask exportTask = new ExportTask((Apps) getApplication(), GeoUtility.exportDir, null);
        //  Kiểm tra type
        ArrayList<String> photoList = new ArrayList<>();

        if (what == 2L) { // Waypoint
            GeoWaypoint waypoint = new ControlGeoWaypoint().getById(recordId);
            if (waypoint == null) {
                Toasty.error(Activity_Main.this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
                return;
            }

            if (!exportTask.exportSingleWaypointKml(waypoint, filePath)) {
                Toasty.error(Activity_Main.this, getString(R.string.export_error_msg), Toast.LENGTH_LONG).show();
                return;
            }
        } else if (what == 3L) {
            GeoPoint geoPoint = new ControlGeoPoint().getById(recordId);
            if (geoPoint == null) {
                Toasty.error(Activity_Main.this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
                return;
            }

            if (!exportTask.exportSinglePointKml(geoPoint, filePath)) {
                Toasty.error(Activity_Main.this, getString(R.string.export_error_msg), Toast.LENGTH_LONG).show();
                return;
            }

            if (exportPhotos) {
                photoList.addAll(geoPoint.toPhotoList());
            }

        } else if (what == 4L) {
            GeoPolyline geoPolyline = new ControlGeoPolyline().getById(recordId);
            if (geoPolyline == null) {
                Toasty.error(Activity_Main.this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
                return;
            }

            if (!exportTask.exportSinglePolylineKml(geoPolyline, filePath)) {
                Toasty.error(Activity_Main.this, getString(R.string.export_error_msg), Toast.LENGTH_LONG).show();
                return;
            }

            if (exportPhotos) {
                photoList.addAll(geoPolyline.toPhotoList());
            }

        } else if (what == 5L) {
            GeoPolygon geoPolygon = new ControlGeoPolygon().getById(recordId);
            if (geoPolygon == null) {
                Toasty.error(Activity_Main.this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
                return;
            }

            if (!exportTask.exportSinglePolygonKml(geoPolygon, filePath)) {
                Toasty.error(Activity_Main.this, getString(R.string.export_error_msg), Toast.LENGTH_LONG).show();
                return;
            }

            if (exportPhotos) {
                photoList.addAll(geoPolygon.toPhotoList());
            }

        } else if (what == 1L) {
            GeoTracklog geoTracklog = new ControlGeoTracklog().getById(recordId);
            if (geoTracklog == null) {
                Toasty.error(Activity_Main.this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
                return;
            }

            if (!exportTask.exportSingleTracklogKml(geoTracklog, filePath)) {
                Toasty.error(Activity_Main.this, getString(R.string.export_error_msg), Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            //  Chưa xác định bất kì
            return;
        }

        //  Check tồn tại
        File file = new File(filePath);
        if (file.exists()) {
            //  Share
            if (exportPhotos) { //  Share kèm theo ảnh của đôi tượng
                if (photoList.size() > 0) {
                    ArrayList<Uri> uris = new ArrayList<>();
                    for (String path : photoList) {
                        File photoFile = new File(path);
                        if (photoFile.exists()) {
                            uris.add(GeoUtility.getFileUri(Activity_Main.this, photoFile));
                        }
                    }

                    if (uris.size() == 0) {
                        Toasty.warning(Activity_Main.this, getString(R.string.geo_share_empty_photo_msg), Toast.LENGTH_LONG).show();
                    }
                    //  Add uri của file kml export
                    uris.add(GeoUtility.getFileUri(Activity_Main.this, file));

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.setType("*/*");
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.export_share_msg)));

                } else {
                    Toasty.warning(Activity_Main.this, getString(R.string.geo_share_empty_photo_msg), Toast.LENGTH_LONG).show();
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, GeoUtility.getFileUri(Activity_Main.this, file));
                    shareIntent.setType("*/*");
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.export_share_msg)));
                }
            } else {
                //  Share file kml đơn lẻ
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, GeoUtility.getFileUri(Activity_Main.this, file));
                shareIntent.setType("*/*");
                startActivity(Intent.createChooser(shareIntent, getString(R.string.export_share_msg)));
            }
        } else {  //  Export không thể tạo file do lỗi nào đó
            Toasty.error(Activity_Main.this, getString(R.string.export_error_msg), Toast.LENGTH_LONG).show();
        }
    }
}
