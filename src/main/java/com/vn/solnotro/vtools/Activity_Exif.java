/*
 * Displays a set of photo files on a map and in a two-column grid, reading their EXIF geotags in
 * background tasks and drawing markers and thumbnails from the results. Photo URIs arrive in a
 * sticky EventBus event and are filtered to existing files. They are then stored in the grid
 * adapter, whose list every later read, removal and export works from. Each ExifReadTask reports
 * through onExifReadStarted and onExifReadFinished, which share one progress dialog and pass the
 * items to a MarkerDrawTask that fills the geotag and thumbnail layers. The viewAll flag decides
 * whether reads cover the whole list or only the selected photo, and the items can also be
 * exported as CSV or GeoJSON and shared.
 */
package com.vn.solnotro.vtools;

import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.TooltipCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.carto.core.MapPos;
import com.carto.core.VariantObjectBuilder;
import com.carto.geometry.Feature;
import com.carto.geometry.FeatureCollection;
import com.carto.geometry.FeatureVector;
import com.carto.geometry.GeoJSONGeometryWriter;
import com.carto.geometry.PointGeometry;
import com.carto.layers.RasterTileLayer;
import com.carto.layers.TileLayer;
import com.carto.layers.VectorElementEventListener;
import com.carto.ui.MapClickInfo;
import com.carto.ui.MapEventListener;
import com.carto.ui.VectorElementClickInfo;
import com.carto.vectorelements.VectorElement;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.clans.fab.FloatingActionButton;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.snatik.storage.Storage;
import com.tapadoo.alerter.Alerter;
import com.vn.solnotro.vtools.Layer.Basemap.Bing;
import com.vn.solnotro.vtools.Layer.Basemap.Esri;
import com.vn.solnotro.vtools.Layer.Basemap.Google;
import com.vn.solnotro.vtools.Layer.Basemap.Osm;
import com.vn.solnotro.vtools.Layer.Exif.ExifDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Exif.ExifItem;
import com.vn.solnotro.vtools.Layer.Exif.ExifVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Location.LocationDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Location.LocationVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;
import com.vn.solnotro.vtools.Utility.Custom.FabProgressView;
import com.vn.solnotro.vtools.Utility.Custom.Scroller.RecyclerFastScroller;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.AtNotifyCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Message.PhotoOutputBus;
import com.vn.solnotro.vtools.Utility.Photo.PhotoGridAdapter;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.Proj.ProjTransformer;
import com.vn.solnotro.vtools.Utility.Sensor.CompassAssistant;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.task.MarkerDrawTask;
import com.vn.solnotro.vtools.Utility.task.ExifReadTask;

import de.siegmar.fastcsv.writer.CsvAppender;
import de.siegmar.fastcsv.writer.CsvWriter;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * The activity is its own listener for view clicks, location updates, compass headings, grid
 * actions and EXIF read results, so all of these callbacks arrive in this one class and share its
 * fields.
 */
public class Activity_Exif extends AppCompatActivity implements View.OnClickListener,
        GeoLocationManager.LocationEventListener,
        CompassAssistant.CompassAssistantListener,
        PhotoGridAdapter.PhotoGridListener,
        ExifReadTask.ExifReadListener {
    /**
     * Created once in onCreate; it supplies the fonts, date and file-stamp formats, storage path
     * masking, media scanning, zoom bias and current projection used throughout.
     */
    private GeoUtility appHelper;

    //EventBus
    private EventBus eventBus;

    //Map
    private MapViewCustom mapView;
    /**
     * Holds the device position and heading. onLocationChanged makes it visible if it is hidden,
     * and onResume sets whether its location marker is shown from a preference.
     */
    private LocationVectorLayerCustom locationLayer;
    /**
     * Geotag markers for the photos. A MarkerDrawTask fills it, and its visibility is switched
     * both from the toolbar toggle and from the options sheet, which must keep the toggle icon in
     * step.
     */
    private ExifVectorLayerCustom exifLayer;
    /**
     * A second layer of the same type with its own data source, holding thumbnails. It is passed
     * to MarkerDrawTask beside exifLayer and can be hidden on its own.
     */
    private ExifVectorLayerCustom thumbnailLayer;

    //Location
    private GeoLocationManager locationManager;
    /**
     * Started in onStart and stopped in onStop; its smoothed heading turns the location layer in
     * onNewSmoothedDegreesToNorth.
     */
    private CompassAssistant compassAssistant;

    //UI
    private FabProgressView locationFab;
    /**
     * The one store of photo URIs and of the selected position. Removals edit its list, and every
     * read and export takes its URIs from here, so it must be updated before a reread starts.
     */
    private PhotoGridAdapter photoGridAdapter;
    /**
     * Two-column grid over the adapter; opening it scrolls to the selected position.
     */
    private RecyclerView photoGrid;
    /**
     * While this panel is visible, gridToggle shows mapIcon, and while it is gone it shows
     * gridIcon. Every branch that changes its visibility sets the matching icon.
     */
    private View gridPanel;
    private IconicsDrawable gridIcon;
    private IconicsDrawable mapIcon;
    private IconicsDrawable locationIcon;
    /**
     * Marker and thumbnail icons show the action a tap will take: the "on" icon appears while the
     * layer is hidden, and the "off" icon while it is shown.
     */
    private IconicsDrawable markerOnIcon;
    private IconicsDrawable markerOffIcon;
    private IconicsDrawable thumbOnIcon;
    private IconicsDrawable thumbOffIcon;
    private AppCompatImageView gridToggle;
    private AppCompatImageView rotateResetButton;
    /**
     * Toggle for exifLayer; the click branch checks the layer's own visibility, not the icon, to
     * decide which way to switch.
     */
    private AppCompatImageView geotagToggle;
    private AppCompatImageView thumbnailToggle;
    /**
     * Photo currently shown in the preview panel, set by onPhotoFull and by a marker click. The
     * share and delete buttons read it and warn when it is still null or has no path.
     */
    private Uri selectedUri;

    //BadgerView
    private BadgerView badge;

    //Progress
    private DialogProgressView progressDialog;

    //Preview
    private View previewPanel;
    private PhotoView photoFullView;
    private AppCompatTextView fileNameView;
    private AppCompatTextView fileSizeView;
    private AppCompatTextView fileDateView;
    private AppCompatTextView filePathView;

    //Options
    private boolean viewAll;


    /**
     * Builds the toolbar, layer toggles, badge, location and zoom buttons, then calls
     * onMapViewInit so that mapView and the three layers exist before onResume and any click use
     * them. The grid adapter starts with an empty list, and the photo event later fills it.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exif);

        //Init utils
        appHelper = new GeoUtility();
        // Applies the regular condensed typeface to the whole view tree under the root layout.
        appHelper.getFontsUtil().applyTypefaceRobotoCondensedRegular(findViewById(R.id.rootView));

        // The default bus is kept so the same instance registers in onStart and unregisters in
        // onStop.
        eventBus = EventBus.getDefault();
        // Both managers get the activity as context and listener; they are only built here, with
        // location started and stopped in onResume and onPause and the compass in onStart and
        // onStop.
        locationManager = new GeoLocationManager(this, this);
        compassAssistant = new CompassAssistant(this, this);

        //Default
        viewAll = true;

        //Toolbar
        IcDrawableCustom icUtils = new IcDrawableCustom(this);
        AppCompatImageView backBtn = findViewById(R.id.imgBack);
        backBtn.setImageDrawable(icUtils.IcActionBarWhite(GoogleMaterial.Icon.gmd_arrow_back));
        backBtn.setOnClickListener(this);
        TooltipCompat.setTooltipText(backBtn, getString(R.string.tooltip_back));
        AppCompatImageView optBtn = findViewById(R.id.imgOptions);
        optBtn.setImageDrawable(icUtils.IcActionBarWhite(CommunityMaterial.Icon.cmd_dots_vertical));
        optBtn.setOnClickListener(this);
        TooltipCompat.setTooltipText(optBtn, getString(R.string.tooltip_more_options));
        AppCompatImageView previewExitBtn = findViewById(R.id.imgExitPreview);
        previewExitBtn.setImageDrawable(icUtils.IcActionBarWhite(CommunityMaterial.Icon.cmd_arrow_collapse));
        previewExitBtn.setOnClickListener(this);
        TooltipCompat.setTooltipText(previewExitBtn, getString(R.string.tooltip_exit));
        AppCompatImageView shareBtn = findViewById(R.id.imgSharePhoto);
        shareBtn.setImageDrawable(icUtils.IcActionBarWhite(CommunityMaterial.Icon3.cmd_share_variant));
        shareBtn.setOnClickListener(this);
        TooltipCompat.setTooltipText(shareBtn, getString(R.string.tooltip_share));
        AppCompatImageView removeBtn = findViewById(R.id.imgRemovePreview);
        removeBtn.setImageDrawable(icUtils.IcActionBarWhite(CommunityMaterial.Icon.cmd_delete_forever));
        // Deletes the previewed photo through the confirmation dialog; without a stored URI that
        // has a path, it shows the missing-file warning instead.
        removeBtn.setOnClickListener(v -> {
            if (selectedUri != null && selectedUri.getPath() != null) {
                // The URI path is used directly as a filesystem path, so only URIs whose path
                // names a local file lead to a real file here.
                File photoFileToDelete = new File(selectedUri.getPath());
                confirmDeletePhoto(photoFileToDelete);
            } else {
                Toasty.warning(this, getString(R.string.exif_photo_file_not_exists_msg), Toast.LENGTH_LONG).show();
            }
        });
        TooltipCompat.setTooltipText(removeBtn, getString(R.string.tooltip_delete));

        //Marker icon
        markerOnIcon = icUtils.IcActionBarWhite(CommunityMaterial.Icon3.cmd_map_marker);
        markerOffIcon = icUtils.IcActionBarWhite(CommunityMaterial.Icon3.cmd_map_marker_off);
        thumbOnIcon = icUtils.IcActionBarWhite(CommunityMaterial.Icon2.cmd_image);
        thumbOffIcon = icUtils.IcActionBarWhite(CommunityMaterial.Icon2.cmd_image_off);

        //Geotag control
        geotagToggle = findViewById(R.id.imgGeotagToggle);
        // The "off" icon and the "hide" tooltip go with the layer being visible, matching the
        // first branch of the toggle in onClick.
        geotagToggle.setImageDrawable(markerOffIcon);
        geotagToggle.setOnClickListener(this);
        TooltipCompat.setTooltipText(geotagToggle, getString(R.string.exif_photo_geotag_hide_marker_geotag));
        thumbnailToggle = findViewById(R.id.imgThumbnailToggle);
        thumbnailToggle.setImageDrawable(thumbOffIcon);
        thumbnailToggle.setOnClickListener(this);
        TooltipCompat.setTooltipText(thumbnailToggle, getString(R.string.exif_photo_geotag_hide_marker_thumbnail));

        //Grid control
        gridIcon = icUtils.IcActionBarWhite(CommunityMaterial.Icon3.cmd_view_grid);
        mapIcon = icUtils.IcActionBarWhite(CommunityMaterial.Icon3.cmd_map);
        gridToggle = findViewById(R.id.imgGridToggle);
        // The grid starts hidden, so the toggle first shows the grid icon that opens it.
        gridToggle.setImageDrawable(gridIcon);
        gridToggle.setOnClickListener(this);
        TooltipCompat.setTooltipText(gridToggle, getString(R.string.tooltip_change_view));

        //Rotate reset
        rotateResetButton = findViewById(R.id.imgExifRotateReset);
        rotateResetButton.setImageDrawable(icUtils.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_3d_rotation));
        rotateResetButton.setOnClickListener(this);
        TooltipCompat.setTooltipText(rotateResetButton, getString(R.string.tooltip_rotate_default));

        //Init view grid badge
        badge = new BadgerView(this, gridToggle);
        badge.setBadgePosition(2);
        badge.setBadgeBackgroundColor(getColor(R.color.material_red_500));
        badge.setText("0");
        badge.setTypeface(appHelper.getFontsUtil().getTypefaceRobotoCondensedBold(this));
        badge.show(true);

        //Location btn
        locationIcon = icUtils.IcSizeDpBlue(CommunityMaterial.Icon.cmd_crosshairs_gps, 20);
        locationFab = findViewById(R.id.fabExifLocationView);
        locationFab.setImageDrawableFab(icUtils.IcSizeDp(CommunityMaterial.Icon.cmd_crosshairs, R.color.secondary_text, 20));
        // The location button stays disabled, with a plain crosshairs icon, until
        // onLocationChanged gets a fix from the GPS provider.
        locationFab.setEnabledFab(false);
        locationFab.setOnClickListenerFab(this);
        // The manager receives the button so it can act on it alongside this activity's own calls.
        locationManager.setFabLocation(locationFab);

        //Zoom in / out
        FloatingActionButton fabZoomIn = findViewById(R.id.fabExifZoomIn);
        fabZoomIn.setImageDrawable(icUtils.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_magnify_plus_outline, 21));
        fabZoomIn.setOnClickListener(this);
        FloatingActionButton fabZoomOut = findViewById(R.id.fabExifZoomOut);
        fabZoomOut.setImageDrawable(icUtils.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_magnify_minus_outline, 21));
        fabZoomOut.setOnClickListener(this);

        //Zoom control
        if (PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_ZOOM_CONTROL", true)) {
            fabZoomIn.setVisibility(View.VISIBLE);
            fabZoomOut.setVisibility(View.VISIBLE);
        } else {
            fabZoomIn.setVisibility(View.GONE);
            fabZoomOut.setVisibility(View.GONE);
        }

        //Init map view
        onMapViewInit();

        //Exif grid adapter
        photoGridAdapter = new PhotoGridAdapter(this, new ArrayList<>());
        photoGridAdapter.setPhotoGridListener(this);
        photoGridAdapter.setExifViewer(false);
        photoGridAdapter.setShowFull(true);
        photoGridAdapter.setConfirmBeforeRemove(true);
        photoGrid = findViewById(R.id.photoExifViewFull);
        // Two columns per row.
        photoGrid.setLayoutManager(new GridLayoutManager(this,2));
        photoGrid.setAdapter(photoGridAdapter);
        RecyclerFastScroller fastScrollerGrid = findViewById(R.id.fastScroller);
        // The helper links the grid to the fast scroller shown beside it.
        appHelper.setupRecyclerScroll(photoGrid, true, fastScrollerGrid);
        gridPanel = findViewById(R.id.viewListExifFull);
        // The map is the first view shown; the grid panel opens only from the toggle.
        gridPanel.setVisibility(View.GONE);

        //Preview
        photoFullView = findViewById(R.id.photoFullView);
        previewPanel = findViewById(R.id.viewPreviewLayout);
        // Hidden until a photo is chosen from the grid or from a marker on the map.
        previewPanel.setVisibility(View.GONE);
        fileNameView = previewPanel.findViewById(R.id.txtFileName);
        fileSizeView = previewPanel.findViewById(R.id.txtFileSize);
        fileDateView = previewPanel.findViewById(R.id.txtFileDate);
        filePathView = previewPanel.findViewById(R.id.txtFilePath);
    }

    /**
     * Pausing the map and stopping location updates here is paired with the resume and start calls
     * in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        locationManager.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // Location updates restart on every resume, and they reach onLocationChanged.
        locationManager.start();

        //Show Location View
        if (PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_LOCATION_VIEW", true)) {
            MapPos focusMapPos = locationLayer.getFocusLocation();
            if (focusMapPos != null) {
                locationLayer.setMarkerLocationViewPosition(focusMapPos);
            }
            locationLayer.setMarkerLocationViewVisible(true);
        } else {
            locationLayer.setMarkerLocationViewVisible(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart means a sticky PhotoOutputBus posted before this activity started
        // is delivered right after registration, on the main thread, to onPhotoOutputBus.
        eventBus.register(this);
        compassAssistant.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering here stops event delivery while the activity is not visible; the next
        // onStart registers again.
        eventBus.unregister(this);
        compassAssistant.stop();
    }

    /**
     * Back closes the innermost panel first. With the preview open over the grid, the first press
     * hides the preview, the second hides the grid and restores its icon, and the third leaves the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (previewPanel.getVisibility() == View.VISIBLE) {
            previewPanel.setVisibility(View.GONE);
        } else if (gridPanel.getVisibility() == View.VISIBLE) {
            gridPanel.setVisibility(View.GONE);
            gridToggle.setImageDrawable(gridIcon);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the id of the clicked view; the options case builds its own bottom sheet,
        // whose choices are handled in a second switch.
        switch (view.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.imgExitPreview:
                previewPanel.setVisibility(View.GONE);
                break;
            case R.id.imgSharePhoto:
                // Shares the previewed photo only when its file still exists; both a missing file
                // and a missing URI lead to the same warning.
                if (selectedUri != null && selectedUri.getPath() != null) {
                    File photoFileToShare = new File(selectedUri.getPath());
                    if (photoFileToShare.exists()) {
                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        // The stream URI for the receiving app comes from GeoUtility.getFileUri
                        // and not from the raw file path.
                        share.putExtra(Intent.EXTRA_STREAM, GeoUtility.getFileUri(Activity_Exif.this, photoFileToShare));
                        share.setType("image/*");
                        startActivity(Intent.createChooser(share, getString(R.string.export_share_msg)));
                    } else {
                        Toasty.warning(this, getString(R.string.exif_photo_file_not_exists_msg), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toasty.warning(this, getString(R.string.exif_photo_file_not_exists_msg), Toast.LENGTH_LONG).show();
                }
                break;
            // Each toggle flips the layer and swaps the icon and tooltip to the opposite action,
            // the same changes the options sheet makes for its items.
            case R.id.imgGeotagToggle:
                if (exifLayer.isVisible()) {
                    exifLayer.setVisible(false);
                    geotagToggle.setImageDrawable(markerOnIcon);
                    TooltipCompat.setTooltipText(geotagToggle, getString(R.string.exif_photo_geotag_show_marker_geotag));
                } else {
                    exifLayer.setVisible(true);
                    geotagToggle.setImageDrawable(markerOffIcon);
                    TooltipCompat.setTooltipText(geotagToggle, getString(R.string.exif_photo_geotag_hide_marker_geotag));
                }
                break;
            case R.id.imgThumbnailToggle:
                if (thumbnailLayer.isVisible()) {
                    thumbnailLayer.setVisible(false);
                    thumbnailToggle.setImageDrawable(thumbOnIcon);
                    TooltipCompat.setTooltipText(thumbnailToggle, getString(R.string.exif_photo_geotag_show_marker_thumbnail));
                } else {
                    thumbnailLayer.setVisible(true);
                    thumbnailToggle.setImageDrawable(thumbOffIcon);
                    TooltipCompat.setTooltipText(thumbnailToggle, getString(R.string.exif_photo_geotag_hide_marker_thumbnail));
                }
                break;
            case R.id.imgGridToggle:
                // Opening the grid scrolls to the adapter's selected position, so the photo last
                // picked on the map side is in view.
                if (gridPanel.getVisibility() == View.VISIBLE) {
                    gridPanel.setVisibility(View.GONE);
                    gridToggle.setImageDrawable(gridIcon);
                } else {
                    gridPanel.setVisibility(View.VISIBLE);
                    photoGrid.scrollToPosition(photoGridAdapter.getPositionSelected());
                    gridToggle.setImageDrawable(mapIcon);
                }
                break;
            case R.id.imgExifRotateReset:
                mapView.getMapManager().resetTiltAndRotation(0.5f);
                break;
            case R.id.fabExifZoomIn:
                mapView.getMapManager().zoomIn();
                break;
            case R.id.fabExifZoomOut:
                mapView.getMapManager().zoomOut();
                break;
            case R.id.fabExifLocationView:
                // Centres on the location layer's focus point at zoom 18, the same close zoom used
                // when a geotagged photo is tapped.
                mapView.getMapManager().moveToPosWithZoom(locationLayer.getFocusLocation(), 18f);
                break;
            case R.id.imgOptions:
                // The sheet is rebuilt on every tap so its items match the current state: for the
                // view mode, the markers and the thumbnails, only the entry that changes the
                // present state is added, followed by both exports. The string ids "1" to "8" are
                // matched in the listener below.
                AsDialogCustom optionDialog = new AsDialogCustom(Activity_Exif.this)
                        .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true);
                // In all-photos mode the sheet offers single-photo mode, and in single mode it
                // offers all-photos mode.
                if (viewAll) {
                    optionDialog.addSheetItem("1", R.string.exif_photo_geotag_view_one, R.color.accent);
                } else {
                    optionDialog.addSheetItem("2", R.string.exif_photo_geotag_view_all, R.color.accent);
                }
                if (exifLayer.isVisible()) {
                    optionDialog.addSheetItem("3", R.string.exif_photo_geotag_hide_marker_geotag, R.color.secondary_text);
                } else {
                    optionDialog.addSheetItem("4", R.string.exif_photo_geotag_show_marker_geotag, R.color.green_500);
                }
                if (thumbnailLayer.isVisible()) {
                    optionDialog.addSheetItem("5", R.string.exif_photo_geotag_hide_marker_thumbnail, R.color.secondary_text);
                } else {
                    optionDialog.addSheetItem("6", R.string.exif_photo_geotag_show_marker_thumbnail, R.color.green_500);
                }
                optionDialog.addSheetItem("7", R.string.exif_photo_geotag_export_to_csv, R.color.material_aqua_500);
                optionDialog.addSheetItem("8", R.string.exif_photo_geotag_export_to_geojson, R.color.material_aqua_500);
                optionDialog.setListener((sheetItem, pos1) -> {
                    switch (sheetItem.getId()) {
                        // Single mode rereads only the selected photo: the task gets a null list
                        // and instead receives the selected URI and its position.
                        case "1":
                            viewAll = false;
                            ExifReadTask readTaskSingle = new ExifReadTask(null,this);
                            readTaskSingle.setSingleUri(photoGridAdapter.getUriPositionSelected());
                            readTaskSingle.setIndex(photoGridAdapter.getPositionSelected());
                            readTaskSingle.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            break;
                        // Both exports start their own read of the whole list with a listener that
                        // writes a file and does not draw markers.
                        case "7":
                            exportCsv();
                            break;
                        case "8":
                            exportGeoJson();
                            break;
                        // All-photos mode rereads every URI in the adapter and redraws from the
                        // result.
                        case "2":
                            viewAll = true;
                            ExifReadTask readTaskAfterAdd = new ExifReadTask(photoGridAdapter.getUriList(),this);
                            readTaskAfterAdd.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            break;
                        case "4":
                            exifLayer.setVisible(true);
                            geotagToggle.setImageDrawable(markerOffIcon);
                            TooltipCompat.setTooltipText(geotagToggle, getString(R.string.exif_photo_geotag_hide_marker_geotag));
                            break;
                        case "3":
                            exifLayer.setVisible(false);
                            geotagToggle.setImageDrawable(markerOnIcon);
                            TooltipCompat.setTooltipText(geotagToggle, getString(R.string.exif_photo_geotag_show_marker_geotag));
                            break;
                        case "6":
                            thumbnailLayer.setVisible(true);
                            thumbnailToggle.setImageDrawable(thumbOffIcon);
                            TooltipCompat.setTooltipText(thumbnailToggle, getString(R.string.exif_photo_geotag_hide_marker_thumbnail));
                            break;
                        case "5":
                            thumbnailLayer.setVisible(false);
                            thumbnailToggle.setImageDrawable(thumbOnIcon);
                            TooltipCompat.setTooltipText(thumbnailToggle, getString(R.string.exif_photo_geotag_show_marker_thumbnail));
                            break;
                    }

                }).show();
                break;
        }
    }

    /**
     * Sets up the map and its layers from stored preferences. The saved map state is restored
     * before the base layer is added, and the three vector layers are added after the base layer.
     */
    private void onMapViewInit() {
        //Init map view
        mapView = findViewById(R.id.mapViewExif);
        mapView.setMapEventListener(new MapEventHandler());
        // The centre marker view is attached here; its visibility comes from a preference that
        // defaults to shown.
        mapView.setCenterView(findViewById(R.id.centerMapLayout));

        //Center view control
        mapView.setCenterViewVisible(PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_CENTER_MAP", true));

        //Spherical mode control
        mapView.setSphericalMode(PreferencesManager.getBoolean("KEY_PREFERENCES_ENABLE_SPHERICAL_MODE", true));

        //Add default base map
        mapView.getMapManager().restoreMapState();
        mapView.setRotateView(rotateResetButton);
        // Called once here so the rotate view matches the restored map state before the map first
        // moves.
        mapView.setRotateViewOnMapMoved();
        // Base map choice from preferences: 0 to 3 are Google layers, 4 Bing, 5 Esri, and 6 and 7
        // OSM. Any other stored value falls back to the same layer as 0, so a stored 9 gives
        // Google hybrid.
        int baseMapType = PreferencesManager.getInt("KEY_MAP_BASE_TYPE", 0);
        TileLayer baseTileLayer;
        if (baseMapType == 0) {
            baseTileLayer = new Google().getGoogleRasterHybirdTileLayer();
        } else if (baseMapType == 1) {
            baseTileLayer = new Google().getGoogleRasterSatelliteTileLayer();
        } else if (baseMapType == 2) {
            baseTileLayer = new Google().getGoogleRasterTerrainTileLayer();
        } else if (baseMapType == 3) {
            baseTileLayer = new Google().getGoogleRasterRoadsTileLayer();
        } else if (baseMapType == 4) {
            baseTileLayer = new Bing().getBingRasterSatelliteTileLayer();
        } else if (baseMapType == 5) {
            baseTileLayer = new Esri().getEsriRasterSatelliteTileLayer();
        } else if (baseMapType == 6) {
            baseTileLayer = new Osm().getOsmRasterStandardTileLayer();
        } else if (baseMapType == 7) {
            baseTileLayer = new Osm().getOsmRasterHumanitarianTileLayer();
        } else {
            baseTileLayer = new Google().getGoogleRasterHybirdTileLayer();
        }
        // The zoom bias computed by the helper is applied only to raster tile layers.
        if (baseTileLayer instanceof RasterTileLayer) {
            baseTileLayer.setZoomLevelBias(appHelper.getZoomLevel(mapView));
        }
        mapView.initBaseLayer(baseTileLayer);

        //Add location layer
        LocationDataSourceCustom locationDataSourceCustom = new LocationDataSourceCustom(mapView);
        locationLayer = new LocationVectorLayerCustom(locationDataSourceCustom);
        locationLayer.setMarkerLocationViewVisible(false);
        locationLayer.setCircleLocationDistanceVisible(false);
        mapView.addLocationLayer(locationLayer);
        // Markers and thumbnails use separate data sources and layers, so each can be hidden on
        // its own while both are filled by one draw task.
        ExifDataSourceCustom exifDataSourceCustom = new ExifDataSourceCustom(mapView);
        exifLayer = new ExifVectorLayerCustom(exifDataSourceCustom);
        // Both layers get an ExifClickListener, so tapping a marker or a thumbnail opens the same
        // preview.
        exifLayer.setVectorElementEventListener(new ExifClickListener());
        mapView.addExifLayer(exifLayer);
        ExifDataSourceCustom thumbnailDataSourceCustom = new ExifDataSourceCustom(mapView);
        thumbnailLayer = new ExifVectorLayerCustom(thumbnailDataSourceCustom);
        thumbnailLayer.setVectorElementEventListener(new ExifClickListener());
        mapView.addExifLayer(thumbnailLayer);
    }

    /**
     * Asks before removing the previewed photo. On accept, the photo always leaves the grid list
     * and the preview closes, while the file itself is deleted only when the checkbox is ticked.
     * The map is then refreshed by a new read that matches the current view mode.
     */
    private void confirmDeletePhoto(File photoFileToDelete) {
        // The dialog's custom view is a checkbox that turns a list removal into a file deletion.
        final View inflatedView = View.inflate(Activity_Exif.this, R.layout.item_dialog_confirm, null);
        final AppCompatCheckBox chbCheckBox = inflatedView.findViewById(R.id.chbConfirm);
        chbCheckBox.setText(R.string.exif_photo_confirm_delete_file_base);
        appHelper.getFontsUtil().applyTypefaceRobotoCondensedRegular(inflatedView);
        new MsDialogCustom().MsBuilder(
                        Activity_Exif.this,
                        getString(R.string.confirm_title),
                        getString(R.string.exif_photo_alert_desc_remove_photo, appHelper.maskStoragePath(photoFileToDelete.getAbsolutePath())),
                        R.color.alert_warning,
                        true,
                        false,
                        inflatedView
                )
                .setNegativeText(R.string.btn_cancel)
                .onNegative(msDialog -> {
                    msDialog.dismiss();
                    return null;
                })
                .setPositiveText(R.string.btn_accept)
                .onPositive(msDialog -> {
                    msDialog.dismiss();

                    // List removal comes before the reread is started, so the task reads the
                    // shortened list.
                    removePhotoFromList(photoFileToDelete);

                    //Refresh view
                    previewPanel.setVisibility(View.GONE);

                    // The file is deleted only if the box is ticked and the file still exists; the
                    // media scan runs only after a delete that succeeds, so the media index drops
                    // the removed file.
                    if (chbCheckBox.isChecked()) {
                        if (photoFileToDelete.exists()) {
                            if (photoFileToDelete.delete()) {
                                appHelper.scanMediaFile(Activity_Exif.this, photoFileToDelete);
                            }
                        }
                    }

                    // All-photos mode rereads the remaining list and single mode rereads the
                    // adapter's current selection. Both tasks are created with zoom-after set.
                    if (viewAll) {
                        //Read after remove
                        ExifReadTask readTaskAfterRemove = new ExifReadTask(photoGridAdapter.getUriList(),Activity_Exif.this);
                        // The all-photos refresh is configured with setAddToMap(false); the same
                        // settings are used after a removal from the grid in onPhotoRemove.
                        readTaskAfterRemove.setAddToMap(false);
                        readTaskAfterRemove.setZoomAfter(true);
                        readTaskAfterRemove.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        ExifReadTask readTaskSingle = new ExifReadTask(null, this);
                        readTaskSingle.setSingleUri(photoGridAdapter.getUriPositionSelected());
                        readTaskSingle.setIndex(photoGridAdapter.getPositionSelected());
                        readTaskSingle.setZoomAfter(true);
                        readTaskSingle.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    return null;
                }).show();
    }

    /**
     * Finds the file in the adapter's list by comparing absolute paths without regard to case and
     * removes only the first match. URIs that are null or have no path are skipped. The badge is
     * rewritten even when nothing matched. For example, with a list of "a.jpg" and "B.JPG" and the
     * file "b.jpg", index 1 is removed and the badge reads "1".
     */
    private void removePhotoFromList(File photoFileToRemove) {
        ArrayList<Uri> tempList = photoGridAdapter.getUriList();
        for (int count = 0; count < tempList.size(); count++) {
            Uri checkUri = tempList.get(count);
            if (checkUri != null) {
                if (checkUri.getPath() != null) {

                    // Each URI path is turned into a File so both sides are compared as absolute
                    // paths.
                    File photoFileCompare = new File(checkUri.getPath());
                    String currentPath = photoFileToRemove.getAbsolutePath();
                    String comparePath = photoFileCompare.getAbsolutePath();

                    if (currentPath.equalsIgnoreCase(comparePath)) {
                        photoGridAdapter.removePhoto(count);
                        // Stopping after the first removal keeps the loop from reading indices
                        // that shifted when the list shrank.
                        break;
                    }
                }
            }
        }
        //Setup badge view
        badge.setText(String.valueOf(photoGridAdapter.getUriList().size()));
    }

    /**
     * Builds a CSV of all geotagged photos. A new read of the whole adapter list runs with its own
     * listener, so this export writes a file without redrawing the map, while it still uses the
     * shared progress dialog.
     */
    private void exportCsv() {

        //Run calculate task
        ExifReadTask readTask = new ExifReadTask(
                photoGridAdapter.getUriList(),
                new ExifReadTask.ExifReadListener() {
                    @Override
                    public void onExifReadStarted() {
                        // The same dialog helpers as the main listener are used, so a dialog left
                        // by an earlier task is dismissed first.
                        onShowWaitDialogTaskStarted();
                    }

                    @Override
                    public void onExifReadFinished(ArrayList<ExifItem> geoTagsList, boolean isZoomToSingle, boolean isZoomToMain) {
                        onDismissWaitDialogTaskFinished();

                        //Write to CSV
                        try {
                            // The file name is "vTools_Photo_" plus the current time in the
                            // helper's file-stamp format, placed in GeoUtility.exportDir.
                            File fileExport = new File(GeoUtility.exportDir + File.separator + "vTools_Photo_" + appHelper.getFileStampFormat().format(new Date()) + ".csv");
                            ProjItem projItem = appHelper.getCurrentProjection();
                            // The transformer converts WGS84 latitude and longitude into the
                            // current projection, whose name also labels the X and Y columns.
                            ProjTransformer projTransformer = new ProjTransformer(projItem);
                            CsvWriter csvWriter = new CsvWriter();
                            // Try-with-resources closes the appender even if a row write throws;
                            // the outer catch then reports the error.
                            try (CsvAppender csvAppender = csvWriter.append(fileExport, StandardCharsets.UTF_8)) {
                            // The header has eight columns. Its first cell is "#" preceded by
                            // U+FEFF, the Unicode byte order mark, so the file begins with that
                            // mark in UTF-8.
                            csvAppender.appendLine("\uFEFF#",
                                    getString(R.string.exif_photo_geotag_colunm_date),
                                    getString(R.string.exif_photo_geotag_colunm_lat) + "_WGS84",
                                    getString(R.string.exif_photo_geotag_colunm_lng) + "_WGS84",
                                    "X_" + projItem.getName(),
                                    "Y_" + projItem.getName(),
                                    getString(R.string.exif_photo_geotag_colunm_name),
                                    getString(R.string.exif_photo_geotag_colunm_path));

                            // The row number counts only rows actually written. If the second of
                            // three items has no file, the remaining two rows are numbered 1 and
                            // 2.
                            int data_index = 1;
                            for (ExifItem geoTag : geoTagsList) {
                                Uri checkUri = geoTag.getUriPhoto();
                                if (checkUri != null) {
                                    if (checkUri.getPath() != null) {
                                        File photoFile = new File(checkUri.getPath());
                                        // Items whose file no longer exists are skipped without a
                                        // message.
                                        if (photoFile.exists()) {
                                            try {
                                                // A transform error is caught for this row only, and
                                                // a null result also skips the row, so one bad
                                                // coordinate drops just that photo.
                                                ProjCoordinate targetCoor = projTransformer.transformWgs84ToEpsg(geoTag.getLat(), geoTag.getLng());
                                                if (targetCoor != null) {
                                                    // The date column is the file's last-modified time,
                                                    // not an EXIF date, and the path column is masked by
                                                    // the helper.
                                                    csvAppender.appendLine(String.valueOf(data_index),
                                                            appHelper.getDateTimeFormat().format(new Date(photoFile.lastModified())),
                                                            String.valueOf(geoTag.getLat()),
                                                            String.valueOf(geoTag.getLng()),
                                                            String.valueOf(targetCoor.x),
                                                            String.valueOf(targetCoor.y),
                                                            photoFile.getName(),
                                                            appHelper.maskStoragePath(photoFile.getAbsolutePath())
                                                    );
                                                    data_index++;
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                            csvAppender.endLine();
                            // The flush comes before the appender is closed, so the rows are on
                            // disk when shareAlert checks the file.
                            csvAppender.flush();
                            }

                            // shareAlert checks that the file exists before it offers sharing.
                            shareAlert(fileExport);

                        } catch (Exception e) {
                            e.printStackTrace();
                            // A toast appears only when the exception has a message; otherwise the
                            // failure is only printed.
                            if (e.getMessage() != null) {
                                Toasty.error(Activity_Exif.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
        );
        readTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds a GeoJSON feature collection of all geotagged photos, using its own whole-list read
     * as the CSV export does. The features are written out in one call once the loop ends.
     */
    private void exportGeoJson() {

        //Run calculate task
        ExifReadTask readTask = new ExifReadTask(
                photoGridAdapter.getUriList(),
                new ExifReadTask.ExifReadListener() {
                    @Override
                    public void onExifReadStarted() {
                        onShowWaitDialogTaskStarted();
                    }

                    @Override
                    public void onExifReadFinished(ArrayList<ExifItem> geoTagsList, boolean isZoomToSingle, boolean isZoomToMain) {
                        onDismissWaitDialogTaskFinished();

                        //Write to GeoJson
                        try {
                            // The name follows the CSV export's pattern with a ".geojson"
                            // extension.
                            File fileExport = new File(GeoUtility.exportDir + File.separator + "vTools_Photo_" + appHelper.getFileStampFormat().format(new Date()) + ".geojson");
                            ProjItem projItem = appHelper.getCurrentProjection();
                            ProjTransformer projTransformer = new ProjTransformer(projItem);
                            FeatureVector featureVector = new FeatureVector();

                            // gid counts only features actually added, so skipped photos leave no
                            // gaps.
                            int data_index = 1;
                            for (ExifItem geoTag : geoTagsList) {
                                Uri checkUri = geoTag.getUriPhoto();
                                if (checkUri != null) {
                                    if (checkUri.getPath() != null) {
                                        File photoFile = new File(checkUri.getPath());
                                        // Photos whose file is missing are skipped; any exception
                                        // inside the block drops only that feature.
                                        if (photoFile.exists()) {
                                            try {
                                                //Add properties
                                                VariantObjectBuilder varBuilder = new VariantObjectBuilder();

                                                // The property names are the same localized column
                                                // labels used in the CSV header, plus a numeric gid.
                                                varBuilder.setLong("gid", data_index);
                                                varBuilder.setString(getString(R.string.exif_photo_geotag_colunm_name), photoFile.getName());
                                                varBuilder.setString(getString(R.string.exif_photo_geotag_colunm_date), appHelper.getDateTimeFormat().format(new Date(photoFile.lastModified())));
                                                varBuilder.setString(getString(R.string.exif_photo_geotag_colunm_path), appHelper.maskStoragePath(photoFile.getAbsolutePath()));
                                                varBuilder.setDouble(getString(R.string.exif_photo_geotag_colunm_lat) + "_WGS84", geoTag.getLat());
                                                varBuilder.setDouble(getString(R.string.exif_photo_geotag_colunm_lng) + "_WGS84", geoTag.getLng());
                                                // Unlike the CSV export, a null transform keeps the
                                                // feature and leaves out only its X and Y
                                                // properties.
                                                ProjCoordinate targetCoor = projTransformer.transformWgs84ToEpsg(geoTag.getLat(), geoTag.getLng());
                                                if (targetCoor != null) {
                                                    varBuilder.setDouble("X_" + projItem.getName(), targetCoor.x);
                                                    varBuilder.setDouble("Y_" + projItem.getName(), targetCoor.y);
                                                }
                                                // The point geometry is built from the WGS84
                                                // latitude and longitude through LatLng.toMapPos.
                                                PointGeometry pointGeometry = new PointGeometry(new LatLng(geoTag.getLat(), geoTag.getLng()).toMapPos());
                                                Feature feature = new Feature(pointGeometry, varBuilder.buildVariant());
                                                featureVector.add(feature);

                                                data_index++;

                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }

                            // The collection is turned into a GeoJSON string and written through
                            // Storage.createFile; a false result gives the export error warning
                            // instead of the share prompt.
                            GeoJSONGeometryWriter writer = new GeoJSONGeometryWriter();
                            Storage storage = new Storage(Activity_Exif.this);
                            if (storage.createFile(fileExport.getAbsolutePath(), writer.writeFeatureCollection(new FeatureCollection(featureVector)))) {
                                shareAlert(fileExport);
                            } else {
                                Toasty.warning(Activity_Exif.this, getString(R.string.export_error_msg), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            // Same reporting as the CSV export: stack trace always, and a toast
                            // only when there is a message.
                            e.printStackTrace();
                            if (e.getMessage() != null) {
                                Toasty.error(Activity_Exif.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
        );
        readTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void shareFile(File inputFile) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, GeoUtility.getFileUri(Activity_Exif.this, inputFile));
        share.setType("*/*");
        startActivity(Intent.createChooser(share, getString(R.string.export_share_msg)));
    }

    @Override
    public void onLocationEnabled() {

    }

    @Override
    public void onLocationDisabled() {

    }

    @Override
    public void onLocationError() {

    }

    @Override
    public void onGpsStatusChanged(int event, GpsStatus status) {

    }

    @Override
    public void onGnssStatusChanged(GnssStatus status) {

    }

    /**
     * Any location update moves the location layer and shows it if it is hidden. Only fixes from
     * the GPS provider enable the location button and end its indeterminate progress, so network
     * fixes move the marker but leave the button disabled.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (!locationLayer.isVisible()) {
            locationLayer.setVisible(true);
        }
        locationLayer.onUpdateNewLocation(location);
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            // The icon is swapped and the button enabled only once, on the first GPS fix.
            if (!locationFab.isEnabledFab()) {
                locationFab.setImageDrawableFab(locationIcon);
                locationFab.setEnabledFab(true);
            }
            if (locationFab.isProgressShownFab()) {
                locationFab.setIndeterminateFab(false);
            }
        }
    }

    @Override
    public void onNewDegreesToNorth(float degrees) {

    }

    @Override
    public void onAzimuthChanged(int azimuthChangedTo) {

    }

    /**
     * Headings are applied only when the layer exists and is visible; other readings are dropped.
     */
    @Override
    public void onNewSmoothedDegreesToNorth(float smoothSideTo) {
        if (locationLayer != null && locationLayer.isVisible()) {
            locationLayer.onUpdatedNewRotationView(smoothSideTo);
        }
    }

    @Override
    public void onCompassStarted() {

    }

    @Override
    public void onCompassStopped() {

    }

    /**
     * Shows the success alert for an exported file. The file is scanned first so the media index
     * includes it. If the file is missing, the export error warning is shown instead.
     */
    private void shareAlert(File fileExport) {

        if (fileExport.exists()) {
            appHelper.scanMediaFile(Activity_Exif.this, fileExport);
            //Show notify alert
            new AtNotifyCustom(this)
                    .AtBuilder(
                            getString(R.string.alert_title),
                            getString(R.string.export_success_msg, fileExport.getName(), appHelper.formatFileSize(fileExport.length())),
                            R.color.alert_success,
                            12321L)
                    .setIcon(new IcDrawableCustom(this).IcSizeDpWhite(CommunityMaterial.Icon.cmd_check_circle_outline, 48))
                    .addButton(getString(R.string.btn_cancel).toUpperCase(), R.style.AlertButton, view -> Alerter.hide())
                    .addButton(getString(R.string.btn_share).toUpperCase(), R.style.AlertButton, view -> {
                        // The alert is hidden before the chooser opens.
                        Alerter.hide();
                        shareFile(fileExport);
                    }).show();
        } else {
            Toasty.warning(Activity_Exif.this, getString(R.string.export_error_msg), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dismisses the current dialog if there is one; the field keeps the dismissed instance until
     * the next start replaces it.
     */
    private void onDismissWaitDialogTaskFinished() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Only one dialog is tracked. Starting a new one dismisses any previous dialog, and the next
     * finish callback dismisses whichever dialog is current.
     */
    private void onShowWaitDialogTaskStarted() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new DialogProgressView(Activity_Exif.this);
        progressDialog.setTitleText(getString(R.string.dialog_loading));
        progressDialog.show();
    }

    /**
     * Receives the photo list as a sticky event on the main thread. Null, pathless and
     * missing-file URIs are dropped, the adapter list is replaced, the badge is updated and the
     * survey object is passed to exifLayer. In all-photos mode a full read follows. The sticky
     * event is then removed, so the next onStart registration does not load the same list again.
     * For example, five URIs with one null and one deleted file give three grid items and a badge
     * of "3".
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onPhotoOutputBus(PhotoOutputBus event) {
        //Init photo output list
        ArrayList<Uri> outputList = new ArrayList<>();

        //Filter before adding
        for (Uri uri : event.getUriPhotoList()) {
            if (uri != null && uri.getPath() != null) {
                // Only URIs whose path names an existing file reach the adapter.
                if (new File(uri.getPath()).exists()) {
                    outputList.add(uri);
                }
            }
        }

        //Adding to adapter
        photoGridAdapter.setUriList(outputList, false);

        //Setup badge view
        badge.setText(String.valueOf(photoGridAdapter.getUriList().size()));

        // The event's survey object goes to the geotag layer only.
        exifLayer.setGeoSurveyObject(event.getGeoSurvey());

        // In single mode nothing is drawn until a photo is selected.
        if (viewAll) {
            //Run calculate task
            ExifReadTask readTask = new ExifReadTask(photoGridAdapter.getUriList(), Activity_Exif.this);
            readTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        //Remove sticky event after process data
        eventBus.removeStickyEvent(PhotoOutputBus.class);
    }

    /**
     * Fills the preview panel with the file's name, masked path, last-modified date and size, then
     * loads the image through Glide, which falls back to the no-photo drawable if loading fails.
     * selectedUri is set only for a file that exists, and a URI without a path does nothing.
     */
    @Override
    public void onPhotoFull(int position, Uri uri) {
        if (uri.getPath() != null) {
            File file = new File(uri.getPath());
            if (file.exists()) {
                fileNameView.setText(getString(R.string.photo_name, file.getName()));
                filePathView.setText(getString(R.string.photo_path, appHelper.maskStoragePath(file.getPath())));
                fileDateView.setText(getString(R.string.photo_date, appHelper.getDateTimeFormat().format(new Date(file.lastModified()))));
                fileSizeView.setText(getString(R.string.photo_size, appHelper.formatFileSize(file.length())));
                Glide.with(Activity_Exif.this).load(uri).apply(new RequestOptions()
                        .error(R.drawable.no_photo_available)
                ).into(photoFullView);
                previewPanel.setVisibility(View.VISIBLE);

                //Save selected uri
                selectedUri = uri;
            } else {
                Toasty.warning(Activity_Exif.this, getString(R.string.exif_photo_file_not_exists_msg), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles a photo tap in the grid. If the grid is open, it closes without changing the stored
     * selection, and the selection is updated only while the grid is hidden. The photo's geotag is
     * then read directly to move the map or to reread that photo, depending on the view mode.
     */
    @Override
    public void onPhotoClick(int position, Uri uri) {
        if (gridPanel.getVisibility() == View.VISIBLE) {
            gridPanel.setVisibility(View.GONE);
            gridToggle.setImageDrawable(gridIcon);
        } else {
            photoGridAdapter.setPositionSelected(position);
        }

        if (uri.getPath() != null) {
            File file = new File(uri.getPath());
            if (file.exists()) {
                try {
                    // This single file's EXIF is read on the main thread, unlike the list reads,
                    // which run in ExifReadTask.
                    ExifInterface exifInterface = new ExifInterface(file);
                    // getLatLong returns null when the photo has no GPS position; otherwise index
                    // 0 is latitude and index 1 is longitude.
                    double[] latLong = exifInterface.getLatLong();
                    if (latLong != null) {
                        //Check exif bearing
                        if (exifInterface.getAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION) == null) {
                            // A missing image direction only warns; the map still moves to the
                            // photo.
                            Toasty.warning(Activity_Exif.this, getString(R.string.exif_photo_is_not_direction_msg), Toast.LENGTH_LONG).show();
                        }

                        // All-photos mode pans the map. It zooms in to 18 only from a lower zoom,
                        // so a view at 15 goes to 18, while a view at 19 keeps its zoom and just
                        // pans.
                        if (viewAll) {
                            if (mapView.getZoom() < 18f) {
                                mapView.getMapManager().moveToLatLngWithZoom(new LatLng(latLong[0], latLong[1]), 18f);
                            } else {
                                mapView.getMapManager().moveToLatLng(new LatLng(latLong[0], latLong[1]));
                            }
                        } else {
                            // Single mode reads just the tapped photo, passing its position as the
                            // index.
                            ExifReadTask readTaskPhoto = new ExifReadTask(null, Activity_Exif.this);
                            readTaskPhoto.setSingleUri(uri);
                            readTaskPhoto.setIndex(position);
                            readTaskPhoto.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        Toasty.warning(Activity_Exif.this, getString(R.string.exif_photo_is_not_geotag_msg), Toast.LENGTH_LONG).show();
                    }
                } catch (IOException e) {
                    // A read failure is printed and reported with its own error message.
                    e.printStackTrace();
                    Toasty.error(Activity_Exif.this, getString(R.string.exif_photo_read_error_msg), Toast.LENGTH_LONG).show();
                }
            } else {
                // For a missing file, the media scan lets the media index drop the stale entry.
                Toasty.error(Activity_Exif.this, getString(R.string.exif_photo_file_not_exists_msg), Toast.LENGTH_LONG).show();
                appHelper.scanMediaFile(Activity_Exif.this, file);
            }
        }
    }

    /**
     * Shared by every read started with this activity as the listener.
     */
    @Override
    public void onExifReadStarted() {
        onShowWaitDialogTaskStarted();
    }

    /**
     * Closes the grid unless isZoomToMain is set, then hands the items and both layers to a
     * MarkerDrawTask. isZoomToSingle is passed through, while zoom-to-main comes from the current
     * viewAll value, so the isZoomToMain argument only decides whether the grid is closed.
     */
    @Override
    public void onExifReadFinished(ArrayList<ExifItem> listExifFinished, boolean isZoomToSingle, boolean isZoomToMain) {
        onDismissWaitDialogTaskFinished();

        if (!isZoomToMain) {
            if (gridPanel.getVisibility() == View.VISIBLE) {
                gridPanel.setVisibility(View.GONE);
                gridToggle.setImageDrawable(gridIcon);
            }
        }

        //Run calculate task
        MarkerDrawTask drawTask = new MarkerDrawTask(
                listExifFinished,
                exifLayer,
                thumbnailLayer
        );
        drawTask.setZoomToSingle(isZoomToSingle);
        drawTask.setZoomToMain(viewAll);
        // The draw task shows its own progress here, separate from the read dialog that was just
        // dismissed.
        drawTask.showProgress(Activity_Exif.this);
        drawTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks before removing a photo from the grid, using the same checkbox dialog as
     * confirmDeletePhoto. On accept, the list removal comes first, the reread for the current mode
     * starts next and the optional file deletion happens last. Unlike confirmDeletePhoto, this
     * path leaves the preview panel as it is.
     */
    @Override
    public void onPhotoRemove(int position, Uri uri) {
        final View inflatedView = View.inflate(this, R.layout.item_dialog_confirm, null);
        final AppCompatCheckBox chbCheckBox = inflatedView.findViewById(R.id.chbConfirm);
        chbCheckBox.setText(R.string.exif_photo_confirm_delete_file_base);
        appHelper.getFontsUtil().applyTypefaceRobotoCondensedRegular(inflatedView);
        new MsDialogCustom().MsBuilder(
                        this,
                        getString(R.string.confirm_title),
                        getString(R.string.exif_photo_alert_desc_remove_photo, appHelper.maskStoragePath(uri.getPath())),
                        R.color.alert_warning,
                        true,
                        false,
                        inflatedView
                )
                .setNegativeText(R.string.btn_cancel)
                .onNegative(msDialog -> {
                    msDialog.dismiss();
                    return null;
                })
                .setPositiveText(R.string.btn_accept)
                .onPositive(msDialog -> {
                    msDialog.dismiss();

                    // A URI without a path cannot be matched, so the list is left unchanged,
                    // although the reread still runs.
                    if (uri.getPath() != null) {
                        File photoFileToRemove = new File(uri.getPath());
                        removePhotoFromList(photoFileToRemove);
                    }

                    // The refresh uses the same settings as in confirmDeletePhoto: the remaining
                    // list in all-photos mode, or the current selection in single mode.
                    if (viewAll) {
                        ExifReadTask readTaskRefresh = new ExifReadTask(photoGridAdapter.getUriList(), Activity_Exif.this);
                        readTaskRefresh.setAddToMap(false);
                        readTaskRefresh.setZoomAfter(true);
                        readTaskRefresh.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        ExifReadTask readTaskSingle = new ExifReadTask(null, this);
                        readTaskSingle.setSingleUri(photoGridAdapter.getUriPositionSelected());
                        readTaskSingle.setIndex(photoGridAdapter.getPositionSelected());
                        readTaskSingle.setZoomAfter(true);
                        readTaskSingle.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    // The file is deleted only when the box is ticked and the file exists, and the
                    // media scan runs only after a successful delete.
                    if (chbCheckBox.isChecked()) {
                        if (uri.getPath() != null) {
                            File photoFileToDelete = new File(uri.getPath());
                            if (photoFileToDelete.exists()) {
                                if (photoFileToDelete.delete()) {
                                    appHelper.scanMediaFile(this, photoFileToDelete);
                                }
                            }
                        }
                    }
                    return null;
                }).show();
    }

    /**
     * Opens the preview for a tapped marker or thumbnail. The photo's path is read from the
     * element's metadata, and the view updates are posted to previewPanel so they run on the main
     * thread. The posted block also sets selectedUri so share and delete work on the tapped photo.
     */
    private class ExifClickListener extends VectorElementEventListener {

        @Override
        public boolean onVectorElementClicked(VectorElementClickInfo clickInfo) {
            VectorElement vectorGeoTag = clickInfo.getVectorElement();
            // Elements without the photo path key open nothing.
            if (vectorGeoTag.containsMetaDataKey("KEY_PHOTO_PATH_METADATA")) {
                String photoPath = vectorGeoTag.getMetaDataElement("KEY_PHOTO_PATH_METADATA").getString();
                File file = new File(photoPath);
                if (file.exists()) {
                    // The work inside the block matches onPhotoFull, except that Glide loads the
                    // File and selectedUri is built from that file.
                    previewPanel.post(() -> {
                        fileNameView.setText(getString(R.string.photo_name, file.getName()));
                        filePathView.setText(getString(R.string.photo_path, appHelper.maskStoragePath(file.getPath())));
                        fileDateView.setText(getString(R.string.photo_date, appHelper.getDateTimeFormat().format(new Date(file.lastModified()))));
                        fileSizeView.setText(getString(R.string.photo_size, appHelper.formatFileSize(file.length())));
                        Glide.with(Activity_Exif.this).load(file).apply(new RequestOptions()
                                .error(R.drawable.no_photo_available)
                        ).into(photoFullView);
                        previewPanel.setVisibility(View.VISIBLE);

                        //Save selected uri
                        selectedUri = Uri.fromFile(file);
                    });
                } else {
                    // The missing-file warning is posted in the same way, so the toast is also
                    // shown from the main thread.
                    previewPanel.post(() -> Toasty.warning(Activity_Exif.this, getString(R.string.exif_photo_file_not_exists_msg), Toast.LENGTH_LONG).show());
                }
            }
            // Every click is reported as handled, whether or not the element carried a path.
            return true;
        }
    }

    /**
     * Map event handler set in onMapViewInit. Clicks keep the base behaviour, and each move
     * updates the rotate view as onMapViewInit does once at setup.
     */
    private class MapEventHandler extends MapEventListener {

        @Override
        public void onMapClicked(MapClickInfo mapClickInfo) {
            super.onMapClicked(mapClickInfo);
        }

        @Override
        public void onMapMoved() {
            super.onMapMoved();
            mapView.setRotateViewOnMapMoved();
        }
    }
}
