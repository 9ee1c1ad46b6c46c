package com.vn.solnotro.vtools;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import com.carto.core.MapBounds;
import com.carto.geometry.Geometry;
import com.carto.geometry.GeometryVector;
import com.carto.geometry.MultiGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.layers.VectorLayer;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.github.nisrulz.sensey.Sensey;
import com.github.nisrulz.sensey.ShakeDetector;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.jkb.slidemenu.OnSlideChangedListener;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.tapadoo.alerter.Alerter;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoTracklog;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoWaypoint;
import com.vn.solnotro.vtools.Database.Models.GeoPoint;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;
import com.vn.solnotro.vtools.Database.Models.GeoSurvey;
import com.vn.solnotro.vtools.Database.Models.GeoTracklog;
import com.vn.solnotro.vtools.Database.Models.GeoWaypoint;
import com.vn.solnotro.vtools.Layer.Firms.FirmsLabelLayerCustom;
import com.vn.solnotro.vtools.Layer.Location.LocationVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Mbtiles.MbtilesAdapter;
import com.vn.solnotro.vtools.Layer.Mbtiles.MbtilesItem;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.Broadcast.LocationChangeReceiver;
import com.vn.solnotro.vtools.Utility.Broadcast.NetworkChangeReceiver;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.Custom.FabProgressView;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.AtNotifyCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Message.FirmsBus;
import com.vn.solnotro.vtools.Utility.Message.GeoOutputBus;
import com.vn.solnotro.vtools.Utility.Message.GeoWaypointBus;
import com.vn.solnotro.vtools.Utility.Message.LocationServiceBus;
import com.vn.solnotro.vtools.Utility.Message.NetworkServiceBus;
import com.vn.solnotro.vtools.Utility.Sensor.CompassAssistant;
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
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main map screen. It builds every sheet and map view, listens for location, compass, shake and
 * background-task callbacks, and consumes the sticky bus events that other screens and receivers
 * post.
 */
public class Activity_Main extends AppCompatActivity implements View.OnClickListener, OnSlideChangedListener, ExpansionLayout.Listener, FloatingActionMenu.OnMenuToggleListener, GeoLocationManager.LocationEventListener, ShakeDetector.ShakeListener, CompassAssistant.CompassAssistantListener, MbtilesLoadTask.MbtilesLoadListener, GeoTracklogLoadTask.GeoTracklogCallback, WaypointsLoadTask.WaypointsListener, GeoPointLoadTask.GeoPointLoadListener, GeoPolylineLoadTask.GeoPolylineCallback, GeoPolygonLoadTask.GeoPolygonLoadListener, MapLayersLoadTask.MapLayersListener, VisibleLayerLoadTask.VisibleLayerLoadListener, SurveySearchTask.SearchCallback, GeocoderSearchTask.AddressSearchListener {
    private EventBus eventBus;
    private IcDrawableCustom IcDraw;
    private GeoUtility utils;
    private LocationVectorLayerCustom locationLayer;
    //Controller
    private Sensey sensey;
    private CompassAssistant compassAssistant;
    private GeoLocationManager locationManager;
    private LocationChangeReceiver locationChangeReceiver;
    private NetworkChangeReceiver networkChangeReceiver;
    //View
    private AppCompatImageView compassIcon;
    private AppCompatTextView statusText;
    private FabProgressView locationFab;
    private FloatingActionButton addFab, fabPrimary, fabLayers;
    private View contentView, expandedMenuView;
    private AppCompatTextView expansionHintText;
    private IconicsDrawable wifiIcon, crosshairsIcon, gpsIcon, gpsIcon2;
    private MbtilesAdapter mbtilesAdapter;
    private BadgerView pointCountBadge, polylineCountBadge, polygonCountBadge, waypointCountBadge, mbtilesBadge, tracklogCountBadge;
    private DragListView mbtilesListView;
    //Dialog
    private BottomSheetDialog pointSheet, pointSheet2, measureSheet, mbtilesDialog, scannerSheet, exportDialog, layerSheet;
    MapViewCustom mapView;
    private MapViewCustom auxMapView, mapViewAlt;
    int activeMode;
    private VectorClickListener elementListener;

    /**
     * Sheets are built after the main views, fabs and layers. Both broadcast receivers registered
     * here are unregistered in onDestroy.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initMainViews();
        setupFabs();
        initLayers();
        showPreferencesSheet();
        showGpsCommandSheet();
        showLayersManager();
        initBasemapSheet();
        showWmsSheet();
        showMbtilesDialog();
        showGeojsonSheet();
        showKmlDialog();
        showGpxSheet();
        initDxfSheet();
        initDgnSheet();
        showShpFilesSheet();
        showTabFilesSheet();
        showGtpSheet();
        initSurveySheet();
        initDataSheet();
        showPointLayersSheet();
        showPolylineLayersSheet();
        showPolygonLayersSheet();
        initToolsSheet();
        initWaypointSheet();
        showCreatePointSheet();
        initPolylineSheet();
        initPolygonSheet();
        showSearchSheet();
        showSatelliteSheet();
        showQrCodeShareSheet();
        showQrScanSheet();

        eventBus = EventBus.getDefault();
        locationManager = new GeoLocationManager(this,this);
        locationManager.setFabLocation(locationFab);
        compassAssistant = new CompassAssistant(this,this);
        //Cảm ứng lắc điện thoại
        sensey = Sensey.getInstance();
        sensey.init(this);
        //Theo dõi sự thay đổi của kết nối mạng
        networkChangeReceiver = new NetworkChangeReceiver();
        registerReceiver(networkChangeReceiver, networkChangeReceiver.getIntentFilter());
        //Theo dõi sự thay đổi vị trí
        locationChangeReceiver = new LocationChangeReceiver();
        registerReceiver(locationChangeReceiver, locationChangeReceiver.getIntentFilter());
    }


    /**
     * Undoes the shake detector, the ObjectBox store and the two receivers set up in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        sensey.stop();
        utils.closeObjectBox();
        unregisterReceiver(locationChangeReceiver);
        unregisterReceiver(networkChangeReceiver);
    }




    /**
     * Counts are read from the database on every expand, so the badges reflect records added while
     * the panel was collapsed. The hint shows only while the panel is collapsed.
     */
    @Override
    public void onExpansionChanged(ExpansionLayout expansionLayout, boolean expanded) {
        if (expanded) {
            waypointCountBadge.setText(String.valueOf((new ControlGeoWaypoint()).countAllRecords()));
            pointCountBadge.setText(String.valueOf((new ControlGeoPoint()).countAllRecords()));
            polylineCountBadge.setText(String.valueOf((new ControlGeoPolyline()).countAllRecords()));
            polygonCountBadge.setText(String.valueOf((new ControlGeoPolygon()).countAllRecords()));
            tracklogCountBadge.setText(String.valueOf((new ControlGeoTracklog()).countAllRecords()));
            expansionHintText.setVisibility(View.GONE);
        } else {
            expansionHintText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each FIRMS layer is added only when the event carries it. A null vector layer or a null
     * label layer is skipped on its own.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onFirmsBus(FirmsBus bus) {
        mapView.getMapManager().Q();
        VectorLayer _firmsVectorLayer = bus.getFirmsVectorLayer();
        if (_firmsVectorLayer!=null) {
            _firmsVectorLayer.setVectorElementEventListener(elementListener);
            mapView.getMapManager().s(_firmsVectorLayer);
        }
        FirmsLabelLayerCustom _firmsLabelLayer = bus.getFirmsLabelLayer();
        if (_firmsLabelLayer!=null) {

            mapView.getMapManager().r(_firmsLabelLayer);
        }
        eventBus.removeStickyEvent(FirmsBus.class);
    }

    /**
     * Only the matching layer is reloaded for the saved type. Waypoints are reloaded without a map
     * call. Any other type changes nothing, but the sticky event is still removed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onGeoOutputBus(GeoOutputBus bus) {
        GeoSurvey geoSurvey = bus.getGeoSurvey();
        if (geoSurvey instanceof GeoPoint) {
            mapView.getMapManager().k0((((GeoPoint) geoSurvey).getPoint_data()));
            reloadPointLayer();
        } else if (geoSurvey instanceof GeoPolyline) {
            mapView.getMapManager().k0((((GeoPolyline) geoSurvey).getPolyline_data()));
            reloadPolylineLayer();
        } else if (geoSurvey instanceof GeoPolygon) {
            mapView.getMapManager().k0((((GeoPolygon) geoSurvey).getPolygon_data()));
            reloadPolygonLayer();
        } else if (geoSurvey instanceof GeoTracklog) {
            mapView.getMapManager().k0(((GeoTracklog) geoSurvey).getTrack_data());
            reloadTracklogLayer();
        } else if (geoSurvey instanceof GeoWaypoint){
            reloadWaypointLayer();
        }

        eventBus.removeStickyEvent(GeoOutputBus.class);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onGeoWaypointBus(GeoWaypointBus bus) {
        ControlGeoWaypoint controlGeoWaypoint = new ControlGeoWaypoint();
        List<GeoWaypoint> _list = bus.getGeoWaypointList();
        // In this mode an import saves at most one waypoint, and only while the waypoint table is
        // empty. With existing records, nothing is saved and only the limit dialog is shown. With
        // an empty table and an empty list, nothing happens at all.
        if (activeMode==-1) {
            if (controlGeoWaypoint.countAllRecords()<=0) {
                if (_list.size()>0) {
                    GeoUtility.showFreeLimitDialog(this);
                    // Only the first waypoint is kept. For example, importing 5 waypoints into an
                    // empty table saves one and reports a count of 1.
                    GeoWaypoint point = _list.get(0);
                    if (controlGeoWaypoint.save(point)) {
                        reloadWaypointLayer();
                        Toasty.success(this, getString(R.string.waypoint_import_done, 1),
                                Toast.LENGTH_LONG).show();
                        mapView.getMapManager().n0(
                                point.toLatLngData(),
                                20.0f);
                    } else {
                        Toasty.error(this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                GeoUtility.showFreeLimitDialog(this);
            }
        } else {
            // Every other mode saves the whole list in one call. An empty list still reaches
            // saveAll, and on success the toast reports 0.
            if (controlGeoWaypoint.saveAll(_list)) {
                reloadWaypointLayer();
                // Several waypoints are fitted by the bounds of one MultiGeometry built from all
                // of them. A single waypoint is centred at zoom 20, but only when its geometry is
                // a point.
                if (_list.size()>1) {
                    GeometryVector _geometrys = new GeometryVector();
                    for (GeoWaypoint o : _list) {
                        _geometrys.add(o.toGeometryData());
                    }
                    mapView.getMapManager().j0(
                            new MultiGeometry(_geometrys).getBounds());
                } else if (_list.size()==1) {
                    Geometry geometryData = _list.get(0).toGeometryData();
                    if (geometryData instanceof PointGeometry) {
                        mapView.getMapManager().p0(
                                ((PointGeometry) geometryData).getPos(),
                                20.0f);
                    }
                }
                Toasty.success(this, getString(R.string.waypoint_import_done, _list.size()),
                        Toast.LENGTH_LONG).show();
            } else {
                Toasty.error(this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
            }
        }
        // The sticky event is dropped only after handling. Otherwise EventBus would deliver the
        // same import again to the next sticky subscriber and save it twice.
        eventBus.removeStickyEvent(GeoWaypointBus.class);
    }
    //GeoLocationManager.LocationEventListener
    @Override
    public void onGnssStatusChanged(GnssStatus gnssStatus) {
        // Satellite status is forwarded only while the satellite fab is visible, so the radar is
        // not updated while its button is hidden.
        if (mapView.getRadarController().getFabSatellite().getVisibility() == View.VISIBLE) {
            mapView.getRadarController().onGnssStatusChanged(gnssStatus);
        }
    }

    /**
     * Same visibility rule as the GNSS callback, for the older GpsStatus path.
     */
    @Override
    public void onGpsStatusChanged(int event, GpsStatus gpsStatus) {
        if (mapView.getRadarController().getFabSatellite().getVisibility() == View.VISIBLE) {
            mapView.getRadarController().onGpsStatusChanged(gpsStatus);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The fab becomes enabled only on a fix from the GPS provider. Network fixes still move
        // the location layer but cannot enable the fab. Once enabled, later fixes only stop the
        // progress spinner.
        if (locationFab.isEnabledFab()) {
            if (locationFab.isProgressShownFab()) {
                locationFab.setIndeterminateFab(false);
            }
        } else {
            //Để đảm bảo rằng không có sự nhầm lẫn từ định vị Wifi
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                locationFab.setIndeterminateFab(false);
                locationFab.setImageDrawableFab(gpsIcon2);
                locationFab.setEnabledFab(true);
            }
        }
        locationLayer.onUpdateNewLocation(location);
        // The layer is made visible again on the next fix unless the map is set to hide the
        // location.
        if (!locationLayer.isVisible()) {
            if (!mapView.isHideLocation()) {
                locationLayer.setVisible(true);
            }
        }
        //Tự động di chuyển vị trí của người sử dụng
        if (mapView.isAutoMove()) {
            // Auto-move follows the user only while the location layer is visible, so a hidden
            // position never pans the map.
            if (locationLayer.isVisible()) {
                mapView.getMapManager().L(location);
            }
        }
        mapView.getRadarController().onLocationChanged(location);
        mapView.getCoordinateController().onLocationChanged(location);
    }

    @Override
    public void onLocationError() {
        //Ẩn lớp định vị khi lỗi dịch vụ định vị
        if (locationLayer.isVisible()) {
            locationLayer.setVisible(false);
        }
        locationFab.setIndeterminateFab(false);
        if (locationFab.isEnabledFab()) {
            locationFab.setImageDrawableFab(crosshairsIcon);
            locationFab.setEnabledFab(false);
        }
        // A missing fine-location permission is handled by asking for it. Location restarts only
        // when it is granted. When the permission is already held, the failure comes from the
        // service and is only reported.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            TedPermission.with(this)
                    .setDeniedMessage(getString(R.string.DeniedMessage))
                    .setDeniedCloseButtonText(getString(R.string.DeniedCloseButtonText))
                    .setRationaleMessage(getString(R.string.RationaleMessage))
                    .setRationaleConfirmText(getString(R.string.RationaleConfirmText))
                    .setGotoSettingButtonText(getString(R.string.GotoSettingButtonText))
                    .setGotoSettingButton(true)
                    .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
                    .setPermissionListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            locationManager.start();
                        }

                        // Denial does nothing further. The layer and the fab stay in the error
                        // state set above.
                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                        }
                    }).check();
        } else {
            Toasty.error(this, getString(R.string.LocationServiceError), Toast.LENGTH_LONG).show();
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onLocationServiceBus(LocationServiceBus bus) {
        // The icon is created on first use and reused by every later alert.
        if (gpsIcon==null) {
            gpsIcon = IcDraw.IcSizeDpWhite(CommunityMaterial.Icon.cmd_crosshairs_gps,48);
        }
        if (bus.getLocationMode() == 1) {
            //Chế độ đầy đủ
            locationFab.setIndeterminateFab(true);
            // No previous state means this is the first report since the receiver started. The
            // "enabled" alert is kept for real changes.
            if (locationChangeReceiver.getLocationServiceBusLast()!=null) {
                new AtNotifyCustom(this)
                        .AtBuilder(R.string.alert_title, R.string.LocationServiceEnabled,
                                R.color.alert_success, 3000L)
                        .setIcon(gpsIcon)
                        .setProgressColorRes(R.color.white)
                        .show();
            }
        } else if (bus.getLocationMode() == 2) {
            //Chỉ kích hoạt chế độ tiết kiệm pin
            locationFab.setIndeterminateFab(true);
            // Mode 2 always alerts, with a shortcut to the location source settings, whether or
            // not the state changed.
            new AtNotifyCustom(this)
                    .AtBuilder(R.string.alert_title,
                            R.string.LocationServiceEnabledOnlySaveBatteryMode,
                            R.color.alert_warning, 6000L)
                    .addButton(getString(R.string.btn_cancel).toUpperCase(),R.style.AlertButton, v -> {
                        Alerter.hide();
                    })
                    .addButton(getString(R.string.btn_setting).toUpperCase(),R.style.AlertButton, v -> {
                        Alerter.hide();
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    })
                    .setIcon(gpsIcon)
                    .show();
        } else {
            // Any other mode means location is off. The layer is hidden and the fab is reset to
            // the crosshairs icon only if it was enabled, so the reset runs once.
            if (locationLayer.isVisible()) {
                locationLayer.setVisible(false);
            }
            if (locationFab.isEnabledFab()) {
                locationFab.setEnabledFab(false);
                locationFab.setIndeterminateFab(false);
                locationFab.setImageDrawableFab(crosshairsIcon);
            }
            new AtNotifyCustom(this)
                    .AtBuilder(R.string.alert_title, R.string.LocationServiceDisabled,
                            R.color.alert_warning, 6000L)
                    .addButton(getString(R.string.btn_cancel).toUpperCase(),R.style.AlertButton, v -> {
                        Alerter.hide();
                    })
                    .addButton(getString(R.string.btn_setting).toUpperCase(),R.style.AlertButton, v -> {
                        Alerter.hide();
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    })
                    .setIcon(gpsIcon)
                    .show();
        }
        // The state is stored only after the checks above, so the mode 1 check still sees the
        // previous value. Because of that, the very first delivery after start-up shows no
        // "enabled" alert.
        locationChangeReceiver.setLocationServiceBusLast(bus);
        eventBus.removeStickyEvent(LocationServiceBus.class);
    }
    //MbtilesLoadTask.MbtilesLoadListener
    @Override
    public void onMbtilesLoadFinished(ArrayList<Pair<Long, MbtilesItem>> result) {
        // The wait dialog is closed on every result, including an empty one.
        onDismissWaitDialogTaskFinished();
        // With no MBTiles loaded, the dialog is closed and the options screen opens at tab index 2
        // instead of showing an empty list.
        if (result.size()==0) {
            mbtilesDialog.dismiss();
            Intent intent = new Intent(this, Activity_Options.class);
            intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX",2);
            startActivity(intent);
        } else {
            // The adapter and its listener are created once. Later loads only replace the item
            // list, so the listener set here stays attached.
            if (mbtilesAdapter==null) {
                mbtilesAdapter = new MbtilesAdapter(result, R.layout.item_mbtiles_layer, R.id.imgMbMove, false, false);
                mbtilesAdapter.setActivity(this);
                mbtilesAdapter.setBadgerTitle(mbtilesBadge);
                mbtilesAdapter.setMbtilesAdapterListener(new MbtilesAdapter.MbtilesAdapterListener() {
                    @Override
                    public void onMbtilesLayerBounds(MapBounds bounds) {
                        mbtilesDialog.dismiss();
                        utils.zoomToBounds(mapView,bounds,1,24,Activity_Main.this);
                    }

                    @Override
                    public void onMbtilesLayerSearch(MbtilesItem item) {
                        mbtilesDialog.dismiss();
                        if (item!=null) {
                            showLayerSearchDialog(item);
                        }
                    }
                });
                mbtilesListView.setAdapter(mbtilesAdapter, true);
            } else {
                mbtilesAdapter.setItemList(result);
            }
        }
    }

    @Override
    public void onMbtilesLoadStarted() {
        onShowWaitDialogTaskStarted();
    }

    /**
     * Opening the menu collapses any expanded overlay, contour or compare panel. Closing it
     * re-expands only the panels that are activated, so panels that were never on stay closed.
     */
    @Override
    public void onMenuToggle(boolean opened) {
        if (opened) {
            //Kiểm tra xem dịch vụ ghi tracklog có đang chạy hay không
            if (utils.isServiceRunning(this, Service_Tracklog.class)) {
                // The first two label colours swap depending on whether the tracklog service is
                // running.
                fabPrimary.setLabelColors(
                        getColor(R.color.material_red_500),
                        getColor(R.color.green_500),
                        getColor(R.color.yellow_500));
            } else {
                fabPrimary.setLabelColors(
                        getColor(R.color.green_500),
                        getColor(R.color.material_red_500),
                        getColor(R.color.yellow_500));
            }
            expandedMenuView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
            if (mapView.getOverlayController().isExpanded()) {
                mapView.getOverlayController().collapse(true);
            }
            if (mapView.getContourController().isExpanded()) {
                mapView.getContourController().collapse(true);
            }
            if (mapView.getCompareController().isExpanded()) {
                mapView.getCompareController().collapse(true);
            }
        } else {
            expandedMenuView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
            if (mapView.getOverlayController().isActivated()) {
                if (!mapView.getOverlayController().isExpanded()) {
                    mapView.getOverlayController().expand(true);
                }
            }
            if (mapView.getContourController().isActivated()) {
                if (!mapView.getContourController().isExpanded()) {
                    mapView.getContourController().expand(true);
                }
            }
            if (mapView.getCompareController().isActivated()) {
                if (!mapView.getCompareController().isExpanded()) {
                    mapView.getCompareController().expand(true);
                }
            }
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onNetworkServiceBus(NetworkServiceBus bus) {
        // The icon is created on first use and reused by every later alert.
        if (wifiIcon ==null) {
            wifiIcon = IcDraw.IcSizeDpWhite(CommunityMaterial.Icon3.cmd_wifi,48);
        }
        boolean showInternetAlert;
        // The first report counts as a change. After that, an alert needs either the connectivity
        // flag or the network type to differ from the last report. For example, switching from
        // Wi-Fi to mobile while online still alerts.
        if (networkChangeReceiver.getNetworkServiceBusLast()==null) {
            showInternetAlert = true;
        } else {
            showInternetAlert = networkChangeReceiver.getNetworkServiceBusLast().isInternetConnected() != bus.isInternetConnected() || networkChangeReceiver.getNetworkServiceBusLast().getNetworkType() != bus.getNetworkType();
        }
        if (showInternetAlert) {
            if (bus.isInternetConnected()) {
                // When connectivity returns, the success alert and checkLicense2 run only when
                // there is a previous report, so start-up while online does neither.
                if (networkChangeReceiver.getNetworkServiceBusLast()!=null) {
                    checkLicense2();
                    new AtNotifyCustom(Activity_Main.this)
                            .AtBuilder(getString(R.string.alert_title), getString(R.string.NetworkServiceEnabled, bus.getNetworkTypeString(), bus.getNetworkTypeString()),
                                    R.color.alert_success, 3000L)
                            .setIcon(wifiIcon)
                            .show();
                }
            } else {
                // The offline warning is skipped while any Alerter banner is already showing, so
                // it does not replace another alert.
                if (!Alerter.isShowing()) {
                    new AtNotifyCustom(Activity_Main.this)
                            .AtBuilder(R.string.alert_title, R.string.NetworkServiceDisabled,
                                    R.color.alert_warning, 6000L)
                            .addButton(getString(R.string.btn_cancel).toUpperCase(),R.style.AlertButton, v -> {
                                Alerter.hide();
                            })
                            .addButton(getString(R.string.btn_setting).toUpperCase(),R.style.AlertButton, v -> {
                                Alerter.hide();
                                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                startActivity(intent);
                            })
                            .setIcon(wifiIcon)
                            .show();
                }
            }
        }
        // The stored report is updated only after the comparison above, which needs the earlier
        // value.
        networkChangeReceiver.setNetworkServiceBusLast(bus);
        eventBus.removeStickyEvent(NetworkServiceBus.class);
    }

    /**
     * Each target is checked for null or visibility first, so a compass reading that arrives
     * before a view or layer is assigned is ignored for that target.
     */
    @Override
    public void onNewSmoothedDegreesToNorth(float degrees) {
        if (compassIcon!=null && compassIcon.getVisibility() == View.VISIBLE) {
            compassIcon.setRotation(degrees);
        }
        if (locationLayer!=null && locationLayer.isVisible()) {
            locationLayer.onUpdatedNewRotationView(degrees);
        }
        if (mapView!=null) {
            if (mapView.isAutoRotate()) {
                mapView.setMapRotation(degrees, 0.2f);
            }
        }
    }

    /**
     * Shake detection is stopped for this listener, and all three map views are paused together.
     */
    @Override
    public void onPause() {
        super.onPause();
        sensey.stopShakeDetection(this);
        mapView.getMapManager().J();
        mapView.onPause();
        auxMapView.onPause();
        mapViewAlt.onPause();
    }


}
