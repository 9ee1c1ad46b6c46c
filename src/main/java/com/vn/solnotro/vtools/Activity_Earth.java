/*
 * Lets the user pick a map area, satellite type, date range and cloud limit, then asks a server
 * for matching satellite scenes and lets the user accept the returned list. onCreate builds the
 * views, then onMapViewInit sets up the map, base layer, location layer and geocoder layer, and
 * onSheetSearchLocate builds the search sheet. The query runs as onClick, then queryImages, which
 * encrypts the order, then requestSatelliteImages, whose response is decrypted into the image
 * adapter. Location updates come from GeoLocationManager through onLocationChanged and
 * onLocationError and drive the location button. Place search and reverse geocoding run as
 * AsyncTasks that report back through the listener methods and show a popup on the geocoder layer.
 */
package com.vn.solnotro.vtools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANConstants;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.carto.core.MapPos;
import com.carto.geometry.GeoJSONGeometryWriter;
import com.carto.geometry.Geometry;
import com.carto.layers.RasterTileLayer;
import com.carto.layers.TileLayer;
import com.carto.layers.VectorElementEventListener;
import com.carto.ui.ClickType;
import com.carto.ui.MapClickInfo;
import com.carto.ui.MapEventListener;
import com.carto.ui.VectorElementClickInfo;
import com.carto.vectorelements.BalloonPopup;
import com.carto.vectorelements.VectorElement;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Fragment.Dialog.CoordinateConvert;
import com.vn.solnotro.vtools.Layer.Basemap.Bing;
import com.vn.solnotro.vtools.Layer.Basemap.Esri;
import com.vn.solnotro.vtools.Layer.Basemap.Google;
import com.vn.solnotro.vtools.Layer.Basemap.Osm;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderAddressAdapter;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderAddressItem;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Location.LocationDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Location.LocationVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Satellite.SatelliteImage;
import com.vn.solnotro.vtools.Layer.Satellite.SatelliteImageAdapter;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.Custom.DateOnlyView;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;
import com.vn.solnotro.vtools.Utility.Custom.FabProgressView;
import com.vn.solnotro.vtools.Utility.Custom.Scroller.RecyclerFastScroller;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.dialogs.ClientSidCrypto;
import com.vn.solnotro.vtools.Utility.task.GeocodeTask;
import com.vn.solnotro.vtools.Utility.task.GeocoderSearchTask;
import com.vn.solnotro.vtools.Utility.task.ReverseGeocodeTask;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Earth extends AppCompatActivity implements View.OnClickListener, GeoLocationManager.LocationEventListener, PermissionListener, GeocoderSearchTask.AddressSearchListener, GeocodeTask.AddressCallback {
    /**
     * Started in onResume and in onPermissionGranted, and stopped in onPause; its fixes arrive in
     * onLocationChanged.
     */
    private GeoLocationManager locationManager;
    /**
     * Stays hidden until the first fix arrives; the location button only moves the map while this
     * layer is visible.
     */
    private LocationVectorLayerCustom locationLayer;

    private AppCompatSpinner spnSatType, spnCloudFilter;
    private DateOnlyView dovFromDate;
    private DateOnlyView dovToDate;
    private MapViewCustom mapView;
    private AppCompatTextView txtAreaCalculate, txtZoomLevel;
    /**
     * expandSelectBound holds the query form and expandImageList the result list; onBackPressed
     * collapses them in that order before it finishes.
     */
    private ExpandableLayout expandSelectBound, expandImageList;

    /**
     * Disabled with the crosshair icon until a "gps" fix arrives; it is then enabled with gpsIcon,
     * and onLocationError turns it back.
     */
    private FabProgressView fabSatelliteLocation;
    private IconicsDrawable crosshairIcon, gpsIcon;

    /**
     * Needed before onMapViewInit, which reads the zoom bias and fonts from it, so it is created
     * early in onCreate.
     */
    private GeoUtility utils;

    /**
     * Replaced on every request by onShowWaitDialogTaskStarted; it stays null until the first
     * request.
     */
    private DialogProgressView waitDialog;

    /**
     * Filled only by a successful server response; its list is what the done button publishes.
     */
    private SatelliteImageAdapter imageAdapter;
    private BadgerView badgeCount, badgeLastScenes;
    private AppCompatImageView imgLastScenes;

    private IcDrawableCustom iconFactory;

    /**
     * Created on the first coordinate search and reused after that, so its listener is set once.
     */
    private CoordinateConvert coordinateDialog;

    private BottomSheetDialog bsdSearch;
    private AppCompatEditText txtSearchBox;
    private RecyclerView lvSearchResult;

    private GeocoderVectorLayerCustom geocoderLayer;
    /**
     * Its source projection is the map's base projection, so map geometry is written as GeoJSON
     * from map coordinates.
     */
    private GeoJSONGeometryWriter geoJsonWriter;
    /**
     * Edition code read from ClientSidCrypto.getEdition() in onCreate; a value of -1 makes the
     * query button show the free-limit dialog instead of querying.
     */
    private int status;
    /**
     * Tag set on the image request so that closing the wait dialog can cancel that request through
     * AndroidNetworking.forceCancel.
     */
    private final String requestTag = "REQUEST_IMAGE_TAG";
    /**
     * Queries run only when the map zoom is above this value; onMapMoved and the popup click
     * listener use the same threshold of 11 as a literal.
     */
    private final int zoomLimit = 11;
    /**
     * Password passed to ClientSidCrypto both to encrypt the outgoing order and to decrypt the
     * server's package, so both sides depend on the same value.
     */
    private static final String ENCRYPT_PASSWORD = "YOUR_ENCRYPTION_KEY";

    @Override
    public void onGnssStatusChanged(GnssStatus gnssStatus) {

    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; each case below handles one toolbar icon, panel or
        // button.
        switch (view.getId()) {
            case R.id.fabSatLocation:
                if (mapView != null) {
                    // The layer becomes visible only after a fix, so before the first fix this
                    // click does nothing. Carto durations are in seconds: focus moves over 1.2 s
                    // and zoom to level 16 over 2.2 s.
                    if (locationLayer.isVisible()) {
                        MapPos mapPos = locationLayer.getFocusLocation();
                        if (mapPos != null) {
                            mapView.setFocusPos(mapPos, 1.2f);
                            mapView.setZoom(16.0f, 2.2f);
                        }
                    }
                }
                break;
            case R.id.imgBack:
                finish();
                break;
            case R.id.itemSelectBound:
                // Opens the query form only for a valid date range. If the location button is
                // still disabled, it shows indeterminate progress while it waits for a GPS fix.
                if (isDateRangeValid()) {
                    expandSelectBound.setExpanded(true);
                    if (!fabSatelliteLocation.isEnabledFab()) {
                        fabSatelliteLocation.setIndeterminateFab(true);
                    }
                } else {
                    Toasty.warning(this, getString(R.string.earth_date_invalid_msg), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.imgSatCancel:
                expandSelectBound.setExpanded(false);
                break;
            case R.id.imgSatQuery:
                // An edition of -1 never reaches the server.
                if (status == -1) {
                    GeoUtility.showFreeLimitDialog(this);
                } else {
                    queryImages();
                }
                break;
            case R.id.imgSatLocate:
                // Action sheet with two entries: id "1" opens the place search sheet and id "2"
                // opens the coordinate dialog.
                new AsDialogCustom(this)
                        .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                        .setCancelable(true).setCanceledOnTouchOutside(true)
                        .addSheetItem("1", R.string.search_geocoder_option, R.color.accent)
                        .addSheetItem("2", R.string.search_coordinate_option, R.color.material_aqua_500)
                        .setListener((sheet, position) -> {
                            switch (sheet.getId()) {
                                case "1":
                                    bsdSearch.show();
                                    break;
                                case "2":
                                    onCoordinateFind();
                                    break;
                            }
                        }).show();
                break;
            case R.id.imgLastScenes:
                expandImageList.setExpanded(true);
                break;
            case R.id.imgDiscard:
                expandImageList.setExpanded(false);
                break;
            case R.id.imgDone:
                // Publishes the adapter's current list through the static
                // GeoUtility.satelliteImages field and sets AppPreferences.satelliteImagesChanged
                // before finishing, so the list is passed on through shared static state rather
                // than an activity result.
                GeoUtility.satelliteImages = imageAdapter.getSatelliteImageArrayList();
                AppPreferences.satelliteImagesChanged = true;
                finish();
                break;
            default:
                break;
        }
    }

    private void onCoordinateFind() {
        if (coordinateDialog == null) {
            coordinateDialog = new CoordinateConvert();
            coordinateDialog.setCoordinateConvertListener((latLng, projItem) -> {
                // Below zoom 12 the map also zooms to 12, and otherwise it keeps the current zoom.
                // For example, at zoom 9 it moves and zooms to 12, while at zoom 15 it only moves.
                if (mapView.getZoom() < 12.0f) {
                    mapView.getMapManager().moveToLatLngWithZoom(latLng, 12.0f);
                } else {
                    mapView.getMapManager().moveToLatLng(latLng);
                }
                // The popup is added 2000 ms later, after the move has been issued. It is placed
                // at the chosen point in map projection and shows the formatted coordinates.
                mapView.postDelayed(() -> geocoderLayer.showPopup(mapView.getProjectionBase().fromLatLong(latLng.getLat(), latLng.getLng()), getString(R.string.geocoder_picker).toUpperCase(), latLng.toFormatPopup()), 2000);
            });
        }
        coordinateDialog.show(getSupportFragmentManager(), CoordinateConvert.class.getSimpleName());
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only fixes from the "gps" provider enable the location button and stop its progress;
        // fixes from other providers still move the marker below.
        if (location.getProvider().equals("gps")) {
            fabSatelliteLocation.setIndeterminateFab(false);
            if (!fabSatelliteLocation.isEnabledFab()) {
                fabSatelliteLocation.setImageDrawableFab(gpsIcon);
                fabSatelliteLocation.setEnabledFab(true);
            }
            if (fabSatelliteLocation.isProgressShownFab()) {
                fabSatelliteLocation.setIndeterminateFab(false);
            }
        }
        // Every fix updates the layer and makes it visible, and that visibility is what onClick
        // checks for the location button.
        locationLayer.onUpdateNewLocation(location);
        if (!locationLayer.isVisible()) {
            locationLayer.setVisible(true);
        }
    }

    @Override
    public void onLocationError() {
        // Puts the location state back to its start: layer hidden, button disabled with the
        // crosshair icon, and no progress.
        if (locationLayer.isVisible()) {
            locationLayer.setVisible(false);
        }
        fabSatelliteLocation.setIndeterminateFab(false);
        if (fabSatelliteLocation.isEnabledFab()) {
            fabSatelliteLocation.setImageDrawableFab(crosshairIcon);
            fabSatelliteLocation.setEnabledFab(false);
        }
        // With false, a missing permission is requested again, and if the permission is already
        // granted an error toast is shown.
        onCheckPermission(false);
    }

    @Override
    public void onLocationDisabled() {

    }

    @Override
    public void onLocationEnabled() {

    }

    @Override
    public void onGpsStatusChanged(int i, GpsStatus gpsStatus) {

    }

    @Override
    public void onBackPressed() {
        // Back first collapses the query form, then the result list, and closes the activity only
        // when both are collapsed.
        if (expandSelectBound.isExpanded()) {
            expandSelectBound.setExpanded(false);
        } else if (expandImageList.isExpanded()) {
            expandImageList.setExpanded(false);
        } else {
            finish();
        }
    }

    @Override
    public void onPermissionGranted() {
        // Permission granted through the TedPermission flow starts location updates at once,
        // without waiting for onResume.
        locationManager.start();
    }

    @Override
    public void onPermissionDenied(List<String> deniedPermissions) {

    }

    private void onCheckPermission(boolean shouldShowError) {
        // If fine location is missing, it runs the TedPermission request, whose result comes back
        // through onPermissionGranted or onPermissionDenied. If the permission is held, the toast
        // appears only when the argument is false: onMapViewInit passes true and so stays silent,
        // and onLocationError passes false.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            TedPermission.with(this).setPermissionListener(this).setDeniedMessage(getString(R.string.DeniedMessage))
                    .setDeniedCloseButtonText(getString(R.string.DeniedCloseButtonText))
                    .setRationaleMessage(getString(R.string.RationaleMessage))
                    .setRationaleConfirmText(getString(R.string.RationaleConfirmText))
                    .setGotoSettingButtonText(getString(R.string.GotoSettingButtonText))
                    .setGotoSettingButton(true).setPermissions("android.permission.ACCESS_FINE_LOCATION").check();
        } else if (!shouldShowError) {
            Toasty.error(this, getString(R.string.LocationServiceError), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earth);
        // Edition is read before any view is built; onClick checks it on every query.
        status = ClientSidCrypto.getEdition();
        iconFactory = new IcDrawableCustom(this);
        crosshairIcon = iconFactory.IcSizeDp(CommunityMaterial.Icon.cmd_crosshairs, R.color.secondary_text,20);
        gpsIcon = iconFactory.IcSizeDpBlue(CommunityMaterial.Icon.cmd_crosshairs_gps, 20);
        utils = new GeoUtility();
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(findViewById(R.id.rootView));
        // Created before onMapViewInit, because the permission check there can call
        // onPermissionGranted, which starts this manager.
        locationManager = new GeoLocationManager(this, this);

        AppCompatImageView imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(this);
        imgBack.setImageDrawable(iconFactory.IcActionBarWhite(GoogleMaterial.Icon.gmd_arrow_back));
        TooltipCompat.setTooltipText(imgBack, getString(R.string.tooltip_back));

        imgLastScenes = findViewById(R.id.imgLastScenes);
        imgLastScenes.setOnClickListener(this);
        imgLastScenes.setImageDrawable(iconFactory.IcActionBarWhite(CommunityMaterial.Icon2.cmd_image_search_outline));
        TooltipCompat.setTooltipText(imgLastScenes, getString(R.string.earth_image_request_success, 0));

        badgeLastScenes = utils.createBadge(this, imgLastScenes);
        badgeLastScenes.hide(false);
        // Hidden until the first successful response, which shows the icon and sets the badge
        // count.
        imgLastScenes.setVisibility(View.GONE);

        AppCompatImageView imgDiscard = findViewById(R.id.imgDiscard);
        imgDiscard.setOnClickListener(this);
        imgDiscard.setImageDrawable(iconFactory.IcActionBarWhite(GoogleMaterial.Icon.gmd_close));
        TooltipCompat.setTooltipText(imgDiscard, getString(R.string.tooltip_back));

        AppCompatImageView imgDone = findViewById(R.id.imgDone);
        imgDone.setOnClickListener(this);
        imgDone.setImageDrawable(iconFactory.IcActionBarWhite(GoogleMaterial.Icon.gmd_done));
        TooltipCompat.setTooltipText(imgDone, getString(R.string.tooltip_accept));

        AppCompatImageView imgSelectBound = findViewById(R.id.imgSelectBound);
        imgSelectBound.setImageDrawable(iconFactory.IcActionBar(CommunityMaterial.Icon3.cmd_select_drag, R.color.material_aqua_500));

        fabSatelliteLocation = findViewById(R.id.fabSatLocation);
        fabSatelliteLocation.setOnClickListenerFab(this);
        fabSatelliteLocation.setEnabledFab(false);
        fabSatelliteLocation.setIndeterminateFab(false);
        fabSatelliteLocation.setImageDrawableFab(crosshairIcon);
        // The manager receives the button itself, so it can change the button outside this class
        // as well.
        locationManager.setFabLocation(fabSatelliteLocation);
        FloatingActionButton fabZoomIn = findViewById(R.id.fabSatZoomIn);
        fabZoomIn.setImageDrawable(iconFactory.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_magnify_plus_outline, 21));
        fabZoomIn.setOnClickListener(view -> mapView.getMapManager().zoomIn());
        FloatingActionButton fabZoomOut = findViewById(R.id.fabSatZoomOut);
        fabZoomOut.setImageDrawable(iconFactory.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_magnify_minus_outline, 21));
        fabZoomOut.setOnClickListener(view -> mapView.getMapManager().zoomOut());
        // The zoom buttons are shown or hidden from the stored preference, which defaults to
        // shown.
        boolean showZoomControl = PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_ZOOM_CONTROL", true);
        if (showZoomControl) {
            fabZoomIn.setVisibility(View.VISIBLE);
            fabZoomOut.setVisibility(View.VISIBLE);
        } else {
            fabZoomIn.setVisibility(View.GONE);
            fabZoomOut.setVisibility(View.GONE);
        }

        AppCompatImageView imgSatCancel = findViewById(R.id.imgSatCancel);
        imgSatCancel.setOnClickListener(this);
        imgSatCancel.setImageDrawable(iconFactory.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));
        AppCompatImageView imgSatQuery = findViewById(R.id.imgSatQuery);
        imgSatQuery.setOnClickListener(this);
        imgSatQuery.setImageDrawable(iconFactory.IcActionBarWhite(GoogleMaterial.Icon.gmd_search));
        AppCompatImageView imgSatLocate = findViewById(R.id.imgSatLocate);
        imgSatLocate.setOnClickListener(this);
        imgSatLocate.setImageDrawable(iconFactory.IcActionBarWhite(CommunityMaterial.Icon3.cmd_map_search_outline));

        View itemSelectBound = findViewById(R.id.itemSelectBound);
        itemSelectBound.setOnClickListener(this);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(itemSelectBound);

        txtAreaCalculate = findViewById(R.id.txtAreaCalculate);

        txtZoomLevel = findViewById(R.id.txtZoomLevel);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(txtZoomLevel);

        expandSelectBound = findViewById(R.id.expandSelectBound);
        // The null click listener is set on both panels, and both start collapsed without
        // animation.
        expandSelectBound.setOnClickListener(null);
        expandSelectBound.setExpanded(false, false);

        expandImageList = findViewById(R.id.expandImageList);
        expandImageList.setOnClickListener(null);
        expandImageList.setExpanded(false, false);

        ArrayList<SatelliteType> satelliteTypeArrayList = new ArrayList<>();
        // The list order matters: SatelliteTypeAdapter gives position 0 the sat_s2 icon and every
        // other position sat_l8.
        satelliteTypeArrayList.add(new SatelliteType(getString(R.string.earth_sat_type_sentinel2), getString(R.string.earth_sat_type_sentinel2_name), getString(R.string.earth_sat_type_sentinel2_desc)));
        satelliteTypeArrayList.add(new SatelliteType(getString(R.string.earth_sat_type_landsat8), getString(R.string.earth_sat_type_landsat8_name), getString(R.string.earth_sat_type_landsat8_desc)));

        spnSatType = findViewById(R.id.spnSelectSatType);
        spnSatType.setAdapter(new SatelliteTypeAdapter(this, satelliteTypeArrayList));

        // Ten entries; their positions become percentages in getCloudPercent, so this order must
        // match that mapping.
        ArrayList<String> cloudFilter = new ArrayList<>();
        cloudFilter.add(getString(R.string.earth_cloudy_percent_0));
        cloudFilter.add(getString(R.string.earth_cloudy_percent_1));
        cloudFilter.add(getString(R.string.earth_cloudy_percent_2));
        cloudFilter.add(getString(R.string.earth_cloudy_percent_3));
        cloudFilter.add(getString(R.string.earth_cloudy_percent_4));
        cloudFilter.add(getString(R.string.earth_cloudy_percent_5));
        cloudFilter.add(getString(R.string.earth_cloudy_percent_6));
        cloudFilter.add(getString(R.string.earth_cloudy_percent_7));
        cloudFilter.add(getString(R.string.earth_cloudy_percent_8));
        cloudFilter.add(getString(R.string.earth_cloudy_percent_9));
        spnCloudFilter = findViewById(R.id.spnCloudFilter);
        spnCloudFilter.setAdapter(new CloudFilterAdapter(this, cloudFilter));

        dovFromDate = findViewById(R.id.dovFromDate);
        dovFromDate.setActivity(this);

        dovToDate = findViewById(R.id.dovToDate);
        dovToDate.setActivity(this);

        // Default range is the 30 days up to now. For example, if today is the 31st, the range
        // runs from the 1st to the 31st, which passes isDateRangeValid.
        Calendar calendar = Calendar.getInstance();
        dovToDate.setDateValue(calendar.getTime());
        calendar.add(Calendar.DATE, -30);
        dovFromDate.setDateValue(calendar.getTime());
        // Runs after the form views exist and before the result list and search sheet are built.
        onMapViewInit();

        imageAdapter = new SatelliteImageAdapter(this, new ArrayList<>(), false);
        RecyclerView lvImage = findViewById(R.id.lvImageResult);
        lvImage.setLayoutManager(new LinearLayoutManager(this));
        lvImage.setAdapter(imageAdapter);
        badgeCount = findViewById(R.id.badgerSatelliteSceneCount);
        Typeface typeface = utils.getFontsUtil().getTypefaceRobotoCondensedBold(this);
        badgeCount.setTypeface(typeface);

        // Needs iconFactory and utils, both set above.
        onSheetSearchLocate();
    }

    private void onMapViewInit() {
        mapView = findViewById(R.id.mapViewSelectBound);
        // Spherical mode defaults to on, and the last saved map state is restored before layers
        // are added.
        boolean isSphericalMode = PreferencesManager.getBoolean("KEY_PREFERENCES_ENABLE_SPHERICAL_MODE", true);
        mapView.setSphericalMode(isSphericalMode);
        mapView.setMapEventListener(new Activity_Earth.MapClickListener());
        mapView.getMapManager().restoreMapState();
        geoJsonWriter = new GeoJSONGeometryWriter();
        geoJsonWriter.setSourceProjection(mapView.getProjectionBase());
        // Stored base type 0 to 7 picks a provider layer; any other value falls back to the same
        // layer as 0.
        int baseType = PreferencesManager.getInt("KEY_MAP_BASE_TYPE", 0);
        TileLayer baseLayer;
        if (baseType == 0) {
            baseLayer = new Google().getGoogleRasterHybirdTileLayer();
        } else if (baseType == 1) {
            baseLayer = new Google().getGoogleRasterSatelliteTileLayer();
        } else if (baseType == 2) {
            baseLayer = new Google().getGoogleRasterTerrainTileLayer();
        } else if (baseType == 3) {
            baseLayer = new Google().getGoogleRasterRoadsTileLayer();
        } else if (baseType == 4) {
            baseLayer = new Bing().getBingRasterSatelliteTileLayer();
        } else if (baseType == 5) {
            baseLayer = new Esri().getEsriRasterSatelliteTileLayer();
        } else if (baseType == 6) {
            baseLayer = new Osm().getOsmRasterStandardTileLayer();
        } else if (baseType == 7) {
            baseLayer = new Osm().getOsmRasterHumanitarianTileLayer();
        } else {
            baseLayer = new Google().getGoogleRasterHybirdTileLayer();
        }

        // Only raster tile layers get the zoom bias from utils.getZoomLevel.
        if (baseLayer instanceof RasterTileLayer) {
            baseLayer.setZoomLevelBias(utils.getZoomLevel(mapView));
        }

        mapView.initBaseLayer(baseLayer);

        LocationDataSourceCustom locationDataSource = new LocationDataSourceCustom(mapView);
        locationLayer = new LocationVectorLayerCustom(locationDataSource);
        // The marker view and distance circle are turned off, so the layer shows only its
        // remaining location graphics.
        locationLayer.setMarkerLocationViewVisible(false);
        locationLayer.setCircleLocationDistanceVisible(false);
        mapView.addLocationLayer(locationLayer);

        geocoderLayer = new GeocoderVectorLayerCustom(new GeocoderDataSourceCustom(mapView));
        // Clicks on popups are handled by VectorClickListener, which recenters the map on the
        // popup.
        geocoderLayer.setVectorElementEventListener(new Activity_Earth.VectorClickListener());
        mapView.addGeocoderLayer(geocoderLayer);

        // Passing true means that when the permission is already held, no toast is shown; a
        // missing permission is still requested.
        onCheckPermission(true);
    }

    private void onSheetSearchLocate() {
        View view = View.inflate(this, R.layout.bs_search_locate, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        txtSearchBox = view.findViewById(R.id.txtSearchBox);
        // Only the IME search action with non-null text starts a search. The trimmed text goes to
        // GeocoderSearchTask on the thread pool, and results return in onAddressSearchFinished.
        txtSearchBox.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH && txtSearchBox.getText() != null) {
                new GeocoderSearchTask(this, txtSearchBox.getText().toString().trim(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                handled = true;
            }
            return handled;
        });
        AppCompatImageView imgSearchClose = view.findViewById(R.id.imgSearchClose);
        imgSearchClose.setImageDrawable(iconFactory.IcActionBarBlue(GoogleMaterial.Icon.gmd_arrow_back));
        imgSearchClose.setOnClickListener(v -> bsdSearch.dismiss());
        AppCompatImageView imgSearchClear = view.findViewById(R.id.imgSearchClear);
        imgSearchClear.setImageDrawable(iconFactory.IcActionBar(GoogleMaterial.Icon.gmd_close, R.color.divider));
        // Clear button first empties a non-empty box; pressing it when the box is empty closes the
        // sheet.
        imgSearchClear.setOnClickListener(v -> {
            if (txtSearchBox != null && txtSearchBox.getText() != null && txtSearchBox.getText().length() != 0) {
                txtSearchBox.setText("");
            } else {
                bsdSearch.dismiss();
            }
        });
        lvSearchResult = view.findViewById(R.id.lvSearchResult);
        lvSearchResult.setNestedScrollingEnabled(true);
        lvSearchResult.setLayoutManager(new LinearLayoutManager(this));
        RecyclerFastScroller fastScroller = view.findViewById(R.id.fastScroller);
        utils.setupRecyclerScroll(lvSearchResult, true, fastScroller);
        bsdSearch = new BottomSheetDialog(this);
        bsdSearch.setContentView(view);
        // On show, an empty box gets focus and the keyboard after 600 ms; in every case the cursor
        // is moved to the end of the text.
        bsdSearch.setOnShowListener(dialogInterface -> {
            if (txtSearchBox != null && txtSearchBox.getText() != null) {
                if (txtSearchBox.getText().length() == 0) {
                    txtSearchBox.postDelayed(() -> {
                        txtSearchBox.requestFocus();
                        utils.getKeyboardUtil().show(this, txtSearchBox);
                    }, 600);
                }
                txtSearchBox.setSelection(txtSearchBox.getText().length());
            }
        });
        // Called after setContentView, because the view's parent only exists once the sheet holds
        // it.
        utils.expandBottomSheet(view.getParent());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume: the map and location updates pause together and resume together.
        mapView.onPause();
        locationManager.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        locationManager.start();
    }

    @Override
    public void onAddressFindFinished(@Nullable String formattedAddress, @Nullable LatLng latLng) {
        // Nothing happens unless both address and position arrived. The map zooms to 12 and the
        // popup shows the address wrapped at width 30, 2000 ms later.
        if (formattedAddress != null && latLng != null) {
            mapView.getMapManager().moveToLatLngWithZoom(latLng, 12.0f);
            mapView.postDelayed(() -> geocoderLayer.showPopup(mapView.getProjectionBase().fromLatLong(latLng.getLat(), latLng.getLng()), getString(R.string.geocoder_place).toUpperCase(), utils.getWordUtil().wrap(formattedAddress, 30)), 2000);
        }
    }

    @Override
    public void onAddressSearchFinished(ArrayList<GeocoderAddressItem> geocoderAddressItemArrayList) {
        // Each search replaces the adapter and its list. Choosing an item closes the sheet and
        // geocodes its location id, and the result arrives in onAddressFindFinished.
        GeocoderAddressAdapter addressAdapter = new GeocoderAddressAdapter(this, geocoderAddressItemArrayList);
        addressAdapter.setGeocoderAddressListener(item -> {
            bsdSearch.dismiss();
            new GeocodeTask(this, item.getLocationId(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
        lvSearchResult.setAdapter(addressAdapter);
    }

    /**
     * Handles clicks on geocoder popups. It returns true for every click type, so the event is
     * always consumed here.
     */
    private class VectorClickListener extends VectorElementEventListener {
        @Override
        public boolean onVectorElementClicked(VectorElementClickInfo vectorElementClickInfo) {
            if (vectorElementClickInfo.getClickType() == ClickType.CLICK_TYPE_SINGLE) {
                VectorElement vectorElement = vectorElementClickInfo.getVectorElement();
                if (vectorElement instanceof BalloonPopup) {
                    // At zoom 11 or below it recenters and zooms to 12; above 11 it only
                    // recenters, keeping the zoom.
                    if (mapView.getZoom() <= 11f) {
                        mapView.getMapManager().moveToPosWithZoom(vectorElement.getBounds().getCenter(), 12.0f);
                    } else {
                        mapView.getMapManager().moveToPos(vectorElement.getBounds().getCenter());
                    }
                }
            }
            return true;
        }
    }

    /**
     * Map clicks and moves. A single click with a popup showing clears it, a long click
     * reverse-geocodes the spot, and other clicks do nothing.
     */
    private class MapClickListener extends MapEventListener {
        @Override
        public void onMapClicked(MapClickInfo mapClickInfo) {
            if (mapClickInfo.getClickType() == ClickType.CLICK_TYPE_SINGLE && geocoderLayer.isShowing()) {
                geocoderLayer.clearElementPopup();
            } else if (mapClickInfo.getClickType() == ClickType.CLICK_TYPE_LONG) {
                MapPos mapPos = mapClickInfo.getClickPos();
                // Reverse geocoding receives the zoom truncated to an int and the click position
                // as a LatLng. With no position in the result nothing is shown; with no address
                // the popup shows coordinates.
                mapView.post(() -> new ReverseGeocodeTask(Activity_Earth.this, (int) mapView.getZoom(), new LatLng(mapView.getProjectionBase(), mapPos), (formattedAddress, latLng) -> {
                    if (latLng != null) {
                        MapPos mapPos1 = mapView.getProjectionBase().fromLatLong(latLng.getLat(), latLng.getLng());
                        if (formattedAddress != null) {
                            geocoderLayer.showPopup(mapPos1, getString(R.string.geocoder_place).toUpperCase(), utils.getWordUtil().wrap(formattedAddress, 30));
                        } else {
                            geocoderLayer.showPopup(mapPos1, getString(R.string.geocoder_picker).toUpperCase(), latLng.toFormatPopup());
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
            }
        }

        @Override
        public void onMapMoved() {
            // Posted through mapView so the text views change on the UI thread. The distance label
            // is visible exactly while zoom is 11 or below, which is where queryImages refuses to
            // query.
            mapView.post(() -> {
                txtZoomLevel.setText(utils.formatAltitude(mapView.getZoom()));
                if (mapView.getZoom() > 11) {
                    txtAreaCalculate.setVisibility(View.GONE);
                } else {
                    txtAreaCalculate.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void requestSatelliteImages(JSONObject postData, String boundsPoly) {
        // With no network, only a warning is shown and no request or wait dialog starts.
        if (!utils.getNetworkUtils().isConnected(this)) {
            Toasty.warning(this, getString(R.string.earth_network_not_connected_msg), Toast.LENGTH_LONG).show();
        } else {
            // The wait dialog must exist before the request, because closing it cancels the
            // request by requestTag.
            onShowWaitDialogTaskStarted();
            AndroidNetworking.post(getString(R.string.server_url) + getString(R.string.link_earth)).addJSONObjectBody(postData).setPriority(Priority.HIGH).setTag(requestTag).build().getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onError(ANError anError) {
                    onDismissWaitDialogTaskFinished();
                    // Any failure other than a cancel from the wait dialog is shown as a server or
                    // connection error.
                    if (!ANConstants.REQUEST_CANCELLED_ERROR.equals(anError.getErrorDetail())) {
                        Toasty.error(Activity_Earth.this, getString(R.string.earth_server_connect_error_msg), Toast.LENGTH_LONG).show();
                    } else {
                        Toasty.warning(Activity_Earth.this, getString(R.string.earth_request_connection_cancel_msg), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onResponse(JSONObject response) {
                    // Error handling: a missing INFO_PACKAGE, a missing "process" or "image_size",
                    // or a JSON error inside gives a warning toast, while a failure to decrypt or
                    // parse the package gives an error toast.
                    onDismissWaitDialogTaskFinished();
                    if (response.has("INFO_PACKAGE")) {
                        try {
                            // The server answers with an encrypted JSON package
                            response = new JSONObject(ClientSidCrypto.decrypt(response.getString("INFO_PACKAGE"), ENCRYPT_PASSWORD));
                            if (response.has("process") && response.has("image_size")) {
                                try {
                                    // The list is used only when "process" is true and
                                    // "image_list" exists; otherwise image_size decides between
                                    // the too-many dialog (size above 0) and the empty dialog
                                    // (size 0 or less).
                                    if (response.getBoolean("process") && response.has("image_list")) {
                                        JSONArray imgArr = response.getJSONArray("image_list");
                                        ArrayList<SatelliteImage> satelliteImages = new ArrayList<>();
                                        for (int i = 0; i < imgArr.length(); i++) {
                                            // A scene that fails to parse is logged and skipped,
                                            // so the count shown can be lower than the array
                                            // length. Every scene gets the queried polygon
                                            // boundsPoly.
                                            try {
                                                SatelliteImage newRec = new SatelliteImage(imgArr.getJSONObject(i), boundsPoly);
                                                satelliteImages.add(newRec);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // One success updates the list panel, the panel badge, the
                                        // toolbar icon and its badge, the tooltip and a toast, all
                                        // with the same count.
                                        expandImageList.setExpanded(true);
                                        imageAdapter.setSatelliteImageArrayList(satelliteImages);
                                        badgeCount.setText(String.valueOf(satelliteImages.size()));
                                        imgLastScenes.setVisibility(View.VISIBLE);
                                        badgeLastScenes.setText(String.valueOf(satelliteImages.size()));
                                        if (!badgeLastScenes.isShown()) {
                                            badgeLastScenes.show(true);
                                        }
                                        TooltipCompat.setTooltipText(imgLastScenes, getString(R.string.earth_image_request_success, satelliteImages.size()));
                                        Toasty.success(Activity_Earth.this, getString(R.string.earth_image_request_success, satelliteImages.size()), Toast.LENGTH_SHORT).show();
                                    } else if (response.getInt("image_size") > 0) {
                                        new MsDialogCustom()
                                                .MsBuilder(Activity_Earth.this, getString(R.string.alert_title), getString(R.string.earth_image_list_too_much_msg, response.getInt("image_size")), R.color.alert_warning)
                                                .setPositiveText(R.string.btn_accept)
                                                .onPositive(materialDialog -> {
                                                    materialDialog.dismiss();
                                                    return null;
                                                }).show();
                                    } else {
                                        new MsDialogCustom()
                                                .MsBuilder(Activity_Earth.this, getString(R.string.alert_title), getString(R.string.earth_image_list_is_empty_msg), R.color.alert_warning)
                                                .setPositiveText(R.string.btn_accept)
                                                .onPositive(materialDialog -> {
                                                    materialDialog.dismiss();
                                                    return null;
                                                }).show();
                                    }
                                } catch (JSONException e) {
                                    Toasty.warning(Activity_Earth.this, getString(R.string.earth_server_connect_error_msg), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toasty.warning(Activity_Earth.this, getString(R.string.earth_server_connect_error_msg), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toasty.error(Activity_Earth.this, getString(R.string.earth_server_connect_error_msg), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toasty.warning(Activity_Earth.this, getString(R.string.earth_server_connect_error_msg), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    private boolean isDateRangeValid() {
        Date fromDate = dovFromDate.getDateValue();
        Date toDate = dovToDate.getDateValue();
        if (fromDate != null && toDate != null) {
            // False when either date is unset or the end date is after the current moment. Equal
            // dates pass, so a one-day range such as the 5th to the 5th is valid.
            if (toDate.after(new Date())) {
                return false;
            }
            return !toDate.before(fromDate) && !fromDate.after(toDate);
        }
        return false;
    }

    private void queryImages() {
        // Zoom 11 or below is refused with the area-too-large warning, and the form stays open. At
        // 11.5 the query runs.
        if (mapView.getZoom() <= zoomLimit) {
            Toasty.warning(this, getString(R.string.bmo_area_too_large), Toast.LENGTH_LONG).show();
        } else {
            try {
                // The visible map bounds become a polygon and then GeoJSON. Only its "coordinates"
                // array goes into the order, while the full string is kept for the scenes.
                Geometry geometry = utils.boundsToPolygon(mapView.getMapManager().getVisibleBounds());
                String boundsPoly = geoJsonWriter.writeGeometry(geometry);
                JSONObject order = new JSONObject();
                // Key names come from string resources. The type value is the selected
                // SatelliteType's type field, and the dates use utils' ISO format.
                order.put(getString(R.string.earth_params_image_type), ((SatelliteType) spnSatType.getSelectedItem()).getType());
                JSONObject polyJson = new JSONObject(boundsPoly);
                order.put(getString(R.string.earth_params_bounding_filter), polyJson.getJSONArray("coordinates"));
                order.put(getString(R.string.earth_params_from_time), utils.getIsoDateFormat().format(dovFromDate.getDateValue()));
                order.put(getString(R.string.earth_params_to_time), utils.getIsoDateFormat().format(dovToDate.getDateValue()));
                order.put(getString(R.string.earth_params_cloudy_percent), getCloudPercent(spnCloudFilter.getSelectedItemPosition()));
                JSONObject postData = new JSONObject();
                // The whole order travels encrypted as the single field DATA_PACKAGE.
                postData.put("DATA_PACKAGE", ClientSidCrypto.encrypt(order.toString(), ENCRYPT_PASSWORD));
                requestSatelliteImages(postData, boundsPoly);
            } catch (Exception e) {
                // Any failure while building the order only shows a toast, and no request is sent.
                Toasty.error(this, getString(R.string.earth_query_error_msg), Toast.LENGTH_LONG).show();
            }
            // The form collapses after every query attempt above the zoom limit, whether it
            // succeeded or not.
            expandSelectBound.setExpanded(false);
        }
    }

    // Position 0 allows any cloud cover; the others step by 10 percent
    private int getCloudPercent(int index) {
        // For example, position 0 gives 100, position 3 gives 30 and position 9 gives 90.
        if (index == 0) {
            return 100;
        } else {
            return 10 * index;
        }
    }

    /**
     * Spinner item: type is the value sent to the server, while name and description are only
     * displayed.
     */
    static class SatelliteType {
        final String type, name, description;

        SatelliteType(String type, String name, String description) {
            this.type = type;
            this.name = name;
            this.description = description;
        }

        String getType() {
            return type;
        }

        String getName() {
            return name;
        }

        String getDescription() {
            return description;
        }
    }

    /**
     * Spinner adapter over the SatelliteType list. The item id is the position, and
     * getSelectedItem returns the SatelliteType that queryImages reads.
     */
    class SatelliteTypeAdapter extends BaseAdapter {
        final Context context;
        final ArrayList<SatelliteType> items;

        private SatelliteTypeAdapter(Context context, ArrayList<SatelliteType> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses the recycled view when one is given. Text, icon and typeface are set again on
            // every bind, so a reused view shows the current item.
            if (view == null) {
                view = View.inflate(context, R.layout.item_satellite_type, null);
            }
            SatelliteType satelliteType = items.get(i);
            AppCompatTextView txtSatName = view.findViewById(R.id.txtSatName);
            txtSatName.setText(satelliteType.getName());
            AppCompatTextView txtSatDescription = view.findViewById(R.id.txtSatDescription);
            txtSatDescription.setText(satelliteType.getDescription());
            AppCompatImageView imgSatIcon = view.findViewById(R.id.imgSatIcon);
            imgSatIcon.setImageResource(i == 0 ? R.drawable.sat_s2 : R.drawable.sat_l8);
            utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
            return view;
        }
    }

    /**
     * Spinner adapter over the cloud labels. Each label is shown in upper case, and the selected
     * position goes to getCloudPercent.
     */
    class CloudFilterAdapter extends BaseAdapter {
        final Context context;
        final ArrayList<String> items;

        CloudFilterAdapter(Context context, ArrayList<String> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = View.inflate(context, R.layout.item_cloud, null);
            }
            AppCompatTextView txtItemValue = view.findViewById(R.id.txtItemValue);
            txtItemValue.setText(items.get(i).toUpperCase());
            utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
            return view;
        }
    }

    private void onDismissWaitDialogTaskFinished() {
        // Null check is needed because the dialog is only created by the first request.
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }

    private void onShowWaitDialogTaskStarted() {
        // Any earlier dialog is closed before a new one replaces it, so only one wait dialog is
        // open at a time.
        if (waitDialog != null) {
            waitDialog.dismiss();
        }

        waitDialog = new DialogProgressView(this);
        waitDialog.setTitleText(getString(R.string.dialog_loading));
        waitDialog.setCancelable(true);
        // Closing the dialog by the user cancels the tagged request, which then reaches onError as
        // a cancel and shows the cancel warning.
        waitDialog.setDismissListener(v -> {
            AndroidNetworking.forceCancel(requestTag);
            waitDialog.dismiss();
        });
        waitDialog.show();
    }
}
