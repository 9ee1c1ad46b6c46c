package com.vn.solnotro.vtools;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import com.carto.core.MapPosVector;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.PolygonStyleBuilder;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Polygon;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.github.nisrulz.sensey.ShakeDetector;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jkb.slidemenu.OnSlideChangedListener;
import com.jkb.slidemenu.SlideMenuLayout;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.tapadoo.alerter.Alerter;
import com.vn.solnotro.vtools.Database.Views.PolylineAdapter;
import com.vn.solnotro.vtools.Fragment.Dialog.CoordinateTransform;
import com.vn.solnotro.vtools.Fragment.Dialog.LookupLibrary;
import com.vn.solnotro.vtools.Layer.Dgn.DgnAdapter;
import com.vn.solnotro.vtools.Layer.Location.LocationVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Popup.PopupVectorLayerCustom;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.AtNotifyCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.Sensor.CompassAssistant;
import com.vn.solnotro.vtools.Utility.DeviceInfo;
import com.vn.solnotro.vtools.Utility.task.ExportTask;
import com.vn.solnotro.vtools.Utility.task.ImportTask;
import com.vn.solnotro.vtools.Utility.task.LoadLayerTask;
import com.vn.solnotro.vtools.Utility.task.LoadPhotoTask;
import com.vn.solnotro.vtools.Utility.task.LoadPointTask;
import com.vn.solnotro.vtools.Utility.task.LoadPolygonTask;
import com.vn.solnotro.vtools.Utility.task.LoadPolylineTask;
import com.vn.solnotro.vtools.Utility.task.LoadTracklogTask;
import com.vn.solnotro.vtools.Utility.task.LoadWaypointTask;
import com.vn.solnotro.vtools.Utility.task.ProjectTask;

import es.dmoral.toasty.Toasty;

/**
 * Main map screen. It implements many listener interfaces so that it can receive click,
 * slide-menu, expansion, FAB-menu, location, shake, compass and background-task callbacks
 * directly. The click handling below sends every tappable view id through one onClick.
 */
public class Activity_Main extends AppCompatActivity implements View.OnClickListener, OnSlideChangedListener, ExpansionLayout.Listener,
        FloatingActionMenu.OnMenuToggleListener, GeoLocationManager.LocationEventListener, ShakeDetector.ShakeListener,
        CompassAssistant.CompassAssistantListener, LoadWaypointTask.Listener, LoadTracklogTask.Listener, LoadPointTask.Listener,
        LoadPolylineTask.Listener, LoadPolygonTask.Listener, LoadPhotoTask.Listener, LoadLayerTask.Listener, ExportTask.Listener,
        ImportTask.Listener, ProjectTask.Listener {
    private GeoLocationManager locationManager;

    private SlideMenuLayout slideMenu;
    private AppCompatTextView statusText;
    private AppCompatTextView titleText;
    private FloatingActionMenu fabMenu;
    private FloatingActionButton fabLayers, fabLocate;
    private RecyclerView recyclerView;

    MapViewCustom mapView;
    private LocationVectorLayerCustom locationLayer;
    private PopupVectorLayerCustom popupLayer;
    private CoordinateTransform coordinateTransform;

    private BottomSheetDialog pointSheet;
    private BottomSheetDialog layerSheet;
    private BottomSheetDialog pointSheet2;
    private BottomSheetDialog measureSheet;
    private BottomSheetDialog tmsSheet;
    private BottomSheetDialog exifSheet;
    private BottomSheetDialog mbtilesDialog;
    private BottomSheetDialog geojsonDialog;
    private BottomSheetDialog kmlDialog;
    private BottomSheetDialog gpxDialog;
    private BottomSheetDialog dxfDialog;
    private BottomSheetDialog dgnDialog;
    private BottomSheetDialog pointListSheet;
    private BottomSheetDialog polylineDialog;
    private BottomSheetDialog polylineDialog2;
    private BottomSheetDialog polygonDialog;
    private BottomSheetDialog polygonDialog2;
    private BottomSheetDialog waypointDialog;
    private BottomSheetDialog shpSheet;
    private BottomSheetDialog tabSheet;
    private BottomSheetDialog gtpDialog;
    private BottomSheetDialog importDialog;
    private BottomSheetDialog exportDialog;
    private BottomSheetDialog searchDialog;
    private BottomSheetDialog measureDialog;
    BottomSheetDialog satelliteSheet;

    private PolylineAdapter polylineAdapter;
    private DgnAdapter dgnAdapter;
    private GeoUtility utils;

    /**
     * Single click entry point for the toolbar, the side menu, the bottom sheets and the
     * diagnostic commands. All bottom-sheet fields must already be non-null when this runs. The
     * dismiss block dereferences each of them unconditionally, even when the tapped view has
     * nothing to do with that sheet.
     */
    @Override
    public void onClick(View view) {
        // Close the side menu and every open bottom sheet before handling the click
        if (slideMenu.isLeftSlideOpen()) {
            slideMenu.closeLeftSlide();
        }

        // A sheet that is added as a field needs its own dismiss check in this block. Otherwise it
        // stays open underneath whichever sheet the next click shows.
        if (pointSheet.isShowing()) {
            pointSheet.dismiss();
        }
        if (layerSheet.isShowing()) {
            layerSheet.dismiss();
        }
        if (pointSheet2.isShowing()) {
            pointSheet2.dismiss();
        }

        if (tmsSheet.isShowing()) {
            tmsSheet.dismiss();
        }
        if (exifSheet.isShowing()) {
            exifSheet.dismiss();
        }


        if (mbtilesDialog.isShowing()) {
            mbtilesDialog.dismiss();
        }
        if (geojsonDialog.isShowing()) {
            geojsonDialog.dismiss();
        }
        if (kmlDialog.isShowing()) {
            kmlDialog.dismiss();
        }
        if (gpxDialog.isShowing()) {
            gpxDialog.dismiss();
        }
        if (dxfDialog.isShowing()) {
            dxfDialog.dismiss();
        }
        if (dgnDialog.isShowing()) {
            dgnDialog.dismiss();
        }
        if (shpSheet.isShowing()) {
            shpSheet.dismiss();
        }
        if (tabSheet.isShowing()) {
            tabSheet.dismiss();
        }
        if (gtpDialog.isShowing()) {
            gtpDialog.dismiss();
        }


        if (exportDialog.isShowing()) {
            exportDialog.dismiss();
        }
        if (measureSheet.isShowing()) {
            measureSheet.dismiss();
        }
        if (pointListSheet.isShowing()) {
            pointListSheet.dismiss();
        }
        if (polylineDialog2.isShowing()) {
            polylineDialog2.dismiss();
        }
        if (polygonDialog.isShowing()) {
            polygonDialog.dismiss();
        }
        if (measureDialog.isShowing()) {
            measureDialog.dismiss();
        }
        if (waypointDialog.isShowing()) {
            waypointDialog.dismiss();
        }
        if (importDialog.isShowing()) {
            importDialog.dismiss();
        }
        if (polylineDialog.isShowing()) {
            polylineDialog.dismiss();
        }
        if (polygonDialog2.isShowing()) {
            polygonDialog2.dismiss();
        }
        if (searchDialog.isShowing()) {
            searchDialog.dismiss();
        }


        if (satelliteSheet.isShowing()) {
            satelliteSheet.dismiss();
        }

        // Ids not listed here fall through silently. The only effect of such a click is the
        // closing of the menu and the sheets above.
        switch (view.getId()) {
            case R.id.imgMenu: {
                slideMenu.openLeftSlide();
                break;
            }
            case R.id.imgSearch: {
                // Features behind checkLicense do nothing in this method when the check fails.
                // Whatever feedback the user gets comes from checkLicense itself.
                if (checkLicense()) {
                    searchDialog.show();
                }
                break;
            }
            case R.id.imgAction: {
                // The sheet was already dismissed above if it was showing. So tapping its own
                // button again closes it and shows it fresh, rather than leaving it as is.
                pointSheet.show();
                break;
            }
            case R.id.pointCreateGPS: {
                createPointAtGps();
                break;
            }
            case R.id.pointCreateCenter: {
                createPointAtCenter();
                break;
            }
            case R.id.pointCreateHand: {
                createPointByHand();
                break;
            }
            case R.id.pointCreateQRCode: {
                createPointFromQrCode();
                break;
            }
            case R.id.pointCreateFormEditor: {
                openFormsActivity();
                break;
            }
            case R.id.imgManager: {
                if (checkLicense()) {
                    pointSheet2.show();
                }
                break;
            }
            case R.id.imgCamera: {
                openCameraCapture();
                break;
            }
            case R.id.managerPoints: {
                pointListSheet.show();
                break;
            }
            case R.id.waypointCreateGPS: {
                createPointAtGps2();
                break;
            }
            case R.id.waypointCreateCenter: {
                addWaypointAtFocus();
                break;
            }
            case R.id.waypointCreateHand: {
                showCoordinateConvert();
                break;
            }
            case R.id.waypointCreateQRCode: {
                showScannerSheet();
                break;
            }
            case R.id.waypointCreateImport: {
                if (checkLicense()) {
                    startActivity(new Intent(this, Activity_Import.class));
                }
                break;
            }
            case R.id.polylineCreateGPS: {
                startPolylineSurvey();
                break;
            }
            case R.id.polylineCreateHand: {
                startManualPolyline();
                break;
            }
            case R.id.polylineCreateScreen: {
                startMeasurePolyline();
                break;
            }
            case R.id.polylineCreateFormEditor: {
                openFormsScreen();
                break;
            }
            case R.id.polygonCreateGPS: {
                startPolygonSurvey();
                break;
            }
            case R.id.polygonCreateHand: {
                startPolygonSurvey2();
                break;
            }
            case R.id.polygonCreateScreen: {
                startPolygonMeasure();
                break;
            }
            case R.id.polygonCreateFormEditor: {
                openFormsActivity2();
                break;
            }
            case R.id.managerPolylines: {
                polylineDialog2.show();
                break;
            }
            case R.id.managerPolygons: {
                polygonDialog.show();
                break;
            }
            case R.id.managerSatellite: {
                satelliteSheet.show();
                break;
            }
            case R.id.managerWms: {
                exifSheet.show();
                break;
            }
            case R.id.managerTms: {
                tmsSheet.show();
                break;
            }
            case R.id.managerMbtiles: {
                mbtilesDialog.show();
                break;
            }
            case R.id.managerGeojson: {
                geojsonDialog.show();
                break;
            }
            case R.id.managerKml: {
                kmlDialog.show();
                break;
            }
            case R.id.managerGpx: {
                gpxDialog.show();
                break;
            }
            case R.id.managerDxf: {
                dxfDialog.show();
                break;
            }
            case R.id.managerDgn: {
                dgnDialog.show();
                break;
            }
            case R.id.managerShp: {
                shpSheet.show();
                break;
            }
            case R.id.managerTab: {
                tabSheet.show();
                break;
            }
            case R.id.managerGtp: {
                gtpDialog.show();
                break;
            }
            case R.id.managerWaypoints: {
                exportDialog.show();
                break;
            }
            case R.id.managerTracklogs: {
                measureSheet.show();
                break;
            }
            case R.id.actionSettingOther: {
                openAppSettings();
                break;
            }
            case R.id.actionLocationProcess: {
                layerSheet.show();
                break;
            }
            case R.id.measureCreateLength: {
                // Measuring starts from an empty vertex list with the default style. The length
                // tool passes a Line and the area tool passes a Polygon, so startMeasuring
                // receives the geometry kind it should build.
                startMeasuring(new Line(new MapPosVector(), new LineStyleBuilder().buildStyle()));
                break;
            }
            case R.id.measureCreateArea: {
                startMeasuring(new Polygon(new MapPosVector(), new PolygonStyleBuilder().buildStyle()));
                break;
            }
            case R.id.actionSettingNetwork: {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            }
            case R.id.actionSettingLocation: {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                break;
            }
            case R.id.managerPhotos: {
                showPhotoSurveyMenu();
                break;
            }
            case R.id.actionOpenCompass: {
                startActivity(new Intent(this, Activity_Compass.class));
                break;
            }
            case R.id.actionSetOpacity: {
                // Expanding and activating happen only when the controller is collapsed, so a
                // repeated tap leaves an already open panel untouched. Both calls are made
                // together so that the expanded state and the activated state stay in step.
                if (!mapView.getOverlayController().isExpanded()) {
                    mapView.getOverlayController().expand(true);
                    mapView.getOverlayController().setActivated(true);
                }
                break;
            }
            case R.id.actionHideLocation: {
                // The map flag and the location layer's visibility are changed together so they
                // cannot disagree. This case only hides: when the location is already hidden the
                // tap does nothing.
                if (!mapView.isHideLocation()) {
                    mapView.setHideLocation(true);
                    locationLayer.setVisible(false);
                }
                break;
            }
            case R.id.managerContour: {
                // Same pattern as the opacity panel: expand and activate the contour controller
                // only if it is not already expanded.
                if (!mapView.getContourController().isExpanded()) {
                    mapView.getContourController().expand(true);
                    mapView.getContourController().setActivated(true);
                }
                break;
            }
            case R.id.menuEarth: {
                if (checkLicense()) {
                    // Menu entries start their screen 300 ms after the click instead of at once.
                    // The left menu was told to close at the top of this method, so the delay lets
                    // that close begin before the next screen appears.
                    view.postDelayed(() -> startActivity(new Intent(this, Activity_Earth.class)), 300);
                }
                break;
            }
            case R.id.menuTransform: {
                view.postDelayed(this::showCoordinateDialog, 300);
                break;
            }
            case R.id.menuFind: {
                view.postDelayed(this::onCoordinateFind, 300);
                break;
            }
            case R.id.menuSettings: {
                if (checkLicense()) {
                    view.postDelayed(() -> startActivity(new Intent(this, Activity_Options.class)), 300);
                }
                break;
            }
            case R.id.menuExport: {
                if (checkLicense()) {
                    view.postDelayed(() -> startActivity(new Intent(this, Activity_Export.class)), 300);
                }
                break;
            }
            case R.id.menuImport: {
                if (checkLicense()) {
                    view.postDelayed(() -> startActivity(new Intent(this, Activity_Import.class)), 300);
                }
                break;
            }
            case R.id.menuLogs: {
                view.postDelayed(() -> startActivity(new Intent(this, Activity_Logs.class)), 300);
                break;
            }
            case R.id.menuUpdate: {
                // Opens the store listing through a plain ACTION_VIEW intent, after the same 300
                // ms delay as the other menu entries.
                view.postDelayed(() -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.vn.solnotro.vtools.lite"))), 300);
                break;
            }
            case R.id.menuPrice: {
                view.postDelayed(() -> startActivity(new Intent(this, Activity_Price.class)), 300);
                break;
            }
            case R.id.menuLookup: {
                view.postDelayed(() -> new LookupLibrary().show(getSupportFragmentManager(), LookupLibrary.class.getSimpleName()), 300);
                break;
            }
            case R.id.menuTutorial: {
                // This action sheet opens at once, with no delay. The ids "1" and "2" given to
                // addSheetItem must match the cases in the listener below. Any other id is
                // ignored.
                new AsDialogCustom(this)
                        .setTitle(getString(R.string.menuTutorial).toUpperCase(), R.color.secondary_text)
                        .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("1", R.string.tut_youtube_channel, R.color.material_indigo_500)
                        .addSheetItem("2", R.string.tut_online_documentation, R.color.material_aqua_500)
                        .setListener((item, position1) -> {
                            switch (item.getId()) {
                                case "1": {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_tutorial))));
                                    break;
                                }
                                case "2": {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_documentation))));
                                    break;
                                }
                            }
                        }).show();
                break;
            }
            case R.id.menuAbout: {
                view.postDelayed(() -> startActivity(new Intent(this, Activity_About.class)), 300);
                break;
            }
            case R.id.menuForms: {
                view.postDelayed(() -> startActivity(new Intent(this, Activity_Forms.class)), 300);
                break;
            }
            case R.id.menuOffline: {
                view.postDelayed(() -> startActivity(new Intent(this, Activity_Offline.class)), 300);
                break;
            }
            case R.id.menuFirms: {
                if (checkLicense()) {
                    // When a FIRMS layer is already on the map, the user chooses between finding
                    // more data and removing the layer. Without one, the FIRMS screen opens
                    // straight away.
                    if (mapView.getMapManager().hasFirmsLayer()) {
                        new AsDialogCustom(this)
                                .setCancelable(true)
                                .setCanceledOnTouchOutside(true)
                                .setTitle(getString(R.string.menuFirms).toUpperCase(), R.color.primary_text)
                                .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                                .addSheetItem("1", R.string.firms_layer_find, R.color.accent)
                                .addSheetItem("2", R.string.firms_layer_remove, R.color.material_orange_500)
                                .setListener((item, position) -> {
                                    switch (item.getId()) {
                                        case "1": {
                                            // This start is not delayed. The action sheet is
                                            // already closed by the time its item is chosen.
                                            startActivity(new Intent(this, Activity_Firms.class));
                                            break;
                                        }
                                        case "2": {
                                            mapView.getMapManager().removeFirmsLayer();
                                            break;
                                        }
                                    }
                                }).show();
                    } else {
                        view.postDelayed(() -> startActivity(new Intent(this, Activity_Firms.class)), 300);
                    }
                }
                break;
            }
            case R.id.menuProjects: {
                if (checkLicense()) {
                    // The service check runs when the delayed task fires, not at click time. A
                    // service started or stopped within those 300 ms is therefore taken into
                    // account.
                    view.postDelayed(() -> {
                        if (utils.isServiceRunning(this, Service_Tracklog.class)
                                || utils.isServiceRunning(this, Service_Polygon.class)
                                || utils.isServiceRunning(this, Service_Polyline.class)) {
                            // While a tracklog, polygon or polyline service is running, switching
                            // projects is refused. Only a warning with an accept button is shown,
                            // and no screen changes.
                            new AtNotifyCustom(this)
                                    .AtBuilder(R.string.alert_title, R.string.project_warning_when_service_running_msg, R.color.material_orange_500)
                                    .enableInfiniteDuration(true)
                                    .addButton(getString(R.string.btn_accept).toUpperCase(), R.style.AlertButton, v -> Alerter.hide())
                                    .show();
                        } else {
                            // Opening the project manager closes this map screen, so the user
                            // confirms first.
                            new MsDialogCustom()
                                    .MsBuilder(this, R.string.confirm_title, R.string.project_close_map_and_open_manager_msg, true)
                                    .setNegativeText(R.string.btn_cancel)
                                    .setPositiveText(R.string.btn_accept)
                                    .onPositive((dialog) -> {
                                        dialog.dismiss();
                                        // The project screen is started before finish(). This map
                                        // activity is then finished, so it does not stay in the
                                        // back stack behind the project manager.
                                        startActivity(new Intent(this, Activity_Project.class));
                                        finish();
                                        // The callback belongs to a Kotlin dialog builder and has
                                        // to return a value, so null is returned after the work is
                                        // done.
                                        return null;
                                    })
                                    .show();
                        }
                    }, 300);
                }
                break;
            }
            case R.id.actionSettingConfig: {
                // popupLayer is the only field null-checked here. Any open element popup is
                // cleared before the preference screen is opened.
                if (popupLayer != null) {
                    popupLayer.clearElementPopup();
                }
                startActivity(new Intent(this, Activity_Preference.class));
                break;
            }
            case R.id.menuActive: {
                if (isLicenseActivated()) {
                    // The stored value is read under a key made of the prefix plus a per-device
                    // salt. If nothing is stored, the default "NULL" is used. The result is
                    // upper-cased and is the same string that is displayed and copied below.
                    final String msg = PreferencesManager
                            .getString("DEVICE_1" + DeviceInfo.getDeviceSalt(getContentResolver()), "NULL").toUpperCase();

                    new AtNotifyCustom(this)
                            .AtBuilder(getString(R.string.alert_title), getString(R.string.lic_has_exist_msg, msg), R.color.alert_primary)
                            .enableInfiniteDuration(true)
                            .addButton(getString(R.string.btn_cancel).toUpperCase(), R.style.AlertButton, (v) -> {
                                Alerter.hide();
                            })
                            .addButton(getString(R.string.btn_copy).toUpperCase(), R.style.AlertButton, (v) -> {
                                Alerter.hide();
                                utils.copyToClipboard(this, msg);
                            }).show();
                } else {
                    // With no activated license, the key entry dialog is shown instead of the
                    // stored value.
                    showLicenseKeyDialog();
                }

                break;
            }
            case R.id.cmdDeleteAidingData: {
                // sendExtraCommand reports whether the location provider accepted the command. The
                // toast is success or warning depending on that result, not on any later effect.
                if (locationManager.sendExtraCommand(GeoLocationManager.CMD_DELETE_AIDING_DATA)) {
                    Toasty.success(this, getString(R.string.cmd_delete_aiding_data_success), Toast.LENGTH_LONG).show();
                } else {
                    Toasty.warning(this, getString(R.string.cmd_delete_aiding_data_failure), Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.cmdForceRestart: {
                // restart returns no result, so the success toast is always shown after it is
                // called.
                locationManager.restart();
                Toasty.success(this, getString(R.string.cmd_force_restart_success), Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.cmdForceTimeInjection: {
                // Same success/warning reporting as the aiding-data command, here for time
                // injection.
                if (locationManager.sendExtraCommand(GeoLocationManager.CMD_FORCE_TIME_INJECTION)) {
                    Toasty.success(this, getString(R.string.cmd_force_time_injection_success), Toast.LENGTH_LONG).show();
                } else {
                    Toasty.warning(this, getString(R.string.cmd_force_time_injection_failure), Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.cmdForceXtraInjection: {
                // Same success/warning reporting again, here for XTRA injection.
                if (locationManager.sendExtraCommand(GeoLocationManager.CMD_FORCE_XTRA_INJECTION)) {
                    Toasty.success(this, getString(R.string.cmd_force_xtra_injection_success), Toast.LENGTH_LONG).show();
                } else {
                    Toasty.warning(this, getString(R.string.cmd_force_xtra_injection_failure), Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
}
