/*
 * Downloads active-fire points for a chosen region, satellite product and time window from the
 * FIRMS CSV service, parses them into FirmsItem records, and then either writes them to a
 * shareable CSV file or hands them to another screen as map layers. The map view carries a base
 * layer chosen from preferences, a GPS location layer and a geocoder popup layer, which together
 * let the user frame an area by place search, coordinate entry or long press. The field firmsItems
 * is the shared state: onQueryData refills it from each response, and onShowResultData,
 * onShowResultToMapView and onExportResultToCSV read it, so they depend on a query having filled
 * it. Map results leave this screen as a sticky EventBus post of a FirmsBus, after which the
 * activity finishes.
 */
package com.vn.solnotro.vtools;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANConstants;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.VariantObjectBuilder;
import com.carto.geometry.Feature;
import com.carto.geometry.FeatureCollection;
import com.carto.geometry.FeatureVector;
import com.carto.geometry.PointGeometry;
import com.carto.graphics.Bitmap;
import com.carto.layers.RasterTileLayer;
import com.carto.layers.TileLayer;
import com.carto.layers.VectorElementEventListener;
import com.carto.projections.Projection;
import com.carto.styles.CartoCSSStyleSet;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.ui.ClickType;
import com.carto.ui.MapClickInfo;
import com.carto.ui.MapEventListener;
import com.carto.ui.VectorElementClickInfo;
import com.carto.utils.AssetUtils;
import com.carto.utils.BitmapUtils;
import com.carto.utils.ZippedAssetPackage;
import com.carto.vectorelements.BalloonPopup;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.carto.vectortiles.MBVectorTileDecoder;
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
import com.vn.solnotro.vtools.Layer.Firms.FirmsDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Firms.FirmsItem;
import com.vn.solnotro.vtools.Layer.Firms.FirmsLabelLayerCustom;
import com.vn.solnotro.vtools.Layer.Firms.FirmsLabelSourceCustom;
import com.vn.solnotro.vtools.Layer.Firms.FirmsVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderAddressAdapter;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderAddressItem;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Location.LocationDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Location.LocationVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;
import com.vn.solnotro.vtools.Utility.Custom.FabProgressView;
import com.vn.solnotro.vtools.Utility.Custom.ListProjView;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Items.HashItem;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Message.FirmsBus;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.Proj.ProjTransformer;
import com.vn.solnotro.vtools.Utility.dialogs.ClientSidCrypto;
import com.vn.solnotro.vtools.Utility.task.GeocodeTask;
import com.vn.solnotro.vtools.Utility.task.GeocoderSearchTask;
import com.vn.solnotro.vtools.Utility.task.ReverseGeocodeTask;

import de.siegmar.fastcsv.reader.CsvContainer;
import de.siegmar.fastcsv.reader.CsvReader;
import de.siegmar.fastcsv.reader.CsvRow;
import de.siegmar.fastcsv.writer.CsvAppender;
import de.siegmar.fastcsv.writer.CsvWriter;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.greenrobot.eventbus.EventBus;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Acts as the click handler for the location button and the query and locate icons, receives fixes
 * and errors from GeoLocationManager, permission results from TedPermission, and the results of
 * GeocoderSearchTask and GeocodeTask.
 */
public class Activity_Firms extends AppCompatActivity implements View.OnClickListener, GeoLocationManager.LocationEventListener, PermissionListener, GeocoderSearchTask.AddressSearchListener, GeocodeTask.AddressCallback {
    /**
     * Set as the tag on the download request and passed to forceCancel when the wait dialog is
     * dismissed, so both uses must keep the same value.
     */
    private final String REQUEST_FIRMS_IMAGE_TAG = "REQUEST_FIRMS_IMAGE_TAG";
    /**
     * Attribute name written on each label feature; the CartoCSS rule in onShowResultToMapView
     * reads it through text-name:[label_field], so the two must match.
     */
    private final String LABEL_FIELD = "label_field";
    /**
     * Zoom threshold for bounded queries: onQueryData refuses a visible-bounds query at zoom 5 or
     * below, and onMapMoved shows the area hint over the same range.
     */
    private final int LIMIT_ZOOM_MIN = 5;
    private GeoUtility global;
    /**
     * Edition from ClientSidCrypto.getEdition(); a value of -1 makes the query icon open the
     * free-limit dialog instead of querying the visible bounds.
     */
    private int versionType;
    private FabProgressView fabFirmsLocation;
    private MapViewCustom mapView;
    private IconicsDrawable icLocationDisable;
    private IconicsDrawable icLocationEnable;
    /**
     * expandSelectBound is the panel shown while the user frames the map area; expandResultData
     * shows the counts after a successful download.
     */
    private ExpandableLayout expandSelectBound, expandResultData;
    private AppCompatTextView txtAreaCalculate, txtZoomLevel, txtResultDataCount, txtResultLevelNominal, txtResultLevelLow, txtResultLevelHigh;
    /**
     * Only one of these two button rows is expanded at a time, switched by the bounding-filter
     * switch in onCreate.
     */
    private ExpandableLayout expandBtnSelectBound, expandBtnProcessData;
    private IcDrawableCustom icDrawableCustom;
    private AppCompatSpinner spnSelectRegion, spnSelectImage, spnSelectTime;

    /**
     * Key/label pairs for the three spinners; the key goes into the download URL and into
     * preferences, the label is what the spinner displays.
     */
    private ArrayList<HashItem> listRegions, listImages, listTimes;

    private AppCompatEditText txtSearchBox;
    private BottomSheetDialog sheetSearch;
    private RecyclerView lvSearchResult;
    private SwitchCompat swtFirmsShowLevelNominal, swtFirmsShowLevelLow, swtFirmsShowLevelHigh, swtFirmsStyleShowLabel, swtFirmsTransformProjection;
    private ListProjView lpvOutput;
    private DialogProgressView dialogProgressView;
    private GeoLocationManager geoLocationManager;
    private GeocoderVectorLayerCustom vectorLayerGeocoder;
    private LocationVectorLayerCustom vectorLayerLocation;
    private CoordinateConvert coordinateConvert;
    /**
     * Points from the latest successful download, replaced on each response; read by the result
     * panel, the map hand-off and the CSV export.
     */
    private ArrayList<FirmsItem> firmsItems;

    public Activity_Firms() {
    }

    /**
     * Builds one point feature per fire point, projected with proj, each carrying a two-line label
     * of acquisition date and localized confidence text under LABEL_FIELD; used as the content of
     * the label layer.
     */
    private FeatureCollection getFirePointsCollection(List<FirmsItem> firePoints, Projection proj) {
        FeatureVector featureVector = new FeatureVector();
        VariantObjectBuilder attBuilder = new VariantObjectBuilder();
        PointGeometry point;
        for (FirmsItem firePoint : firePoints) {
            // The attribute builder is reused for every point, so it is cleared first to keep one
            // point's label from carrying into the next.
            attBuilder.clear();
            attBuilder.setString(LABEL_FIELD, firePoint.getAcqdate() + "\n" + firePoint.getConfidence());

            point = new PointGeometry(proj.fromLatLong(firePoint.getLatitude(), firePoint.getLongitude()));
            featureVector.add(new Feature(point, attBuilder.buildVariant()));
        }
        return new FeatureCollection(featureVector);
    }

    /**
     * Fills the spinner lists; list order is spinner order, and the keys are used verbatim as URL
     * file-name parts, so changing one changes which file is requested. Must run before onCreate
     * sets the adapters.
     */
    private void initListData() {
        listRegions = new ArrayList<>();
        listRegions.add(new HashItem("SouthEast_Asia", getString(R.string.Firms_Region_SouthEast_Asia)));
        listRegions.add(new HashItem("South_Asia", getString(R.string.Firms_Region_South_Asia)));
        listRegions.add(new HashItem("Russia_Asia", getString(R.string.Firms_Region_Russia_Asia)));
        listRegions.add(new HashItem("Australia_NewZealand", getString(R.string.Firms_Region_Australia_NewZealand)));
        listRegions.add(new HashItem("Southern_Africa", getString(R.string.Firms_Region_Southern_Africa)));
        listRegions.add(new HashItem("Northern_and_Central_Africa", getString(R.string.Firms_Region_Northern_and_Central_Africa)));
        listRegions.add(new HashItem("Europe", getString(R.string.Firms_Region_Europe)));
        listRegions.add(new HashItem("South_America", getString(R.string.Firms_Region_South_America)));
        listRegions.add(new HashItem("Central_America", getString(R.string.Firms_Region_Central_America)));
        listRegions.add(new HashItem("USA_contiguous_and_Hawaii", getString(R.string.Firms_Region_USA_contiguous_and_Hawaii)));
        listRegions.add(new HashItem("Alaska", getString(R.string.Firms_Region_Alaska)));
        listRegions.add(new HashItem("Canada", getString(R.string.Firms_Region_Canada)));

        listImages = new ArrayList<>();
        // The image keys must match the three branches in onQueryData; any other key makes the
        // query return without a request.
        listImages.add(new HashItem("SUOMI_VIIRS_C2", getString(R.string.Firms_Image_SUOMI_VIIRS_C2)));
        listImages.add(new HashItem("J1_VIIRS_C2", getString(R.string.Firms_Image_J1_VIIRS_C2)));
        listImages.add(new HashItem("MODIS_C6", getString(R.string.Firms_Image_MODIS_C6)));

        listTimes = new ArrayList<>();
        // Time keys become the last part of the requested file name, before the .csv extension.
        listTimes.add(new HashItem("24h", getString(R.string.Firms_Time_24h)));
        listTimes.add(new HashItem("48h", getString(R.string.Firms_Time_48h)));
        listTimes.add(new HashItem("7d", getString(R.string.Firms_Time_7d)));
    }

    /**
     * When fine location is not granted, starts the TedPermission flow with this activity as
     * listener, so a grant lands in onPermissionGranted and starts location updates. When it is
     * granted, a false argument (the onLocationError path) shows an error toast, while a true
     * argument does nothing.
     */
    private void onCheckPermission(boolean isGranted) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            TedPermission.with(this).setPermissionListener(this)
                    .setDeniedMessage(getString(R.string.DeniedMessage))
                    .setDeniedCloseButtonText(getString(R.string.DeniedCloseButtonText))
                    .setRationaleMessage(getString(R.string.RationaleMessage))
                    .setRationaleConfirmText(getString(R.string.RationaleConfirmText))
                    .setGotoSettingButtonText(getString(R.string.GotoSettingButtonText))
                    .setGotoSettingButton(true)
                    .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION).check();
        } else if (!isGranted) {
            Toasty.error(this, getString(R.string.LocationServiceError), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the coordinate dialog once and reuses it on later calls, so its listener is
     * registered a single time.
     */
    private void onCoordinateFind() {
        if (coordinateConvert == null) {
            coordinateConvert = new CoordinateConvert();
            coordinateConvert.setCoordinateConvertListener((latLng, proj) -> {
                // Below zoom 6 the camera zooms to 6 while moving; at 6 or more it only pans and
                // keeps the current zoom.
                if (mapView.getZoom() < 6) {
                    mapView.getMapManager().moveToLatLngWithZoom(latLng, 6f);
                } else {
                    mapView.getMapManager().moveToLatLng(latLng);
                }
                // The popup is posted 2000 ms later rather than at once, so the camera move is
                // issued before the popup is placed at the converted position.
                mapView.postDelayed(() -> vectorLayerGeocoder.showPopup(mapView.getProjectionBase().fromLatLong(latLng.getLat(), latLng.getLng()), getString(R.string.geocoder_picker).toUpperCase(), latLng.toFormatPopup()), 2000);
            });
        }
        coordinateConvert.show(getSupportFragmentManager(), CoordinateConvert.class.getSimpleName());
    }

    /**
     * Null check covers the case where no wait dialog has been created yet.
     */
    private void onDismissWaitDialogTaskFinished() {
        if (dialogProgressView != null) {
            dialogProgressView.dismiss();
        }
    }

    /**
     * Writes firmsItems to a UTF-8 CSV file and opens the share chooser. With the projection
     * switch off each row has 4 fields (latitude, longitude, date, level); with it on, 2 more hold
     * the point in the projection chosen in lpvOutput. Any error is caught, logged and, when it
     * has a message, shown as a toast.
     */
    private void onExportResultToCSV() {
        try {
            // File name is a fixed prefix plus a timestamp from the shared file-stamp format, so
            // exports made at different moments get different names.
            File outFile = new File(GeoUtility.exportDir + File.separator + "vTools_Firms_" + global.getFileStampFormat().format(new Date()) + ".csv");

            // Try-with-resources closes the appender whether the loop finishes or throws, before
            // shareAlert checks that the file exists.
            try (CsvAppender output = new CsvWriter().append(outFile, StandardCharsets.UTF_8)) {

            // The selected projection's name is used as the unit label in the extra header
            // columns.
            ProjItem projItem = lpvOutput.getProjSelected();
            String unit = projItem.getName();
            ProjTransformer transformer = new ProjTransformer(projItem);
            if (swtFirmsTransformProjection.isChecked()) {
                if (transformer.isUnitDegree()) {
                    output.appendLine("\ufeff" + getString(R.string.geometry_latitude) + " (WGS 84)", getString(R.string.geometry_longitude) + " (WGS 84)", "Date", "Level", getString(R.string.geometry_latitude) + " (" + unit + ")", getString(R.string.geometry_longitude) + " (" + unit + ")");
                } else {
                    // For a projection in linear units the extra columns are named X and Y
                    // instead.
                    output.appendLine("\ufeff" + getString(R.string.geometry_latitude) + " (WGS 84)", getString(R.string.geometry_longitude) + " (WGS 84)", "Date", "Level", getString(R.string.geometry_x_coordinate) + " (" + unit + ")", getString(R.string.geometry_y_coordinate) + " (" + unit + ")");
                }
            } else {
                // Without transformation only the four WGS 84 columns are written.
                output.appendLine("\ufeff" + getString(R.string.geometry_latitude) + " (WGS 84)", getString(R.string.geometry_longitude) + " (WGS 84)", "Date", "Level");
            }

            ProjCoordinate projPoint;
            for (FirmsItem item : firmsItems) {
                StringBuilder builder = new StringBuilder();
                if (swtFirmsTransformProjection.isChecked()) {
                    // The transformer returns x as longitude or easting and y as latitude or
                    // northing.
                    projPoint = transformer.transformWgs84ToEpsg(item.getLatitude(), item.getLongitude());
                    if (transformer.isUnitDegree()) {
                        builder.append(item.getLatitude());
                        builder.append(",");
                        builder.append(item.getLongitude());
                        builder.append(",");
                        builder.append(item.getAcqdate());
                        builder.append(",");
                        builder.append(item.getConfidence());
                        builder.append(",");
                        // In the degree branch y is written before x, so the extra columns read
                        // latitude then longitude, matching the header at 249.
                        builder.append(global.formatLatLon(projPoint.y));
                        builder.append(",");
                        builder.append(global.formatLatLon(projPoint.x));
                    } else {
                        builder.append(item.getLatitude());
                        builder.append(",");
                        builder.append(item.getLongitude());
                        builder.append(",");
                        builder.append(item.getAcqdate());
                        builder.append(",");
                        builder.append(item.getConfidence());
                        builder.append(",");
                        // In the projected branch x is written before y, matching the X then Y
                        // header at 251.
                        builder.append(global.formatCoordinate(projPoint.x, false));
                        builder.append(",");
                        builder.append(global.formatCoordinate(projPoint.y, false));
                    }
                } else {
                    builder.append(item.getLatitude());
                    builder.append(",");
                    builder.append(item.getLongitude());
                    builder.append(",");
                    builder.append(item.getAcqdate());
                    builder.append(",");
                    builder.append(item.getConfidence());
                }
                // Each row is joined with commas and split back into an array, giving one CSV
                // field per value: 6 with transformation, 4 without, the same counts as the
                // header.
                output.appendLine(builder.toString().split(","));
            }
            // The appender is flushed and then closed here. The share chooser then opens only if
            // the file exists on disk.
            output.endLine();
            output.flush();
            }

            // Called after the appender is closed, so the file is complete on disk before it is
            // scanned and shared.
            shareAlert(outFile);
        } catch (Throwable e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Toasty.error(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sets up the map in a fixed order: saved camera state, base layer, hidden location layer,
     * geocoder layer, and last the permission check that may start location tracking.
     */
    private void onMapViewInit() {
        mapView = findViewById(R.id.mapViewSelectBound);
        // Spherical mode comes from preferences and defaults to on.
        mapView.setSphericalMode(PreferencesManager.getBoolean("KEY_PREFERENCES_ENABLE_SPHERICAL_MODE", true));
        mapView.setMapEventListener(new MapEventHandler());
        mapView.getMapManager().restoreMapState();
        // pick the base layer from the saved map type
        int mapType = PreferencesManager.getInt("KEY_MAP_BASE_TYPE", 0);
        TileLayer baseLayer;
        // Saved types 0 to 7 each select one provider layer; any other value falls back to the
        // same Google hybrid layer as 0.
        if (mapType == 0) {
            baseLayer = new Google().getGoogleRasterHybirdTileLayer();
        } else if (mapType == 1) {
            baseLayer = new Google().getGoogleRasterSatelliteTileLayer();
        } else if (mapType == 2) {
            baseLayer = new Google().getGoogleRasterTerrainTileLayer();
        } else if (mapType == 3) {
            baseLayer = new Google().getGoogleRasterRoadsTileLayer();
        } else if (mapType == 4) {
            baseLayer = new Bing().getBingRasterSatelliteTileLayer();
        } else if (mapType == 5) {
            baseLayer = new Esri().getEsriRasterSatelliteTileLayer();
        } else if (mapType == 6) {
            baseLayer = new Osm().getOsmRasterStandardTileLayer();
        } else if (mapType == 7) {
            baseLayer = new Osm().getOsmRasterHumanitarianTileLayer();
        } else {
            baseLayer = new Google().getGoogleRasterHybirdTileLayer();
        }
        // The zoom-level bias is applied only when the chosen layer is a RasterTileLayer.
        if (baseLayer instanceof RasterTileLayer) {
            baseLayer.setZoomLevelBias(global.getZoomLevel(mapView));
        }
        mapView.initBaseLayer(baseLayer);
        // gps location layer
        vectorLayerLocation = new LocationVectorLayerCustom(new LocationDataSourceCustom(mapView));
        // Both the location marker and the distance circle start hidden on this screen.
        vectorLayerLocation.setMarkerLocationViewVisible(false);
        vectorLayerLocation.setCircleLocationDistanceVisible(false);
        mapView.addLocationLayer(vectorLayerLocation);
        // init geocoder result layer
        vectorLayerGeocoder = new GeocoderVectorLayerCustom(new GeocoderDataSourceCustom(mapView));
        // Clicks on geocoder popups go to VectorElementClickListener, which recenters the map on
        // them.
        vectorLayerGeocoder.setVectorElementEventListener(new VectorElementClickListener());
        mapView.addGeocoderLayer(vectorLayerGeocoder);
        // check location tracking permission
        onCheckPermission(true);
    }

    /**
     * With null bounds the whole region file is kept; with bounds only points strictly inside them
     * are kept, and such a query is refused at zoom 5 or below. The request runs asynchronously
     * and the result panel opens only when at least one point survives parsing and filtering.
     */
    private void onQueryData(MapBounds mapBounds) {
        if (mapBounds != null && mapView.getZoom() <= LIMIT_ZOOM_MIN) {
            Toasty.warning(this, getString(R.string.bmo_area_too_large), Toast.LENGTH_LONG).show();
            return;
        }
        // All three spinners must hold a HashItem selection; otherwise no request is made, though
        // the selection panel is still collapsed at the end.
        if (spnSelectRegion.getSelectedItem() instanceof HashItem && spnSelectImage.getSelectedItem() instanceof HashItem && spnSelectTime.getSelectedItem() instanceof HashItem) {
            String regionKey = ((HashItem) spnSelectRegion.getSelectedItem()).getKey();
            String imageKey = ((HashItem) spnSelectImage.getSelectedItem()).getKey();
            String timeKey = ((HashItem) spnSelectTime.getSelectedItem()).getKey();

            // Saved keys are restored in onCreate, so the next visit opens with the same choices.
            PreferencesManager.putString("KEY_FRIMS_LAST_REGION", regionKey);
            PreferencesManager.putString("KEY_FRIMS_LAST_IMAGE", imageKey);
            PreferencesManager.putString("KEY_FRIMS_LAST_TIME", timeKey);

            // Each branch appends the product's folder and a file name made of product, region and
            // time keys. For example MODIS_C6, Europe and 24h give c6/csv/MODIS_C6_Europe_24h.csv.
            StringBuilder basemapBuilder = new StringBuilder("https://firms.modaps.eosdis.nasa.gov/data/active_fire/");
            if (imageKey.equalsIgnoreCase("SUOMI_VIIRS_C2")) {
                basemapBuilder.append("suomi-npp-viirs-c2/csv/SUOMI_VIIRS_C2_");
                basemapBuilder.append(regionKey);
                basemapBuilder.append("_");
                basemapBuilder.append(timeKey);
                basemapBuilder.append(".csv");
            } else if (imageKey.equalsIgnoreCase("J1_VIIRS_C2")) {
                basemapBuilder.append("noaa-20-viirs-c2/csv/J1_VIIRS_C2_");
                basemapBuilder.append(regionKey);
                basemapBuilder.append("_");
                basemapBuilder.append(timeKey);
                basemapBuilder.append(".csv");
            } else if (imageKey.equalsIgnoreCase("MODIS_C6")) {
                basemapBuilder.append("c6/csv/MODIS_C6_");
                basemapBuilder.append(regionKey);
                basemapBuilder.append("_");
                basemapBuilder.append(timeKey);
                basemapBuilder.append(".csv");
            } else {
                // An unknown image key returns before the wait dialog and before the panel
                // collapse at the end.
                return;
            }
            // The wait dialog is shown before the request is queued; dismissing it cancels the
            // request by tag, which leads to onError below.
            onShowWaitDialogTaskStarted();
            AndroidNetworking.get(basemapBuilder.toString()).setPriority(Priority.HIGH).setTag(REQUEST_FIRMS_IMAGE_TAG).build().getAsString(new StringRequestListener() {
                @Override
                public void onError(ANError error) {
                    onDismissWaitDialogTaskFinished();
                    // Any failure other than a cancelled request is shown as a server or
                    // connection error. A cancelled request, which is the path taken when the wait
                    // dialog is dismissed, is reported as a cancellation.
                    if (!ANConstants.REQUEST_CANCELLED_ERROR.equals(error.getErrorDetail())) {
                        Toasty.error(Activity_Firms.this, getString(R.string.earth_server_connect_error_msg), Toast.LENGTH_LONG).show();
                    } else {
                        Toasty.warning(Activity_Firms.this, getString(R.string.earth_request_connection_cancel_msg), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onResponse(String result) {
                    onDismissWaitDialogTaskFinished();
                    try {
                        // The list is replaced, not appended to, so a new response discards the
                        // previous result even when it yields no points.
                        firmsItems = new ArrayList<>();
                        double latitude, longitude;
                        String acqdate, confidenceField, confidenceValue;
                        int confidenceLevel;
                        // Uses the map's base projection, the same one the bounds come from, so
                        // the comparison below is made in one coordinate system.
                        Projection proj = mapView.getProjectionBase();
                        CsvReader csvReader = new CsvReader();
                        csvReader.setContainsHeader(true);
                        CsvContainer csv = csvReader.read(new StringReader(result));
                        for (CsvRow row : csv.getRows()) {
                            try {
                                latitude = Double.parseDouble(row.getField("latitude"));
                                longitude = Double.parseDouble(row.getField("longitude"));
                                // Dashes in the date become slashes, so a value like 2020-01-31 is
                                // stored as 2020/01/31.
                                acqdate = row.getField("acq_date").replaceAll("-", "/");
                                confidenceField = row.getField("confidence").trim();
                                // Confidence text maps to a level: "high" to 2, "low" to 1, and
                                // any other value, including a number, to 0 (nominal). The level
                                // drives the counts, the marker colour and the show switches.
                                if (confidenceField.equalsIgnoreCase("high")) {
                                    confidenceValue = getString(R.string.firms_confidence_high);
                                    confidenceLevel = 2;
                                } else if (confidenceField.equalsIgnoreCase("low")) {
                                    confidenceValue = getString(R.string.firms_confidence_low);
                                    confidenceLevel = 1;
                                } else {
                                    confidenceValue = getString(R.string.firms_confidence_nominal);
                                    confidenceLevel = 0;
                                }
                                if (mapBounds != null) {
                                    // keep only points inside the selected bounds
                                    MapPos nw = mapBounds.getMin();
                                    MapPos se = mapBounds.getMax();
                                    MapPos centerPt = proj.fromLatLong(latitude, longitude);
                                    // MapBounds keeps min <= max on each axis, so getMin() is the
                                    // lower-left corner and getMax() the upper-right one, both in the
                                    // map's base projection; each point is projected with the same
                                    // base projection and kept when it lies strictly between them.
                                    if (centerPt.getX() > nw.getX() && centerPt.getX() < se.getX() && centerPt.getY() > nw.getY() && centerPt.getY() < se.getY()) {
                                        firmsItems.add(new FirmsItem(latitude, longitude, acqdate, confidenceValue, confidenceLevel));
                                    }
                                } else {
                                    firmsItems.add(new FirmsItem(latitude, longitude, acqdate, confidenceValue, confidenceLevel));
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                        // An empty result only warns; the result panel and its counts keep their
                        // previous values.
                        if (firmsItems.size() > 0) {
                            onShowResultData();
                        } else {
                            Toasty.warning(Activity_Firms.this, R.string.firms_result_data_empty_msg, Toast.LENGTH_LONG).show();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // Runs as soon as the request is queued, not after the response arrives, so the selection
        // panel closes while the download is still running.
        expandSelectBound.setExpanded(false);
    }

    /**
     * Builds the place-search bottom sheet once, from onCreate; it is shown later from the locate
     * menu. A search action runs GeocoderSearchTask, whose results arrive in
     * onAddressSearchFinished.
     */
    private void onSheetSearchLocate() {
        View view = View.inflate(this, R.layout.bs_search_locate, null);
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);

        txtSearchBox = view.findViewById(R.id.txtSearchBox);
        txtSearchBox.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            // Only the IME search action starts a search; other editor actions return false and
            // are left to default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH && txtSearchBox.getText() != null) {
                new GeocoderSearchTask(this, txtSearchBox.getText().toString().trim(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                handled = true;
            }
            return handled;
        });
        AppCompatImageView imgBack = view.findViewById(R.id.imgSearchClose);
        imgBack.setImageDrawable(icDrawableCustom.IcActionBarBlue(GoogleMaterial.Icon.gmd_arrow_back));
        imgBack.setOnClickListener(v -> sheetSearch.dismiss());

        AppCompatImageView imgEdit = view.findViewById(R.id.imgSearchClear);
        imgEdit.setImageDrawable(icDrawableCustom.IcActionBar(GoogleMaterial.Icon.gmd_close, R.color.divider));
        // The close icon clears non-empty text first, and closes the sheet only when the box is
        // already empty.
        imgEdit.setOnClickListener(v -> {
            if (txtSearchBox != null && txtSearchBox.getText() != null && txtSearchBox.getText().length() != 0) {
                txtSearchBox.setText("");
            } else {
                sheetSearch.dismiss();
            }
        });

        lvSearchResult = view.findViewById(R.id.lvSearchResult);
        lvSearchResult.setNestedScrollingEnabled(true);
        lvSearchResult.setLayoutManager(new LinearLayoutManager(this));
        global.setupRecyclerScroll(lvSearchResult, true, view.findViewById(R.id.fastScroller));

        sheetSearch = new BottomSheetDialog(this);
        sheetSearch.setContentView(view);
        // On show, an empty box gets focus and the keyboard after 600 ms; a non-empty box only has
        // its cursor moved to the end.
        sheetSearch.setOnShowListener(dialog -> {
                    if (txtSearchBox != null && txtSearchBox.getText() != null) {
                        if (txtSearchBox.getText().length() == 0) {
                            txtSearchBox.postDelayed(() -> {
                                txtSearchBox.requestFocus();
                                global.getKeyboardUtil().show(Activity_Firms.this, txtSearchBox);
                            }, 600);
                        }
                        txtSearchBox.setSelection(txtSearchBox.getText().length());
                    }
                }
        );
        // Applied to the content's parent, the sheet container that setContentView attached the
        // view to.
        global.expandBottomSheet(view.getParent());
    }

    /**
     * Opens the result panel and shows the total plus a count per level. For example levels 2, 0,
     * 1, 2 give high 2, low 1, nominal 1 and total 4.
     */
    private void onShowResultData() {
        expandResultData.expand(true);
        txtResultDataCount.setText(String.valueOf(firmsItems.size()));
        int countHigh = 0;
        int countLow = 0;
        int countNominal = 0;
        for (FirmsItem item : firmsItems) {
            // Any level other than 2 or 1 is counted as nominal, matching the fallback used when
            // parsing.
            if (item.getLevel() == 2) {
                countHigh++;
            } else if (item.getLevel() == 1) {
                countLow++;
            } else {
                countNominal++;
            }
        }
        txtResultLevelHigh.setText(String.valueOf(countHigh));
        txtResultLevelLow.setText(String.valueOf(countLow));
        txtResultLevelNominal.setText(String.valueOf(countNominal));
    }

    /**
     * Keeps only points whose level switch is on, and proceeds only when between 1 and 1000 of
     * them remain; 0 (all switches off) or more than 1000 only shows a warning. The markers and
     * optional labels are packed into a FirmsBus, posted sticky, and this activity closes.
     */
    private void onShowResultToMapView() {
        FirmsBus firmsBus = new FirmsBus();

        ArrayList<FirmsItem> results = new ArrayList<>();
        for (FirmsItem item : firmsItems) {
            // A point passes when its level is 2, 1 or 0 and the matching high, low or nominal
            // switch is checked.
            if ((item.getLevel() == 2 && swtFirmsShowLevelHigh.isChecked()) || (item.getLevel() == 1 && swtFirmsShowLevelLow.isChecked()) || (item.getLevel() == 0 && swtFirmsShowLevelNominal.isChecked())) {
                results.add(item);
            }
        }

        if (results.size() <= 1000 && results.size() >= 1) {
            // Three fire icons in red, orange and yellow give one bitmap per level: high, low and
            // nominal.
            Bitmap pointHigh = BitmapUtils.createBitmapFromAndroidBitmap(icDrawableCustom.IcActionBar(CommunityMaterial.Icon2.cmd_fire, R.color.material_red_500).toBitmap());

            Bitmap pointLow = BitmapUtils.createBitmapFromAndroidBitmap(icDrawableCustom.IcActionBar(CommunityMaterial.Icon2.cmd_fire, R.color.material_orange_500).toBitmap());

            Bitmap pointNominal = BitmapUtils.createBitmapFromAndroidBitmap(icDrawableCustom.IcActionBar(CommunityMaterial.Icon2.cmd_fire, R.color.yellow_500).toBitmap());

            // One builder produces all three styles: the size is set once and buildStyle is called
            // after each setBitmap, so the styles differ only in bitmap.
            MarkerStyleBuilder builder = new MarkerStyleBuilder();
            builder.setSize(22.3f);

            builder.setBitmap(pointHigh);
            MarkerStyle markerMarkerHigh = builder.buildStyle();

            builder.setBitmap(pointLow);
            MarkerStyle markerMarkerLow = builder.buildStyle();

            builder.setBitmap(pointNominal);
            MarkerStyle markerMarkerNominal = builder.buildStyle();

            Projection proj = mapView.getProjectionBase();
            VectorElementVector firePoints = new VectorElementVector();

            // Each marker takes the style of its level and is placed at the point projected with
            // the map's base projection.
            for (FirmsItem item : results) {
                if (item.getLevel() == 2) {
                    firePoints.add(new Marker(proj.fromLatLong(item.getLatitude(), item.getLongitude()), markerMarkerHigh));
                } else if (item.getLevel() == 1) {
                    firePoints.add(new Marker(proj.fromLatLong(item.getLatitude(), item.getLongitude()), markerMarkerLow));
                } else {
                    firePoints.add(new Marker(proj.fromLatLong(item.getLatitude(), item.getLongitude()), markerMarkerNominal));
                }
            }

            if (firePoints.size() > 0) {
                FirmsVectorLayerCustom firmsVectorLayer = new FirmsVectorLayerCustom(new FirmsDataSourceCustom(proj));
                firmsVectorLayer.setElementVector(firePoints);
                firmsBus.setFirmsVectorLayer(firmsVectorLayer);
            }

            // The label layer is built only when the label switch is on; if building it fails, the
            // error is logged and the bus is posted with the markers alone.
            if (swtFirmsStyleShowLabel.isChecked()) {
                try {
                    FirmsLabelSourceCustom assetPackageLabelSource = new FirmsLabelSourceCustom();
                    // The layer name label_layer must match the #label_layer selector in the style
                    // below, or the labels get no rule.
                    assetPackageLabelSource.setLayerFeatureCollection(assetPackageLabelSource.createLayer("label_layer"), proj, getFirePointsCollection(results, proj));
                    firmsBus.setFirmsLabelLayer(new FirmsLabelLayerCustom(
                            assetPackageLabelSource,
                            new MBVectorTileDecoder(new CartoCSSStyleSet(
                                    "#label_layer {marker-width:0;marker-fill:rgba(255, 0, 0, 1.0);marker-line-color:#FFF;marker-allow-overlap:false;marker-clip:false;text-name:[label_field];text-face-name:'Roboto Regular';text-size:13.3;text-fill:#036;text-allow-overlap:false;text-halo-fill:fadeout(white, 25%);text-halo-radius:2.3;text-halo-rasterizer:fast;text-wrap-width:128;text-wrap-before:true;text-placement:point;text-dy:16.8;}",
                                    new ZippedAssetPackage(AssetUtils.loadAsset("pattern.zip"))
                            ))));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // A sticky post keeps the event for subscribers that register after it is sent, such
            // as a screen that resumes once this one finishes.
            EventBus.getDefault().postSticky(firmsBus);
            finish();
        } else {
            Toasty.warning(this, R.string.firms_result_show_too_big_msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dismisses any earlier dialog before creating a new one, so only one wait dialog is on
     * screen. Dismissing it force-cancels the tagged request, which then reaches onError as a
     * cancellation.
     */
    private void onShowWaitDialogTaskStarted() {
        if (dialogProgressView != null) {
            dialogProgressView.dismiss();
        }
        dialogProgressView = new DialogProgressView(this);
        dialogProgressView.setTitleText(getString(R.string.dialog_loading));
        dialogProgressView.setCancelable(true);
        dialogProgressView.setDismissListener(v -> {
            AndroidNetworking.forceCancel(REQUEST_FIRMS_IMAGE_TAG);
            dialogProgressView.dismiss();
        });
        dialogProgressView.show();
    }

    /**
     * Shares the file through a send chooser with a generic MIME type after asking the media
     * scanner to index it; if the file is not on disk only a warning is shown.
     */
    private void shareAlert(File apkFile) {
        if (apkFile.exists()) {
            global.scanMediaFile(this, apkFile);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, GeoUtility.getFileUri(this, apkFile));
            intent.setType("*/*");
            startActivity(Intent.createChooser(intent, getString(R.string.export_share_msg)));
        } else {
            Toasty.warning(this, getString(R.string.export_error_msg), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called by GeocodeTask with the picked place; when the address and position are both present,
     * moves there at zoom 6 and, 2000 ms later, shows the address wrapped at 30 characters in a
     * popup.
     */
    @Override
    public void onAddressFindFinished(String address, LatLng latLng) {
        if (address != null && latLng != null) {
            mapView.getMapManager().moveToLatLngWithZoom(latLng, 6f);
            mapView.postDelayed(() -> vectorLayerGeocoder.showPopup(mapView.getProjectionBase().fromLatLong(latLng.getLat(), latLng.getLng()), getString(R.string.geocoder_place).toUpperCase(), global.getWordUtil().wrap(address, 30)), 2000);
        }
    }

    /**
     * Each search installs a new adapter with its results. Tapping an item closes the sheet and
     * geocodes its location id, and the answer returns to onAddressFindFinished.
     */
    @Override
    public void onAddressSearchFinished(ArrayList<GeocoderAddressItem> addressItems) {
        GeocoderAddressAdapter adapter = new GeocoderAddressAdapter(this, addressItems);
        adapter.setGeocoderAddressListener(item -> {
            sheetSearch.dismiss();
            new GeocodeTask(this, item.getLocationId(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
        lvSearchResult.setAdapter(adapter);
    }

    /**
     * Back closes the selection panel first, then the result panel, and leaves the screen only
     * when neither is open.
     */
    @Override
    public void onBackPressed() {
        if (expandSelectBound.isExpanded()) {
            expandSelectBound.setExpanded(false);
        } else if (expandResultData.isExpanded()) {
            expandResultData.setExpanded(false);
        } else {
            finish();
        }
    }

    /**
     * Handles the location button, the locate icon and the query icon; any other view is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabFirmsLocation:
                // The location layer becomes visible only after a fix in onLocationChanged and is
                // hidden by onLocationError, so the button recenters only when there is a known
                // position.
                if (mapView != null && vectorLayerLocation.isVisible()) {
                    MapPos posLocation = vectorLayerLocation.getFocusLocation();
                    if (posLocation != null) {
                        // Focus moves over 1.2 and zoom to 16 over 2.2, in the map's animation
                        // duration units.
                        mapView.setFocusPos(posLocation, 1.2f);
                        mapView.setZoom(16f, 2.2f);
                    }
                }
                break;
            case R.id.imgFirmsLocate:
                AsDialogCustom builder = new AsDialogCustom(Activity_Firms.this);
                builder.setCancelText(R.string.btn_cancel, R.color.secondary_text);
                builder.setCancelable(true);
                builder.setCanceledOnTouchOutside(true);
                // The ids "1" and "2" are matched in the listener below: geocoder search opens the
                // prepared sheet, coordinate search opens the coordinate dialog.
                builder.addSheetItem("1", R.string.search_geocoder_option, R.color.accent);
                builder.addSheetItem("2", R.string.search_coordinate_option, R.color.material_aqua_500);
                builder.setListener((which1, position1) -> {
                    switch (which1.getId()) {
                        case "1":
                            sheetSearch.show();
                            break;
                        case "2":
                            onCoordinateFind();
                            break;
                        default:
                            break;
                    }
                });
                builder.show();
                break;
            case R.id.imgFirmsQuery:
                // Edition -1 gets the free-limit dialog; other editions query the currently
                // visible map bounds.
                if (versionType == -1) {
                    GeoUtility.showFreeLimitDialog(this);
                } else if (mapView != null) {
                    onQueryData(mapView.getMapManager().getVisibleBounds());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Order matters here: the lists must exist before the adapters, icDrawableCustom and global
     * before the views that use them, and onMapViewInit and onSheetSearchLocate run last because
     * they use those helpers and fields.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firms);

        initListData();
        // Read once at creation and checked in onClick before each bounded query.
        versionType = ClientSidCrypto.getEdition();

        icDrawableCustom = new IcDrawableCustom(this);
        icLocationDisable = icDrawableCustom.IcSizeDp(CommunityMaterial.Icon.cmd_crosshairs, R.color.secondary_text, 20);
        icLocationEnable = icDrawableCustom.IcSizeDpBlue(CommunityMaterial.Icon.cmd_crosshairs_gps, 20);

        global = new GeoUtility();
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(findViewById(R.id.rootView));
        geoLocationManager = new GeoLocationManager(this, this);

        AppCompatImageView imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(v -> finish());
        imgBack.setImageDrawable(icDrawableCustom.IcActionBarWhite(GoogleMaterial.Icon.gmd_arrow_back));
        TooltipCompat.setTooltipText(imgBack, getString(R.string.tooltip_back));

        AppCompatImageView imgFirmsAbout = findViewById(R.id.imgFirmsAbout);
        imgFirmsAbout.setOnClickListener(v -> new MsDialogCustom().MsBuilder(this, "FIRMS", getString(R.string.firms_info), R.color.alert_primary)
                .setNegativeText(R.string.btn_cancel).setPositiveText(R.string.btn_website).onPositive(dialog -> {
                    dialog.dismiss();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://firms.modaps.eosdis.nasa.gov/")));
                    return null;
                }).show());
        imgFirmsAbout.setImageDrawable(icDrawableCustom.IcActionBar(CommunityMaterial.Icon3.cmd_message_alert, R.color.material_orange_500));
        TooltipCompat.setTooltipText(imgFirmsAbout, getString(R.string.tooltip_info));

        spnSelectRegion = findViewById(R.id.spnSelectRegion);
        spnSelectImage = findViewById(R.id.spnSelectImage);
        spnSelectTime = findViewById(R.id.spnSelectTime);
        spnSelectRegion.setAdapter(new HashItemAdapter(this, listRegions));
        spnSelectImage.setAdapter(new HashItemAdapter(this, listImages));
        spnSelectTime.setAdapter(new HashItemAdapter(this, listTimes));

        // Restores the last saved keys; the empty default applies before any query has been saved.
        global.selectSpinnerItem(spnSelectRegion, PreferencesManager.getString("KEY_FRIMS_LAST_REGION", ""));
        global.selectSpinnerItem(spnSelectImage, PreferencesManager.getString("KEY_FRIMS_LAST_IMAGE", ""));
        global.selectSpinnerItem(spnSelectTime, PreferencesManager.getString("KEY_FRIMS_LAST_TIME", ""));

        expandBtnSelectBound = findViewById(R.id.expandBtnSelectBound);
        // The bounds button row starts collapsed without animation, matching the bounding filter
        // switch being off at start.
        expandBtnSelectBound.collapse(false);
        expandBtnProcessData = findViewById(R.id.expandBtnProcessData);

        expandSelectBound = findViewById(R.id.expandSelectBound);
        expandSelectBound.setOnClickListener(null);
        expandSelectBound.collapse(false);

        expandResultData = findViewById(R.id.expandResultData);
        expandResultData.setOnClickListener(null);
        expandResultData.collapse(false);

        txtAreaCalculate = findViewById(R.id.txtAreaCalculate);

        txtZoomLevel = findViewById(R.id.txtZoomLevel);
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(txtZoomLevel);

        txtResultDataCount = findViewById(R.id.txtResultDataCount);
        txtResultDataCount.setText("0");
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(txtResultDataCount);

        txtResultLevelNominal = findViewById(R.id.txtResultLevelNominal);
        txtResultLevelNominal.setText("0");
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(txtResultLevelNominal);

        txtResultLevelLow = findViewById(R.id.txtResultLevelLow);
        txtResultLevelLow.setText("0");
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(txtResultLevelLow);

        txtResultLevelHigh = findViewById(R.id.txtResultLevelHigh);
        txtResultLevelHigh.setText("0");
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(txtResultLevelHigh);

        AppCompatImageView imgSelectBound = findViewById(R.id.imgSelectBound);
        imgSelectBound.setImageDrawable(icDrawableCustom.IcActionBar(CommunityMaterial.Icon3.cmd_select_drag, R.color.material_aqua_500));
        View itemSelectBound = findViewById(R.id.itemSelectBound);
        // Opening the selection panel shows indeterminate progress on the location button while no
        // GPS fix has enabled it.
        itemSelectBound.setOnClickListener(v -> {
            expandSelectBound.setExpanded(true);
            if (!fabFirmsLocation.isEnabledFab()) {
                fabFirmsLocation.setIndeterminateFab(true);
            }
        });
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(itemSelectBound);

        AppCompatImageView imgProcessData = findViewById(R.id.imgProcessData);
        imgProcessData.setImageDrawable(icDrawableCustom.IcActionBar(CommunityMaterial.Icon3.cmd_magnify, R.color.material_red_500));
        View itemProcessData = findViewById(R.id.itemProcessData);
        // The process-data item queries the whole region with null bounds, so no zoom limit
        // applies.
        itemProcessData.setOnClickListener(v -> onQueryData(null));
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(itemProcessData);

        SwitchCompat swtFilterBounding = findViewById(R.id.swtFilterBounding);
        // The filter switch swaps the two button rows: on shows the bounded selection, off shows
        // the whole-region query.
        swtFilterBounding.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                expandBtnSelectBound.expand(true);
                expandBtnProcessData.collapse(true);
            } else {
                expandBtnSelectBound.collapse(true);
                expandBtnProcessData.expand(true);
            }
        });

        fabFirmsLocation = findViewById(R.id.fabFirmsLocation);
        fabFirmsLocation.setOnClickListenerFab(this);
        // The location button starts disabled with the disabled icon and is enabled on the first
        // GPS fix in onLocationChanged.
        fabFirmsLocation.setEnabledFab(false);
        fabFirmsLocation.setIndeterminateFab(false);
        fabFirmsLocation.setImageDrawableFab(icLocationDisable);
        geoLocationManager.setFabLocation(fabFirmsLocation);

        FloatingActionButton btnZoomIn = findViewById(R.id.fabFirmsZoomIn);
        btnZoomIn.setImageDrawable(icDrawableCustom.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_magnify_plus_outline, 21));
        btnZoomIn.setOnClickListener(v -> mapView.getMapManager().zoomIn());

        FloatingActionButton btnZoomOut = findViewById(R.id.fabFirmsZoomOut);
        btnZoomOut.setImageDrawable(icDrawableCustom.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_magnify_minus_outline, 21));
        btnZoomOut.setOnClickListener(v -> mapView.getMapManager().zoomOut());

        // Zoom buttons are shown unless the preference is turned off, defaulting to shown.
        boolean showZoomControl = PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_ZOOM_CONTROL", true);
        if (showZoomControl) {
            btnZoomIn.setVisibility(View.VISIBLE);
            btnZoomOut.setVisibility(View.VISIBLE);
        } else {
            btnZoomIn.setVisibility(View.GONE);
            btnZoomOut.setVisibility(View.GONE);
        }
        AppCompatImageView imgCancel = findViewById(R.id.imgFirmsCancel);
        imgCancel.setOnClickListener(v -> expandSelectBound.setExpanded(false));
        imgCancel.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));

        AppCompatImageView imgQuery = findViewById(R.id.imgFirmsQuery);
        imgQuery.setOnClickListener(this);
        imgQuery.setImageDrawable(icDrawableCustom.IcActionBarWhite(GoogleMaterial.Icon.gmd_search));

        AppCompatImageView imgFirmsLocate = findViewById(R.id.imgFirmsLocate);
        imgFirmsLocate.setOnClickListener(this);
        imgFirmsLocate.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_map_search_outline));

        AppCompatButton btnShowFirmsToMapView = findViewById(R.id.btnShowFirmsToMapView);
        btnShowFirmsToMapView.setOnClickListener(v -> onShowResultToMapView());
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(btnShowFirmsToMapView);

        AppCompatButton btnExportFirmsToCSV = findViewById(R.id.btnExportFirmsToCSV);
        btnExportFirmsToCSV.setOnClickListener(v -> onExportResultToCSV());
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(btnExportFirmsToCSV);

        swtFirmsShowLevelHigh = findViewById(R.id.swtFirmsShowLevelHigh);
        swtFirmsShowLevelLow = findViewById(R.id.swtFirmsShowLevelLow);
        swtFirmsShowLevelNominal = findViewById(R.id.swtFirmsShowLevelNominal);
        swtFirmsStyleShowLabel = findViewById(R.id.swtFirmsStyleShowLabel);

        swtFirmsTransformProjection = findViewById(R.id.swtFirmsTransformProjection);
        // The listener reads lpvOutput only when the switch changes, by which time the field below
        // has been assigned.
        swtFirmsTransformProjection.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                lpvOutput.setVisibility(View.VISIBLE);
            } else {
                lpvOutput.setVisibility(View.GONE);
            }
        });
        lpvOutput = findViewById(R.id.lpvOutput);
        lpvOutput.setActivity(Activity_Firms.this);
        lpvOutput.setTextAliasVisible(false);
        // The output projection starts at the app's current projection.
        lpvOutput.setProjSelected(global.getCurrentProjection());

        AppCompatImageView imgClose = findViewById(R.id.imgClose);
        imgClose.setOnClickListener(v -> expandResultData.collapse(true));
        imgClose.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));

        AppCompatImageView imgFireTitle = findViewById(R.id.imgFireTitle);
        imgFireTitle.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon2.cmd_fire));

        // The map and the search sheet are set up after all view fields are bound, since both use
        // them.
        onMapViewInit();
        onSheetSearchLocate();
    }

    /**
     * Fixes from the GPS provider turn off the button's progress and, the first time, enable it
     * with the active icon; fixes from any provider update the location layer and make it visible.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            fabFirmsLocation.setIndeterminateFab(false);
            if (!fabFirmsLocation.isEnabledFab()) {
                fabFirmsLocation.setImageDrawableFab(icLocationEnable);
                fabFirmsLocation.setEnabledFab(true);
            }
            if (fabFirmsLocation.isProgressShownFab()) {
                fabFirmsLocation.setIndeterminateFab(false);
            }
        }
        vectorLayerLocation.onUpdateNewLocation(location);
        if (!vectorLayerLocation.isVisible()) {
            vectorLayerLocation.setVisible(true);
        }
    }

    @Override
    public void onLocationDisabled() {

    }

    @Override
    public void onLocationEnabled() {

    }

    /**
     * Hides the location layer and disables the button, then checks the permission with false,
     * which either asks for it again or shows the location-service error toast.
     */
    @Override
    public void onLocationError() {
        if (vectorLayerLocation.isVisible()) {
            vectorLayerLocation.setVisible(false);
        }
        fabFirmsLocation.setIndeterminateFab(false);
        if (fabFirmsLocation.isEnabledFab()) {
            fabFirmsLocation.setImageDrawableFab(icLocationDisable);
            fabFirmsLocation.setEnabledFab(false);
        }
        onCheckPermission(false);
    }

    @Override
    public void onGnssStatusChanged(GnssStatus gnssStatus) {
    }

    @Override
    public void onGpsStatusChanged(int event, GpsStatus status) {
    }

    /**
     * Location updates stop while paused and restart in onResume, as well as in
     * onPermissionGranted after a grant.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        geoLocationManager.stop();
    }

    @Override
    public void onPermissionDenied(List<String> deniedPermissions) {
    }

    /**
     * A grant from the permission flow starts location updates immediately.
     */
    @Override
    public void onPermissionGranted() {
        geoLocationManager.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        geoLocationManager.start();
    }

    /**
     * Spinner adapter over a HashItem list; the position doubles as the id, and each row shows the
     * item's display value.
     */
    class HashItemAdapter extends BaseAdapter {
        final Context context;
        final ArrayList<HashItem> items;

        HashItemAdapter(Context context, ArrayList<HashItem> items) {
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
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Views are inflated only when no recycled view is passed in, so the font is applied
            // once per inflated view.
            if (view == null) {
                view = View.inflate(context, R.layout.item_string, null);
                global.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
            }
            AppCompatTextView txtItemValue = view.findViewById(R.id.txtItemValue);
            txtItemValue.setText(items.get(position).getValue());
            return view;
        }
    }

    /**
     * A single click on a geocoder balloon popup recenters the map on it, zooming to 6 when at 5
     * or below; every click is reported as handled.
     */
    private class VectorElementClickListener extends VectorElementEventListener {
        @Override
        public boolean onVectorElementClicked(VectorElementClickInfo clickInfo) {
            if (clickInfo.getClickType() == ClickType.CLICK_TYPE_SINGLE) {
                VectorElement clickedElement = clickInfo.getVectorElement();
                if (clickedElement instanceof BalloonPopup) {
                    if (mapView.getZoom() <= 5f) {
                        mapView.getMapManager().moveToPosWithZoom(clickedElement.getBounds().getCenter(), 6f);
                    } else {
                        mapView.getMapManager().moveToPos(clickedElement.getBounds().getCenter());
                    }
                }
            }
            return true;
        }
    }

    /**
     * A single map click clears a visible geocoder popup; a long press reverse-geocodes the
     * pressed point and shows the result in a popup.
     */
    private class MapEventHandler extends MapEventListener {
        @Override
        public void onMapClicked(MapClickInfo mapClickInfo) {
            if (mapClickInfo.getClickType() == ClickType.CLICK_TYPE_SINGLE && vectorLayerGeocoder.isShowing()) {
                vectorLayerGeocoder.clearElementPopup();
            } else if (mapClickInfo.getClickType() == ClickType.CLICK_TYPE_LONG) {
                MapPos clickPos = mapClickInfo.getClickPos();
                // The lookup uses the current zoom cut to an integer and the press position
                // converted to latitude and longitude with the map's base projection.
                mapView.post(() -> new ReverseGeocodeTask(Activity_Firms.this, (int) mapView.getZoom(), new LatLng(mapView.getProjectionBase(), clickPos), (address, item) -> {
                    if (item != null) {
                        MapPos placePos = mapView.getProjectionBase().fromLatLong(item.getLat(), item.getLng());
                        // With an address the popup shows the place title and the wrapped address;
                        // without one it shows the picker title and the formatted coordinates.
                        if (address != null) {
                            vectorLayerGeocoder.showPopup(placePos, getString(R.string.geocoder_place).toUpperCase(), global.getWordUtil().wrap(address, 30));
                        } else {
                            vectorLayerGeocoder.showPopup(placePos, getString(R.string.geocoder_picker).toUpperCase(), item.toFormatPopup());
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
            }
        }

        @Override
        public void onMapMoved() {
            // The zoom label and the area hint are updated from a task posted to the view. Above
            // zoom 5 the hint is hidden; at 5 or below, where bounded queries are refused, it is
            // shown.
            mapView.post(() -> {
                txtZoomLevel.setText(global.formatAltitude(mapView.getZoom()));
                if (mapView.getZoom() > 5f) {
                    txtAreaCalculate.setVisibility(View.GONE);
                } else {
                    txtAreaCalculate.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
