package com.vn.solnotro.vtools;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.carto.core.MapPos;
import com.carto.geometry.GeoJSONGeometryWriter;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.vectorelements.BalloonPopup;
import com.carto.vectorelements.VectorElement;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.github.nisrulz.sensey.Sensey;
import com.github.nisrulz.sensey.ShakeDetector;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jkb.slidemenu.OnSlideChangedListener;
import com.jkb.slidemenu.SlideMenuLayout;
import com.mikepenz.iconics.IconicsDrawable;
import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.Database.Models.GeoPoint;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;
import com.vn.solnotro.vtools.Database.Views.PointAdapter;
import com.vn.solnotro.vtools.Database.Views.PolygonAdapter;
import com.vn.solnotro.vtools.Database.Views.PolylineAdapter;
import com.vn.solnotro.vtools.Database.Views.TracklogAdapter;
import com.vn.solnotro.vtools.Database.Views.WaypointAdapter;
import com.vn.solnotro.vtools.Fragment.Dialog.CoordinateConvert;
import com.vn.solnotro.vtools.Fragment.Dialog.CoordinateTransform;
import com.vn.solnotro.vtools.Layer.Contour.ContourTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Dgn.DgnAdapter;
import com.vn.solnotro.vtools.Layer.Dxf.DxfAdapter;
import com.vn.solnotro.vtools.Layer.Editable.EditableVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Exif.ExifVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonAdapter;
import com.vn.solnotro.vtools.Layer.Gpx.GpxAdapter;
import com.vn.solnotro.vtools.Layer.Gtp.GtpAdapter;
import com.vn.solnotro.vtools.Layer.Kml.KmlAdapter;
import com.vn.solnotro.vtools.Layer.Location.LocationVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Mbtiles.MbtilesAdapter;
import com.vn.solnotro.vtools.Layer.Measure.MeasureVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Point.PointVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Polygon.PolygonVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Polyline.PolylineVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Popup.PopupVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Satellite.SatelliteImageAdapter;
import com.vn.solnotro.vtools.Layer.Satellite.SatelliteTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Segment.SegmentVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Shp.ShpAdapter;
import com.vn.solnotro.vtools.Layer.Tab.TabAdapter;
import com.vn.solnotro.vtools.Layer.Tms.TmsAdapter;
import com.vn.solnotro.vtools.Layer.Tracklog.TracklogVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Waypoint.WaypointVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Wms.WmsAdapter;
import com.vn.solnotro.vtools.Layer.Wms.WmsInfoLayerCustom;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.Broadcast.LocationChangeReceiver;
import com.vn.solnotro.vtools.Utility.Broadcast.NetworkChangeReceiver;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;
import com.vn.solnotro.vtools.Utility.Custom.FabProgressView;
import com.vn.solnotro.vtools.Utility.Custom.SquareImageView;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Sensor.CompassAssistant;
import com.vn.solnotro.vtools.Utility.DeviceInfo;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.dialogs.ClientSidCrypto;
import com.vn.solnotro.vtools.Utility.task.MbtilesLoadTask;
import com.vn.solnotro.vtools.Utility.task.ExportTask;
import com.vn.solnotro.vtools.Utility.task.VisibleLayerLoadTask;
import com.vn.solnotro.vtools.Utility.task.SurveySearchTask;
import com.vn.solnotro.vtools.Utility.task.GeoPointLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeocoderSearchTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolygonLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolylineLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoTracklogLoadTask;
import com.vn.solnotro.vtools.Utility.task.WaypointsLoadTask;
import com.vn.solnotro.vtools.Utility.task.QrCodeTask;
import com.vn.solnotro.vtools.Utility.task.MapLayersLoadTask;
import com.woxthebox.draglistview.DragListView;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's main map activity.
 */
public class Activity_Main extends AppCompatActivity
    implements View.OnClickListener, OnSlideChangedListener, ExpansionLayout.Listener,
               FloatingActionMenu.OnMenuToggleListener, GeoLocationManager.LocationEventListener,
               ShakeDetector.ShakeListener, CompassAssistant.CompassAssistantListener,
               MbtilesLoadTask.MbtilesLoadListener, GeoTracklogLoadTask.GeoTracklogCallback,
               WaypointsLoadTask.WaypointsListener, GeoPointLoadTask.GeoPointLoadListener,
               GeoPolylineLoadTask.GeoPolylineCallback, GeoPolygonLoadTask.GeoPolygonLoadListener,
               MapLayersLoadTask.MapLayersListener, VisibleLayerLoadTask.VisibleLayerLoadListener,
               SurveySearchTask.SearchCallback, GeocoderSearchTask.AddressSearchListener {

    private CoordinateConvert coordinateConvertDialog;
    private BottomSheetDialog polygonListSheet;
    private View contentView;
    private BottomSheetDialog polylineListSheet;
    private View measurePanel;
    private CoordinateConvert coordinateConvertPolygon;
    private BottomSheetDialog waypointListSheet;
    private DialogProgressView progressDialogView;
    private CoordinateConvert coordinateConvert;
    private BottomSheetDialog exifSheet;
    private IcDrawableCustom iconDrawables;
    private LocationChangeReceiver locationChangeReceiver;
    private BottomSheetDialog settingsSheet;
    private IconicsDrawable compassIcon;
    private NetworkChangeReceiver networkChangeReceiver;
    private BottomSheetDialog tmsSheet;
    private IconicsDrawable compassIcon2;
    private IconicsDrawable removeAllIcon;
    private CoordinateTransform coordinateTransform;
    private BottomSheetDialog wmsSheet;
    private IconicsDrawable eyeOffIcon;
    private IconicsDrawable crosshairsIcon;
    private CompassAssistant compassAssistant;
    private BottomSheetDialog tracklogSheet;
    private IconicsDrawable checkedIcon;
    private EventBus eventBus;
    private AppCompatImageView compassImage;
    private BottomSheetDialog layersSheet;
    private IconicsDrawable gpsIcon;
    private DeviceInfo deviceInfo;
    private Sensey sensey;
    private BottomSheetDialog scannerSheet;
    private IconicsDrawable gpsIcon2;
    private JSONObject jsonSettings;
    private GeoUtility utils;
    private ZXingScannerView scannerView;
    private IconicsDrawable alertIcon;
    private AppCompatTextView appCodeText;
    private View rootView;
    private IconicsDrawable closeIcon;
    private AppCompatTextView appLimitationText;
    private DragListView dragListWaypoints;
    private IconicsDrawable extentAllIcon;
    int activeMode;
    private DragListView dragListTracklogs;
    private Animation blinkAnimation;
    private boolean navigationMode;
    private ClientSidCrypto deviceIdReader;
    private DragListView dragListPolylines;
    private SquareImageView qrCodeImage;
    private float zoomBias;
    private SlideMenuLayout slideMenu;
    private DragListView dragListPolylines2;
    private AppCompatImageView menuImage;
    private FloatingActionMenu fabMenu;
    private DragListView dragListPolygons;
    private AppCompatImageView searchImage;
    private DragListView dragListLines;
    private AppCompatImageView settingsImage;
    private DragListView dragListLayers;
    private AppCompatImageView infoImage;
    private DragListView dragListLayers2;
    private AppCompatImageView compassIconImage;
    private FabProgressView locationFab;
    private DragListView mbtilesListView;
    private BadgerView waypointBadge;
    private FloatingActionButton fabLocate;
    private DragListView dragListExif;
    private BadgerView tracklogBadge;
    private FloatingActionButton fabLayers;
    private DragListView dgnLayerList;
    private BadgerView pointBadge;
    private TmsAdapter tmsAdapter;
    private BadgerView polylineBadge;
    private WmsAdapter wmsAdapter;
    private BadgerView polygonBadge;
    private MbtilesAdapter mbtilesAdapter;
    private BadgerView layerBadge;
    MapViewCustom mapView;
    private FloatingActionButton zoomInFab;
    private GeojsonAdapter geojsonAdapter;
    private BadgerView tmsBadge;
    private MapViewCustom auxMapView;
    private FloatingActionButton zoomOutFab;
    private KmlAdapter kmlAdapter;
    private BadgerView wmsBadge;
    private MapViewCustom mapViewAlt;
    private FloatingActionButton fabEdit;
    private GpxAdapter gpxAdapter;
    private BadgerView mbtilesBadge;
    private LocationVectorLayerCustom locationVectorLayerCustom;
    private FloatingActionButton deleteFab;
    private DxfAdapter dxfAdapter;
    private BadgerView vectorBadge;
    private PopupVectorLayerCustom popupVectorLayerCustom;
    private FloatingActionButton fabPrimary;
    private DgnAdapter dgnAdapter;
    private BadgerView satelliteBadge;
    private GeocoderVectorLayerCustom geocoderVectorLayerCustom;
    private FloatingActionButton editableZoomInButton;
    private ShpAdapter shpAdapter;
    private ExpansionLayout expansionLayout;
    private TracklogVectorLayerCustom tracklogVectorLayerCustom;
    private FloatingActionButton editableZoomOutButton;
    private TabAdapter tabAdapter;
    private AppCompatTextView sharePointInfoText;
    private PolygonVectorLayerCustom polygonVectorLayerCustom;
    private BottomSheetDialog searchSheet;
    private GtpAdapter gtpAdapter;
    private AppCompatTextView expansionHintText;
    private PolylineVectorLayerCustom polylineVectorLayerCustom;
    private BottomSheetDialog layerListSheet;
    private RecyclerView waypointRecycler;
    private AppCompatTextView titleText;
    private PointVectorLayerCustom pointVectorLayerCustom;
    private BottomSheetDialog pointSheet;
    private RecyclerView tracklogRecycler;
    private AppCompatEditText searchEditText;
    private WaypointVectorLayerCustom waypointVectorLayerCustom;
    private BottomSheetDialog mapOptionsSheet;
    private RecyclerView pointRecycler;
    private SwitchCompat addressSwitch;
    private EditableVectorLayerCustom editableVectorLayerCustom;
    private BottomSheetDialog pointInfoSheet;
    private RecyclerView polylineRecycler;
    private HashMap<String, BottomSheetDialog> dialogMap;
    private MeasureVectorLayerCustom measureVectorLayerCustom;
    BottomSheetDialog satelliteSheet;
    private RecyclerView polygonRecycler;
    private VectorClickListener vectorClickListener;
    private BottomSheetDialog dgnSheet;
    private RecyclerView geocoderRecycler;
    private ContourTileListener contourTileListener;
    private BottomSheetDialog dxfSheet;
    private RecyclerView satelliteRecycler;
    private RasterTileClickListener rasterTileClickListener;
    private BottomSheetDialog gpxSheet;
    private WaypointAdapter waypointAdapter;
    SatelliteTileLayerCustom satelliteTileLayerCustom;
    private BottomSheetDialog kmlSheet;
    private TracklogAdapter tracklogAdapter;
    SatelliteTileLayerCustom satelliteTileLayerCustom2;
    private BottomSheetDialog geojsonSheet;
    private PointAdapter pointAdapter;
    ExifVectorLayerCustom exifVectorLayerCustom;
    private BottomSheetDialog importSheet;
    private PolylineAdapter polylineAdapter;
    ExifVectorLayerCustom exifVectorLayerCustom2;
    private BottomSheetDialog mbtilesSheet;
    private PolygonAdapter polygonAdapter;
    private ContourTileLayerCustom contourTileLayerCustom;
    private BottomSheetDialog exportSheet;
    private SatelliteImageAdapter satelliteAdapter;
    private WmsInfoLayerCustom wmsInfoLayerCustom;
    private BottomSheetDialog measureSheet;
    private View bottomPanel;
    private SegmentVectorLayerCustom segmentVectorLayerCustom;
    private BottomSheetDialog polygonSheet;
    private View expandedMenuView;
    private GeoLocationManager locationManager;
    private AppCompatImageView arrowImageView;
    private BottomSheetDialog polylineSheet;
    private View buttonSeparator;
    private BottomSheetDialog waypointSheet;
    private View editPanel;
    private AppCompatTextView statusText;
    private BottomSheetDialog pointListSheet;
    private View drawerPanel;
    private boolean mapInitialized = false;
    private boolean layersLoaded = false;
    private boolean pointsLoaded = false;
    private boolean polylinesLoaded = false;
    private boolean polygonsLoaded = false;
    private boolean tracklogsLoaded = false;
    private boolean shakeEnabled = false;
    private boolean waypointsLoaded = false;
    private boolean compassEnabled = false;
    private boolean dxfSettingsPending = false;
    private boolean dgnSettingsPending = false;
    private boolean gpxSettingsPending = false;
    private boolean kmlSettingsPending = false;
    private boolean geojsonSettingsPending = false;
    private boolean shpSettingsPending = false;
    private boolean tabSettingsPending = false;
    private boolean allowWmsInfo = false;

    /** Starts navigation towards the position of the clicked popup. */
    private void showElementNavigation(VectorElement element) {
        // Only BalloonPopup elements carry a position to navigate to. Any other element type just
        // has its popup cleared.
        if (element instanceof BalloonPopup) {
            MapPos center = utils.getElementCenter(element);
            // A null center means no target could be derived, so navigation mode is not entered
            // and no arrow or status is shown.
            if (center != null) {
                locationVectorLayerCustom.startNavigationMode(center);
                arrowImageView.setVisibility(View.VISIBLE);
                arrowImageView.startAnimation(blinkAnimation);
                statusText.setVisibility(View.VISIBLE);
                // A duration of 1 is Toast.LENGTH_LONG.
                Toasty.info(this, getString(R.string.navigation_start), 1).show();
            }
        }
        // Runs on every path, so the popup closes whether or not navigation started.
        popupVectorLayerCustom.clearElementPopup();
    }

    /** Share geometry as KML */
    private void shareGeometry(Geometry geometry) {
        // An activeMode of -1 is the restricted mode. Sharing is refused there and the free-limit
        // dialog is shown instead. Any other mode with a null geometry returns without a message.
        if (activeMode == -1) {
            GeoUtility.showFreeLimitDialog(this);
        } else if (geometry != null) {
            // Storage
            Storage storage = new Storage(this);
            // The export directory must exist before ExportTask writes into it. If it is missing
            // and cannot be created, nothing is exported.
            if (!storage.isDirectoryExists(GeoUtility.exportDir)) {
                if (!storage.createDirectory(GeoUtility.exportDir)) {
                    Toasty.error(this, getString(R.string.msg_toast_error_write_to_sdcard), 1).show();
                    return;
                }
            }

            // File path
            String filePath = GeoUtility.exportDir + File.separator
                + "vTools_Share_"
                + utils.getFileStampFormat().format(new Date()) + ".kml";

            // Export task
            ExportTask exportTask = new ExportTask((Apps) getApplication(), GeoUtility.exportDir, null);

            // GeoJSON geometry writer
            GeoJSONGeometryWriter writer = new GeoJSONGeometryWriter();
            // Geometries are in the map's base projection. The writer is told so that the stored
            // GeoJSON is in the coordinates the export code expects.
            writer.setSourceProjection(this.mapView.getProjectionBase());
            // Keeps the z coordinate in the GeoJSON, so elevation is not dropped from the shared
            // KML.
            writer.setZ(true);

            // Each branch wraps the geometry in the same model type the saved features use,
            // because ExportTask only exports those models. The name is fixed and the form is an
            // empty JSON array "[]". Both dates are set to now, and the photo list is empty, so no
            // attribute fields or photos go into the file.
            if (geometry instanceof PointGeometry) {
                GeoPoint geoPoint = new GeoPoint();
                geoPoint.setPoint_name("vTools for Survey");
                geoPoint.setPoint_form("[]");
                geoPoint.setCreated_date(new Date());
                geoPoint.setUpdated_date(new Date());
                geoPoint.setField_photo(new ArrayList());
                geoPoint.setPoint_data(writer.writeGeometry(geometry));
                // A false return means the KML was not written. The method stops here so that
                // nothing is shared.
                if (!exportTask.exportSinglePointKml(geoPoint, filePath)) {
                    Toasty.error(this, getString(R.string.export_error_msg), 1).show();
                    return;
                }
            } else if (geometry instanceof LineGeometry) {
                GeoPolyline geoPolyline = new GeoPolyline();
                geoPolyline.setPolyline_name("vTools for Survey");
                geoPolyline.setPolyline_form("[]");
                geoPolyline.setCreated_date(new Date());
                geoPolyline.setUpdated_date(new Date());
                geoPolyline.setField_photo(new ArrayList());
                geoPolyline.setPolyline_data(writer.writeGeometry(geometry));
                if (!exportTask.exportSinglePolylineKml(geoPolyline, filePath)) {
                    Toasty.error(this, getString(R.string.export_error_msg), 1).show();
                    return;
                }
            } else if (geometry instanceof PolygonGeometry) {
                GeoPolygon geoPolygon = new GeoPolygon();
                geoPolygon.setPolygon_name("vTools for Survey");
                geoPolygon.setPolygon_form("[]");
                geoPolygon.setCreated_date(new Date());
                geoPolygon.setUpdated_date(new Date());
                geoPolygon.setField_photo(new ArrayList());
                geoPolygon.setPolygon_data(writer.writeGeometry(geometry));
                if (!exportTask.exportSinglePolygonKml(geoPolygon, filePath)) {
                    Toasty.error(this, getString(R.string.export_error_msg), 1).show();
                    return;
                }
            } else {
                return;
            }

            // Share file
            File file = new File(filePath);
            // The share intent is sent only when the file is really on disk. An export reported as
            // successful but leaving no file still shows the export error.
            if (file.exists()) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                // The file is passed as a URI from GeoUtility.getFileUri rather than a raw path,
                // so the receiving app reads it through that URI.
                intent.putExtra("android.intent.extra.STREAM", GeoUtility.getFileUri(this, file));
                // A wildcard type lets any app that accepts SEND appear in the chooser, since the
                // KML has no narrower type set here.
                intent.setType("*/*");
                startActivity(Intent.createChooser(intent, getString(R.string.export_share_msg)));
            } else {
                Toasty.error(this, getString(R.string.export_error_msg), 1).show();
            }
        }
    }

    /** Open app settings intent */
    private void openAppSettings() {
        // Some devices have no activity for this action. Exceptions are only logged, so the tap
        // simply does nothing there.
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            // The "package" scheme with this app's package name opens the details page of this
            // app, not of another one.
            intent.setData(Uri.fromParts("package", this.getPackageName(), null));
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Show point QR code dialog */
    private void showPointQrCode(VectorElement element) {
        if (element instanceof BalloonPopup) {
            MapPos center = utils.getElementCenter(element);
            // Both conditions are required: without a center there is nothing to encode, and the
            // QR result is shown in layersSheet.
            if (center != null && layersSheet != null) {
                // Converts from the map's base projection to latitude and longitude. The share
                // text and the QR payload are both in degrees.
                LatLng latLng = new LatLng(mapView.getProjectionBase(), center);
                sharePointInfoText.setText(
                    getString(R.string.geo_share_point_info,
                        latLng.getLat() + "°",
                        latLng.getLng() + "°"));
                // The QR payload is latLng.toString(). The bitmap is 512 dp converted to pixels,
                // so its pixel size depends on screen density.
                QrCodeTask qrTask = new QrCodeTask(latLng.toString(), utils.dpToPx(512),
                    new QrCodeTask.QrCodeListener() {
                        @Override
                        public void onFormExportStarted() {
                            // Shows the wait dialog while the bitmap is generated off the UI
                            // thread. The finished callback always dismisses it, whatever the
                            // result.
                            Activity_Main.this.onShowWaitDialogTaskStarted();
                        }

                        @Override
                        public void onFormExportFinished(Bitmap qrBitmap) {
                            Activity_Main.this.onDismissWaitDialogTaskFinished();
                            // layersSheet is checked again because the callback runs later than
                            // the check above.
                            if (qrBitmap != null && layersSheet != null) {
                                Glide.with(Activity_Main.this)
                                     .load(qrBitmap)
                                     .apply(((RequestOptions)
                                         new RequestOptions()
                                             .error(R.drawable.no_photo_available))
                                             .fitCenter())
                                     .into(qrCodeImage);
                                layersSheet.show();
                            } else {
                                // A null bitmap means generation failed, and the user gets a
                                // warning instead of an empty sheet.
                                Toasty.warning(Activity_Main.this,
                                    Activity_Main.this.getString(R.string.geo_share_point_qrcode_error), 1)
                                    .show();
                            }
                        }
                    });
                // The task takes no parameters; the payload and size were passed to its
                // constructor.
                qrTask.execute(new Void[0]);
            }
        }
        // Runs as soon as the task is started, not when it finishes, so the popup is gone while
        // the QR code is still being generated.
        popupVectorLayerCustom.clearElementPopup();
    }

    /** Open camera capture activity (license checked) */
    private void openCameraCapture() {
        if (!checkLicense()) return;
        Intent intent = new Intent(Activity_Main.this, Activity_Camera.class);
        // Asks the camera activity to allow several captures in one session rather than returning
        // after the first shot.
        intent.putExtra("REQUEST_KEY_MULTIPLE_CAPTURE", true);
        startActivity(intent);
    }

    // -----------------------------------------------------------------------
    // Scanner callbacks
    // -----------------------------------------------------------------------

    private final ZXingScannerView.ResultHandler scanPointHandler = result -> {
        try {
            // The sheet is dismissed before the text is parsed. A scan that fails to parse still
            // closes the scanner and only shows the error toast.
            scannerSheet.dismiss();
            // The scanned text goes to the LatLng(String) constructor, which can throw
            // JSONException. Only text that constructor accepts creates a point.
            createPointFromLatLng(new LatLng(result.getText()));
        } catch (JSONException ex) {
            ex.printStackTrace();
            // A JSONException without a message produces no toast, only the stack trace.
            if (ex.getMessage() != null) {
                Toasty.error(Activity_Main.this,
                    getString(R.string.geo_scan_point_error_msg, ex.getMessage()), 1).show();
            }
        }
    };

    private final ZXingScannerView.ResultHandler scanLineHandler = result -> {
        try {
            // Dismissed before parsing for the same reason as the point handler: a bad scan still
            // closes the scanner.
            scannerSheet.dismiss();
            // The parsed position goes to the add-waypoint dialog, not straight into a layer, so
            // the user can still confirm or cancel.
            showAddWaypointDialog(new LatLng(result.getText()));
        } catch (JSONException ex) {
            ex.printStackTrace();
            if (ex.getMessage() != null) {
                Toasty.error(Activity_Main.this,
                    getString(R.string.geo_scan_point_error_msg, ex.getMessage()), 1).show();
            }
        }
    };
}
