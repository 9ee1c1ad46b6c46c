package com.vn.solnotro.vtools;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.github.javiersantos.piracychecker.PiracyChecker;
import com.github.javiersantos.piracychecker.callbacks.DoNotAllowCallback;
import com.github.javiersantos.piracychecker.enums.Display;
import com.github.javiersantos.piracychecker.enums.InstallerID;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;
import com.github.nisrulz.sensey.ShakeDetector;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jkb.slidemenu.OnSlideChangedListener;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.snatik.storage.Storage;
import com.tapadoo.alerter.Alerter;
import com.vn.solnotro.vtools.Database.Views.PolylineAdapter;
import com.vn.solnotro.vtools.Layer.Exif.ExifVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Satellite.SatelliteTileLayerCustom;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.AtNotifyCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Message.PhotoOutputBus;
import com.vn.solnotro.vtools.Utility.Sensor.CompassAssistant;
import com.vn.solnotro.vtools.Utility.task.ExifReadTask;
import com.vn.solnotro.vtools.Utility.task.FileScanTask;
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
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

/**
 * This is the main map screen. Every load and search task reports back through the listener
 * interfaces implemented here.
 */
public class Activity_Main extends AppCompatActivity implements View.OnClickListener,
        OnSlideChangedListener, ExpansionLayout.Listener, FloatingActionMenu.OnMenuToggleListener,
        GeoLocationManager.LocationEventListener, ShakeDetector.ShakeListener, CompassAssistant.CompassAssistantListener,
        MbtilesLoadTask.MbtilesLoadListener, GeoTracklogLoadTask.GeoTracklogCallback,
        WaypointsLoadTask.WaypointsListener, GeoPointLoadTask.GeoPointLoadListener,
        GeoPolylineLoadTask.GeoPolylineCallback, GeoPolygonLoadTask.GeoPolygonLoadListener,
        MapLayersLoadTask.MapLayersListener, VisibleLayerLoadTask.VisibleLayerLoadListener,
        SurveySearchTask.SearchCallback, GeocoderSearchTask.AddressSearchListener {

    private BottomSheetDialog importDialog;
    private IcDrawableCustom iconDrawables;
    private IconicsDrawable closeIcon;
    private CompassAssistant compassAssistant;
    private EventBus eventBus;
    private GeoUtility utils;
    MapViewCustom mapView;
    private FloatingActionButton fabPrimary;
    private FloatingActionButton fabSecondary;
    private BottomSheetDialog pointSheet;
    private BottomSheetDialog pointSheet2;
    private RecyclerView recyclerView;
    private AppCompatTextView txtSubtitle;
    private BottomSheetDialog measureSheet;
    private BottomSheetDialog layerSheet;
    private BottomSheetDialog exportDialog;
    private BottomSheetDialog mbtilesDialog;
    SatelliteTileLayerCustom satelliteLayer;
    /**
     * exifLayer carries the geotag markers, according to the menu labels for items "5" and "6".
     */
    ExifVectorLayerCustom exifLayer;
    private PolylineAdapter polylineAdapter;
    /**
     * exifLayer2 carries the thumbnail markers, according to the menu labels for items "7" and
     * "8".
     */
    ExifVectorLayerCustom exifLayer2;
    private AppCompatTextView txtTitle;

    private void showPreferencesSheet() {

        View sheetView = View.inflate(this, R.layout.bs_app_preferences, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(sheetView);
        // The bold typeface is applied after the regular one. Otherwise the regular pass over the
        // whole sheet would overwrite the title.
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(sheetView.findViewById(R.id.txtBsTitle));

        AppCompatImageView imgActionTitle = sheetView.findViewById(R.id.imgActionTitle);
        imgActionTitle.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_cog));

        AppCompatImageView imgActionLocationProcess = sheetView.findViewById(R.id.imgActionLocationProcess);
        imgActionLocationProcess.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_map_marker_radius));

        AppCompatImageView imgActionHideLocation = sheetView.findViewById(R.id.imgActionHideLocation);
        imgActionHideLocation.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_map_marker_off));

        AppCompatImageView imgActionAutoMove = sheetView.findViewById(R.id.imgActionAutoMove);
        imgActionAutoMove.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_map_marker_left));

        AppCompatImageView imgActionAutoRotate = sheetView.findViewById(R.id.imgActionAutoRotate);
        imgActionAutoRotate.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_format_rotate_90));

        AppCompatImageView imgActionSetOpacity = sheetView.findViewById(R.id.imgActionSetOpacity);
        imgActionSetOpacity.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_opacity));

        AppCompatImageView imgActionOpenCompass = sheetView.findViewById(R.id.imgActionOpenCompass);
        imgActionOpenCompass.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon.cmd_compass_outline));

        AppCompatImageView imgActionSettingConfig = sheetView.findViewById(R.id.imgActionSettingConfig);
        imgActionSettingConfig.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon.cmd_cellphone_settings));

        AppCompatImageView imgActionSettingLocation = sheetView.findViewById(R.id.imgActionSettingLocation);
        imgActionSettingLocation.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon.cmd_crosshairs_gps, R.color.material_aqua_500));

        AppCompatImageView imgActionSettingNetwork = sheetView.findViewById(R.id.imgActionSettingNetwork);
        imgActionSettingNetwork.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_wifi, R.color.material_aqua_500));

        AppCompatImageView imgaActionSettingOther = sheetView.findViewById(R.id.imgaActionSettingOther);
        imgaActionSettingOther.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_tune, R.color.material_red_500));

        AppCompatImageView imgActionClose = sheetView.findViewById(R.id.imgActionClose);
        imgActionClose.setImageDrawable(closeIcon);

        sheetView.findViewById(R.id.actionLocationProcess).setOnClickListener(this);
        sheetView.findViewById(R.id.actionHideLocation).setOnClickListener(this);
        sheetView.findViewById(R.id.actionSetOpacity).setOnClickListener(this);
        sheetView.findViewById(R.id.actionOpenCompass).setOnClickListener(this);
        sheetView.findViewById(R.id.actionSettingConfig).setOnClickListener(this);
        sheetView.findViewById(R.id.actionSettingLocation).setOnClickListener(this);
        sheetView.findViewById(R.id.actionSettingNetwork).setOnClickListener(this);
        sheetView.findViewById(R.id.actionSettingOther).setOnClickListener(this);
        sheetView.findViewById(R.id.imgActionClose).setOnClickListener(this);

        final SwitchCompat swtAutoMoveAction = sheetView.findViewById(R.id.swtActionAutoMove);
        final SwitchCompat swtAutoRotateAction = sheetView.findViewById(R.id.swtActionAutoRotate);
        // Tapping anywhere on the row flips its switch. Nothing is applied to the map until the
        // sheet is dismissed.
        sheetView.findViewById(R.id.actionAutoMove).setOnClickListener(view -> swtAutoMoveAction.setChecked(!swtAutoMoveAction.isChecked()));
        sheetView.findViewById(R.id.actionAutoRotate).setOnClickListener(view -> swtAutoRotateAction.setChecked(!swtAutoRotateAction.isChecked()));

        // A new dialog and view are built on each call, and the pointSheet field is replaced.
        pointSheet = new BottomSheetDialog(this);
        pointSheet.setContentView(sheetView);
        // The switches are re-read from the map on every show. They therefore reflect the current
        // map state rather than whatever was toggled last time.
        pointSheet.setOnShowListener(dialog -> {
            swtAutoMoveAction.setChecked(mapView.isAutoMove());
            swtAutoRotateAction.setChecked(mapView.isAutoRotate());
        });

        // Apply the switches when the sheet closes; auto-rotate needs a rotatable map and a running compass
        pointSheet.setOnDismissListener(dialog -> {

            // Auto-move is applied as the switch stands, with no precondition.
            mapView.setAutoMove(swtAutoMoveAction.isChecked());
            if (swtAutoRotateAction.isChecked()) {
                // A map that is not rotatable gets a prompt instead. Auto-rotate stays unchanged
                // unless the user accepts.
                if (mapView.isMapRotatable()) {
                    // The compass must already be running. Accepting only opens the preferences
                    // screen, so auto-rotate stays off until the user re-enables it.
                    if (compassAssistant.isStarted()) {
                        mapView.setAutoRotate(true);
                    } else {
                        new AtNotifyCustom(this)
                                .AtBuilder(R.string.alert_title, R.string.map_auto_rotate_compass_off_warning_msg, R.color.alert_warning)
                                .enableInfiniteDuration(true)
                                .addButton(getString(R.string.btn_cancel).toUpperCase(), R.style.AlertButton, view -> Alerter.hide())
                                .addButton(getString(R.string.btn_accept).toUpperCase(), R.style.AlertButton, view -> {
                                    Alerter.hide();
                                    startActivity(new Intent(this, Activity_Preference.class));
                                })
                                .show();
                    }
                } else {
                    new AtNotifyCustom(this)
                            .AtBuilder(R.string.alert_title, R.string.map_auto_rotate_warning_msg, R.color.alert_warning)
                            .enableInfiniteDuration(true)
                            .addButton(getString(R.string.btn_cancel).toUpperCase(), R.style.AlertButton, view -> Alerter.hide())
                            .addButton(getString(R.string.btn_accept).toUpperCase(), R.style.AlertButton, view -> {
                                Alerter.hide();
                                // The lock-rotation preference is cleared before the map is
                                // unlocked, so the choice outlives this session. Unlocking must
                                // also come before setAutoRotate, because rotation needs a
                                // rotatable map.
                                PreferencesManager.putBoolean("KEY_PREFERENCES_ENABLE_LOCK_ROTATION_MODE", false);
                                mapView.setLockRotationMode(false);
                                mapView.setAutoRotate(true);
                            })
                            .show();
                }
            } else {
                // Unchecking always turns auto-rotate off, whatever the rotation lock or compass
                // state.
                mapView.setAutoRotate(false);
            }
        });
        // getParent() only returns the sheet container after setContentView, so this call must
        // stay after it.
        utils.expandBottomSheet(sheetView.getParent());
    }

    private void showPhotoSurveyMenu() {

        // The menu can be dismissed with the cancel item, the back key, or a touch outside it.
        final AsDialogCustom materialDialog = new AsDialogCustom(this)
                .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .addSheetItem("1", R.string.photo_camera_survey_capture, R.color.material_indigo_500)
                .addSheetItem("2", R.string.photo_camera_survey_manager, R.color.accent);

        // Item "3" appears only when both photo layers are empty and hidden. It scans the photo
        // folder and reads EXIF from every file. In all other cases item "4" reloads instead. So
        // exactly one of "3" and "4" is always offered.
        if (exifLayer2.countElement() == 0 && !exifLayer2.isVisible() && exifLayer.countElement() == 0 && !exifLayer.isVisible()) {
            materialDialog.addSheetItem("3", R.string.photo_camera_survey_show_all, R.color.accent);
        } else {
            materialDialog.addSheetItem("4", R.string.photo_camera_survey_reload_all, R.color.material_aqua_500);
        }
        if (exifLayer.isVisible()) {
            materialDialog.addSheetItem("5", R.string.exif_photo_geotag_hide_marker_geotag, R.color.secondary_text);
        }
        // An empty hidden layer offers neither "5" nor "6", so there is nothing to show for it.
        // The same rule applies to exifLayer2 with "7" and "8".
        if (!exifLayer.isVisible() && exifLayer.countElement() > 0) {
            materialDialog.addSheetItem("6", R.string.exif_photo_geotag_show_marker_geotag, R.color.green_500);
        }
        if (exifLayer2.isVisible()) {
            materialDialog.addSheetItem("7", R.string.exif_photo_geotag_hide_marker_thumbnail, R.color.secondary_text);
        }
        if (!exifLayer2.isVisible() && exifLayer2.countElement() > 0) {
            materialDialog.addSheetItem("8", R.string.exif_photo_geotag_show_marker_thumbnail, R.color.green_500);
        }
        // Item "9" is offered when at least one layer is visible, and it hides both layers.
        if (exifLayer2.isVisible() || exifLayer.isVisible()) {
            materialDialog.addSheetItem("9", R.string.photo_camera_survey_hide_all, R.color.primary_text);
        }
        // && binds tighter than ||, so this reads (exifLayer2 has elements and is hidden) or
        // (exifLayer has elements and is hidden). Item "10" shares its label with item "3" but
        // only toggles visibility and never rescans files.
        if (exifLayer2.countElement() > 0 && !exifLayer2.isVisible() || exifLayer.countElement() > 0 && !exifLayer.isVisible()) {
            materialDialog.addSheetItem("10", R.string.photo_camera_survey_show_all, R.color.primary_text);
        }

        // The ids tested here must match the ids given to addSheetItem above. An id with no
        // matching case is silently ignored.
        materialDialog.setListener((item, which) -> {
            switch (item.getId()) {

                case "1":
                    openCameraCapture();
                    break;
                case "2":

                    // The pattern is case-insensitive and anchored at the end of the name.
                    // "IMG_01.JPG" and "a.jpeg" match, but "a.jpg.bak" and "a.gif" do not.
                    FileScanTask fileTaskExif = new FileScanTask(new Storage(getApplicationContext()),
                            "(?i).*\\.(jpg|jpeg|png)$",
                            listFiles -> {

                                // If the folder holds no matching photos, the user is asked to
                                // open the camera in multiple-capture mode instead.
                                if (listFiles.size() > 0) {
                                    // This sorts newest first by last-modified time; the arguments
                                    // are swapped for descending order. Long.compare avoids the
                                    // overflow that subtracting two long timestamps into an int
                                    // comparator could cause.
                                    Collections.sort(listFiles, (item1, item2)
                                            -> Long.compare(item2.getLastModified(), item1.getLastModified()));

                                    // The event is posted sticky because Activity_Exif is started
                                    // only after the post. Its subscriber registers later and
                                    // still receives the latest PhotoOutputBus.
                                    eventBus.postSticky(new PhotoOutputBus(utils.getListPhotoItem(listFiles)));
                                    startActivity(new Intent(this, Activity_Exif.class));
                                } else {

                                    String msg = getString(R.string.photo_camera_survey_is_empty_msg);
                                    new AtNotifyCustom(this)
                                            .AtBuilder(getString(R.string.alert_title), msg, R.color.alert_primary)
                                            .enableInfiniteDuration(true)
                                            .addButton(getString(R.string.btn_cancel).toUpperCase(), R.style.AlertButton, view -> Alerter.hide())
                                            .addButton(getString(R.string.btn_accept).toUpperCase(), R.style.AlertButton, view -> {
                                                Alerter.hide();
                                                Intent intent = new Intent(this, Activity_Camera.class);
                                                // The empty-folder prompt opens the camera with this
                                                // flag set to true.
                                                intent.putExtra("REQUEST_KEY_MULTIPLE_CAPTURE", true);
                                                startActivity(intent);
                                            })
                                            .show();
                                }
                            });

                    // The root path and progress dialog must be set before the task is executed.
                    fileTaskExif.setRootPath(GeoUtility.photoFolderPath);
                    fileTaskExif.showProgress(this);
                    // THREAD_POOL_EXECUTOR lets the scan run in parallel. Plain execute() would
                    // queue it behind every other AsyncTask on the serial executor.
                    fileTaskExif.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    break;
                case "3":
                    FileScanTask fileTaskAll = new FileScanTask(new Storage(getApplicationContext()),
                            "(?i).*\\.(jpg|jpeg|png)$",
                            listFiles -> {

                                if (listFiles.size() > 0) {
                                    Collections.sort(listFiles, (item1, item2)
                                            -> Long.compare(item2.getLastModified(), item1.getLastModified()));

                                    // Cases "3" and "4" differ only in the listener handed to
                                    // ExifReadTask.
                                    new ExifReadTask(utils.getListPhotoItem(listFiles), new MainSimpleTaskListener(this))
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {

                                    String msg = getString(R.string.photo_camera_survey_is_empty_msg);
                                    new AtNotifyCustom(this)
                                            .AtBuilder(getString(R.string.alert_title), msg, R.color.alert_primary)
                                            .enableInfiniteDuration(true)
                                            .addButton(getString(R.string.btn_cancel).toUpperCase(), R.style.AlertButton, view -> Alerter.hide())
                                            .addButton(getString(R.string.btn_accept).toUpperCase(), R.style.AlertButton, view -> {
                                                Alerter.hide();
                                                Intent intent = new Intent(this, Activity_Camera.class);
                                                intent.putExtra("REQUEST_KEY_MULTIPLE_CAPTURE", true);
                                                startActivity(intent);
                                            })
                                            .show();
                                }
                            });

                    fileTaskAll.setRootPath(GeoUtility.photoFolderPath);
                    fileTaskAll.showProgress(this);
                    fileTaskAll.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case "4":

                    FileScanTask fileTaskVisible = new FileScanTask(new Storage(getApplicationContext()),
                            "(?i).*\\.(jpg|jpeg|png)$",
                            listFiles -> {

                                if (listFiles.size() > 0) {
                                    Collections.sort(listFiles, (item1, item2)
                                            -> Long.compare(item2.getLastModified(), item1.getLastModified()));

                                    new ExifReadTask(utils.getListPhotoItem(listFiles), new MainFullTaskListener(this))
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                } else {

                                    String msg = getString(R.string.photo_camera_survey_is_empty_msg);
                                    new AtNotifyCustom(this)
                                            .AtBuilder(getString(R.string.alert_title), msg, R.color.alert_primary)
                                            .enableInfiniteDuration(true)
                                            .addButton(getString(R.string.btn_cancel).toUpperCase(), R.style.AlertButton, view -> Alerter.hide())
                                            .addButton(getString(R.string.btn_accept).toUpperCase(), R.style.AlertButton, view -> {
                                                Alerter.hide();
                                                Intent intent = new Intent(this, Activity_Camera.class);
                                                intent.putExtra("REQUEST_KEY_MULTIPLE_CAPTURE", true);
                                                startActivity(intent);
                                            })
                                            .show();
                                }
                            });

                    fileTaskVisible.setRootPath(GeoUtility.photoFolderPath);
                    fileTaskVisible.showProgress(this);
                    fileTaskVisible.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    break;
                case "5":
                    exifLayer.setVisible(false);
                    break;
                case "6":
                    exifLayer.setVisible(true);
                    break;
                case "7":
                    exifLayer2.setVisible(false);
                    break;
                case "8":
                    exifLayer2.setVisible(true);
                    break;
                case "9":
                    exifLayer.setVisible(false);
                    exifLayer2.setVisible(false);
                    break;
                case "10":
                    exifLayer.setVisible(true);
                    exifLayer2.setVisible(true);
                    break;
            }
        }).show();
    }

    private void showCreatePointSheet() {

        View sheetView = View.inflate(this, R.layout.bs_create_point, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(sheetView);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(sheetView.findViewById(R.id.txtBsTitle));

        AppCompatImageView imgBsTitle = sheetView.findViewById(R.id.imgBsTitle);
        imgBsTitle.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_map_marker_plus));

        AppCompatImageView imgPointCreateGPS = sheetView.findViewById(R.id.imgPointCreateGPS);
        imgPointCreateGPS.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon.cmd_crosshairs_gps));

        AppCompatImageView imgPointCreateCenter = sheetView.findViewById(R.id.imgPointCreateCenter);
        imgPointCreateCenter.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_image_filter_center_focus));

        AppCompatImageView imgPointCreateHand = sheetView.findViewById(R.id.imgPointCreateHand);
        imgPointCreateHand.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_gesture_tap));

        AppCompatImageView imgPointCreateQRCode = sheetView.findViewById(R.id.imgPointCreateQRCode);
        imgPointCreateQRCode.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_qrcode));

        AppCompatImageView imgPointCreateFormEditor = sheetView.findViewById(R.id.imgPointCreateFormEditor);
        imgPointCreateFormEditor.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon2.cmd_format_list_bulleted_type, R.color.green_500));

        AppCompatImageView imgBsClose = sheetView.findViewById(R.id.imgBsClose);
        imgBsClose.setImageDrawable(closeIcon);

        sheetView.findViewById(R.id.pointCreateGPS).setOnClickListener(this);
        sheetView.findViewById(R.id.pointCreateCenter).setOnClickListener(this);
        sheetView.findViewById(R.id.pointCreateHand).setOnClickListener(this);
        sheetView.findViewById(R.id.pointCreateQRCode).setOnClickListener(this);
        sheetView.findViewById(R.id.pointCreateFormEditor).setOnClickListener(this);
        sheetView.findViewById(R.id.imgBsClose).setOnClickListener(this);

        // The create-point sheet is held in importDialog, and a new one replaces it on each call.
        importDialog = new BottomSheetDialog(this);
        importDialog.setContentView(sheetView);
        // As with the preferences sheet, expansion has to follow setContentView for the parent to
        // exist.
        utils.expandBottomSheet(sheetView.getParent());
    }

    // Closes the app when the signing certificate, installer or debug check fails
    private void runLicenseCheck() {

        new PiracyChecker(this)
                .display(Display.ACTIVITY)
                .enableSigningCertificates("0DjtRgZMfXRnk0ND0SRaOhVpSiM=")
                .enableInstallerId(InstallerID.GOOGLE_PLAY)
                .enableDebugCheck()
                .doNotAllowCallback(new DoNotAllowCallback() {
                    // Both callback variants end the activity, so a failure closes it whichever
                    // one the checker invokes.
                    @Override
                    public void doNotAllow(@NotNull PiracyCheckerError error, @Nullable PirateApp app) {
                        finish();
                    }

                    @Override
                    public void dontAllow(@NotNull PiracyCheckerError error, @Nullable PirateApp app) {
                        finish();
                    }
                })
                .start();

    }
}
