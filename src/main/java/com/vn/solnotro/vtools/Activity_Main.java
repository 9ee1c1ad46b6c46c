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
import android.os.AsyncTask;
import androidx.annotation.Nullable;
import com.github.javiersantos.piracychecker.PiracyChecker;
import com.github.javiersantos.piracychecker.callbacks.DoNotAllowCallback;
import com.github.javiersantos.piracychecker.enums.Display;
import com.github.javiersantos.piracychecker.enums.InstallerID;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.tapadoo.alerter.Alerter;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.AtNotifyCustom;
import com.vn.solnotro.vtools.Utility.Message.PhotoOutputBus;
import com.vn.solnotro.vtools.Utility.task.ExifReadTask;
import com.vn.solnotro.vtools.Utility.task.FileScanTask;
import java.util.Collections;
import org.jetbrains.annotations.NotNull;
import android.location.Location;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.carto.core.MapBounds;
import com.rm.rmswitch.RMSwitch;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoForm;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoWaypoint;
import com.vn.solnotro.vtools.Database.Models.GeoForm;
import com.vn.solnotro.vtools.Database.Models.GeoWaypoint;
import com.vn.solnotro.vtools.Layer.Dgn.DgnDragItem;
import com.vn.solnotro.vtools.Layer.Dgn.DgnItem;
import com.vn.solnotro.vtools.Layer.Dxf.DxfDragItem;
import com.vn.solnotro.vtools.Layer.Dxf.DxfItem;
import com.vn.solnotro.vtools.Utility.Extent.SnapUtil;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.Message.GeoInputBus;
import com.carto.core.Variant;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.carto.styles.PolygonStyleBuilder;
import com.carto.vectorelements.Polygon;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoTracklog;
import com.vn.solnotro.vtools.Database.Models.GeoTracklog;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonDragItem;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonItem;
import com.vn.solnotro.vtools.Layer.Gpx.GpxDragItem;
import com.vn.solnotro.vtools.Layer.Gpx.GpxItem;
import com.vn.solnotro.vtools.Layer.Gtp.GtpDragItem;
import com.vn.solnotro.vtools.Layer.Gtp.GtpItem;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.carto.core.MapPosVector;
import com.vn.solnotro.vtools.Layer.Kml.KmlDragItem;
import com.vn.solnotro.vtools.Layer.Kml.KmlItem;
import com.vn.solnotro.vtools.Layer.Mbtiles.MbtilesDragItem;
import androidx.appcompat.widget.AppCompatButton;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.styles.LineStyleBuilder;
import com.carto.vectorelements.Line;
import android.view.inputmethod.EditorInfo;
import androidx.appcompat.widget.AppCompatCheckBox;
import com.vn.solnotro.vtools.Fragment.Dialog.CoordinateGeocoder;
import com.vn.solnotro.vtools.Utility.task.ReverseGeocodeTask;
import android.widget.RadioGroup;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.vn.solnotro.vtools.Layer.Mbtiles.MbtilesItem;
import com.vn.solnotro.vtools.Layer.Search.SearchLayerAdapter;
import com.vn.solnotro.vtools.Layer.Shp.ShpItem;
import com.vn.solnotro.vtools.Layer.Tab.TabItem;
import com.vn.solnotro.vtools.Utility.Proj.ProjTransformer;
import com.vn.solnotro.vtools.Utility.task.SearchTask;
import com.vn.solnotro.vtools.Utility.task.GeometryBufferTask;
import com.vn.solnotro.vtools.Layer.Shp.ShpDragItem;
import com.vn.solnotro.vtools.Layer.Tab.TabDragItem;
import com.vn.solnotro.vtools.Layer.Tms.TmsDragItem;
import com.vn.solnotro.vtools.Utility.Custom.Scroller.RecyclerFastScroller;
import com.carto.vectorelements.Marker;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.vn.solnotro.vtools.Layer.Wms.WmsDragItem;
import com.vn.solnotro.vtools.Fragment.Dialog.CoordinateList;
import android.annotation.SuppressLint;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.vn.solnotro.vtools.Database.Models.GeoSurvey;
import com.vn.solnotro.vtools.Utility.Message.PhotoInputBus;
import com.carto.core.MapRange;
import com.vn.solnotro.vtools.Layer.Editable.EditableDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Exif.ExifDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Location.LocationDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Measure.MeasureDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Point.PointDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Polygon.PolygonDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Polyline.PolylineDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Popup.PopupDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Satellite.SatelliteTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Segment.SegmentDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Tracklog.TracklogDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Waypoint.WaypointDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Wms.WmsInfoSourceCustom;
import org.json.JSONArray;
import androidx.annotation.NonNull;
import com.carto.geometry.Feature;
import com.carto.geometry.GeoJSONGeometryReader;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import androidx.appcompat.widget.TooltipCompat;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.vn.solnotro.vtools.Utility.Manager.ProjectItem;
import com.vn.solnotro.vtools.Utility.task.LabelLayerTask;
import java.util.List;
import com.carto.layers.RasterTileLayer;
import com.carto.layers.TileLayer;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderAddressAdapter;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderAddressItem;
import com.vn.solnotro.vtools.Utility.task.GeocodeTask;
import com.vn.solnotro.vtools.Utility.task.LayerImportTask;
import android.provider.Settings;
import com.vn.solnotro.vtools.Fragment.Dialog.LookupLibrary;
import android.Manifest;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Bundle;
import androidx.core.util.Pair;
import com.carto.geometry.GeometryVector;
import com.carto.geometry.MultiGeometry;
import com.carto.layers.VectorLayer;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.vn.solnotro.vtools.Layer.Firms.FirmsLabelLayerCustom;
import com.vn.solnotro.vtools.Utility.Message.FirmsBus;
import com.vn.solnotro.vtools.Utility.Message.GeoOutputBus;
import com.vn.solnotro.vtools.Utility.Message.GeoWaypointBus;
import com.vn.solnotro.vtools.Utility.Message.LocationServiceBus;
import com.vn.solnotro.vtools.Utility.Message.NetworkServiceBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.vn.solnotro.vtools.Database.Views.SearchAdapter;
import com.carto.datasources.VectorDataSource;
import com.carto.layers.Layer;
import com.carto.layers.VectorElementEventListener;
import com.carto.ui.ClickType;
import com.carto.ui.VectorElementClickInfo;
import com.vn.solnotro.vtools.Layer.Dgn.DgnDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Dxf.DxfDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Firms.FirmsDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Gpx.GpxDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Gtp.GtpDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Kml.KmlDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Shp.ShpDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Tab.TabDataSourceCustom;
import android.graphics.Rect;
import com.carto.core.MapTile;
import com.carto.datasources.TileDataSource;
import com.carto.graphics.Color;
import com.carto.layers.RasterTileEventListener;
import com.carto.layers.VectorEditEventListener;
import com.carto.layers.VectorElementDragPointStyle;
import com.carto.layers.VectorElementDragResult;
import com.carto.layers.VectorTileEventListener;
import com.carto.layers.VectorTileLayer;
import com.carto.styles.LineStyle;
import com.carto.styles.MarkerStyle;
import com.carto.styles.PointStyle;
import com.carto.styles.PointStyleBuilder;
import com.carto.styles.PolygonStyle;
import com.carto.ui.RasterTileClickInfo;
import com.carto.ui.VectorElementDragInfo;
import com.carto.ui.VectorElementDragMode;
import com.carto.ui.VectorTileClickInfo;
import com.carto.utils.BitmapUtils;
import com.vn.solnotro.vtools.Layer.Contour.ContourTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Dgn.DgnTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Gtp.GtpTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Mbtiles.MbtilesDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Shp.ShpTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Tab.TabTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Wms.WmsTileSourceCustom;
import com.vn.solnotro.vtools.Utility.Extent.DrawablesUtil;
import com.vn.solnotro.vtools.Utility.task.FeatureInfoTask;
import com.carto.styles.AnimationStyleBuilder;
import com.carto.styles.AnimationType;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.ui.MapClickInfo;
import com.carto.ui.MapEventListener;
import com.carto.vectorelements.Point;

/**
 * The app's main map activity.
 *
 * This is the main map screen. Every load and search task reports back through the listener
 * interfaces implemented here.
 *
 * Main map screen. The activity itself is the listener for view clicks, location, shake and
 * compass events and every background load or search task, so they all report back through this
 * one object.
 *
 * Main map screen. Clicks, slide menu, panel, FAB menu, location, shake and compass events arrive
 * through the interfaces listed here, as do the results of the background load and search tasks.
 *
 * This is the main map screen. It listens to its own views, the slide menu, the expansion panels,
 * the FAB menu, location, shake and compass events, and the background load and search tasks, so
 * all their callbacks arrive here.
 *
 * Main map screen; it is the listener for the location, sensor, load-task and search-task
 * callbacks it implements.
 *
 * Main map screen. It implements the listener interfaces of its background load tasks, sensors and
 * widgets, so each task reports back here by calling this activity.
 *
 * Main map screen. It owns the map view, the vector layers and the bottom sheets, and it receives
 * the callbacks of the load and search tasks listed here.
 *
 * Screen that hosts the main map, the edit and measure panels and the side menu. It is also the
 * callback target for the load, search, location, shake and compass listeners it implements.
 *
 * Main map screen. It receives callbacks from the background load and search tasks and wires the
 * loaded waypoints, tracklogs, polylines and polygons into their list sheets and map layers.
 *
 * Main map screen. On first load it attaches every layer to mapView and keeps the two extra map
 * views on the same base source. After that it reloads only the parts whose AppPreferences flags
 * were raised. It also routes results from the background load tasks back into the UI.
 *
 * Main map screen. It implements many listener interfaces so that it can receive click,
 * slide-menu, expansion, FAB-menu, location, shake, compass and background-task callbacks
 * directly. The click handling below sends every tappable view id through one onClick.
 *
 * Main map screen. It builds every sheet and map view, listens for location, compass, shake and
 * background-task callbacks, and consumes the sticky bus events that other screens and receivers
 * post.
 *
 * Main map screen. It receives callbacks from the background load and search tasks, from location,
 * compass and shake sensors, and from the slide menu and the floating action menu.
 *
 * Main map screen. It receives the callbacks of the listed loaders, sensors and widgets, and
 * routes clicks on map vector elements through VectorClickListener.
 *
 * Main map screen. It receives the callbacks of the panels, the location and compass sensors, and
 * the background load and search tasks listed here.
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

    // ---- from Activity_Main.java ----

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
    private NetworkChangeReceiver networkChangeReceiver;
    private BottomSheetDialog tmsSheet;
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
    /**
     * At -1, point creation is limited to one stored record.
     * The value -1 limits polygon surveys to a single saved record; see startPolygonSurvey.
     * A value of -1 enables the polygon limit in startPolygonSurvey2 and startPolygonMeasure.
     * -1 is the free-plan mode: the polyline entry points and satellite comparison check for it to
     * apply their limits.
     * The value -1 makes coordinate picks show the free-limit dialog instead of moving the map.
     * The value -1 puts toggleTracklog under the free limit of one stored tracklog.
     * -1 blocks coordinate jumps. 0 makes checkStoredLicense display and enforce the expiry date,
     * and any other value accepts an active license without date checks.
     * edition of the application: -1 is Free, 1 is Pro
     */
    int activeMode;
    private DragListView dragListTracklogs;
    /**
     * Shared by the tracklog, polyline and polygon mode icons.
     */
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
    /**
     * Package-private and not assigned in this method. Every zoom, focus and vertex button below
     * reads it at click time, so it must be set before those panels can be used.
     */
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
    /**
     * Created lazily in showLayerSearchDialog and keyed by layer file path.
     */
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
    /**
     * The visibility of these panels also acts as the edit and measure mode flags in the click
     * handler.
     */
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
    /**
     * True only between a settings-button dismiss and the next show of the DXF sheet. It
     * suppresses the layer re-init on dismiss.
     */
    private boolean dxfSettingsPending = false;
    /**
     * True only between a settings-button dismiss and the next show of the DGN sheet. It
     * suppresses the layer re-init on dismiss.
     */
    private boolean dgnSettingsPending = false;
    private boolean gpxSettingsPending = false;
    private boolean kmlSettingsPending = false;
    private boolean geojsonSettingsPending = false;
    private boolean shpSettingsPending = false;
    private boolean tabSettingsPending = false;
    /**
     * Written only by the get-info switch in the WMS sheet.
     */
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
    private void shareGeometryToKml(Geometry geometry) {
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

    // ---- from Activity_Main.2.java ----

    private BottomSheetDialog importDialog;
    private FloatingActionButton fabSecondary;
    private BottomSheetDialog pointSheet2;
    private RecyclerView recyclerView;
    private AppCompatTextView txtSubtitle;
    private BottomSheetDialog layerSheet;
    private BottomSheetDialog exportDialog;
    private BottomSheetDialog mbtilesDialog;
    SatelliteTileLayerCustom satelliteLayer;
    /**
     * exifLayer carries the geotag markers, according to the menu labels for items "5" and "6".
     */
    ExifVectorLayerCustom exifLayer;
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
                                    eventBus.postSticky(new PhotoOutputBus(utils.toUriList(listFiles)));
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
                    fileTaskExif.setRootPath(GeoUtility.tempDir);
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
                                    new ExifReadTask(utils.toUriList(listFiles), new MainSimpleTaskListener(this))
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

                    fileTaskAll.setRootPath(GeoUtility.tempDir);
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

                                    new ExifReadTask(utils.toUriList(listFiles), new MainFullTaskListener(this))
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

                    fileTaskVisible.setRootPath(GeoUtility.tempDir);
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

    // ---- from Activity_Main.3.java ----
	private BottomSheetDialog polygonDialog2;
	private BottomSheetDialog measureDialog;
	private BottomSheetDialog polylineDialog;
	private BottomSheetDialog waypointDialog;
	private SegmentVectorLayerCustom segmentLayer;
	private BottomSheetDialog dgnDialog;
	private BottomSheetDialog dxfDialog;
	private DragListView mapLayerList;

	private void initPolygonSheet() {
		final View sheetView = View.inflate(this, R.layout.bs_create_polygon, null);

		utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(sheetView);
		utils.getFontsUtil().applyTypefaceRobotoCondensedBold(sheetView.findViewById(R.id.txtBsTitle));

		AppCompatImageView bsTitleIcon = (AppCompatImageView) sheetView.findViewById(R.id.imgBsTitle);
		bsTitleIcon.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_shape_polygon_plus));

		AppCompatImageView imgGpsIcon = (AppCompatImageView) sheetView.findViewById(R.id.imgPolygonCreateGPS);
		imgGpsIcon.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon.cmd_crosshairs_gps));

		AppCompatImageView imgScreenIcon = (AppCompatImageView) sheetView.findViewById(R.id.imgPolygonCreateScreen);
		imgScreenIcon.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_image_filter_center_focus));

		AppCompatImageView imgPolygonCreateHand = (AppCompatImageView) sheetView.findViewById(R.id.imgPolygonCreateHand);
		imgPolygonCreateHand.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_gesture_tap));

		AppCompatImageView imgFormEditor = sheetView.findViewById(R.id.imgPolygonCreateFormEditor);
		imgFormEditor.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon2.cmd_format_list_bulleted_type, R.color.green_500));

		AppCompatImageView bsTitleClose = (AppCompatImageView) sheetView.findViewById(R.id.imgBsClose);
		bsTitleClose.setImageDrawable(closeIcon);

		sheetView.findViewById(R.id.polygonCreateGPS).setOnClickListener(this);
		sheetView.findViewById(R.id.polygonCreateScreen).setOnClickListener(this);
		sheetView.findViewById(R.id.polygonCreateHand).setOnClickListener(this);
		sheetView.findViewById(R.id.polygonCreateFormEditor).setOnClickListener(this);
		// imgBsClose has the same id in every creation sheet, so onClick gets one id for all of
		// their close buttons.
		sheetView.findViewById(R.id.imgBsClose).setOnClickListener(this);

		polygonDialog2 = new BottomSheetDialog(this);
		polygonDialog2.setContentView(sheetView);

		// getParent() is only non-null after setContentView has put the view into the dialog's
		// container, so this call has to stay after it.
		utils.expandBottomSheet(sheetView.getParent());
	}

	private void createPointFromLatLng(final LatLng coords) {
		// Without a license nothing is created and no message is shown here.
		if(!checkLicense()) return;

		// A point needs the point form. If it is missing, an error is shown and no point is made.
		GeoForm pointForm = new ControlGeoForm().getFormPoint();
		if(pointForm != null) {
			// When activeMode is -1, creation stops once any point record exists, so only one
			// point can be stored in that mode. A count of 0 lets the first point through.
			if(activeMode == -1
					&& new ControlGeoPoint().countAllRecords() > 0) {
				GeoUtility.showFreeLimitDialog(Activity_Main.this);
			} else {
				GeoPoint geoPoint = new GeoPoint();
				geoPoint.setPoint_data(coords);
				// The form data goes into the point so the input screen opens with the form
				// fields.
				geoPoint.setPoint_form(pointForm.getFormData());
				// Sticky, and posted before startActivity, so Activity_Input can still receive the
				// point when it registers after it starts. EventBus keeps sticky events until they
				// are removed.
				eventBus.postSticky(new GeoInputBus(geoPoint));
				startActivity(new Intent(this, Activity_Input.class));
			}
		} else {
			Toasty.error(this, getString(R.string.form_init_error), Toast.LENGTH_LONG).show();
		}
	}

	private void initPolylineSheet() {
		final View sheetView = View.inflate(this, R.layout.bs_create_polyline, null);

		utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(sheetView);
		utils.getFontsUtil().applyTypefaceRobotoCondensedBold(sheetView.findViewById(R.id.txtBsTitle));

		AppCompatImageView bsTitleIcon = (AppCompatImageView) sheetView.findViewById(R.id.imgBsTitle);
		bsTitleIcon.setImageResource(R.drawable.polyline_plus_white);

		AppCompatImageView imgGpsIcon = (AppCompatImageView) sheetView.findViewById(R.id.imgPolylineCreateGPS);
		imgGpsIcon.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon.cmd_crosshairs_gps));

		AppCompatImageView imgScreenIcon = (AppCompatImageView) sheetView.findViewById(R.id.imgPolylineCreateScreen);
		imgScreenIcon.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_image_filter_center_focus));

		AppCompatImageView imgPolylineCreateHand = (AppCompatImageView) sheetView.findViewById(R.id.imgPolylineCreateHand);
		imgPolylineCreateHand.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_gesture_tap));

		AppCompatImageView imgFormEditor = sheetView.findViewById(R.id.imgPolylineCreateFormEditor);
		imgFormEditor.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon2.cmd_format_list_bulleted_type, R.color.green_500));

		AppCompatImageView bsTitleClose = (AppCompatImageView) sheetView.findViewById(R.id.imgBsClose);
		bsTitleClose.setImageDrawable(closeIcon);

		sheetView.findViewById(R.id.polylineCreateGPS).setOnClickListener(this);
		sheetView.findViewById(R.id.polylineCreateScreen).setOnClickListener(this);
		sheetView.findViewById(R.id.polylineCreateHand).setOnClickListener(this);
		sheetView.findViewById(R.id.polylineCreateFormEditor).setOnClickListener(this);

		sheetView.findViewById(R.id.imgBsClose).setOnClickListener(this);

		polylineDialog = new BottomSheetDialog(this);
		polylineDialog.setContentView(sheetView);

		utils.expandBottomSheet(sheetView.getParent());
	}

	private void openFormsActivity() {
		Intent intent = new Intent(this, Activity_Forms.class);
		// Opens the forms screen on its first tab.
		intent.putExtra("KEY_FORMS_INIT_TAB_INDEX", 0);
		this.startActivity(intent);
	}

	private void initToolsSheet() {
		final View sheetView = View.inflate(this, R.layout.bs_create_tools, null);

		utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(sheetView);
		utils.getFontsUtil().applyTypefaceRobotoCondensedBold(sheetView.findViewById(R.id.txtBsTitle));

		AppCompatImageView bsTitleIcon = (AppCompatImageView) sheetView.findViewById(R.id.imgBsTitle);
		bsTitleIcon.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_android_studio));

		AppCompatImageView imgCreateArea = (AppCompatImageView) sheetView.findViewById(R.id.imgMeasureCreateArea);
		imgCreateArea.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon.cmd_chart_areaspline));

		AppCompatImageView imgCreateLength = (AppCompatImageView) sheetView.findViewById(R.id.imgMeasureCreateLength);
		imgCreateLength.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon.cmd_chart_line));

		AppCompatImageView bsTitleClose = (AppCompatImageView) sheetView.findViewById(R.id.imgBsClose);
		bsTitleClose.setImageDrawable(closeIcon);

		sheetView.findViewById(R.id.measureCreateArea).setOnClickListener(this);
		sheetView.findViewById(R.id.measureCreateLength).setOnClickListener(this);
		sheetView.findViewById(R.id.imgBsClose).setOnClickListener(this);

		measureDialog = new BottomSheetDialog(this);
		measureDialog.setContentView(sheetView);

		utils.expandBottomSheet(sheetView.getParent());
	}

	private void createPointFromWaypoint(long pointId) {
		ControlGeoWaypoint pointControl = new ControlGeoWaypoint();
		GeoWaypoint geoWaypoint = pointControl.getById(pointId);
		// A missing waypoint and a waypoint without coordinates both end in the same database
		// error.
		if(geoWaypoint != null) {
			LatLng waypointCoords = geoWaypoint.toLatLngData();
			if(waypointCoords != null) {
				createPointFromLatLng(waypointCoords);
			} else {
				Toasty.error(this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
			}
		} else {
			Toasty.error(this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
		}

	}

	private void initWaypointSheet() {
		final View sheetView = View.inflate(this, R.layout.bs_create_waypoint, null);

		utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(sheetView);
		utils.getFontsUtil().applyTypefaceRobotoCondensedBold(sheetView.findViewById(R.id.txtBsTitle));

		AppCompatImageView bsTitleIcon = (AppCompatImageView) sheetView.findViewById(R.id.imgBsTitle);
		bsTitleIcon.setImageResource(R.drawable.waypoint_plus_white);

		AppCompatImageView imgGpsIcon = (AppCompatImageView) sheetView.findViewById(R.id.imgWaypointCreateGPS);
		imgGpsIcon.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon.cmd_crosshairs_gps));

		AppCompatImageView imgCenterIcon = (AppCompatImageView) sheetView.findViewById(R.id.imgWaypointCreateCenter);
		imgCenterIcon.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_image_filter_center_focus));

		AppCompatImageView pointCreateHand = sheetView.findViewById(R.id.imgWaypointCreateHand);
		pointCreateHand.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_gesture_tap));

		AppCompatImageView imgQRCodeIcon = (AppCompatImageView) sheetView.findViewById(R.id.imgWaypointCreateQRCode);
		imgQRCodeIcon.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_qrcode));

		AppCompatImageView imgImportIcon = (AppCompatImageView) sheetView.findViewById(R.id.imgWaypointCreateImport);
		imgImportIcon.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_map_marker_multiple, R.color.green_500));

		AppCompatImageView bsTitleClose = (AppCompatImageView) sheetView.findViewById(R.id.imgBsClose);
		bsTitleClose.setImageDrawable(closeIcon);

		sheetView.findViewById(R.id.waypointCreateGPS).setOnClickListener(this);
		sheetView.findViewById(R.id.waypointCreateCenter).setOnClickListener(this);
		sheetView.findViewById(R.id.waypointCreateHand).setOnClickListener(this);
		sheetView.findViewById(R.id.waypointCreateQRCode).setOnClickListener(this);
		sheetView.findViewById(R.id.waypointCreateImport).setOnClickListener(this);

		sheetView.findViewById(R.id.imgBsClose).setOnClickListener(this);

		waypointDialog = new BottomSheetDialog(this);
		waypointDialog.setContentView(sheetView);

		utils.expandBottomSheet(sheetView.getParent());
	}

	private void createPointAtCenter() {
		// The point goes at the map's focus position, read in the map's base projection.
		createPointFromLatLng(new LatLng(mapView.getProjectionBase(), mapView.getFocusPos()));
	}

	private void initDgnSheet() {
		final View sheetView = View.inflate(this, R.layout.bs_file_dgn, null);

		utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(sheetView);
		utils.getFontsUtil().applyTypefaceRobotoCondensedBold(sheetView.findViewById(R.id.txtBsTitle));

		final AppCompatImageView dgnTitleIcon = sheetView.findViewById(R.id.imgDgnTitle);
		dgnTitleIcon.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_text_box));

		AppCompatImageView dgnCloseIcon = sheetView.findViewById(R.id.imgDgnClose);
		dgnCloseIcon.setImageDrawable(closeIcon);
		dgnCloseIcon.setOnClickListener(this);

		RMSwitch dgnSwt = sheetView.findViewById(R.id.swtDgnShowOrHideAll);
		dgnSwt.setSwitchToggleCheckedDrawable(checkedIcon);
		dgnSwt.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
		// The switch is checked before the observer is attached, so this initial state does not
		// reach the adapter.
		dgnSwt.setChecked(true);
		dgnSwt.addSwitchObserver((switchView, isChecked) -> {
			// The observer ignores isChecked and toggles, so each flip inverts the adapter's
			// show/hide-all state once.
			if(dgnAdapter != null)
				dgnAdapter.toggleShowOrHideAllDgn();
		});

		AppCompatImageView dgnSettings = sheetView.findViewById(R.id.imgDgnSettings);
		dgnSettings.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_cog));
		dgnSettings.setOnClickListener(s -> {
			// Set before dismiss() so the dismiss listener skips the layer re-init while the
			// options screen is being opened. The show listener clears it again.
			dgnSettingsPending = true;
			dgnDialog.dismiss();
			Intent settingsActivity = new Intent(this, Activity_Options.class);
			// Tab 7 is used here and again in the show listener, and both must point at the same
			// options tab.
			settingsActivity.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 7);
			startActivity(settingsActivity);
		});

		AppCompatImageView dgnRemoveAll = sheetView.findViewById(R.id.imgDgnRemoveAll);
		dgnRemoveAll.setImageDrawable(removeAllIcon);
		dgnRemoveAll.setOnClickListener(v -> {
			dgnDialog.dismiss();
			// The sheet is closed first and the removal is then left to the confirmation step.
			confirmRemoveAllDgn();
		});

		dgnDialog = new BottomSheetDialog(this);
		dgnDialog.setContentView(sheetView);
		dgnDialog.setCanceledOnTouchOutside(true);
		// With no DGN layers loaded, the options screen is opened instead
		dgnDialog.setOnShowListener(s -> dgnLayerList.post(() -> {
			dgnSettingsPending = false;
			// Items are rebuilt from the CAD layer manager on every show, so the list follows the
			// layers loaded at that moment.
			dgnAdapter.initDgnItems(mapView.getMapManager().getLayerHelper().loadDgnLayers());
			if(dgnAdapter.getItemCount() == 0){
				dgnDialog.dismiss();
				Intent settingsActivity = new Intent(this, Activity_Options.class);
				settingsActivity.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 7);
				startActivity(settingsActivity);
			}
		}));
		dgnDialog.setOnDismissListener(s -> {
			// Re-init only when DGN layers changed and the sheet was not closed through the
			// settings button. The empty-list dismiss in the show listener runs with the flag
			// cleared, so it can trigger a re-init here.
			if(AppPreferences.refreshImportLayer5 && !dgnSettingsPending) mapView.executeLayerInitTask(this);
		});

		utils.expandBottomSheet(sheetView.getParent());


		// dgnLayerList and dgnAdapter are assigned after the listeners above, which only read them
		// when the dialog shows. The dialog must not be shown before this method returns.
		dgnLayerList = sheetView.findViewById(R.id.lvDgnLayers);
		dgnLayerList.setNestedScrollingEnabled(false);
		dgnLayerList.setCanDragHorizontally(false);
		dgnLayerList.setLayoutManager(new LinearLayoutManager(this));
		dgnLayerList.setCustomDragItem(new DgnDragItem(this, R.layout.item_dgn_layer, false));

		final SnapUtil snapUtil = new SnapUtil();
		snapUtil.attachToRecyclerView(dgnLayerList.getRecyclerView());

		// The adapter starts empty and is filled in the show listener.
		dgnAdapter = new DgnAdapter(new ArrayList<>(), R.layout.item_dgn_layer, R.id.imgMove, false, false);
		dgnAdapter.setActivity(this);
		dgnAdapter.setMapView(mapView);
		dgnAdapter.setBadgerTitle(utils.createBadge(this, dgnTitleIcon));
		dgnAdapter.setDgnAdapterListener(new DgnAdapter.DgnAdapterListener() {
			@Override
			public void onDgnLayerBounds(MapBounds bounds, int minZoom, int maxZoom) {
				// The sheet is closed before zooming so the map is not covered.
				dgnDialog.dismiss();
				utils.zoomToBounds(mapView, bounds, minZoom, maxZoom, Activity_Main.this);
			}

			@Override
			public void onDgnLayerSearch(DgnItem dgnItem) {
				dgnDialog.dismiss();
				// A null item only closes the sheet.
				if(dgnItem != null)
					showLayerSearchDialog(dgnItem);
			}

			@Override
			public void onDgnLayerReprojection(DgnItem dgnItem) {
			}

		});
		dgnLayerList.setAdapter(dgnAdapter, true);
	}

	private void createPointAtGps() {
		// This is null before any fix has arrived, which gives the "not available" warning.
		Location lastLoc = locationManager.getLastLocation();
		if(lastLoc != null) {
			// getAccuracy() is a radius in meters. A fix of 100 m passes and 100.5 m is refused,
			// and the refusal only shows a warning.
			if(lastLoc.getAccuracy() <= 100.0f) {
				float antennaHeight = PreferencesManager.getFloat("KEY_PREFERENCES_ANTENNA_HEIGHT", 0.0f);
				// The antenna height is taken off the fix altitude, so it must be in meters like
				// getAltitude(). For example, 25.4 m with a 1.8 m antenna stores 23.6 m. The 0.0
				// default leaves the altitude unchanged.
				createPointFromLatLng(new LatLng(lastLoc.getLatitude(), lastLoc.getLongitude(), lastLoc.getAltitude() - antennaHeight));
			} else {
				Toasty.warning(this, getString(R.string.point_create_gps_not_good), Toast.LENGTH_LONG).show();
			}
		} else {
			Toasty.warning(this, getString(R.string.point_create_gps_not_available), Toast.LENGTH_LONG).show();
		}
	}

	private void initDxfSheet() {
		final View sheetView = View.inflate(this, R.layout.bs_file_dxf, null);

		utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(sheetView);
		utils.getFontsUtil().applyTypefaceRobotoCondensedBold(sheetView.findViewById(R.id.txtBsTitle));

		final AppCompatImageView dxfTitleIcon = sheetView.findViewById(R.id.imgDxfTitle);
		dxfTitleIcon.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_text_box));

		AppCompatImageView dxfCloseIcon = sheetView.findViewById(R.id.imgDxfClose);
		dxfCloseIcon.setImageDrawable(closeIcon);
		dxfCloseIcon.setOnClickListener(this);

		RMSwitch dxfSwt = sheetView.findViewById(R.id.swtDxfShowOrHideAll);
		dxfSwt.setSwitchToggleCheckedDrawable(checkedIcon);
		dxfSwt.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
		// The switch is checked before the observer is attached, so this initial state does not
		// reach the adapter.
		dxfSwt.setChecked(true);
		dxfSwt.addSwitchObserver((switchView, isChecked) -> {
			if(dxfAdapter != null)
				dxfAdapter.toggleShowOrHideAllDxf();
		});

		AppCompatImageView dxfSettings = sheetView.findViewById(R.id.imgDxfSettings);
		dxfSettings.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_cog));
		dxfSettings.setOnClickListener(s -> {
			// Set before dismiss() so the dismiss listener skips the layer re-init while the
			// options screen is being opened. The show listener clears it again.
			dxfSettingsPending = true;
			dxfDialog.dismiss();
			Intent settingsActivity = new Intent(this, Activity_Options.class);
			// Tab 6 is used here and again in the show listener, and both must point at the same
			// options tab.
			settingsActivity.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 6);
			startActivity(settingsActivity);
		});

		AppCompatImageView dxfRemoveAll = sheetView.findViewById(R.id.imgDxfRemoveAll);
		dxfRemoveAll.setImageDrawable(removeAllIcon);
		dxfRemoveAll.setOnClickListener(v -> {
			dxfDialog.dismiss();
			// The sheet is closed first and the removal is then left to the confirmation step.
			confirmRemoveDxf();
		});

		dxfDialog = new BottomSheetDialog(this);
		dxfDialog.setContentView(sheetView);
		dxfDialog.setCanceledOnTouchOutside(true);
		// With no DXF layers loaded, the options screen is opened instead
		dxfDialog.setOnShowListener(s -> dragListLayers2.post(() -> {
			dxfSettingsPending = false;
			// Items are rebuilt from the CAD layer manager on every show, so the list follows the
			// layers loaded at that moment.
			dxfAdapter.initDxfItems(mapView.getMapManager().getLayerHelper().loadDxfLayers());
			if(dxfAdapter.getItemCount() == 0){
				dxfDialog.dismiss();
				Intent settingsActivity = new Intent(this, Activity_Options.class);
				settingsActivity.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 6);
				startActivity(settingsActivity);
			}
		}));
		dxfDialog.setOnDismissListener(s -> {
			// Re-init only when DXF layers changed and the sheet was not closed through the
			// settings button. The empty-list dismiss in the show listener runs with the flag
			// cleared, so it can trigger a re-init here.
			if(AppPreferences.refreshImportLayer4 && !dxfSettingsPending) mapView.executeLayerInitTask(this);
		});

		utils.expandBottomSheet(sheetView.getParent());

		// dragListLayers2 and dxfAdapter are assigned after the listeners above, which only read
		// them when the dialog shows. The dialog must not be shown before this method returns.
		dragListLayers2 = sheetView.findViewById(R.id.lvDxfLayers);
		dragListLayers2.setNestedScrollingEnabled(false);
		dragListLayers2.setCanDragHorizontally(false);
		dragListLayers2.setLayoutManager(new LinearLayoutManager(this));
		dragListLayers2.setCustomDragItem(new DxfDragItem(this, R.layout.item_dxf_layer, false));
		final SnapUtil snapUtil2 = new SnapUtil();
		snapUtil2.attachToRecyclerView(dragListLayers2.getRecyclerView());

		dxfAdapter = new DxfAdapter(new ArrayList<>(), R.layout.item_dxf_layer, R.id.imgMove, false, false);
		dxfAdapter.setActivity(this);
		dxfAdapter.setMapView(mapView);
		dxfAdapter.setBadgerTitle(utils.createBadge(this, dxfTitleIcon));
		dxfAdapter.setDxfAdapterListener(new DxfAdapter.DxfAdapterListener() {
			@Override
			public void onDxfLayerBounds(MapBounds bounds, int minZoom, int maxZoom) {
				// The sheet is closed before zooming so the map is not covered.
				dxfDialog.dismiss();
				utils.zoomToBounds(mapView, bounds, minZoom, maxZoom, Activity_Main.this);
			}

			@Override
			public void onDxfLayerSearch(DxfItem dxfItem) {
				dxfDialog.dismiss();
				// A null item only closes the sheet.
				if(dxfItem != null)
					showLayerSearchDialog(dxfItem);
			}

			@Override
			public void onDxfLayerReprojection(DxfItem dxfItem) {
			}

		});
		dragListLayers2.setAdapter(dxfAdapter, true);
	}

    // ---- from Activity_Main.4.java ----

	//region mObjects
	//endregion

	//region Scanner Sheet
	//endregion

	//region Sheets
	private BottomSheetDialog drawLineSheet;
	private BottomSheetDialog drawAreaSheet;
	private BottomSheetDialog navigationSheet;
	//endregion

	//region Menu View of Bottom Sheet
	//endregion

	//region mCode
	//endregion

	//region Font Awesome Icons
	//endregion

	//region Floating Action Button
	//endregion

	//region Status, Title
	//endregion

	private void createPointByHand() {
		if (!checkLicense()) return;

		Location currentLocation = locationManager.getLastLocation();

		LatLng latLngInit;
		if (currentLocation != null) {
			latLngInit = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude(), currentLocation.getAltitude());
		} else {
			latLngInit = new LatLng(
					mapView.getProjectionBase(), mapView.getFocusPos()
			);
		}

		if (coordinateConvertPolygon == null) {
			coordinateConvertPolygon = new CoordinateConvert();
			coordinateConvertPolygon.setLatLngInit(latLngInit);
			coordinateConvertPolygon.setCoordinateConvertListener((latLngConvert, title) -> {
				if (activeMode == -1) {
					GeoUtility.showFreeLimitDialog(Activity_Main.this);
					return;
				}
				createPointFromLatLng(latLngConvert);
			});
		}
		coordinateConvertPolygon.show(getSupportFragmentManager(), CoordinateConvert.class.getSimpleName());
	}

	private void showGeoObjectMenu(VectorElement vectorElement) {
		MapPos pointCenter = vectorElement.getBounds().getCenter();
		mapView.getMapManager().moveToPos(pointCenter);

		if (rootView == null) {
			rootView = View.inflate(this, R.layout.bs_geosurvey_object, null);
			utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(rootView);
			utils.getFontsUtil().applyTypefaceRobotoCondensedBold(rootView.findViewById(R.id.txtGeoMenuTitle));
		}

		if (mapOptionsSheet == null) {
			mapOptionsSheet = new BottomSheetDialog(this);
			mapOptionsSheet.setContentView(rootView);
			((AppCompatImageView)rootView.findViewById(R.id.imgGeoMenuTitle)).setImageDrawable(iconDrawables.IcActionBarWhite(GoogleMaterial.Icon.gmd_apps));
			((AppCompatImageView)rootView.findViewById(R.id.imgGeoMenuClose)).setImageDrawable(closeIcon);
			((AppCompatImageView)rootView.findViewById(R.id.imgViewAttribute)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_format_list_bulleted_type));
			((AppCompatImageView)rootView.findViewById(R.id.imgViewGeometry)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_map_legend));
			((AppCompatImageView)rootView.findViewById(R.id.imgViewShape)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_shape));
			((AppCompatImageView)rootView.findViewById(R.id.imgViewPhoto)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_image_multiple));
			((AppCompatImageView)rootView.findViewById(R.id.imgEditGeometry)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_map_marker_multiple));
			((AppCompatImageView)rootView.findViewById(R.id.imgMakeWaypoint)).setImageResource(R.drawable.waypoint_plus);
			((AppCompatImageView)rootView.findViewById(R.id.imgMakePoint)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_map_marker_plus));
			((AppCompatImageView)rootView.findViewById(R.id.imgMakePolyline)).setImageResource(R.drawable.polyline_plus);
			((AppCompatImageView)rootView.findViewById(R.id.imgMakePolygon)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_shape_polygon_plus));
			((AppCompatImageView)rootView.findViewById(R.id.imgBufferGeometry)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_vector_difference_ba));
			((AppCompatImageView)rootView.findViewById(R.id.imgNavigationMode)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_navigation));
			((AppCompatImageView)rootView.findViewById(R.id.imgGetLocationDetail)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon.cmd_credit_card_marker));
			((AppCompatImageView)rootView.findViewById(R.id.imgShareToGoogleMaps)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_google_earth));
			((AppCompatImageView)rootView.findViewById(R.id.imgShareToGeoJSON)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon.cmd_code_json));
			((AppCompatImageView)rootView.findViewById(R.id.imgShareToKML)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_xml));
			((AppCompatImageView)rootView.findViewById(R.id.imgShareToQRCode)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_qrcode_scan));
			((AppCompatImageView)rootView.findViewById(R.id.imgRenameObject)).setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_form_textbox));
			((AppCompatImageView)rootView.findViewById(R.id.imgHideObject)).setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon.cmd_eye_off, R.color.secondary_text));
			((AppCompatImageView)rootView.findViewById(R.id.imgDeleteObject)).setImageDrawable(iconDrawables.IcActionBar(GoogleMaterial.Icon.gmd_delete_forever, R.color.material_red_500));
			utils.expandBottomSheet(rootView.getParent());
		}

		Variant metaData = vectorElement.getMetaDataElement("KEY_POPUP_METADATA");
		long elementType = metaData.getObjectElement("KEY_PROPERTIES_OBJECT_TYPE").getLong();
		long elementGid = metaData.getObjectElement("KEY_PROPERTIES_OBJECT_GID").getLong();

		View.OnClickListener onClickListener = v -> {
			mapOptionsSheet.dismiss();

			switch (v.getId()) {
				case R.id.imgGeoMenuClose:
					break;
				case R.id.geoViewAttribute:
					Intent attributeIntent = new Intent(Activity_Main.this, Activity_Attribute.class);
					attributeIntent.putExtra("KEY_META_DATA", metaData.getObjectElement("KEY_PROPERTIES_ATTRIBUTE_ARRAY").toString());
					attributeIntent.putExtra("KEY_LAYER_NAME", metaData.getObjectElement("KEY_PROPERTIES_ATTRIBUTE_DESC").getString());
					attributeIntent.putExtra("KEY_OBJECT_GID", elementGid);
					attributeIntent.putExtra("KEY_OBJECT_TYPE", elementType);
					startActivity(attributeIntent);
					break;
				case R.id.geoViewGeometry:
					Intent geometryIntent = new Intent(Activity_Main.this, Activity_Geometry.class);
					geometryIntent.putExtra("KEY_LAYER_NAME", metaData.getObjectElement("KEY_PROPERTIES_ATTRIBUTE_DESC").getString());
					geometryIntent.putExtra("KEY_OBJECT_GID", elementGid);
					geometryIntent.putExtra("KEY_OBJECT_TYPE", elementType);
					startActivity(geometryIntent);
					break;
				case R.id.geoViewPhoto:
					showPhotos(elementType, elementGid);
					break;
				case R.id.geoViewShape:
					showFeatureOnMap(elementType, elementGid);
					break;
				case R.id.geoEditGeometry:
					confirmEditGeometry(elementType, elementGid);
					break;
				case R.id.geoMakeWaypoint:
					if (elementType == 3)
						goToPoint(elementGid);
					break;
				case R.id.geoMakePoint:
					if (elementType == 2)
						createPointFromWaypoint(elementGid);
					break;
				case R.id.geoMakePolyline:
					addDatabaseGeometry(elementType, elementGid);
					break;
				case R.id.geoMakePolygon:
					showSavedGeometry(elementType, elementGid);
					break;
				case R.id.geoBufferGeometry:
					openDatabaseItem(elementType, elementGid);
					break;
				case R.id.geoNavigationMode:
					showElementNavigation(vectorElement);
					break;
				case R.id.geoGetLocationDetail:
					showElementCoordinates(vectorElement);
					break;
				case R.id.geoShareToQRCode:
					showPointQrCode(vectorElement);
					break;
				case R.id.geoShareToGeoJSON:
					if (elementType == 1 || elementType == 2) {
						shareFeature(elementType, elementGid, false);
					} else {
						new AsDialogCustom(this)
								.setCancelText(R.string.btn_cancel, R.color.secondary_text)
								.setCancelable(true)
								.setCanceledOnTouchOutside(true)
								.addSheetItem("1", R.string.geo_share_option_only_geometry, R.color.green_500)
								.addSheetItem("2", R.string.geo_share_option_attach_photo, R.color.accent)
								.setListener((itemShare, position) -> {
									switch (itemShare.getId()) {
										case "1":
											shareFeature(elementType, elementGid, false);
											break;
										case "2":
											shareFeature(elementType, elementGid, true);
											break;
									}
								})
								.show();
					}
					break;
				case R.id.geoShareToGoogleMaps:
					showElementOptions(vectorElement);
					break;
				case R.id.geoShareToKML:
					if (elementType == 1 || elementType == 2) {
						shareExport(elementType, elementGid, false);
					} else {
						new AsDialogCustom(this)
								.setCancelText(R.string.btn_cancel, R.color.secondary_text)
								.setCancelable(true)
								.setCanceledOnTouchOutside(true)
								.addSheetItem("1", R.string.geo_share_option_only_geometry, R.color.green_500)
								.addSheetItem("2", R.string.geo_share_option_attach_photo, R.color.accent)
								.setListener((item, position) -> {
									switch (item.getId()) {
										case "1":
											shareExport(elementType, elementGid, false);
											break;
										case "2":
											shareExport(elementType, elementGid, true);
											break;
									}
								})
								.show();
					}
					break;

				case R.id.geoRenameObject:
					showRenameDialog(elementType, elementGid);
					break;
				case R.id.geoHideObject:
					hideGeoObject(elementType, elementGid);
					break;
				case R.id.geoDeleteObject:
					confirmDeleteElement(elementType, elementGid);
					break;
			}
		};

		rootView.findViewById(R.id.imgGeoMenuClose).setOnClickListener(onClickListener);

		// Elements define
		rootView.findViewById(R.id.geoViewAttribute).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoViewGeometry).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoMakeWaypoint).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoMakePoint).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoMakePolyline).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoMakePolygon).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoBufferGeometry).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoNavigationMode).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoGetLocationDetail).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoShareToGoogleMaps).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoShareToQRCode).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoShareToGeoJSON).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoShareToKML).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoRenameObject).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoHideObject).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.geoDeleteObject).setOnClickListener(onClickListener);

		rootView.findViewById(R.id.geoMakeWaypoint).setVisibility(View.GONE);
		rootView.findViewById(R.id.geoMakeWaypointDivider).setVisibility(View.GONE);
		rootView.findViewById(R.id.geoMakePoint).setVisibility(View.GONE);
		rootView.findViewById(R.id.geoMakePointDivider).setVisibility(View.GONE);
		rootView.findViewById(R.id.geoMakePolyline).setVisibility(View.GONE);
		rootView.findViewById(R.id.geoMakePolylineDivider).setVisibility(View.GONE);
		rootView.findViewById(R.id.geoMakePolygon).setVisibility(View.GONE);
		rootView.findViewById(R.id.geoMakePolygonDivider).setVisibility(View.GONE);


		if (elementType == 3 || elementType == 4 || elementType == 5) {
			rootView.findViewById(R.id.geoViewPhoto).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.geoEditGeometry).setVisibility(View.VISIBLE);

			rootView.findViewById(R.id.geoPhotoDivider).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.geoEditDivider).setVisibility(View.VISIBLE);


			if (elementType == 3) {
				rootView.findViewById(R.id.geoMakeWaypoint).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.geoMakeWaypointDivider).setVisibility(View.VISIBLE);

			} else if (elementType == 4) {
				rootView.findViewById(R.id.geoMakePolygon).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.geoMakePolygonDivider).setVisibility(View.VISIBLE);
			} else {
				rootView.findViewById(R.id.geoMakePolyline).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.geoMakePolylineDivider).setVisibility(View.VISIBLE);
			}

			rootView.findViewById(R.id.geoViewPhoto).setOnClickListener(onClickListener);
			rootView.findViewById(R.id.geoEditGeometry).setOnClickListener(onClickListener);
		} else {
			rootView.findViewById(R.id.geoViewPhoto).setVisibility(View.GONE);
			rootView.findViewById(R.id.geoEditGeometry).setVisibility(View.GONE);
			rootView.findViewById(R.id.geoPhotoDivider).setVisibility(View.GONE);
			rootView.findViewById(R.id.geoEditDivider).setVisibility(View.GONE);

			if (elementType == 2) {
				rootView.findViewById(R.id.geoMakePoint).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.geoMakePointDivider).setVisibility(View.VISIBLE);
			} else if (elementType == 1) {
				rootView.findViewById(R.id.geoMakePolyline).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.geoMakePolylineDivider).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.geoMakePolygon).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.geoMakePolygonDivider).setVisibility(View.VISIBLE);
			}
		}

		if (elementType == 4 || elementType == 5 || elementType == 1) {
			rootView.findViewById(R.id.geoShapeDivider).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.geoViewShape).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.geoViewShape).setOnClickListener(onClickListener);
		} else {
			rootView.findViewById(R.id.geoShapeDivider).setVisibility(View.GONE);
			rootView.findViewById(R.id.geoViewShape).setVisibility(View.GONE);
		}

		mapOptionsSheet.show();
	}

	private void createPointFromQrCode() {
		scannerView.setResultHandler(scanPointHandler);
		scannerSheet.show();
	}

    // ---- from Activity_Main.5.java ----
    private BottomSheetDialog actionSheet;
    private AppCompatImageView polygonServiceIndicator;
    private DragListView gtpDragList;
    private MapViewCustom overviewMapView;
    private MapViewCustom compareMapView;
    private LocationVectorLayerCustom locationLayer;
    private FloatingActionButton primaryFab;
    private PopupVectorLayerCustom popupLayer;
    private FloatingActionButton secondaryFab;
    private BottomSheetDialog listSheet;
    private RecyclerView listRecyclerView;
    private BottomSheetDialog menuSheet;
    private BottomSheetDialog detailSheet;
    private BottomSheetDialog toolsSheet;
    private BottomSheetDialog geojsonDialog;
    private BottomSheetDialog gpxDialog;
    private WmsInfoLayerCustom wmsInfoLayer;
    private BottomSheetDialog gtpDialog;
    private View containerView;
    // Set when a sheet is closed to open the settings, so its layers are not reloaded on dismiss
    private boolean geojsonSettingsOpened = false;
    private boolean gpxSettingsOpened = false;
    private boolean gtpSettingsOpened = false;

    /**
     * Builds the GeoJSON layer sheet but does not show it; showing geojsonDialog is left to the
     * caller.
     */
    private void showGeojsonSheet() {
        View bsTracklogs = View.inflate(this, R.layout.bs_file_geojson, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(bsTracklogs);
        TextView txtBsTitle = bsTracklogs.findViewById(R.id.txtBsTitle);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(txtBsTitle);
        AppCompatImageView imgTitleIcon = bsTracklogs.findViewById(R.id.imgGeojsonTitle);
        imgTitleIcon.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_code_json));
        AppCompatImageView imgCloseIcon = bsTracklogs.findViewById(R.id.imgGeojsonClose);
        imgCloseIcon.setImageDrawable(closeIcon);
        imgCloseIcon.setOnClickListener(this);
        RMSwitch swtGeojsonShowHide = bsTracklogs.findViewById(R.id.swtGeojsonShowOrHideAll);
        swtGeojsonShowHide.setSwitchToggleCheckedDrawable(checkedIcon);
        swtGeojsonShowHide.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
        // The switch is checked before the observer is attached, so this initial state does not
        // call toggleShowOrHideAllGeojson.
        swtGeojsonShowHide.setChecked(true);
        swtGeojsonShowHide.addSwitchObserver((switchView, isChecked) -> {
            // The adapter is created later in this method; the check covers a change before it
            // exists.
            if (null != geojsonAdapter) {
                geojsonAdapter.toggleShowOrHideAllGeojson();
            }
        });
        AppCompatImageView imgSettings = bsTracklogs.findViewById(R.id.imgGeojsonSettings);
        imgSettings.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_cog));
        imgSettings.setOnClickListener(v -> {
            // Must be set before dismiss() so the dismiss listener sees it and skips the layer
            // reload.
            geojsonSettingsOpened = true;
            geojsonDialog.dismiss();
            Intent intent = new Intent(this, Activity_Options.class);
            // Tab index 3 is also used for the empty-list case in the show listener; keep the two
            // in step.
            intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 3);
            startActivity(intent);
        });
        AppCompatImageView imgRemoveAll = bsTracklogs.findViewById(R.id.imgGeojsonRemoveAll);
        imgRemoveAll.setImageDrawable(removeAllIcon);
        imgRemoveAll.setOnClickListener(v -> {
            geojsonDialog.dismiss();
            confirmRemoveGeojson();
        });
        // The click lambdas above read geojsonDialog only when tapped, so creating it here, after
        // them, is enough.
        geojsonDialog = new BottomSheetDialog(this);
        geojsonDialog.setContentView(bsTracklogs);
        geojsonDialog.setCanceledOnTouchOutside(true);
        // This lambda reads geojsonAdapter and dragListPolylines when the sheet is shown, not now.
        // Both are assigned further down, so geojsonDialog must not be shown before this method
        // returns. Posting to the list defers loading until after the show callback.
        geojsonDialog.setOnShowListener(dialog -> dragListPolylines.post(() -> {
            // Cleared on every show, so the next plain dismiss reloads layers again even if the
            // previous one went to settings.
            geojsonSettingsOpened = false;
            geojsonAdapter.initGeojsonItems(mapView.getMapManager().getLayerHelper().loadGeojsonLayers());
            // With no GeoJSON layers there is nothing to manage here. The sheet closes and the
            // options screen opens on the same tab as the settings button.
            if (geojsonAdapter.getItemCount() == 0) {
                geojsonDialog.dismiss();
                Intent intent = new Intent(this, Activity_Options.class);
                intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 3);
                startActivity(intent);
            }
        }));
        geojsonDialog.setOnDismissListener(dialog -> {
            // Rebuilds the map layers after an ordinary close, but only when the GeoJSON layers
            // changed and the sheet was not left for settings.
            if (AppPreferences.refreshImportLayer1 && !geojsonSettingsOpened) {
                mapView.executeLayerInitTask(this);
            }
        });
        // getParent() is non-null only once setContentView has placed the layout in the dialog, so
        // this call must stay after it.
        utils.expandBottomSheet(bsTracklogs.getParent());
        dragListPolylines = bsTracklogs.findViewById(R.id.lvGeojsonLayers);
        dragListPolylines.setNestedScrollingEnabled(false);
        dragListPolylines.setCanDragHorizontally(false);
        dragListPolylines.setLayoutManager(new LinearLayoutManager(this));
        dragListPolylines.setCustomDragItem(new GeojsonDragItem(this, R.layout.item_geojson_layer, false));
        new SnapUtil().attachToRecyclerView(dragListPolylines.getRecyclerView());
        // Starts empty; its items are replaced from the layer store each time the sheet is shown.
        geojsonAdapter = new GeojsonAdapter(new ArrayList<>(), R.layout.item_geojson_layer, R.id.imgMove, false, false);
        geojsonAdapter.setActivity(this);
        geojsonAdapter.setMapView(mapView);
        geojsonAdapter.setBadgerTitle(utils.createBadge(this, imgTitleIcon));
        geojsonAdapter.setGeojsonAdapterListener(new GeojsonAdapter.GeojsonAdapterListener() {
            @Override
            public void onGeojsonLayerBounds(MapBounds mapBounds, int margin, int duration) {
                // The sheet closes first so the map is visible while it zooms.
                geojsonDialog.dismiss();
                utils.zoomToBounds(mapView, mapBounds, margin, duration, Activity_Main.this);
            }

            @Override
            public void onGeojsonLayerSearch(GeojsonItem item) {
                geojsonDialog.dismiss();
                // A null item closes the sheet without opening a search.
                if (null != item) {
                    showLayerSearchDialog(item);
                }
            }
        });
        dragListPolylines.setAdapter(geojsonAdapter, true);
    }

    /**
     * Opens the forms screen on tab index 2.
     */
    private void openFormsActivity2() {
        Intent intent = new Intent(this, Activity_Forms.class);
        intent.putExtra("KEY_FORMS_INIT_TAB_INDEX", 2);
        startActivity(intent);
    }

    /**
     * Builds the GPS command sheet into layerSheet without showing it. Taps on the four command
     * rows and the close icon all go to this activity's onClick.
     */
    private void showGpsCommandSheet() {
        View view = View.inflate(this, R.layout.bs_gps_command, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        TextView txtBsTitle = view.findViewById(R.id.txtBsTitle);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(txtBsTitle);
        AppCompatImageView imgTitleIcon = view.findViewById(R.id.imgCmdTitle);
        imgTitleIcon.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_map_marker_multiple));
        AppCompatImageView imgCmdForceRestart = view.findViewById(R.id.imgCmdForceRestart);
        imgCmdForceRestart.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_restart));
        AppCompatImageView imgCmdForceTimeInjection = view.findViewById(R.id.imgCmdForceTimeInjection);
        imgCmdForceTimeInjection.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_timelapse));
        AppCompatImageView imgCmdForceXtraInjection = view.findViewById(R.id.imgCmdForceXtraInjection);
        imgCmdForceXtraInjection.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon.cmd_access_point_network));
        AppCompatImageView imgCmdDeleteAidingData = view.findViewById(R.id.imgCmdDeleteAidingData);
        imgCmdDeleteAidingData.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_map_marker_off, R.color.material_red_500));
        AppCompatImageView imgCmdClose = view.findViewById(R.id.imgCmdClose);
        imgCmdClose.setImageDrawable(closeIcon);
        view.findViewById(R.id.cmdForceRestart).setOnClickListener(this);
        view.findViewById(R.id.cmdForceTimeInjection).setOnClickListener(this);
        view.findViewById(R.id.cmdForceXtraInjection).setOnClickListener(this);
        view.findViewById(R.id.cmdDeleteAidingData).setOnClickListener(this);
        view.findViewById(R.id.imgCmdClose).setOnClickListener(this);
        layerSheet = new BottomSheetDialog(this);
        layerSheet.setContentView(view);
        // Needs the parent that setContentView just created.
        utils.expandBottomSheet(view.getParent());
    }

    /**
     * Turns a saved line record into a polygon and starts polygon creation with it. Type 1 reads a
     * tracklog and type 4 a polyline; any other type does nothing. A record whose geometry is not
     * a LineGeometry is ignored without a message, while a missing record shows a database error.
     */
    private void showSavedGeometry(long type, long id) {
        if (type == 1) {
            ControlGeoTracklog controlGeoTracklog = new ControlGeoTracklog();
            GeoTracklog geoTracklog = controlGeoTracklog.getById(id);
            if (null != geoTracklog) {
                Geometry geometryData = geoTracklog.toGeometryData();
                if (geometryData instanceof LineGeometry) {
                    LineGeometry lineGeometry = (LineGeometry) geometryData;
                    PolygonStyleBuilder builder = new PolygonStyleBuilder();
                    // The line's vertices become the polygon's outer ring, styled with the
                    // builder's default settings.
                    Polygon polygon = new Polygon(lineGeometry.getPoses(), builder.buildStyle());
                    startPolygonCreate(polygon);
                }
            } else {
                Toasty.error(this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
            }
        } else if (type == 4) {
            ControlGeoPolyline controlGeoPolyline = new ControlGeoPolyline();
            GeoPolyline geoPolyline = controlGeoPolyline.getById(id);
            if (null != geoPolyline) {
                Geometry geometryData = geoPolyline.toGeometryData();
                if (geometryData instanceof LineGeometry) {
                    LineGeometry lineGeometry = (LineGeometry) geometryData;
                    PolygonStyleBuilder builder = new PolygonStyleBuilder();
                    Polygon polygon = new Polygon(lineGeometry.getPoses(), builder.buildStyle());
                    startPolygonCreate(polygon);
                }
            } else {
                Toasty.error(this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same structure as showGeojsonSheet, for GPX layers with options tab 5. The show listener
     * likewise needs gpxAdapter and dragListPolylines2 assigned before gpxDialog is shown.
     */
    private void showGpxSheet() {
        View bsTracklogs = View.inflate(this, R.layout.bs_file_gpx, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(bsTracklogs);
        TextView txtBsTitle = bsTracklogs.findViewById(R.id.txtBsTitle);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(txtBsTitle);
        AppCompatImageView imgTitleIcon = bsTracklogs.findViewById(R.id.imgGpxTitle);
        imgTitleIcon.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_xml));
        AppCompatImageView imgCloseIcon = bsTracklogs.findViewById(R.id.imgGpxClose);
        imgCloseIcon.setImageDrawable(closeIcon);
        imgCloseIcon.setOnClickListener(this);
        RMSwitch swtGeojsonShowHide = bsTracklogs.findViewById(R.id.swtGpxShowOrHideAll);
        swtGeojsonShowHide.setSwitchToggleCheckedDrawable(checkedIcon);
        swtGeojsonShowHide.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
        swtGeojsonShowHide.setChecked(true);
        swtGeojsonShowHide.addSwitchObserver((switchView, isChecked) -> {
            if (null != gpxAdapter) {
                gpxAdapter.toggleShowOrHideAllGpx();
            }
        });
        AppCompatImageView imgSettings = bsTracklogs.findViewById(R.id.imgGpxSettings);
        imgSettings.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_cog));
        imgSettings.setOnClickListener(v -> {
            // Set before dismiss() so the dismiss listener skips the layer reload.
            gpxSettingsOpened = true;
            gpxDialog.dismiss();
            Intent intent = new Intent(this, Activity_Options.class);
            // Tab 5 matches the empty-list case in the show listener.
            intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 5);
            startActivity(intent);
        });
        AppCompatImageView imgRemoveAll = bsTracklogs.findViewById(R.id.imgGpxRemoveAll);
        imgRemoveAll.setImageDrawable(removeAllIcon);
        imgRemoveAll.setOnClickListener(v -> {
            gpxDialog.dismiss();
            confirmRemoveGpx();
        });
        gpxDialog = new BottomSheetDialog(this);
        gpxDialog.setContentView(bsTracklogs);
        gpxDialog.setCanceledOnTouchOutside(true);
        gpxDialog.setOnShowListener(dialog -> dragListPolylines2.post(() -> {
            // Cleared on every show so a later plain close reloads layers again.
            gpxSettingsOpened = false;
            gpxAdapter.initGpxItems(mapView.getMapManager().getLayerHelper().loadGpxLayers());
            if (gpxAdapter.getItemCount() == 0) {
                gpxDialog.dismiss();
                Intent intent = new Intent(this, Activity_Options.class);
                intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 5);
                startActivity(intent);
            }
        }));
        gpxDialog.setOnDismissListener(dialog -> {
            // Reloads on an ordinary close only when GPX layers changed and settings were not
            // opened.
            if (AppPreferences.refreshImportLayer3 && !gpxSettingsOpened) {
                mapView.executeLayerInitTask(this);
            }
        });
        // Needs the parent that setContentView just created.
        utils.expandBottomSheet(bsTracklogs.getParent());
        dragListPolylines2 = bsTracklogs.findViewById(R.id.lvGpxLayers);
        dragListPolylines2.setNestedScrollingEnabled(false);
        dragListPolylines2.setCanDragHorizontally(false);
        dragListPolylines2.setLayoutManager(new LinearLayoutManager(this));
        dragListPolylines2.setCustomDragItem(new GpxDragItem(this, R.layout.item_gpx_layer, false));
        new SnapUtil().attachToRecyclerView(dragListPolylines2.getRecyclerView());
        gpxAdapter = new GpxAdapter(new ArrayList<>(), R.layout.item_gpx_layer, R.id.imgMove, false, false);
        gpxAdapter.setActivity(this);
        gpxAdapter.setMapView(mapView);
        gpxAdapter.setBadgerTitle(utils.createBadge(this, imgTitleIcon));
        gpxAdapter.setGpxAdapterListener(new GpxAdapter.GpxAdapterListener() {
            @Override
            public void onGpxLayerBounds(MapBounds mapBounds, int margin, int duration) {
                gpxDialog.dismiss();
                utils.zoomToBounds(mapView, mapBounds, margin, duration, Activity_Main.this);
            }

            @Override
            public void onGpxLayerSearch(GpxItem item) {
                gpxDialog.dismiss();
                if (null != item) {
                    showLayerSearchDialog(item);
                }
            }
        });
        dragListPolylines2.setAdapter(gpxAdapter, true);
    }

    /**
     * Starts or resumes the polygon survey, with the license check first. When activeMode is -1, a
     * new survey is allowed only while no polygon record exists; once one is saved, the free-limit
     * dialog is shown instead.
     */
    private void startPolygonSurvey() {
        if (!checkLicense()) return;
        if (activeMode == -1) {
            ControlGeoPolygon controlSurvey = new ControlGeoPolygon();
            long totalSurveys = controlSurvey.countAllRecords();
            if (totalSurveys > 0) {
                GeoUtility.showFreeLimitDialog(this);
                return;
            }
        }
        // If the service is already running, go straight to the survey screen without asking again
        // or starting the service again.
        if (utils.isServiceRunning(this, Service_Polygon.class)) {
            Intent intent = new Intent(this, Activity_Survey.class);
            intent.putExtra("KEY_SURVEY_TYPE", 1);
            startActivity(intent);
        } else {
            new MsDialogCustom()
                    .MsBuilder(this, R.string.alert_title, R.string.polygon_dialog_start, R.color.alert_warning)
                    .setNegativeText(R.string.btn_cancel)
                    .setPositiveText(R.string.btn_accept)
                    .onPositive(dialog -> {
                        dialog.dismiss();
                        // On Android 8 and later ContextCompat uses startForegroundService, which
                        // requires Service_Polygon to call startForeground soon after it starts.
                        ContextCompat.startForegroundService(this, new Intent(this, Service_Polygon.class));
                        // The blinking indicator marks that the polygon service is running.
                        polygonServiceIndicator.setVisibility(View.VISIBLE);
                        polygonServiceIndicator.startAnimation(blinkAnimation);
                        Intent intent = new Intent(this, Activity_Survey.class);
                        intent.putExtra("KEY_SURVEY_TYPE", 1);
                        startActivity(intent);
                        // The Kotlin callback expects Unit, which Java returns as null.
                        return null;
                    })
                    .setNeutralText(R.string.btn_setting)
                    .onNeutral(dialog -> {
                        dialog.dismiss();
                        openAppSettings();
                        return null;
                    })
                    .show();
        }
    }

    /**
     * Same structure as showGeojsonSheet, for GTP layers with options tab 10. gtpAdapter and
     * gtpDragList must be assigned before gtpDialog is shown.
     */
    private void showGtpSheet() {
        View bsTracklogs = View.inflate(this, R.layout.bs_file_gtp, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(bsTracklogs);
        TextView txtBsTitle = bsTracklogs.findViewById(R.id.txtBsTitle);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(txtBsTitle);
        AppCompatImageView imgTitleIcon = bsTracklogs.findViewById(R.id.imgGtpTitle);
        imgTitleIcon.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon2.cmd_hexagon_multiple));
        AppCompatImageView imgCloseIcon = bsTracklogs.findViewById(R.id.imgGtpClose);
        imgCloseIcon.setImageDrawable(closeIcon);
        imgCloseIcon.setOnClickListener(this);
        RMSwitch swtGtpShowHide = bsTracklogs.findViewById(R.id.swtGtpShowOrHideAll);
        swtGtpShowHide.setSwitchToggleCheckedDrawable(checkedIcon);
        swtGtpShowHide.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
        swtGtpShowHide.setChecked(true);
        swtGtpShowHide.addSwitchObserver((switchView, isChecked) -> {
            if (null != gtpAdapter) {
                gtpAdapter.toggleShowOrHideAllGtp();
            }
        });
        AppCompatImageView imgSettings = bsTracklogs.findViewById(R.id.imgGtpSettings);
        imgSettings.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_cog));
        imgSettings.setOnClickListener(v -> {
            // Set before dismiss() so the dismiss listener skips the layer reload.
            gtpSettingsOpened = true;
            gtpDialog.dismiss();
            Intent intent = new Intent(this, Activity_Options.class);
            // Tab 10 matches the empty-list case in the show listener.
            intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 10);
            startActivity(intent);
        });
        AppCompatImageView imgRemoveAll = bsTracklogs.findViewById(R.id.imgGtpRemoveAll);
        imgRemoveAll.setImageDrawable(removeAllIcon);
        imgRemoveAll.setOnClickListener(v -> {
            gtpDialog.dismiss();
            confirmRemoveGtp();
        });
        gtpDialog = new BottomSheetDialog(this);
        gtpDialog.setContentView(bsTracklogs);
        gtpDialog.setCanceledOnTouchOutside(true);
        gtpDialog.setOnShowListener(dialog -> gtpDragList.post(() -> {
            gtpSettingsOpened = false;
            gtpAdapter.initGtpItems(mapView.getMapManager().getLayerHelper().loadGtpLayers());
            if (gtpAdapter.getItemCount() == 0) {
                gtpDialog.dismiss();
                Intent intent = new Intent(this, Activity_Options.class);
                intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 10);
                startActivity(intent);
            }
        }));
        gtpDialog.setOnDismissListener(dialog -> {
            // Reloads on an ordinary close only when GTP layers changed and settings were not
            // opened.
            if (AppPreferences.refreshImportLayer8 && !gtpSettingsOpened) {
                mapView.executeLayerInitTask(this);
            }
        });
        // Needs the parent that setContentView just created.
        utils.expandBottomSheet(bsTracklogs.getParent());
        gtpDragList = bsTracklogs.findViewById(R.id.lvGtpLayers);
        gtpDragList.setNestedScrollingEnabled(false);
        gtpDragList.setCanDragHorizontally(false);
        gtpDragList.setLayoutManager(new LinearLayoutManager(this));
        gtpDragList.setCustomDragItem(new GtpDragItem(this, R.layout.item_gtp_layer, false));
        new SnapUtil().attachToRecyclerView(gtpDragList.getRecyclerView());
        gtpAdapter = new GtpAdapter(new ArrayList<>(), R.layout.item_gtp_layer, R.id.imgMove, false, false);
        gtpAdapter.setActivity(this);
        gtpAdapter.setMapView(mapView);
        gtpAdapter.setBadgerTitle(utils.createBadge(this, imgTitleIcon));
        gtpAdapter.setGtpAdapterListener(new GtpAdapter.GtpAdapterListener() {
            @Override
            public void onGtpLayerBounds(MapBounds mapBounds, int margin, int duration) {
                gtpDialog.dismiss();
                utils.zoomToBounds(mapView, mapBounds, margin, duration, Activity_Main.this);
            }

            @Override
            public void onGtpLayerSearch(GtpItem item) {
                gtpDialog.dismiss();
                if (null != item) {
                    showLayerSearchDialog(item);
                }
            }

            @Override
            public void onGtpLayerReprojection(GtpItem item) {

            }
        });
        gtpDragList.setAdapter(gtpAdapter, true);
    }

    // ---- from Activity_Main.6.java ----
    private GeocoderVectorLayerCustom geocoderLayer;

    private BottomSheetDialog kmlDialog;

    private EditableVectorLayerCustom editableLayer;
    private MeasureVectorLayerCustom measureLayer;
    private ContourTileLayerCustom contourLayer;

    // Set when the options screen is opened from a sheet, so dismissing it does not reload the layers
    private boolean mbtilesSettingsOpened = false, kmlSettingsOpened = false;

    private void startPolygonSurvey2() {
        if (!checkLicense()) return;
        // When activeMode is -1, a survey may start only while no polygon record exists. A single
        // stored record shows the limit dialog instead of opening Activity_Manual.
        if (activeMode == -1 && new ControlGeoPolygon().countAllRecords() > 0L) {
            GeoUtility.showFreeLimitDialog(this);
            return;
        }
        final Intent intent = new Intent(this, Activity_Manual.class);
        intent.putExtra("REQUEST_KEY_GEOSURVEY_TYPE", "GEOTYPE_POLYGON");
        startActivity(intent);
    }

    /**
     * This builds the KML layer sheet without showing it. Each show repopulates the list from the
     * map manager.
     */
    private void showKmlDialog() {
        final View bottomSheetView = View.inflate(this, R.layout.bs_file_kml, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(bottomSheetView);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(bottomSheetView.findViewById(R.id.txtBsTitle));
        final AppCompatImageView headerIcon = bottomSheetView.findViewById(R.id.imgKmlTitle);
        headerIcon.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_xml));

        final AppCompatImageView imgKmlClose = bottomSheetView.findViewById(R.id.imgKmlClose);
        imgKmlClose.setImageDrawable(closeIcon);
        imgKmlClose.setOnClickListener(this);

        final RMSwitch showOrHideAllKmlS = bottomSheetView.findViewById(R.id.swtKmlShowOrHideAll);
        showOrHideAllKmlS.setSwitchToggleCheckedDrawable(checkedIcon);
        showOrHideAllKmlS.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
        showOrHideAllKmlS.setChecked(true);
        // This guards against a toggle before kmlAdapter exists; the adapter is created further
        // down.
        showOrHideAllKmlS.addSwitchObserver((switchView, isChecked) -> {
            if (kmlAdapter != null) kmlAdapter.toggleShowOrHideAllKml();
        });

        final AppCompatImageView imgKmlOpenCloseS = bottomSheetView.findViewById(R.id.imgKmlSettings);
        imgKmlOpenCloseS.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_cog));
        imgKmlOpenCloseS.setOnClickListener(view -> {
            // This must be set before dismiss(), because the dismiss listener reads it and skips
            // executeLayerInitTask while the user goes to Options.
            kmlSettingsOpened = true;
            kmlDialog.dismiss();
            Intent intent = new Intent(this, Activity_Options.class);
            // This opens tab 4 of Activity_Options. The empty-list path below uses the same index,
            // and the MBTiles sheet uses 2.
            intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 4);
            startActivity(intent);
        });


        final AppCompatImageView imgKmlRemoveAll = bottomSheetView.findViewById(R.id.imgKmlRemoveAll);
        imgKmlRemoveAll.setImageDrawable(removeAllIcon);
        imgKmlRemoveAll.setOnClickListener(view -> {
            kmlDialog.dismiss();
            confirmRemoveKml();
        });


        // The dialog is created after the buttons whose lambdas dismiss it. They read kmlDialog at
        // click time, so this order works.
        kmlDialog = new BottomSheetDialog(this);
        kmlDialog.setContentView(bottomSheetView);
        kmlDialog.setCanceledOnTouchOutside(true);
        // This lambda reads dragListPolygons and kmlAdapter only when the dialog is shown, not
        // here, so assigning them further down is enough. Posting to the list defers the work
        // until it is attached. Each show clears kmlSettingsOpened, so a flag left from an earlier
        // trip to Options cannot block the next reload.
        kmlDialog.setOnShowListener(dialog -> dragListPolygons.post(() -> {
            kmlSettingsOpened = false;
            kmlAdapter.initKmlItems(mapView.getMapManager().getLayerHelper().loadKmlLayers());
            // An empty list makes the sheet useless, so it closes itself and opens Options on tab
            // 4 instead. That dismiss happens with kmlSettingsOpened false, so when
            // AppPreferences.refreshImportLayer2 is set the dismiss listener also runs executeLayerInitTask.
            if (kmlAdapter.getItemCount() == 0) {
                kmlDialog.dismiss();
                Intent intent = new Intent(this, Activity_Options.class);
                intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 4);
                startActivity(intent);
            }
        }));
        // Layers are re-initialised on every close except one caused by the settings button, and
        // only when AppPreferences.refreshImportLayer2 is set. Closing through remove-all, zoom-to-bounds or
        // search also takes this reload path.
        kmlDialog.setOnDismissListener(dialog -> {
            if (AppPreferences.refreshImportLayer2 && !kmlSettingsOpened)
                mapView.executeLayerInitTask(this);
        });
        // This must follow setContentView, because only then does bottomSheetView have a parent to
        // expand.
        utils.expandBottomSheet(bottomSheetView.getParent());

        dragListPolygons = bottomSheetView.findViewById(R.id.lvKmlLayers);
        dragListPolygons.setNestedScrollingEnabled(false);
        // Rows can only be dragged vertically, which reorders layers.
        dragListPolygons.setCanDragHorizontally(false);

        dragListPolygons.setLayoutManager(new LinearLayoutManager(this));
        dragListPolygons.setCustomDragItem(new KmlDragItem(this, R.layout.item_kml_layer, false));

        final SnapUtil snapUtil = new SnapUtil();
        snapUtil.attachToRecyclerView(dragListPolygons.getRecyclerView());

        kmlAdapter = new KmlAdapter(new ArrayList<>(), R.layout.item_kml_layer, R.id.imgMove, false, false);
        kmlAdapter.setActivity(this);
        kmlAdapter.setMapView(mapView);
        kmlAdapter.setBadgerTitle(utils.createBadge(this, headerIcon));
        kmlAdapter.setKmlAdapterListener(new KmlAdapter.KmlAdapterListener() {
            @Override
            public void onKmlLayerBounds(MapBounds bounds, int positionInAdapter, int orderInMgmtDb) {
                // The sheet is closed before zooming so the map is visible. The close also goes
                // through the refreshImportLayer2 reload path.
                Activity_Main.this.kmlDialog.dismiss();
                Activity_Main.this.utils.zoomToBounds(Activity_Main.this.mapView, bounds, positionInAdapter, orderInMgmtDb, Activity_Main.this);
            }

            @Override
            public void onKmlLayerSearch(KmlItem item) {
                Activity_Main.this.kmlDialog.dismiss();
                // A null item only closes the sheet.
                if (item != null) Activity_Main.this.showLayerSearchDialog(item);
            }
        });
        dragListPolygons.setAdapter(kmlAdapter, true);
    }


    private void startPolygonMeasure() {
        if (!checkLicense()) return;
        // This is the same activeMode -1 limit as startPolygonSurvey2. It is checked before any
        // map state changes, so a refused start leaves popups and the compass untouched.
        if (activeMode == -1 && new ControlGeoPolygon().countAllRecords() > 0L) {
            GeoUtility.showFreeLimitDialog(this);
            return;
        }
        if (geocoderLayer.isShowing()) geocoderLayer.clearElementPopup();
        if (popupLayer.isShowing()) popupLayer.clearElementPopup();

        mapView.getMapManager().resetTiltAndRotation(0.0F);
        // This resets the compass image to 0 in step with the resetTiltAndRotation(0.0F) call above.
        compassImage.setRotation(0f);

        // The measurement starts from a polygon with no vertices and the default style.
        editableLayer.setElement(new Polygon(new MapPosVector(), new PolygonStyleBuilder().buildStyle()));

        // At 15000 ms, the hint closes by itself after 15 seconds or when accept is tapped.
        new AtNotifyCustom(this)
            .AtBuilder(R.string.measure_alert_title_polygon, R.string.measure_create_starting, R.color.alert_primary)
            .setDuration(15000L)
            .setIcon(alertIcon)
            .addButton(getString(R.string.btn_accept).toUpperCase(),
                R.style.AlertButton, v -> Alerter.hide())
            .show();
    }

    /**
     * This builds the layers sheet into pointSheet2 but does not call show(). Every row and the
     * close icon send clicks to this activity's onClick.
     */
    private void showLayersManager() {
        final View sheetView = View.inflate(this, R.layout.bs_layers_manager, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(sheetView);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(sheetView.findViewById(R.id.txtBsTitle));

        final AppCompatImageView headerIcon = sheetView.findViewById(R.id.imgManagerTitle);
        headerIcon.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_buffer));

        final AppCompatImageView imgManagerClose = sheetView.findViewById(R.id.imgManagerClose);
        imgManagerClose.setImageDrawable(closeIcon);

        final AppCompatImageView imgPhotos = sheetView.findViewById(R.id.imgManagerPhoto);
        imgPhotos.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon2.cmd_google_photos, R.color.material_purple_500));

        final AppCompatImageView imgWaypoint = sheetView.findViewById(R.id.imgManagerWaypoint);
        imgWaypoint.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_flag_variant));

        final AppCompatImageView imgPoint = sheetView.findViewById(R.id.imgManagerPoint);
        imgPoint.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_map_marker));

        final AppCompatImageView imgPolyline = sheetView.findViewById(R.id.imgManagerPolyline);
        imgPolyline.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon.cmd_chart_line_variant));

        final AppCompatImageView imgPolygon = sheetView.findViewById(R.id.imgManagerPolygon);
        imgPolygon.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_pentagon_outline));

        final AppCompatImageView imgTracklogs = sheetView.findViewById(R.id.imgManagerTracklog);
        imgTracklogs.setImageDrawable(iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_run_fast));

        final AppCompatImageView imgContour = sheetView.findViewById(R.id.imgManagerContour);
        imgContour.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon2.cmd_fingerprint, R.color.material_orange_500));

        final AppCompatImageView imgGtp = sheetView.findViewById(R.id.imgManagerGtp);
        imgGtp.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon2.cmd_hexagon_multiple, R.color.green_500));

        final AppCompatImageView imgTab = sheetView.findViewById(R.id.imgManagerTab);
        imgTab.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_text_box_multiple_outline, R.color.green_500));

        final AppCompatImageView imgShp = sheetView.findViewById(R.id.imgManagerShp);
        imgShp.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_text_box_multiple, R.color.green_500));

        final AppCompatImageView imgDgn = sheetView.findViewById(R.id.imgManagerDgn);
        imgDgn.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_text_box_outline, R.color.green_500));

        final AppCompatImageView imgDxf = sheetView.findViewById(R.id.imgManagerDxf);
        imgDxf.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_text_box, R.color.green_500));

        final AppCompatImageView imgGpx = sheetView.findViewById(R.id.imgManagerGpx);
        imgGpx.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_xml, R.color.green_500));

        final AppCompatImageView imgKml = sheetView.findViewById(R.id.imgManagerKml);
        imgKml.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_xml, R.color.green_500));

        final AppCompatImageView imgGeojson = sheetView.findViewById(R.id.imgManagerGeojson);
        imgGeojson.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon.cmd_code_json, R.color.green_500));

        final AppCompatImageView imgMbtiles = sheetView.findViewById(R.id.imgManagerMbtiles);
        imgMbtiles.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_map, R.color.green_500));

        final AppCompatImageView imgSatellite = sheetView.findViewById(R.id.imgManagerSatellite);
        imgSatellite.setImageDrawable(iconDrawables.IcActionBar(GoogleMaterial.Icon.gmd_satellite, R.color.material_aqua_500));

        final AppCompatImageView imgTms = sheetView.findViewById(R.id.imgManagerTms);
        imgTms.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_wan, R.color.material_aqua_500));

        final AppCompatImageView imgWms = sheetView.findViewById(R.id.imgManagerWms);
        imgWms.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_wan, R.color.material_aqua_500));

        final AppCompatImageView imgBase = sheetView.findViewById(R.id.imgManagerBasemap);
        imgBase.setImageDrawable(iconDrawables.IcActionBar(CommunityMaterial.Icon2.cmd_google_maps, R.color.material_aqua_500));

        sheetView.findViewById(R.id.managerPhotos).setOnClickListener(this);
        sheetView.findViewById(R.id.managerWaypoints).setOnClickListener(this);
        sheetView.findViewById(R.id.managerPoints).setOnClickListener(this);
        sheetView.findViewById(R.id.managerPolylines).setOnClickListener(this);
        sheetView.findViewById(R.id.managerPolygons).setOnClickListener(this);
        sheetView.findViewById(R.id.managerTracklogs).setOnClickListener(this);
        sheetView.findViewById(R.id.managerContour).setOnClickListener(this);
        sheetView.findViewById(R.id.managerGtp).setOnClickListener(this);
        sheetView.findViewById(R.id.managerTab).setOnClickListener(this);
        sheetView.findViewById(R.id.managerShp).setOnClickListener(this);
        sheetView.findViewById(R.id.managerDgn).setOnClickListener(this);
        sheetView.findViewById(R.id.managerDxf).setOnClickListener(this);
        sheetView.findViewById(R.id.managerGpx).setOnClickListener(this);
        sheetView.findViewById(R.id.managerKml).setOnClickListener(this);
        sheetView.findViewById(R.id.managerGeojson).setOnClickListener(this);
        sheetView.findViewById(R.id.managerMbtiles).setOnClickListener(this);
        sheetView.findViewById(R.id.managerSatellite).setOnClickListener(this);
        sheetView.findViewById(R.id.managerTms).setOnClickListener(this);
        sheetView.findViewById(R.id.managerWms).setOnClickListener(this);
        sheetView.findViewById(R.id.managerBasemap).setOnClickListener(this);
        // This is the same view fetched into imgManagerClose above; this line sets its only click
        // listener.
        sheetView.findViewById(R.id.imgManagerClose).setOnClickListener(this);

        pointSheet2 = new BottomSheetDialog(this);
        pointSheet2.setContentView(sheetView);
        // This must follow setContentView, because only then does sheetView have a parent.
        utils.expandBottomSheet(sheetView.getParent());
    }

    /**
     * Unlike the measure and survey paths, this one applies no activeMode limit. element must not
     * be null, because its bounds are read below.
     */
    private void startPolygonCreate(final VectorElement element) {
        if (!checkLicense()) return;

        mapView.getMapManager().resetTiltAndRotation(0.0F);
        // This is cleared unconditionally here, while startPolygonMeasure checks isShowing()
        // first, and the geocoder popup is left as it is.
        popupLayer.clearElementPopup();
        measureLayer.setElement(element);
        mapView.getMapManager().zoomToBounds(element.getBounds());

        // With infinite duration, the hint stays until the accept button calls Alerter.hide().
        new AtNotifyCustom(this)
            .AtBuilder(R.string.polygon_create_alert_title, R.string.polygon_create_alert_desc, R.color.alert_primary)
            .enableInfiniteDuration(true)
            .setIcon(alertIcon)
            .addButton(getString(R.string.btn_accept).toUpperCase(),
                R.style.AlertButton, v -> Alerter.hide())
            .show();
    }

    /**
     * This builds the MBTiles sheet without showing it. The header badge is stored in
     * mbtilesBadge.
     */
    private void showMbtilesDialog() {
        final View bottomSheetView = View.inflate(this, R.layout.bs_file_mbtiles, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(bottomSheetView);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(bottomSheetView.findViewById(R.id.txtBsTitle));
        final AppCompatImageView headerIcon = bottomSheetView.findViewById(R.id.imgMbtilesTitle);
        headerIcon.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_map));
        mbtilesBadge = utils.createBadge(this, headerIcon);

        final AppCompatImageView imgMbtilesClose = bottomSheetView.findViewById(R.id.imgMbtilesClose);
        imgMbtilesClose.setImageDrawable(closeIcon);
        imgMbtilesClose.setOnClickListener(this);

        final RMSwitch showOrHideAllMbtilesS = bottomSheetView.findViewById(R.id.swtMbtilesShowOrHideAll);
        showOrHideAllMbtilesS.setSwitchToggleCheckedDrawable(checkedIcon);
        showOrHideAllMbtilesS.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
        showOrHideAllMbtilesS.setChecked(true);
        // mbtilesAdapter is not assigned in this method, so the switch does nothing while it is
        // null.
        showOrHideAllMbtilesS.addSwitchObserver((switchView, isChecked) -> {
            if (mbtilesAdapter != null) mbtilesAdapter.toggleShowOrHideAllMbtiles();
        });

        final AppCompatImageView imgMbtilesOpenCloseS = bottomSheetView.findViewById(R.id.imgMbtilesSettings);
        imgMbtilesOpenCloseS.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_cog));
        imgMbtilesOpenCloseS.setOnClickListener(view -> {
            // This must be set before dismiss(), so the dismiss listener does not reload layers on
            // the way to Options.
            mbtilesSettingsOpened = true;
            mbtilesDialog.dismiss();
            Intent intent = new Intent(this, Activity_Options.class);
            intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 2);
            startActivity(intent);
        });


        final AppCompatImageView imgMbtilesRemoveAll = bottomSheetView.findViewById(R.id.imgMbtilesRemoveAll);
        imgMbtilesRemoveAll.setImageDrawable(removeAllIcon);
        imgMbtilesRemoveAll.setOnClickListener(view -> {
            mbtilesDialog.dismiss();
            confirmRemoveMbtiles();
        });

        mbtilesListView = bottomSheetView.findViewById(R.id.lvMbtilesLayers);
        mbtilesListView.setNestedScrollingEnabled(false);
        mbtilesListView.setCanDragHorizontally(false);

        mbtilesListView.setLayoutManager(new LinearLayoutManager(this));
        mbtilesListView.setCustomDragItem(new MbtilesDragItem(this, R.layout.item_mbtiles_layer, false));

        final SnapUtil snapUtil = new SnapUtil();
        snapUtil.attachToRecyclerView(mbtilesListView.getRecyclerView());

        mbtilesDialog = new BottomSheetDialog(this);
        mbtilesDialog.setContentView(bottomSheetView);
        mbtilesDialog.setCanceledOnTouchOutside(true);
        // Every show clears the settings flag and reloads the MBTiles list through
        // executeMbtilesLoadTask. This activity receives the MbtilesLoadListener callbacks.
        mbtilesDialog.setOnShowListener(dialog -> {
            mbtilesSettingsOpened = false;
            mapView.executeMbtilesLoadTask(this);
        });
        // This mirrors the KML sheet but is gated by AppPreferences.flagN instead of refreshImportLayer2.
        mbtilesDialog.setOnDismissListener(dialog -> {
            if (AppPreferences.flagN && !mbtilesSettingsOpened)
                mapView.executeLayerInitTask(this);
        });
        // This must follow setContentView, because only then does bottomSheetView have a parent.
        utils.expandBottomSheet(bottomSheetView.getParent());
    }

    /**
     * This opens Activity_Forms on tab index 1.
     */
    private void openFormsScreen() {
        Intent intent = new Intent(this, Activity_Forms.class);
        intent.putExtra("KEY_FORMS_INIT_TAB_INDEX", 1);
        startActivity(intent);
    }

    // ---- from Activity_Main.7.java ----
    private AppCompatImageView polylineServiceIndicator;
    private BottomSheetDialog polylineDialog2;

    // Vector layers declaration
    SatelliteTileLayerCustom satelliteLayerB;

    private PolylineVectorLayerCustom polylineLayer;
    private PolygonVectorLayerCustom polygonLayer;
    private PointVectorLayerCustom pointLayer;

    // Adapters

    private BottomSheetDialog polygonDialog;

    // Set by the "extent all" buttons; the map zooms to the layer once the sheet is dismissed
    private boolean zoomToPointsOnDismiss = false;
    private boolean zoomToPolylinesOnDismiss = false;
    private boolean zoomToPolygonsOnDismiss = false;


    private void showPointLayersSheet() {

        View view = View.inflate(this, R.layout.bs_list_point, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);

        final View txtTitle = view.findViewById(R.id.txtBsTitle);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(txtTitle);

        AppCompatImageView icLayers = view.findViewById(R.id.imgPointTitle);
        icLayers.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_map_marker));
        badgeView = pointBadge = utils.createBadge(this, icLayers);

        AppCompatImageView downClose = view.findViewById(R.id.imgPointClose);
        downClose.setImageDrawable(closeIcon);
        downClose.setOnClickListener(Activity_Main.this);

        RMSwitch switchDeleteAndShow = view.findViewById(R.id.swtPointShowOrHideAll);
        switchDeleteAndShow.setSwitchToggleCheckedDrawable(checkedIcon);
        switchDeleteAndShow.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
        // The switch is set checked before its observer is added, so this first state does not
        // toggle the adapter. Each later change toggles, whatever isChecked says, so the switch
        // and the adapter stay in step only if both start out as "all shown".
        switchDeleteAndShow.setChecked(true);
        switchDeleteAndShow.addSwitchObserver((switchView, isChecked) -> {
            if (pointAdapter != null) {
                pointAdapter.toggleShowOrHideAllPoint();
            }
        });

        AppCompatImageView zoomExtentAll = view.findViewById(R.id.imgPointExtentAll);
        zoomExtentAll.setImageDrawable(extentAllIcon);
        zoomExtentAll.setOnClickListener(view13 -> {
            // Only the flag is set here; the zoom runs in the dismiss listener, after the sheet
            // has closed.
            zoomToPointsOnDismiss = true;
            pointListSheet.dismiss();
        });

        AppCompatImageView removeAllPoint = view.findViewById(R.id.imgPointDeleteAll);
        removeAllPoint.setImageDrawable(removeAllIcon);
        removeAllPoint.setOnClickListener(view12 -> {
            pointListSheet.dismiss();
            confirmDeleteAllPoints();
        });

        pointRecycler = view.findViewById(R.id.lvPointLayers);
        pointRecycler.setNestedScrollingEnabled(true);
        LinearLayoutManager manager1 = new LinearLayoutManager(this);
        pointRecycler.setLayoutManager(manager1);
        utils.setupRecyclerScroll(pointRecycler, true,
                view.findViewById(R.id.fastScroller));

        pointListSheet = new BottomSheetDialog(this);
        pointListSheet.setContentView(view);
        pointListSheet.setCanceledOnTouchOutside(true);
        // The load task runs on every show, so the list is rebuilt each time the sheet opens; this
        // activity receives the result as GeoPointLoadTask.Listener.
        pointListSheet.setOnShowListener(dialogInterface -> mapView.executePointLoadTask(this));
        pointListSheet.setOnDismissListener(dialogInterface -> {
            // A changed list takes precedence: the layer is reloaded and any pending zoom waits,
            // because the zoom flag is only read and cleared on this branch.
            if (AppPreferences.flagP) {
                AppPreferences.flagP = false;
                this.runPointTask();
            } else if (zoomToPointsOnDismiss) {
                zoomToPointsOnDismiss = false;
                LocalVectorDataSource dataSourcePoint = pointLayer.getPointDataSource();
                // An empty data source has no extent to zoom to, so the user is told instead.
                if (dataSourcePoint.getAll().size() > 0) {
                    MapBounds pointExtent = dataSourcePoint.getDataExtent();
                    mapView.getMapManager().zoomToBounds(pointExtent);
                } else Toasty.info(this,
                        getString(R.string.point_is_hide_all_object),
                        Toast.LENGTH_LONG).show();
            }
        });
        // Called after setContentView, since the inflated view has no parent until the dialog
        // attaches it.
        utils.expandBottomSheet(view.getParent());
    }

    private void addDatabaseGeometry(long id,
                                     long item) {
        // Only id 1 (tracklog) and id 5 (polygon) are handled; any other id does nothing. A
        // missing record shows a database error, while a record whose geometry is not the expected
        // type is skipped with no message.
        if (id == 1L) {
            ControlGeoTracklog poly = new ControlGeoTracklog();
            final GeoTracklog poli = poly.getById(item);
            if (poli != null) {
                Geometry geo = poli.toGeometryData();
                if (geo instanceof LineGeometry) {
                    Line line = new Line((LineGeometry) geo,
                            new LineStyleBuilder().buildStyle());
                    this.showPolylineCreateAlert(line);
                }
            } else Toasty.error(this,
                    getString(R.string.gs_access_to_database_error),
                    Toast.LENGTH_LONG).show();
        } else if (id == 5L) {
            ControlGeoPolygon gi = new ControlGeoPolygon();
            final GeoPolygon polygon = gi.getById(item);
            if (polygon != null) {
                Geometry geom = polygon.toGeometryData();
                if (geom instanceof PolygonGeometry) {
                    // The polygon's vertices become an open line, so no closing segment is added
                    // back to the first vertex.
                    LineGeometry line = new LineGeometry(((PolygonGeometry) geom).getPoses());
                    Line polyline = new Line(line, new LineStyleBuilder().buildStyle());
                    this.showPolylineCreateAlert(polyline);
                }
            } else Toasty.error(this,
                    getString(R.string.gs_access_to_database_error),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showPolygonLayersSheet() {

        View view = View.inflate(this, R.layout.bs_list_polygon, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);

        final View txtTitle = view.findViewById(R.id.txtBsTitle);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(txtTitle);

        AppCompatImageView icLayers = view.findViewById(R.id.imgPolygonTitle);
        icLayers.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_pentagon_outline));

        polygonBadge = utils.createBadge(this, icLayers);

        AppCompatImageView downClose = view.findViewById(R.id.imgPolygonClose);
        downClose.setImageDrawable(closeIcon);
        downClose.setOnClickListener(this);

        RMSwitch switchDeleteAndShow = view.findViewById(R.id.swtPolygonShowOrHideAll);
        switchDeleteAndShow.setSwitchToggleCheckedDrawable(checkedIcon);
        switchDeleteAndShow.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
        switchDeleteAndShow.setChecked(true);
        switchDeleteAndShow.addSwitchObserver((switchView, isChecked) -> {
            if (polygonAdapter != null) {
                polygonAdapter.toggleShowOrHideAllPolygon();
            }
        });
        AppCompatImageView zoomExtentAll = view.findViewById(R.id.imgPolygonExtentAll);
        zoomExtentAll.setImageDrawable(extentAllIcon);
        zoomExtentAll.setOnClickListener(view1 -> {
            // As with points, the zoom is deferred to the dismiss listener through this flag.
            zoomToPolygonsOnDismiss = true;
            polygonDialog.dismiss();
        });
        AppCompatImageView removeAllPolygon = view.findViewById(R.id.imgPolygonDeleteAll);
        removeAllPolygon.setImageDrawable(removeAllIcon);
        removeAllPolygon.setOnClickListener(view14 -> {
            polygonDialog.dismiss();
            confirmDeleteAllPolygons();
        });

        polygonRecycler = view.findViewById(R.id.lvPolygonLayers);
        polygonRecycler.setNestedScrollingEnabled(true);
        LinearLayoutManager manager1 = new LinearLayoutManager(this);
        polygonRecycler.setLayoutManager(manager1);
        utils.setupRecyclerScroll(polygonRecycler, true,
                view.findViewById(R.id.fastScroller));

        polygonDialog = new BottomSheetDialog(this);
        polygonDialog.setContentView(view);
        polygonDialog.setCanceledOnTouchOutside(true);
        // The polygon list is reloaded on every show.
        polygonDialog.setOnShowListener(dialogInterface -> mapView.executePolygonLoadTask(this));
        polygonDialog.setOnDismissListener(dialogInterface -> {
            if (AppPreferences.dataChanged) {
                AppPreferences.dataChanged = false;
                // A changed list is reloaded first, and the zoom flag is then left for a later
                // dismiss.
                this.runPolygonTask();
            } else if (zoomToPolygonsOnDismiss) {
                zoomToPolygonsOnDismiss = false;
                LocalVectorDataSource dataSource = polygonLayer.getPolygonDataSource();
                // An empty polygon source has no extent; a message is shown instead.
                if (dataSource.getAll().size() > 0) {
                    MapBounds gExtent = dataSource.getDataExtent();
                    mapView.getMapManager().zoomToBounds(gExtent);
                } else Toasty.info(this,
                        getString(R.string.polygon_is_hide_all_object),
                        Toast.LENGTH_LONG).show();
            }
        });
        utils.expandBottomSheet(view.getParent());
    }

    private void startPolylineSurvey() {
        if (!this.checkLicense()) return;
        // In mode -1 only one polyline may be stored; any existing record blocks a new survey and
        // shows the free-limit dialog.
        if (activeMode == -1) {
            ControlGeoPolyline gpc = new ControlGeoPolyline();
            if (gpc.countAllRecords() > 0) {
                GeoUtility.showFreeLimitDialog(Activity_Main.this);
                return;
            }
        }
        // If the polyline service is already running, the survey screen is opened directly and no
        // second service is started.
        if (utils.isServiceRunning(this, Service_Polyline.class)) {
            Intent background = new Intent(Activity_Main.this, Activity_Survey.class);
            // Survey type 2 is the polyline survey; the same value is passed on both paths.
            background.putExtra("KEY_SURVEY_TYPE", 2);
            startActivity(background);
        } else {
            new MsDialogCustom().MsBuilder(
                    Activity_Main.this,
                    R.string.alert_title,
                    R.string.polyline_dialog_start,
                    R.color.alert_warning)
                    .setNegativeText(R.string.btn_cancel)
                    .setPositiveText(R.string.btn_accept)
                    .onPositive(dialog -> {
                        dialog.dismiss();
                        // A foreground-service start is used so the service keeps running after
                        // this screen goes to the background.
                        ContextCompat.startForegroundService(Activity_Main.this,
                                new Intent(Activity_Main.this, Service_Polyline.class));
                        // The blinking indicator marks on the map that the polyline service is
                        // running.
                        polylineServiceIndicator.setVisibility(View.VISIBLE);
                        polylineServiceIndicator.startAnimation(blinkAnimation);
                        Intent application = new Intent(Activity_Main.this,
                                Activity_Survey.class);
                        application.putExtra("KEY_SURVEY_TYPE", 2);
                        startActivity(application);
                        // These callbacks are Kotlin function types, so Java must return a value;
                        // null stands in for Unit.
                        return null;
                    }).setNeutralText(R.string.btn_setting)
                    .onNeutral(dialog -> {
                        dialog.dismiss();
                        openAppSettings();
                        return null;
                    }).show();
        }
    }

    private void showPolylineLayersSheet() {

        View view = View.inflate(this, R.layout.bs_list_polyline, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);

        final View txtTitle = view.findViewById(R.id.txtBsTitle);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(txtTitle);

        AppCompatImageView icLayers = view.findViewById(R.id.imgPolylineTitle);
        icLayers.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_chart_line_variant));
        polylineBadge = utils.createBadge(this, icLayers);

        AppCompatImageView downClose = view.findViewById(R.id.imgPolylineClose);
        downClose.setImageDrawable(closeIcon);
        downClose.setOnClickListener(this);

        RMSwitch switchDeleteAndShow = view.findViewById(R.id.swtPolylineShowOrHideAll);
        switchDeleteAndShow.setSwitchToggleCheckedDrawable(checkedIcon);
        switchDeleteAndShow.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
        switchDeleteAndShow.setChecked(true);
        switchDeleteAndShow.addSwitchObserver((switchView, isChecked) -> {
            if (polylineAdapter != null) {
                polylineAdapter.toggleShowOrHideAllPolyline();
            }
        });
        AppCompatImageView zoomExtentAll = view.findViewById(R.id.imgPolylineExtentAll);
        zoomExtentAll.setImageDrawable(extentAllIcon);
        zoomExtentAll.setOnClickListener(view13 -> {
            // Deferred to the dismiss listener, like the point and polygon sheets.
            zoomToPolylinesOnDismiss = true;
            polylineDialog2.dismiss();
        });
        AppCompatImageView removeAllPolyline = view.findViewById(R.id.imgPolylineDeleteAll);
        removeAllPolyline.setImageDrawable(removeAllIcon);
        removeAllPolyline.setOnClickListener(view12 -> {
            polylineDialog2.dismiss();
            confirmDeleteAllPolylines();
        });
        polylineRecycler = view.findViewById(R.id.lvPolylineLayers);
        polylineRecycler.setNestedScrollingEnabled(true);
        LinearLayoutManager manager1 = new LinearLayoutManager(this);
        polylineRecycler.setLayoutManager(manager1);
        utils.setupRecyclerScroll(polylineRecycler, true,
                view.findViewById(R.id.fastScroller));

        polylineDialog2 = new BottomSheetDialog(this);
        polylineDialog2.setContentView(view);
        polylineDialog2.setCanceledOnTouchOutside(true);
        // The polyline list is reloaded on every show.
        polylineDialog2.setOnShowListener(dialogInterface -> mapView.executePolylineLoadTask(this));
        polylineDialog2.setOnDismissListener(dialogInterface -> {
            if (AppPreferences.reloadPolyline) {
                AppPreferences.reloadPolyline = false;
                // A changed list takes precedence over a pending zoom.
                this.runPolylineTask();
            } else if (zoomToPolylinesOnDismiss) {
                zoomToPolylinesOnDismiss = false;
                LocalVectorDataSource polyline = polylineLayer.getPolylineDataSource();
                // An empty polyline source has no extent; a message is shown instead.
                if (polyline.getAll().size() > 0) {
                    MapBounds pExtent = polyline.getDataExtent();
                    mapView.getMapManager().zoomToBounds(pExtent);
                } else Toasty.info(this,
                        getString(R.string.polyline_is_hide_all_object),
                        Toast.LENGTH_LONG).show();
            }
        });
        utils.expandBottomSheet(view.getParent());
    }

    /**
     * Same free-mode limit as the other polyline entry points: in mode -1 any stored polyline
     * blocks a new one.
     */
    private void startManualPolyline() {
        if (!this.checkLicense()) return;
        if (activeMode == -1) {
            ControlGeoPolyline gpc = new ControlGeoPolyline();
            if (gpc.countAllRecords() > 0) {
                GeoUtility.showFreeLimitDialog(this);
                return;
            }
        }
        Intent background = new Intent(this, Activity_Manual.class);
        // The manual editor is told, through this string extra, to draw a polyline.
        background.putExtra("REQUEST_KEY_GEOSURVEY_TYPE",
                "GEOTYPE_POLYLINE");
        this.startActivity(background);
    }

    private void showSatelliteSheet() {
        View view = View.inflate(this, R.layout.bs_satellite, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);

        final View txtTitle = view.findViewById(R.id.txtBsTitle);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(txtTitle);
        AppCompatImageView icLayers = view.findViewById(R.id.imgImageSatelliteTitle);
        icLayers.setImageDrawable(iconDrawables.IcActionBarWhite(GoogleMaterial.Icon.gmd_satellite));
        BadgerView satelliteBadge = utils.createBadge(this,
                icLayers);

        AppCompatImageView downClose = view.findViewById(R.id.imgImageSatelliteClose);
        downClose.setImageDrawable(closeIcon);
        downClose.setOnClickListener(this);

        AppCompatImageView manualDownload = view.findViewById(R.id.imgImageSatelliteSearch);
        manualDownload.setImageDrawable(iconDrawables.IcActionBarWhite(GoogleMaterial.Icon.gmd_search));
        manualDownload.setOnClickListener(view13 -> {
            satelliteSheet.dismiss();
            startActivity(new Intent(Activity_Main.this, Activity_Earth.class));
        });

        AppCompatButton button1 = view.findViewById(R.id.btnSatelliteCompare);
        // The compare button stays hidden until the layer switch is turned on.
        button1.setVisibility(View.GONE);
        button1.setOnClickListener(view12 -> {
            // Comparison needs a non-free mode, both layers holding a scene, and the two scenes
            // differing, checked in that order.
            if (activeMode == -1) {
                Toasty.warning(Activity_Main.this, R.string.lic_has_plan_free_limited,
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (satelliteLayer.getTileUrl() == null) {
                Toasty.warning(Activity_Main.this, getString(R.string.earth_warning_not_set_first_msg),
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (satelliteLayerB.getTileUrl() == null) {
                Toasty.warning(Activity_Main.this, getString(R.string.earth_warning_not_set_second_msg),
                        Toast.LENGTH_LONG).show();
                return;
            }
            String firstImage = satelliteLayer.getTileUrl();
            String lastImage = satelliteLayerB.getTileUrl();
            // Both tile URLs were null-checked above, so equals() is safe to call here; comparing
            // a scene with itself is refused.
            if (firstImage.equals(lastImage)) {
                Toasty.warning(Activity_Main.this, getString(R.string.earth_warning_duplicate_scenes_msg),
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (!mapView.getCompareController().isExpanded()) {
                mapView.getCompareController().expand(true);
                mapView.getCompareController().setActivated(true);
            }
            satelliteSheet.dismiss();
        });
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(button1);

        RMSwitch switchDeleteAndShow = view.findViewById(R.id.swtSatelliteLayerOnOff);
        switchDeleteAndShow.setSwitchToggleCheckedDrawable(checkedIcon);
        switchDeleteAndShow.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
        switchDeleteAndShow.addSwitchObserver((switchView, isChecked) -> {
            if (isChecked) {
                // Turning the switch on with no scene in either layer puts it back off, so the
                // switch never shows on while nothing can be drawn.
                if (satelliteLayer.getTileUrl() == null && satelliteLayerB.getTileUrl() == null) {
                    Toasty.warning(Activity_Main.this, getString(R.string.earth_warning_not_set_both_msg),
                            Toast.LENGTH_LONG).show();
                    switchDeleteAndShow.setChecked(false);
                    return;
                }
                // Only a layer that has a tile URL is made visible; a layer without one stays
                // hidden when only the other is set.
                if (satelliteLayer.getTileUrl() != null) {
                    satelliteLayer.setVisible(true);
                }
                if (satelliteLayerB.getTileUrl() != null) {
                    satelliteLayerB.setVisible(true);
                }
                button1.setVisibility(View.VISIBLE);
            } else {
                satelliteLayer.setVisible(false);
                satelliteLayerB.setVisible(false);
                // Switching off also closes the compare view, since comparing needs both layers
                // visible.
                mapView.getCompareController().collapse(true);
                button1.setVisibility(View.GONE);
            }
        });
        satelliteRecycler = view.findViewById(R.id.lvImageSatelliteLayers);
        satelliteRecycler.setNestedScrollingEnabled(true);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        satelliteRecycler.setLayoutManager(lm);

        satelliteSheet = new BottomSheetDialog(this);
        satelliteSheet.setContentView(view);
        satelliteSheet.setCanceledOnTouchOutside(true);
        satelliteSheet.setOnShowListener(dialogInterface -> {
            // With no saved satellite images the sheet closes right away and opens the image
            // search instead of showing an empty list.
            if (utils.getSatelliteImages().size() > 0) {
                // The adapter is built on the first show only; later shows pass it the current
                // image list.
                if (satelliteAdapter == null) {
                    satelliteAdapter = new SatelliteImageAdapter(this,
                            utils.getSatelliteImages(), true);
                    // The listener gets the switch and the compare button so that picking an image
                    // can update both.
                    satelliteAdapter.setImageSatelliteListener(new SatelliteListener(this, switchDeleteAndShow, button1));
                    satelliteRecycler.setAdapter(satelliteAdapter);
                } else satelliteAdapter.setSatelliteImageArrayList(utils.getSatelliteImages());

                satelliteBadge.setText(String.valueOf(utils.getSatelliteImages().size()));
            } else {
                satelliteSheet.dismiss();
                startActivity(new Intent(Activity_Main.this, Activity_Earth.class));
            }
        });

        utils.expandBottomSheet(view.getParent());

        // The compare controller is given this sheet so it can work with the satellite list.
        mapView.getCompareController().setBottomSheetSatellite(satelliteSheet);
    }

    /**
     * Same license check and free-mode polyline limit as the survey and manual entry points.
     */
    private void startMeasurePolyline() {
        if (!this.checkLicense()) return;
        if (activeMode == -1) {
            ControlGeoPolyline gpc = new ControlGeoPolyline();
            if (gpc.countAllRecords() > 0) {
                GeoUtility.showFreeLimitDialog(Activity_Main.this);
                return;
            }
        }
        // Open popups are cleared so they do not sit over the line being drawn.
        if (geocoderLayer.isShowing()) {
            geocoderLayer.clearElementPopup();
        }
        if (popupLayer.isShowing()) {
            popupLayer.clearElementPopup();
        }
        // The map is turned back to north-up and the compass icon is reset with it, so the two
        // match while measuring.
        mapView.getMapManager().resetTiltAndRotation(0f);
        compassImage.setRotation(0f);
        // Measuring starts from an empty line with no vertices; the editable layer holds it as it
        // grows.
        editableLayer.setElement(new Line(new MapPosVector(), new LineStyleBuilder().buildStyle()));

        // The hint stays for 15000 ms (15 s) unless the button hides it sooner.
        new AtNotifyCustom(this).AtBuilder(R.string.measure_alert_title_polyline,
                        R.string.measure_create_starting,
                        R.color.alert_primary)
                .setDuration(15000L)
                .setIcon(alertIcon)
                .addButton(getString(R.string.btn_accept).toUpperCase(),
                        R.style.AlertButton,
                        view -> Alerter.hide()).show();
    }

    // ---- from Activity_Main.8.java ----
    // This section of the main activity covers the bottom sheets for the QR scanner, the long-press
    // menu, the search dialog, and the exit confirmation. It relies on these members declared
    // elsewhere in the class:
    //   private void createPointFromLatLng(LatLng lng)
    //   private void openInGoogleEarth(LatLng lng)
    //   private void openInGoogleMaps(LatLng lng)
    //   private boolean checkLicense()
    //   private void showAddWaypointDialog(LatLng lng)

    //region Define view
    //-------
    private AppCompatEditText searchBox;
    //-------
    //-------
    //-------
    private BottomSheetDialog
            searchDialog;
    //-------
    //-------
    //-------
    //endregion

    //region Define layer
    //-------
    private WaypointVectorLayerCustom waypointLayer;
    private TracklogVectorLayerCustom tracklogLayer;
    //-------
    //-------
    //endregion

    private void showQrScanSheet() {
        View sheetView = View.inflate(this, R.layout.bs_qr_code_scan_coordinate, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(sheetView);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(sheetView.findViewById(R.id.txtTitle));
        AppCompatImageView os = sheetView.findViewById(R.id.imgTitle);
        os.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_qrcode_scan));
        AppCompatImageView cancelImgV = sheetView.findViewById(R.id.imgClose);
        cancelImgV.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));
        // The lambda reads the field when it is clicked, not when it is created, so assigning
        // scannerSheet below is still in time.
        cancelImgV.setOnClickListener(v -> scannerSheet.dismiss());
        scannerView = sheetView.findViewById(R.id.scannerView);
        scannerSheet = new BottomSheetDialog(this);
        scannerSheet.setContentView(sheetView);
        // The camera runs only while the sheet is visible: it starts on show and is released on
        // dismiss, so every way of closing the sheet stops it.
        scannerSheet.setOnShowListener(dialogInterface -> scannerView.startCamera());
        scannerSheet.setOnDismissListener(dialogInterface -> scannerView.stopCamera());
        // This must come after setContentView, because the inflated view has no parent until the
        // dialog adopts it.
        utils.expandBottomSheet(sheetView.getParent());
    }

    private void onMapLongPress(MapPos mapPos) {
        // Long-press is ignored while an element is being edited or measured, or either panel is
        // open, so the gesture cannot open a popup or menu over that session.
        if (editableLayer.getSelectedVectorElement() != null
                || editPanel.getVisibility() == View.VISIBLE
                || measureLayer.getSelectedVectorElement() != null
                || measurePanel.getVisibility() == View.VISIBLE) {
            return;
        }
        // Gestures are on unless the preference was turned off. Address lookup is off by default.
        boolean isLongPress = PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_LONGPRESS_GESTURES", true);
        if (!isLongPress) {
            return;
        }
        boolean isTouchPress = PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_LONGPRESS_GETADDRESS", false);
        if (isTouchPress) {
            utils.vibrate(Activity_Main.this, 120);
            // The reverse geocode runs on the thread pool. The zoom is truncated to an int, so
            // 12.7 is passed as 12.
            mapView.post(() -> new ReverseGeocodeTask(Activity_Main.this, (int) mapView.getZoom(), new LatLng(mapView.getProjectionBase(), mapPos), (address, mLatLng) -> {
                // If no coordinate comes back, no popup is shown.
                if (mLatLng == null) {
                    return;
                }
                // The result is converted back to map projection coordinates, because the popup is
                // placed in projection space.
                MapPos offlineMapPos = mapView.getProjectionBase().fromLatLong(mLatLng.getLat(),
                        mLatLng.getLng());
                if (address != null) {
                    geocoderLayer.showPopup(
                            offlineMapPos,
                            getString(R.string.geocoder_place).toUpperCase(),
                            utils.getWordUtil().wrap(address, 30)
                    );
                } else {
                    geocoderLayer.showPopup(
                            offlineMapPos,
                            getString(R.string.geocoder_picker).toUpperCase(),
                            mLatLng.toFormatPopup()
                    );
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        } else {
            // At zoom 5 or wider, a long press does nothing in this mode.
            if (mapView.getZoom() <= 5.0f) {
                return;
            }
            utils.vibrate(Activity_Main.this, 160);
            mapView.post(() -> {
                if (mapPos == null) return;
                LatLng llPos = new LatLng(mapView.getProjectionBase(), mapPos);
                geocoderLayer.showPopup(mapPos,
                        getString(R.string.geocoder_picker).toUpperCase(),
                        llPos.toFormatPopup());
                new AsDialogCustom(Activity_Main.this)
                        .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("1", R.string.geo_menu_make_point, R.color.accent)
                        .addSheetItem("2", R.string.geo_menu_make_waypoint, R.color.material_aqua_500)
                        .addSheetItem("3", R.string.geo_menu_go_to_google_maps, R.color.primary_text)
                        .addSheetItem("4", R.string.geo_menu_go_to_google_earth, R.color.primary_text)
                        .addSheetItem("5", R.string.geo_menu_location_detail, R.color.primary_text)
                        .setListener((item, position) -> {
                            // The ids are the strings passed to addSheetItem above, so a renamed
                            // or added item needs a matching case here. An unmatched id falls
                            // through the switch and does nothing.
                            switch (item.getId()) {
                                case "1":
                                    // The picker popup is cleared before a point or waypoint is
                                    // created. The map and earth options leave it visible.
                                    geocoderLayer.clearElementPopup();
                                    createPointFromLatLng(llPos);
                                    break;

                                case "2":
                                    geocoderLayer.clearElementPopup();
                                    showAddWaypointDialog(llPos);
                                    break;

                                case "3":
                                    openInGoogleMaps(llPos);
                                    break;

                                case "4":
                                    openInGoogleEarth(llPos);
                                    break;

                                case "5":
                                    // Location details need a license. Without one, only a warning
                                    // toast is shown.
                                    if (DeviceInfo.rooted) {
                                        utils.createGeocoder(llPos, mapView)
                                                .show(getSupportFragmentManager(),
                                                        CoordinateGeocoder.class.getSimpleName());
                                    } else {
                                        Toasty.warning(Activity_Main.this, R.string.lic_invalid_msg, Toast.LENGTH_LONG).show();
                                    }
                                    break;
                            }
                        })
                        .show();
            });
        }
    }

    private void showPolylineCreateAlert(VectorElement element) {
        // The license is checked before anything on the map changes, so a refusal leaves rotation
        // and popups as they were.
        if (!checkLicense()) return;
        // Rotation is reset to zero before fitting bounds, so the element is framed north-up.
        mapView.getMapManager().resetTiltAndRotation(0.0f);
        popupLayer.clearElementPopup();
        measureLayer.setElement(element);
        mapView.getMapManager().zoomToBounds(element.getBounds());
        // The alert never times out. It goes away only when the accept button calls
        // Alerter.hide().
        new AtNotifyCustom(this)
                .AtBuilder(R.string.polyline_create_alert_title, R.string.polyline_create_alert_desc, R.color.alert_primary)
                .enableInfiniteDuration(true)
                .setIcon(alertIcon)
                .addButton(getString(R.string.btn_accept).toUpperCase(), R.style.AlertButton, v -> Alerter.hide())
                .show();
    }

    /**
     * Each call inflates a new sheet and reassigns searchBox, addressSwitch, geocoderRecycler and
     * searchDialog.
     */
    private void showSearchSheet() {
        View sheetView = View.inflate(this, R.layout.bs_search_info, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(sheetView);

        addressSwitch = sheetView.findViewById(R.id.swtSearchByAddress);
        searchBox = sheetView.findViewById(R.id.txtSearchBox);
        searchBox.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // With no text, the key press is not consumed.
                if (searchBox.getText() == null) return false;
                // The switch picks the search: address geocoding when on, survey data when off.
                // Both get the trimmed text.
                if (addressSwitch.isChecked()) {
                    new GeocoderSearchTask(this,
                            searchBox.getText().toString().trim(),
                            this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new SurveySearchTask(this,
                            searchBox.getText().toString().trim(),
                            this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                // Returning true consumes the search action, so the keyboard's default handling
                // does not also run.
                return true;
            }
            return false;
        });

        AppCompatImageView backImgV = sheetView.findViewById(R.id.imgSearchClose);
        backImgV.setImageDrawable(iconDrawables.IcActionBarBlue(GoogleMaterial.Icon.gmd_arrow_back));
        backImgV.setOnClickListener(this);

        AppCompatImageView clearTxtImgV = sheetView.findViewById(R.id.imgSearchClear);
        clearTxtImgV.setImageDrawable(iconDrawables.IcActionBar(GoogleMaterial.Icon.gmd_close, R.color.divider));
        // A first tap clears the text and, in survey mode, reruns the search with an empty query.
        // A tap on an already empty box closes the dialog.
        clearTxtImgV.setOnClickListener(v -> {
            if (searchBox != null && searchBox.getText() != null && searchBox.getText().length() != 0) {
                searchBox.setText("");
                if (!addressSwitch.isChecked()) {
                    // execute() uses AsyncTask's serial executor, unlike the thread-pool calls in
                    // the editor listener.
                    new SurveySearchTask(this, "", this).execute();
                }
                return;
            }
            searchDialog.dismiss();
        });

        geocoderRecycler = sheetView.findViewById(R.id.lvSearchResult);
        geocoderRecycler.setNestedScrollingEnabled(true);
        geocoderRecycler.setLayoutManager(new LinearLayoutManager(this));
        utils.setupRecyclerScroll(geocoderRecycler,
                true,
                sheetView.findViewById(R.id.fastScroller));

        searchDialog = new BottomSheetDialog(this);
        searchDialog.setContentView(sheetView);
        // On show, survey mode searches with the current text right away. Address mode waits for
        // the user to submit.
        searchDialog.setOnShowListener(dialogInterface -> {
            if (searchBox == null || searchBox.getText() == null) {
                return;
            }
            if (!addressSwitch.isChecked()) {
                if (searchBox.getText().length() == 0) {
                    // Focus and the keyboard are delayed by 600 ms and requested only when the box
                    // is empty.
                    searchBox.postDelayed(() -> {
                        searchBox.requestFocus();
                        utils.getKeyboardUtil().show(this, searchBox);
                    }, 600L);
                }
                new SurveySearchTask(this, searchBox.getText().toString().trim(), this)
                        .execute();
            }
            // The cursor is placed at the end of any existing text.
            searchBox.setSelection(searchBox.getText().length());
        });
        // Reload the layers whose data changed while the search sheet was open
        searchDialog.setOnDismissListener(dialogInterface -> {
            // The task runs only if at least one layer was flagged. Each flag is cleared before
            // the task starts, so a change triggers one reload, and only the flagged layers are
            // handed to the task.
            if (AppPreferences.flagDataChanged || AppPreferences.reloadWaypoint || AppPreferences.flagP
                    || AppPreferences.reloadPolyline || AppPreferences.dataChanged) {
                VisibleLayerLoadTask task = new VisibleLayerLoadTask();
                task.createProgressDialog(this);
                task.setListener(this);
                if (AppPreferences.flagDataChanged) {
                    AppPreferences.flagDataChanged = false;
                    task.setTracklogLayer(tracklogLayer);
                }
                if (AppPreferences.reloadWaypoint) {
                    AppPreferences.reloadWaypoint = false;
                    task.setWaypointLayer(waypointLayer);
                }
                if (AppPreferences.dataChanged) {
                    AppPreferences.dataChanged = false;
                    task.setPolygonLayer(polygonLayer);
                }
                if (AppPreferences.reloadPolyline) {
                    AppPreferences.reloadPolyline = false;
                    task.setPolylineLayer(polylineLayer);
                }
                if (AppPreferences.flagP) {
                    AppPreferences.flagP = false;
                    task.setPointLayer(pointLayer);
                }
                task.execute();
            }
        });
        // As with the scanner sheet, the parent exists only once setContentView has attached the
        // view to the dialog.
        utils.expandBottomSheet(sheetView.getParent());
    }

    private void confirmExit() {
        // If any of the three services is running, the user gets the checkbox dialog. Otherwise a
        // plain confirmation is shown.
        boolean isTracklogRunning = utils.isServiceRunning(this, Service_Tracklog.class);
        boolean isPolygonRunning = utils.isServiceRunning(this, Service_Polygon.class);
        boolean isPolylineRunning = utils.isServiceRunning(this, Service_Polyline.class);
        if (isTracklogRunning || isPolygonRunning || isPolylineRunning) {
            View view = View.inflate(this, R.layout.item_dialog_exit, null);
            AppCompatCheckBox chbConfirmTracklog = view.findViewById(R.id.chbConfirmTracklog);
            // Each checkbox is hidden when its service is not running, so the dialog offers to
            // stop only active services.
            if (!utils.isServiceRunning(this, Service_Tracklog.class)) {
                chbConfirmTracklog.setVisibility(View.GONE);
            }
            AppCompatCheckBox chbConfirmPolygon = view.findViewById(R.id.chbConfirmPolygon);
            if (!utils.isServiceRunning(this, Service_Polygon.class)) {
                chbConfirmPolygon.setVisibility(View.GONE);
            }
            AppCompatCheckBox chbConfirmPolyline = view.findViewById(R.id.chbConfirmPolyline);
            if (!utils.isServiceRunning(this, Service_Polyline.class)) {
                chbConfirmPolyline.setVisibility(View.GONE);
            }
            utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
            new MsDialogCustom()
                    .MsBuilder(this,
                            R.string.alert_title,
                            R.string.exit_msg_when_service_has_started,
                            R.color.alert_warning,
                            true,
                            view)
                    .setNegativeText(R.string.btn_cancel)
                    .setPositiveText(R.string.btn_accept)
                    .onPositive(dialog -> {
                        dialog.dismiss();
                        if (chbConfirmTracklog.isChecked()) {
                            // forceStop is set before stopService so the tracklog service sees it
                            // while it stops.
                            Service_Tracklog.forceStop = true;
                            stopService(new Intent(this, Service_Tracklog.class));
                        }
                        if (chbConfirmPolygon.isChecked()) {
                            stopService(new Intent(this, Service_Polygon.class));
                        }
                        if (chbConfirmPolyline.isChecked()) {
                            stopService(new Intent(this, Service_Polyline.class));
                        }
                        // The activity finishes whatever boxes are ticked. Services whose box is
                        // left unticked are not stopped here.
                        finish();
                        // The positive callback must return a value, and null is returned here.
                        return null;
                    })
                    .show();
        } else {
            new MsDialogCustom()
                    .MsBuilder(this, R.string.confirm_title, R.string.exit_msg, true)
                    .setNegativeText(R.string.btn_cancel)
                    .setPositiveText(R.string.btn_accept)
                    .onPositive(dialog -> {
                        dialog.dismiss();
                        // This static cache is cleared and dropped only on the path where no
                        // recording service is running.
                        if (GeoUtility.satelliteImages != null) {
                            GeoUtility.satelliteImages.clear();
                            GeoUtility.satelliteImages = null;
                        }
                        finish();
                        return null;
                    })
                    .show();
        }
    }

    // ---- from Activity_Main.9.java ----
    private AppCompatImageView imgCompass;
    private AppCompatImageView imgTracklogMode;
    private AppCompatImageView imgPolylineMode;
    private AppCompatImageView imgPolygonMode;
    private FloatingActionButton zoomControlFab;
    private FloatingActionButton actionFab;
    private BottomSheetDialog shapeFileProcessDialog;
    private RecyclerView exportListView;

    /**
     * Each call rereads all preferences and reapplies them to the map, layers and controls, so it
     * can be run again after they change. Only mapView is null-checked; fabMenu, locationLayer,
     * the zoom buttons, imgCompass, titleText, compassAssistant, sensey, pointLayer,
     * waypointLayer, the mode icons and locationChangeReceiver must already exist. If the receiver
     * holds no last location service state, the current status is checked and passed to
     * onLocationServiceBus.
     */
    private void applyPreferences() {
        // update value from application preferences
        GeoUtility.distanceUnit = com.shawnlin.preferencesmanager.PreferencesManager.getInt("KEY_PREFERENCES_UNIT_LENGTH", 1);
        GeoUtility.areaUnit = com.shawnlin.preferencesmanager.PreferencesManager.getInt("KEY_PREFERENCES_UNIT_AREA", 1);

        if(mapView != null) {
            if(AppPreferences.refreshBackgroundColor) {
                // init color background
                mapView.initBackgroundColor();

                // The flag is cleared only after the re-init, so the background is rebuilt once
                // per change, not on every call.
                AppPreferences.refreshBackgroundColor = false;
            }

            if(AppPreferences.refreshTileSize) {
                // init tile draw size
                mapView.initTileDrawSize();

                // Cleared after use for the same reason as the background flag.
                AppPreferences.refreshTileSize = false;
            }

            // on/off feature mapView
            mapView.setProjTransformer(new ProjTransformer(utils.getCurrentProjection()));
            // A new ProjTransformer is built from the current projection on every call, so a
            // projection change takes effect here.
            mapView.setLockRotationMode(com.shawnlin.preferencesmanager.PreferencesManager.getBoolean("KEY_PREFERENCES_ENABLE_LOCK_ROTATION_MODE", false));
            mapView.setSphericalMode(com.shawnlin.preferencesmanager.PreferencesManager.getBoolean("KEY_PREFERENCES_ENABLE_SPHERICAL_MODE", true));
            mapView.setScaleViewVisible(com.shawnlin.preferencesmanager.PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_SCALE_BAR", true));
            mapView.setCenterViewVisible(com.shawnlin.preferencesmanager.PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_CENTER_MAP", true));
            mapView.getRadarController().setFabVisible(com.shawnlin.preferencesmanager.PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_SATELLITE", true));
            mapView.getCoordinateController().setCenterCoordinateVisible(com.shawnlin.preferencesmanager.PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_CENTER_COORDINATE", true));
            mapView.getCoordinateController().setDistanceCenterToGpsVisible(com.shawnlin.preferencesmanager.PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_DISTANCE_CENTER_TO_GPS", false));

            // load Map Layer
            mapView.executeLayerInitTask(this);
        }

        if(fabMenu.isOpened()) {
            // close fab layers menu
            fabMenu.close(true);
        }

        // enable show location circle and place name
        locationLayer.setPreferenceShowLocation(PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_LOCATION_CIRCLE_DISTANCE", false));

        // enable compass
        boolean isShowCompass = com.shawnlin.preferencesmanager.PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_COMPASS", true);
        if(isShowCompass) {
            imgCompass.setVisibility(View.VISIBLE);
        } else {
            imgCompass.setVisibility(View.GONE);
        }
        // enable zoom control
        boolean isShowZoomControl = com.shawnlin.preferencesmanager.PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_ZOOM_CONTROL", true);
        if(isShowZoomControl) {
            zoomInFab.setVisibility(View.VISIBLE);
            zoomOutFab.setVisibility(View.VISIBLE);

            editableZoomInButton.setVisibility(View.VISIBLE);
            editableZoomOutButton.setVisibility(View.VISIBLE);

            fabLocate.setVisibility(View.VISIBLE);

            zoomControlFab.setVisibility(View.VISIBLE);
        } else {
            zoomInFab.setVisibility(View.GONE);
            zoomOutFab.setVisibility(View.GONE);

            editableZoomInButton.setVisibility(View.GONE);
            editableZoomOutButton.setVisibility(View.GONE);

            fabLocate.setVisibility(View.GONE);

            zoomControlFab.setVisibility(View.GONE);
        }
        // enable value zoom level
        boolean isShowZoomLevel = com.shawnlin.preferencesmanager.PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_ZOOM_LEVEL", true);
        if(isShowZoomLevel) {
            titleText.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(View.GONE);
        }
        // enable location view
        boolean isShowLocationView = com.shawnlin.preferencesmanager.PreferencesManager.getBoolean("KEY_PREFERENCES_SHOW_LOCATION_VIEW", true);
        // This flag also keeps the compass assistant running below even when the compass image is
        // hidden. The assistant stops only when both are off.
        if(isShowLocationView) {
            // The focus location can be null; the marker is then made visible without being moved.
            MapPos mapPos = locationLayer.getFocusLocation();
            if(mapPos != null) {
                locationLayer.setMarkerLocationViewPosition(mapPos);
            }
            locationLayer.setMarkerLocationViewVisible(true);
        } else {
            locationLayer.setMarkerLocationViewVisible(false);
        }

        // compass assistant listener
        if(isShowCompass || isShowLocationView) {
            // on compass assistant
            compassAssistant.start();
        } else {
            // off compass assistant
            compassAssistant.stop();
        }
        // shake to pan
        boolean isShakePan = com.shawnlin.preferencesmanager.PreferencesManager.getBoolean("KEY_PREFERENCES_SHAKE_TO_PAN", false);
        if(isShakePan) {
            // Shake events are reported to this activity. The stop call below passes the same
            // listener and also runs when detection was never started.
            sensey.startShakeDetection(5.0f, 300L, this);
        } else {
            sensey.stopShakeDetection(this);
        }
        // Point
        boolean isPointCluster = com.shawnlin.preferencesmanager.PreferencesManager.getBoolean("KEY_PREFERENCES_POINT_CLUSTER", false);
        // A minimum cluster distance of 50 turns clustering on and -1 turns it off. refresh() is
        // then called so points already shown follow the new setting.
        if(isPointCluster) {
            // enable cluster of point
            pointLayer.setMinimumClusterDistance(50.0f);
        } else {
            // disable cluster of point
            pointLayer.setMinimumClusterDistance(-1.0f);
        }
        // refresh point layer
        pointLayer.refresh();
        // Waypoint
        boolean isWaypointCluster = com.shawnlin.preferencesmanager.PreferencesManager.getBoolean("KEY_PREFERENCES_WAYPOINT_CLUSTER", false);
        if(isWaypointCluster) {
            // enable cluster of waypoint
            waypointLayer.setMinimumClusterDistance(50.0f);
        } else {
            // disable cluster of waypoint
            waypointLayer.setMinimumClusterDistance(-1.0f);
        }
        // refresh waypoint layer
        waypointLayer.refresh();

        // location service status
        if(utils.isServiceRunning(this, Service_Tracklog.class)) {
            // The same blinkAnimation object drives all three mode icons. Each hidden icon has its
            // animation cleared before it is set to GONE.
            imgTracklogMode.setVisibility(View.VISIBLE);
            imgTracklogMode.startAnimation(blinkAnimation);
        } else {
            imgTracklogMode.clearAnimation();
            imgTracklogMode.setVisibility(View.GONE);
        }
        if(utils.isServiceRunning(this, Service_Polyline.class)) {
            imgPolylineMode.setVisibility(View.VISIBLE);
            imgPolylineMode.startAnimation(blinkAnimation);
        } else {
            imgPolylineMode.clearAnimation();
            imgPolylineMode.setVisibility(View.GONE);
        }
        if(utils.isServiceRunning(this, Service_Polygon.class)) {
            imgPolygonMode.setVisibility(View.VISIBLE);
            imgPolygonMode.startAnimation(blinkAnimation);
        } else {
            imgPolygonMode.clearAnimation();
            imgPolygonMode.setVisibility(View.GONE);
        }

        // broadcast config
        if(locationChangeReceiver.getLocationServiceBusLast() == null) {
            // [re-build location] listener
            onLocationServiceBus(locationChangeReceiver.checkLocationService(this));
        }
    }

    /**
     * Opens a keyword search over one imported layer file. An item of any type other than the nine
     * listed returns without a dialog. MbtilesItem supplies its path through getFilePath, the
     * others through getPath.
     */
    private void showLayerSearchDialog(Object o) {
        if(dialogMap == null) {
            dialogMap = new HashMap<>();
        }
        String path = "";
        if(o instanceof GeojsonItem) {
            path = ((GeojsonItem) o).getPath();
        } else if(o instanceof KmlItem) {
            path = ((KmlItem) o).getPath();
        } else if(o instanceof GpxItem) {
            path = ((GpxItem) o).getPath();
        } else if(o instanceof DxfItem) {
            path = ((DxfItem) o).getPath();
        } else if(o instanceof ShpItem) {
            path = ((ShpItem) o).getPath();
        } else if(o instanceof TabItem) {
            path = ((TabItem) o).getPath();
        } else if(o instanceof DgnItem) {
            path = ((DgnItem) o).getPath();
        } else if(o instanceof GtpItem) {
            path = ((GtpItem) o).getPath();
        } else if(o instanceof MbtilesItem) {
            path = ((MbtilesItem) o).getFilePath();
        } else {
            return;
        }
        // One dialog is built per file path and cached in dialogMap. A later call for the same
        // path reshows that dialog as it was left, with the earlier keyword, results, badge and
        // switch state, instead of rebuilding it.
        if(dialogMap.containsKey(path)) {
            BottomSheetDialog dialog = dialogMap.get(path);
            if(dialog != null) {
                dialog.show();
            }
        } else {
            BottomSheetDialog dialog = new BottomSheetDialog(this);
            View bottomSheet = View.inflate(this, R.layout.bs_search_import_layer, null);
            utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(bottomSheet);

            AppCompatImageView imgTitle = bottomSheet.findViewById(R.id.imgTitle);
            imgTitle.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_magnify));

            BadgerView badge = utils.createBadge(this, imgTitle);
            badge.hide(false);

            RecyclerView listView = bottomSheet.findViewById(R.id.lvSearchResult);
            listView.setNestedScrollingEnabled(true);
            listView.setLayoutManager(new LinearLayoutManager(this));
            // add scroller to the recycler component
            utils.setupRecyclerScroll(listView, true, bottomSheet.findViewById(R.id.fastScroller));

            AppCompatTextView txtSubtitle = bottomSheet.findViewById(R.id.txtSubtitle);
            // Lowercased only for the subtitle; the cache key keeps the path as given.
            final String fileName = new File(path).getName().toLowerCase();
            txtSubtitle.setText(fileName);

            View dividerFamis = bottomSheet.findViewById(R.id.dividerFamis);
            dividerFamis.setVisibility(View.GONE);
            final SwitchCompat swtSearchByFamis = bottomSheet.findViewById(R.id.swtSearchByFamis);
            swtSearchByFamis.setVisibility(View.GONE);
            swtSearchByFamis.setChecked(false);
            // check whether or not the "*.txt" file exists with "*.dgn" file
            if (o instanceof DgnItem) {
                // The companion .txt file is looked up only when the dialog is first built. If the
                // file appears or disappears later, the cached dialog keeps the switch state it
                // got here.
                File file = new File(utils.txtFilePath(((DgnItem) o).getPath()));
                if (file.exists()) {
                    dividerFamis.setVisibility(View.VISIBLE);
                    swtSearchByFamis.setVisibility(View.VISIBLE);
                    swtSearchByFamis.setChecked(true);
                }
            }
            AppCompatEditText txtSearchBox = bottomSheet.findViewById(R.id.txtSearchBox);
            txtSearchBox.setOnEditorActionListener((v, actionId, event) -> {
                // The search runs only on the keyboard's search action. A blank keyword is still
                // sent, trimmed to an empty string.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && txtSearchBox.getText() != null) {
                    SearchTask task = new SearchTask(getApplication(), mapView, geometries -> {
                        // init search layer adapter
                        SearchLayerAdapter adapter = new SearchLayerAdapter(this, geometries);
                        // setup on: Location Event
                        adapter.setSearchLayerAdapterListener(geometry -> {
                            dialog.dismiss();

                            // check
                            if(geometry != null) {
                                // Points are centred at zoom 20; other geometries are fitted to
                                // their bounds. The flash is posted 1800 ms later, after the
                                // camera move has been requested.
                                if(geometry instanceof PointGeometry) {
                                    // move to center position (zoom level 20)
                                    mapView.getMapManager().moveToPosWithZoom(((PointGeometry) geometry).getPos(), 20.0f);
                                } else {
                                    // center/zoom to geometry bounds
                                    mapView.getMapManager().zoomToBounds(geometry.getBounds());
                                }

                                // create a flash light effect
                                mapView.postDelayed(() -> popupLayer.makeFlashLight(geometry), 1800L);
                            }
                        });
                        // set adapter
                        listView.setAdapter(adapter);

                        // check
                        if(geometries.size() > 0) {
                            // set text search result
                            badge.setText(String.valueOf(geometries.size()));
                            // show badge
                            badge.show(true);
                        } else {
                            // hide badge
                            badge.hide(true);

                            // show message alert
                            Toasty.warning(this, getString(R.string.search_import_layer_result_zero_msg), Toast.LENGTH_LONG).show();
                        }
                    });
                    // check instance of layer import
                    if (o instanceof GeojsonItem) {
                        // o already matched one of these types in the chain above, so at least one
                        // setter applies.
                        task.setGeojsonItem((GeojsonItem) o);
                    }
                    if (o instanceof KmlItem) {
                        task.setKmlItem((KmlItem) o);
                    }
                    if (o instanceof GpxItem) {
                        task.setGpxItem((GpxItem) o);
                    }
                    if (o instanceof DxfItem) {
                        task.setDxfItem((DxfItem) o);
                    }
                    if (o instanceof ShpItem) {
                        task.setShpItem((ShpItem) o);
                    }
                    if (o instanceof TabItem) {
                        task.setTabItem((TabItem) o);
                    }
                    if (o instanceof DgnItem) {
                        // The switch state is read at each search, not when the dialog was built,
                        // so toggling it changes the next search.
                        task.setDgnItem((DgnItem) o, swtSearchByFamis.isChecked());
                    }
                    if (o instanceof GtpItem) {
                        task.setGtpItem((GtpItem) o);
                    }
                    if (o instanceof MbtilesItem) {
                        task.setMbtilesItem((MbtilesItem) o);
                    }

                    // set keyword
                    task.setKeyword(txtSearchBox.getText().toString().trim());
                    // show progress
                    task.showProgress(this);
                    // execute task
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // true consumes the search action; any other action returns false and gets
                    // default handling.
                    return true;
                }
                return false;
            });

            AppCompatImageView imgClose = bottomSheet.findViewById(R.id.imgClose);
            imgClose.setImageDrawable(iconDrawables.IcActionBarWhite(GoogleMaterial.Icon.gmd_check));
            // Closing only dismisses; the dialog stays in dialogMap for reuse.
            imgClose.setOnClickListener(view -> dialog.dismiss());

            AppCompatImageView imgSearchClear = bottomSheet.findViewById(R.id.imgSearchClear);
            imgSearchClear.setImageDrawable(iconDrawables.IcActionBar(GoogleMaterial.Icon.gmd_close, R.color.divider));
            imgSearchClear.setOnClickListener(view -> {
                // check condition
                if (txtSearchBox.getText() == null || txtSearchBox.getText().length() == 0) {
                    return;
                }
                // clear text
                txtSearchBox.setText("");
                // requests focus
                txtSearchBox.requestFocus();
                // request show keyboard
                utils.getKeyboardUtil().show(this, txtSearchBox);
            });

            // The content must be set before expandBottomSheet below, because
            // bottomSheet.getParent() is only the dialog's container once setContentView has
            // attached the view. Before that the inflated view has no parent.
            dialog.setContentView(bottomSheet);
            dialog.setOnShowListener(_di -> {
                // Focus and keyboard are requested only when the box is empty, after a 600 ms
                // delay. Reopening a cached dialog that still has a keyword does not bring up the
                // keyboard.
                if (txtSearchBox.getText() != null && txtSearchBox.getText().length() == 0) {
                    txtSearchBox.postDelayed(() -> {
                        // requests focus
                        txtSearchBox.requestFocus();
                        // request show keyboard
                        utils.getKeyboardUtil().show(this, txtSearchBox);
                    }, 600);
                }
            });

            // expand bs
            utils.expandBottomSheet(bottomSheet.getParent());
            // remember the dialog for this file
            dialogMap.put(path, dialog);
            // show dialog
            dialog.show();
        }
    }

    // show buffer dialog
    private void showBufferDialog(String filePath) {
        // check value
        if(filePath != null) {
            /// inflate custom view
            View viewInflater = View.inflate(this, R.layout.item_input_buffer, null);
            // Asks for a buffer distance and unit, then buffers the geometry read from filePath. A
            // null path shows the error toast without a dialog. Empty input keeps the dialog open
            // and marks the field red for 3 seconds.
            utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(viewInflater);

            MaterialEditText txtBufferInput = viewInflater.findViewById(R.id.txtBufferInput);

            txtBufferInput.setHint(R.string.buffer_input_distance_hint);
            txtBufferInput.setFloatingLabelText(getString(R.string.buffer_input_distance_hint));
            txtBufferInput.setAccentTypeface(utils.getFontsUtil().getTypefaceRobotoCondensedRegular(this));

            // The last saved distance text is prefilled; with none stored the box starts empty.
            String lastValue = com.shawnlin.preferencesmanager.PreferencesManager.getString("KEY_BUFFER_LAST_DISTANCE", "");
            txtBufferInput.setText(lastValue);

            RadioGroup radGroupBufferUnits = viewInflater.findViewById(R.id.radGroupBufferUnits);
            // The saved buffer unit wins. Without one, the general length unit preference is used,
            // and without that, 1. Codes 2 to 6 match the values the accept handler writes back; 1
            // and any other code select metre.
            int lastUnit = com.shawnlin.preferencesmanager.PreferencesManager.getInt("KEY_BUFFER_LAST_UNIT", com.shawnlin.preferencesmanager.PreferencesManager.getInt("KEY_PREFERENCES_UNIT_LENGTH", 1));
            switch (lastUnit) {
                case 2: // metre
                    radGroupBufferUnits.check(R.id.radUnitMetre);
                    break;
                case 3: // kilometre
                    radGroupBufferUnits.check(R.id.radUnitKilometre);
                    break;
                case 4: // mile
                    radGroupBufferUnits.check(R.id.radUnitMile);
                    break;
                case 5: // yard
                    radGroupBufferUnits.check(R.id.radUnitYard);
                    break;
                case 6: // feet
                    radGroupBufferUnits.check(R.id.radUnitFeet);
                    break;
                default:
                    radGroupBufferUnits.check(R.id.radUnitMetre);
                    break;
            }

            MsDialogCustom msDialogCustom = new MsDialogCustom();
            msDialogCustom.MsBuilder(this, R.color.alert_primary, false, false, viewInflater).setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
                // dismiss
                dialog.dismiss();
                // The callbacks return null. The dialog closes only where dismiss() is called.
                return null;
            }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
                // check condition
                if (txtBufferInput.getText() != null) {
                    // get text
                    String distanceString = txtBufferInput.getText().toString().trim();
                    // callback for set default primary color on widget
                    Runnable onRestore = () -> txtBufferInput.setPrimaryColor(getColor(R.color.accent));
                    // distance is valid format
                    if(distanceString.length() > 0) {
                        // Once the text is non-empty, the dialog is dismissed after this try/catch
                        // whether parsing succeeded or threw. Only the zero-distance branch
                        // returns early and leaves it open for correction.
                        try {
                            // save last value
                            com.shawnlin.preferencesmanager.PreferencesManager.putString("KEY_BUFFER_LAST_DISTANCE", distanceString);

                            // parse to double, converted to metres
                            double distance = Double.parseDouble(distanceString);
                            // Every branch converts to metres before rounding. For example, 100 ft
                            // becomes 30.48 m, 2 km becomes 2000 m, 1 mile becomes 1609.344 m and
                            // 10 yd becomes 9.144 m. The chosen unit is stored as its code for the
                            // next dialog.
                            switch (radGroupBufferUnits.getCheckedRadioButtonId()) {
                                case R.id.radUnitFeet: // feet
                                    distance = (distance * 0.3048d);

                                    // save last unit
                                    com.shawnlin.preferencesmanager.PreferencesManager.putInt("KEY_BUFFER_LAST_UNIT", 6);
                                    break;
                                case R.id.radUnitKilometre: // kilometre
                                    distance = (distance * 1000);

                                    // save last unit
                                    com.shawnlin.preferencesmanager.PreferencesManager.putInt("KEY_BUFFER_LAST_UNIT", 3);
                                    break;
                                case R.id.radUnitMile: // mile
                                    distance = (distance * 1609.344);

                                    // save last unit
                                    com.shawnlin.preferencesmanager.PreferencesManager.putInt("KEY_BUFFER_LAST_UNIT", 4);
                                    break;
                                case R.id.radUnitYard: // yard
                                    distance = (distance * 0.9144d);

                                    // save last unit
                                    com.shawnlin.preferencesmanager.PreferencesManager.putInt("KEY_BUFFER_LAST_UNIT", 5);
                                    break;
                                default: // metre
                                    // nothing to do ..., save last unit
                                    com.shawnlin.preferencesmanager.PreferencesManager.putInt("KEY_BUFFER_LAST_UNIT", 2);
                                    break;
                            }

                            // Rounding comes after the unit conversion, so the zero check below
                            // sees the value in metres.
                            distance = utils.getNumberUtil().rounding(distance, 3);

                            // a zero distance is rejected
                            if((distance - 0.0d) == 0.0d) {
                                // request focus widget
                                txtBufferInput.requestFocus();
                                // show the rounded value
                                txtBufferInput.setText(String.valueOf(distance));
                                // mark error
                                txtBufferInput.setPrimaryColor(getColor(R.color.material_red_500));
                                // auto restore default color
                                txtBufferInput.postDelayed(onRestore, 3000);
                                // Returning here skips the dismiss below, so the dialog stays open
                                // with the rounded value shown and the field red for 3 seconds.
                                // Only an exact zero is refused; negative distances go on to the
                                // buffer task.
                                return null;
                            }

                            // init buffer task master
                            GeometryBufferTask task = new GeometryBufferTask(mapView.getProjectionBase(), filePath, distance);
                            task.createProgressView(this);
                            // Only a PolygonGeometry result starts a buffer. A null result or any
                            // other geometry type shows the same error toast.
                            task.setListener(geometry -> {
                                // check geometry
                                if(geometry != null) {
                                    if(geometry instanceof PolygonGeometry) {
                                        // start create buffer
                                        startBufferCreate(new Polygon((PolygonGeometry) geometry, new PolygonStyleBuilder().buildStyle()));
                                    } else {
                                        Toasty.error(this, getString(R.string.buffer_create_error_msg), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toasty.error(this, getString(R.string.buffer_create_error_msg), Toast.LENGTH_LONG).show();
                                }
                            });
                            // run task
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (Exception e) {
                            // An exception with a message is shown to the user. One without a
                            // message is only printed, so the dialog then closes with no feedback.
                            if(e.getMessage() != null) {
                                Toasty.error(this, e.getMessage(), Toast.LENGTH_LONG).show();
                            } else {
                                e.printStackTrace();
                            }
                        }

                        // dismiss
                        dialog.dismiss();
                    } else {
                        // request focus widget
                        txtBufferInput.requestFocus();
                        // mark error
                        txtBufferInput.setPrimaryColor(getColor(R.color.material_red_500));
                        // auto restore default color
                        txtBufferInput.postDelayed(onRestore, 3000);
                    }
                }
                return null;
            }).show();
        } else {
            Toasty.error(this, getString(R.string.buffer_create_error_msg), Toast.LENGTH_LONG).show();
        }
    }

    // ---- from Activity_Main.10.java ----
	private BottomSheetDialog tabSheet;
	private BottomSheetDialog shpSheet;
	private DragListView shpDragList;
	private BottomSheetDialog qrCodeSheet;
	private boolean shpSettingsOpened = false;
    private DragListView dragListView;
    private DragListView tabDragList;
    private boolean tabSettingsOpened = false;


	/**
	 * Infinite duration keeps the alert up until a button is pressed. Restart hides it first, then
	 * asks to exit.
	 */
	private void showLicenseSuccessAlert() {
		new AtNotifyCustom(this)
				.AtBuilder(R.string.alert_title, R.string.lic_check_success_msg, R.color.alert_success)
				.enableInfiniteDuration(true)
				.addButton(getString(R.string.btn_cancel).toUpperCase(), R.style.AlertButton,
						view -> Alerter.hide())
				.addButton(getString(R.string.btn_restart).toUpperCase(), R.style.AlertButton,
						view -> {
							Alerter.hide();
							confirmExit();
						})
				.show();
	}

	private void showQrCodeShareSheet() {
		View sView = View.inflate(this, R.layout.bs_qr_code_share_coordinate, null);

		utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(sView);
		utils.getFontsUtil().applyTypefaceRobotoCondensedBold(sView.findViewById(R.id.txtTitle));

		final AppCompatImageView imgTitle = sView.findViewById(R.id.imgTitle);
		imgTitle.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_qrcode_scan));

		final AppCompatImageView imgClose = sView.findViewById(R.id.imgClose);
		imgClose.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));
		imgClose.setOnClickListener(v -> qrCodeSheet.dismiss());

		qrCodeImage = sView.findViewById(R.id.imgQRCode);
		sharePointInfoText = sView.findViewById(R.id.txtSharePointInfo);

		layersSheet = qrCodeSheet = new BottomSheetDialog(this);
		qrCodeSheet.setContentView(sView);
		// Drops the bitmap when the sheet closes so the image is not held between shares.
		qrCodeSheet.setOnDismissListener(dialog -> qrCodeImage.setImageBitmap(null));

		// The parent exists only after setContentView, so this call has to follow it.
		utils.expandBottomSheet(sView.getParent());
	}

	/**
	 * Maps checkId to a table: 1 tracklog, 2 waypoint, 3 point, 4 polyline, 5 polygon. Any other
	 * value does nothing. A row missing for itemId shows a database error toast instead of the
	 * dialog.
	 */
	private void openDatabaseItem(long checkId, long itemId) {
		// POINT
		if (checkId == 3L) {
			GeoPoint point = new ControlGeoPoint().getById(itemId);
			if (point != null) {
				showBufferDialog(point.getPoint_data());
			} else {
				Toasty.error(this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
			}
		} else // POLYLINE
			if (checkId == 4L) {
				GeoPolyline polyline = new ControlGeoPolyline().getById(itemId);
				if (polyline != null) {
					showBufferDialog(polyline.getPolyline_data());
				} else {
					Toasty.error(this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
				}
			} else // POLYGON
				if (checkId == 5L) {
					GeoPolygon polygon = new ControlGeoPolygon().getById(itemId);
					if (polygon != null) {
						showBufferDialog(polygon.getPolygon_data());
					} else {
						Toasty.error(this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
					}
				} else // TRACKLOG
					if (checkId == 1L) {
						GeoTracklog tracklog = new ControlGeoTracklog().getById(itemId);
						if (tracklog != null) {
							showBufferDialog(tracklog.getTrack_data());
						} else {
							Toasty.error(this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
						}
					} else // WAYPOINT
						if (checkId == 2L) {
							GeoWaypoint waypoint = new ControlGeoWaypoint().getById(itemId);
							if (waypoint != null) {
								showBufferDialog(waypoint.getWaypoint_data());
							} else {
								Toasty.error(this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
							}
						}
	}


	/**
	 * A new task is built on every call because an AsyncTask can run only once. The thread pool
	 * executor lets it run alongside other tasks instead of queuing on the serial default.
	 */
	private void runPointTask() {
		final VisibleLayerLoadTask loadTask = new VisibleLayerLoadTask();
		loadTask.createProgressDialog(this);
		loadTask.setListener(this);
		loadTask.setPointLayer(pointLayer);
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void showShpFilesSheet() {
		View sView = View.inflate(this, R.layout.bs_file_shp, null);

		utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(sView);
		utils.getFontsUtil().applyTypefaceRobotoCondensedBold(sView.findViewById(R.id.txtBsTitle));

		final AppCompatImageView imgShpTitle = sView.findViewById(R.id.imgShpTitle);
		imgShpTitle.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_text_box_multiple));

		final AppCompatImageView imgShpClose = sView.findViewById(R.id.imgShpClose);
		imgShpClose.setImageDrawable(closeIcon);
		imgShpClose.setOnClickListener(this);

		final RMSwitch swtShpShowOrHideAll = sView.findViewById(R.id.swtShpShowOrHideAll);
		swtShpShowOrHideAll.setSwitchToggleCheckedDrawable(checkedIcon);
		swtShpShowOrHideAll.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
		swtShpShowOrHideAll.setChecked(true);
		// isChecked is not used; every switch change calls the adapter's toggle. The observer is
		// added after setChecked(true), so that initial state does not trigger it.
		swtShpShowOrHideAll.addSwitchObserver((switchView, isChecked) -> {
			if (shpAdapter != null)
				shpAdapter.toggleShowOrHideAllShp();
		});

		final AppCompatImageView imgShpSettings = sView.findViewById(R.id.imgShpSettings);
		imgShpSettings.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_cog));
		imgShpSettings.setOnClickListener(view -> {
			// The flag must be set before dismiss(), because the dismiss listener reads it to skip
			// the layer reload while the options screen is opening.
			shpSettingsOpened = true;
			shpSheet.dismiss();
			final Intent intent = new Intent(Activity_Main.this, Activity_Options.class);
			intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 8);
			startActivity(intent);
		});

		final AppCompatImageView imgShpRemoveAll = sView.findViewById(R.id.imgShpRemoveAll);
		imgShpRemoveAll.setImageDrawable(removeAllIcon);
		imgShpRemoveAll.setOnClickListener(view -> {
			shpSheet.dismiss();
			confirmRemoveShp();
		});

		shpSheet = new BottomSheetDialog(this);
		shpSheet.setContentView(sView);
		shpSheet.setCanceledOnTouchOutside(true);
		shpSheet.setOnShowListener(dialogInterface -> {
			// Posted to the list so it runs after this method has set the adapter. The flag is
			// cleared on every show so that an earlier trip to the options screen does not keep
			// suppressing the reload on dismiss.
			shpDragList.post(() -> {
				shpSettingsOpened = false;
				shpAdapter.initShpItems(mapView.getMapManager().getLayerHelper().loadShpLayers());
				// With no SHP items the sheet closes itself and opens the options screen at tab
				// index 8 instead. That dismiss runs with the flag cleared, so a pending
				// refreshImportLayer6 still reloads layers.
				if (shpAdapter.getItemCount() == 0) {
					shpSheet.dismiss();
					final Intent intent = new Intent(Activity_Main.this, Activity_Options.class);
					intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 8);
					startActivity(intent);
				}
			});
		});
		shpSheet.setOnDismissListener(dialogInterface -> {
			// Layers are not reloaded here when the options screen was opened from this sheet
			if (AppPreferences.refreshImportLayer6 && !shpSettingsOpened)
				mapView.executeLayerInitTask(this);
		});

		// The parent exists only after setContentView, so this call has to follow it. The list
		// field below is read later by the show listener, not now.
		utils.expandBottomSheet(sView.getParent());

		shpDragList = sView.findViewById(R.id.lvShpLayers);
		shpDragList.setNestedScrollingEnabled(false);
		shpDragList.setCanDragHorizontally(false);
		shpDragList.setLayoutManager(new LinearLayoutManager(this));
		shpDragList.setCustomDragItem(new ShpDragItem(this, R.layout.item_shp_layer, false));
		new SnapUtil().attachToRecyclerView(shpDragList.getRecyclerView());

		// Starts with an empty list; the show listener fills it from the map's layer config each
		// time the sheet opens.
		shpAdapter = new ShpAdapter(new ArrayList<>(), R.layout.item_shp_layer, R.id.imgMove, false, false);
		shpAdapter.setActivity(this);
		shpAdapter.setMapView(mapView);
		shpAdapter.setBadgerTitle(utils.createBadge(this, imgShpTitle));
		shpAdapter.setShpAdapterListener(new ShpAdapter.ShpAdapterListener() {
			@Override
			public void onShpLayerBounds(MapBounds shpBounds, int padding, int decimalPlaces) {
				// The sheet is dismissed before zooming, so the map is uncovered when it moves.
				shpSheet.dismiss();
				utils.zoomToBounds(mapView, shpBounds, padding, decimalPlaces, Activity_Main.this);
			}

			@Override
			public void onShpLayerSearch(ShpItem shpItem) {
				// The sheet closes even when no item is given; the search dialog opens only for a
				// non-null item.
				shpSheet.dismiss();
				if (shpItem != null)
					showLayerSearchDialog(shpItem);
			}

			@Override
			public void onShpLayerReprojection(ShpItem shpItem) {
			}
		});
		shpDragList.setAdapter(shpAdapter, true);
	}

	/**
	 * Does nothing unless checkLicense() passes. Rotation is reset to 0 before moving to the
	 * element's bounds. Existing popups and segments are cleared before the element is handed to
	 * the measure layer.
	 */
	private void startBufferCreate(VectorElement vectorElement) {
		if (checkLicense()) {
			mapView.getMapManager().resetTiltAndRotation(0f);
			popupLayer.clearElementPopup();
			segmentLayer.clearElementSegments();
			measureLayer.setElement(vectorElement);
			mapView.getMapManager().zoomToBounds(vectorElement.getBounds());
			// 15000 ms keeps the hint on screen for 15 seconds unless accepted.
			new AtNotifyCustom(this)
					.AtBuilder(R.string.buffer_create_alert_title,
							R.string.buffer_create_alert_desc, R.color.alert_primary)
					.setDuration(15000L)
					.setIcon(alertIcon)
					.addButton(getString(R.string.btn_accept).toUpperCase(), R.style.AlertButton,
							view -> Alerter.hide())
					.show();
		}
	}

	/**
	 * Same pattern as the point task, with only the polygon layer set.
	 */
	private void runPolygonTask() {
		final VisibleLayerLoadTask loadTask = new VisibleLayerLoadTask();
		loadTask.createProgressDialog(this);
		loadTask.setListener(this);
		loadTask.setPolygonLayer(polygonLayer);
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void showTabFilesSheet() {
		View sView = View.inflate(this, R.layout.bs_file_tab, null);

		utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(sView);
		utils.getFontsUtil().applyTypefaceRobotoCondensedBold(sView.findViewById(R.id.txtBsTitle));

		final AppCompatImageView imgTabTitle = sView.findViewById(R.id.imgTabTitle);
		imgTabTitle.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_text_box_multiple_outline));

		final AppCompatImageView imgTabClose = sView.findViewById(R.id.imgTabClose);
		imgTabClose.setImageDrawable(closeIcon);
		imgTabClose.setOnClickListener(this);

		final RMSwitch swtTabShowOrHideAll = sView.findViewById(R.id.swtTabShowOrHideAll);
		swtTabShowOrHideAll.setSwitchToggleCheckedDrawable(checkedIcon);
		swtTabShowOrHideAll.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
		swtTabShowOrHideAll.setChecked(true);
		// isChecked is not used; every switch change calls the adapter's toggle. The observer is
		// added after setChecked(true), so that initial state does not trigger it.
		swtTabShowOrHideAll.addSwitchObserver((switchView, isChecked) -> {
			if (tabAdapter != null)
				tabAdapter.toggleShowOrHideAllTab();
		});

		final AppCompatImageView imgTabSettings = sView.findViewById(R.id.imgTabSettings);
		imgTabSettings.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_cog));
		imgTabSettings.setOnClickListener(view -> {
			// The flag must be set before dismiss(), because the dismiss listener reads it to skip
			// the layer reload while the options screen is opening.
			tabSettingsOpened = true;
			tabSheet.dismiss();
			final Intent intent = new Intent(Activity_Main.this, Activity_Options.class);
			intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 9);
			startActivity(intent);
		});

		final AppCompatImageView imgTabRemoveAll = sView.findViewById(R.id.imgTabRemoveAll);
		imgTabRemoveAll.setImageDrawable(removeAllIcon);
		imgTabRemoveAll.setOnClickListener(view -> {
			tabSheet.dismiss();
			confirmRemoveTabs();
		});

		tabSheet = new BottomSheetDialog(this);
		tabSheet.setContentView(sView);
		tabSheet.setCanceledOnTouchOutside(true);
		tabSheet.setOnShowListener(dialogInterface -> {
			// Posted to the list so it runs after this method has set the adapter. The flag is
			// cleared on every show so that an earlier trip to the options screen does not keep
			// suppressing the reload on dismiss.
			tabDragList.post(() -> {
				tabSettingsOpened = false;
				tabAdapter.initTabItems(mapView.getMapManager().getLayerHelper().loadTabLayers());
				// With no TAB items the sheet closes itself and opens the options screen at tab
				// index 9 instead. That dismiss runs with the flag cleared, so a pending
				// refreshImportLayer7 still reloads layers.
				if (tabAdapter.getItemCount() == 0) {
					tabSheet.dismiss();
					final Intent intent = new Intent(Activity_Main.this, Activity_Options.class);
					intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 9);
					startActivity(intent);
				}
			});
		});
		tabSheet.setOnDismissListener(dialogInterface -> {
			// Layers are not reloaded here when the options screen was opened from this sheet
			if (AppPreferences.refreshImportLayer7 && !tabSettingsOpened)
				mapView.executeLayerInitTask(this);
		});

		// The parent exists only after setContentView, so this call has to follow it. The list
		// field below is read later by the show listener, not now.
		utils.expandBottomSheet(sView.getParent());

		tabDragList = sView.findViewById(R.id.lvTabLayers);
		tabDragList.setNestedScrollingEnabled(false);
		tabDragList.setCanDragHorizontally(false);
		tabDragList.setLayoutManager(new LinearLayoutManager(this));
		tabDragList.setCustomDragItem(new TabDragItem(this, R.layout.item_tab_layer, false));
		new SnapUtil().attachToRecyclerView(tabDragList.getRecyclerView());

		// Starts with an empty list; the show listener fills it from the map's layer config each
		// time the sheet opens.
		tabAdapter = new TabAdapter(new ArrayList<>(), R.layout.item_tab_layer, R.id.imgMove, false, false);
		tabAdapter.setActivity(this);
		tabAdapter.setMapView(mapView);
		tabAdapter.setBadgerTitle(utils.createBadge(this, imgTabTitle));
		tabAdapter.setTabAdapterListener(new TabAdapter.TabAdapterListener() {
			@Override
			public void onTabLayerBounds(MapBounds tabBounds, int padding, int decimalPlaces) {
				// The sheet is dismissed before zooming, so the map is uncovered when it moves.
				tabSheet.dismiss();
				utils.zoomToBounds(mapView, tabBounds, padding, decimalPlaces, Activity_Main.this);
			}

			@Override
			public void onTabLayerSearch(TabItem tabItem) {
				// The sheet closes even when no item is given; the search dialog opens only for a
				// non-null item.
				tabSheet.dismiss();
				if (tabItem != null)
					showLayerSearchDialog(tabItem);
			}

			@Override
			public void onTabLayerReprojection(TabItem tabItem) {
			}
		});
		tabDragList.setAdapter(tabAdapter, true);
	}

	private void showCoordinateDialog() {
		if (checkLicense()) {
			// The dialog and its listener are created once and reused on later calls.
			if (coordinateTransform == null) {
				coordinateTransform = new CoordinateTransform();
				coordinateTransform.setCoordinateTransformListener(coordinate -> {
					// activeMode -1 shows the free-limit dialog instead of moving the map.
					if (activeMode == -1) {
						GeoUtility.showFreeLimitDialog(this);
					} else {
						// Below zoom 18 the map zooms in to 18. At 18 or more it only pans,
						// keeping the user's closer zoom.
						if (mapView.getZoom() < 18f)
							mapView.getMapManager().moveToLatLngWithZoom(coordinate, 18f);
						else
							mapView.getMapManager().moveToLatLng(coordinate);
						// The popup is posted 2000 ms after the camera move starts, at the picked
						// coordinate converted to the map projection.
						mapView.postDelayed(() -> geocoderLayer.showPopup(
								mapView.getProjectionBase().fromLatLong(coordinate.getLat(), coordinate.getLng()),
								getString(R.string.geocoder_picker).toUpperCase(), coordinate.toFormatPopup()), 2000L);
					}
				});
			}
			coordinateTransform.show(getSupportFragmentManager(), CoordinateTransform.class.getSimpleName());
		}
	}

	/**
	 * Same pattern as the point task, with only the polyline layer set.
	 */
	private void runPolylineTask() {
		final VisibleLayerLoadTask loadTask = new VisibleLayerLoadTask();
		loadTask.createProgressDialog(this);
		loadTask.setListener(this);
		loadTask.setPolylineLayer(polylineLayer);
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

    // ---- from Activity_Main.11.java ----

    //svg - icon

    //view

    private FloatingActionButton gpsMainFab;

    //popup
    private FloatingActionButton segmentUndoButton;

    //layer
    private RecyclerView waypointRecyclerView;
    private RecyclerView tracklogRecyclerView;

    //location

    //Segment UI

    // zoom to all waypoints when the waypoint sheet closes
    private boolean zoomToWaypointsOnDismiss = false;
    // zoom to all tracklogs when the tracklog sheet closes
    private boolean zoomToTracklogsOnDismiss = false;
    // TMS sheet closed to open the options screen
    private boolean openingTmsOptions = false;

    /**
     * Builds the TMS layer sheet. It must run before the sheet is first shown, because the show
     * and dismiss handlers use dragListLayers and tmsAdapter, which are assigned at the end of
     * this method.
     */
    private void initTmsSheet() {
        final View view = View.inflate(this, R.layout.bs_file_tms, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(view.findViewById(R.id.txtBsTitle));

        //get view
        final AppCompatImageView imgTmsTitle = (AppCompatImageView) view.findViewById(R.id.imgTmsTitle);
        imgTmsTitle.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_wan));

        final AppCompatImageView imgTmsClose = (AppCompatImageView) view.findViewById(R.id.imgTmsClose);
        imgTmsClose.setImageDrawable(closeIcon);
        imgTmsClose.setOnClickListener(this);

        //Event
        final RMSwitch swTmsShowOrHideAll = (RMSwitch) view.findViewById(R.id.swtTmsShowOrHideAll);
        swTmsShowOrHideAll.setSwitchToggleCheckedDrawable(checkedIcon);
        swTmsShowOrHideAll.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
        // Checked before the observer is attached, so setting the start state does not fire
        // toggleShowOrHideAllTms.
        swTmsShowOrHideAll.setChecked(true);
        // The observer ignores isChecked and only flips every layer. The switch and the layers
        // stay in step only while each change passes through here.
        swTmsShowOrHideAll.addSwitchObserver((switchView, isChecked) -> {
            if (tmsAdapter != null) {
                tmsAdapter.toggleShowOrHideAllTms();
            }
        });

        final AppCompatImageView imgTmsSettings = (AppCompatImageView) view.findViewById(R.id.imgTmsSettings);
        imgTmsSettings.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_cog));
        imgTmsSettings.setOnClickListener(v -> {
            //click
            openingTmsOptions = true;
            tmsSheet.dismiss();
            final Intent intent = new Intent(this, Activity_Options.class);
            // Same tab index as the empty-list route in the show handler. Change both together.
            intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 11);
            startActivity(intent);
        });

        final AppCompatImageView imgTmsRemoveAll = (AppCompatImageView) view.findViewById(R.id.imgTmsRemoveAll);
        imgTmsRemoveAll.setImageDrawable(removeAllIcon);
        imgTmsRemoveAll.setOnClickListener(v -> {
            // The sheet closes first, so the confirmation dialog is not stacked on top of it.
            tmsSheet.dismiss();
            clearTmsConfirm();
        });

        // Created after the click lambdas that read tmsSheet. They read the field only when
        // clicked, so it is set by then.
        tmsSheet = new BottomSheetDialog(this);
        tmsSheet.setContentView(view);
        tmsSheet.setCanceledOnTouchOutside(true);
        tmsSheet.setOnShowListener(dialogInterface -> {
            // Posting defers the reload until the sheet is on screen. The list is rebuilt from the
            // current layer config on every show, so edits made in the options screen appear.
            dragListLayers.post(() -> {
                openingTmsOptions = false;

                tmsAdapter.initTmsItems(mapView.getMapManager().getLayerHelper().loadTmsLayers());
                // With no TMS layers there is nothing to list, so the sheet closes and the options
                // screen opens instead. openingTmsOptions is false at this point, so the dismiss
                // handler may still re-init the layers.
                if (tmsAdapter.getItemCount() == 0) {
                    tmsSheet.dismiss();

                    final Intent intent = new Intent(this, Activity_Options.class);
                    intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 11);
                    startActivity(intent);
                }
            });
        });
        tmsSheet.setOnDismissListener(dialog -> {
            // Layers are rebuilt only when TMS settings changed and the sheet was not closed to
            // open the options screen.
            if (AppPreferences.tmsLayerChanged && !openingTmsOptions) {
                mapView.executeLayerInitTask(this);
            }
        });

        //fix slide
        utils.expandBottomSheet(view.getParent());

        //Drag List
        dragListLayers = (DragListView) view.findViewById(R.id.lvTmsLayers);

        //Init
        dragListLayers.setNestedScrollingEnabled(false);
        // Vertical drag only, so items can be reordered but not swiped sideways.
        dragListLayers.setCanDragHorizontally(false);
        dragListLayers.setLayoutManager(new LinearLayoutManager(this));
        dragListLayers.setCustomDragItem(new TmsDragItem(this, R.layout.item_tms_layer, false));

        SnapUtil snapUtil = new SnapUtil();
        snapUtil.attachToRecyclerView(dragListLayers.getRecyclerView());

        //Init Adapter
        tmsAdapter = new TmsAdapter(new ArrayList<>(), R.layout.item_tms_layer, R.id.imgMove, false, false);
        tmsAdapter.setActivity(this);

        tmsAdapter.setBadgerTitle(utils.createBadge(this, imgTmsTitle));

        dragListLayers.setAdapter(tmsAdapter, true);
    }

    /**
     * Deletes every point after a confirm dialog. The popup and segment overlays are cleared
     * first, so none is left showing for a point that is about to go.
     */
    private void confirmDeleteAllPoints() {
        //Hide info
        popupLayer.clearElementPopup();
        segmentLayer.clearElementSegments();

        //Dialog
        final View dlgConfirmView = View.inflate(this, R.layout.item_dialog_confirm, null);
        final AppCompatCheckBox chkConfirm = (AppCompatCheckBox) dlgConfirmView.findViewById(R.id.chbConfirm);
        chkConfirm.setText(R.string.geo_delete_all_confirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(dlgConfirmView);

        new MsDialogCustom().MsBuilder(
                this,
                R.string.confirm_title,
                R.string.geo_delete_all_point,
                R.color.alert_warning, true, false,
                dlgConfirmView)
                .setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
            // Accept does nothing, and the dialog stays open, unless the confirm box is ticked.
            if (chkConfirm.isChecked()) {
                dialog.dismiss();

                // Database rows go first, then the map layer, then the map manager is told. The
                // map then matches what is stored.
                new ControlGeoPoint().removeAll();
                pointLayer.removeAllPoint();
                mapView.getMapManager().removePointLabelLayers();
                // Toast duration 1 is Toast.LENGTH_LONG.
                Toasty.success(this, getString(R.string.geo_msg_delete_all_point), 1).show();
            }
            return null;
        }).show();
    }

    /**
     * Reloads only the visible tracklogs into tracklogLayer. THREAD_POOL_EXECUTOR lets it run
     * alongside other AsyncTasks instead of queuing behind them on the serial default.
     */
    private void loadVisibleTracklogs() {
        VisibleLayerLoadTask task = new VisibleLayerLoadTask();
        task.createProgressDialog(this);
        task.setListener(this);
        task.setTracklogLayer(tracklogLayer);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Builds the tracklog list sheet. Its list is reloaded each time the sheet is shown.
     */
    private void initTracklogSheet() {
        final View view = View.inflate(this, R.layout.bs_list_tracklog, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(view.findViewById(R.id.txtBsTitle));

        //get view
        final AppCompatImageView imgTracklogTitle = (AppCompatImageView) view.findViewById(R.id.imgTracklogTitle);
        imgTracklogTitle.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_run_fast));
        tracklogBadge = utils.createBadge(this, imgTracklogTitle);

        final AppCompatImageView imgTracklogClose = (AppCompatImageView) view.findViewById(R.id.imgTracklogClose);
        imgTracklogClose.setImageDrawable(closeIcon);
        imgTracklogClose.setOnClickListener(this);

        //Event
        final RMSwitch swTracklogShowOrHideAll = (RMSwitch) view.findViewById(R.id.swtTracklogShowOrHideAll);
        swTracklogShowOrHideAll.setSwitchToggleCheckedDrawable(checkedIcon);
        swTracklogShowOrHideAll.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
        swTracklogShowOrHideAll.setChecked(true);
        swTracklogShowOrHideAll.addSwitchObserver((switchView, isChecked) -> {
            TracklogAdapter adapter = tracklogAdapter;
            if (adapter != null) {
                adapter.toggleShowOrHideAllTracklog();
            }
        });

        final AppCompatImageView imgTracklogExtentAll = (AppCompatImageView) view.findViewById(R.id.imgTracklogExtentAll);
        imgTracklogExtentAll.setImageDrawable(extentAllIcon);
        imgTracklogExtentAll.setOnClickListener(v -> {
            // Setting the flag and then dismissing makes the zoom happen in the dismiss handler,
            // after the sheet is gone.
            zoomToTracklogsOnDismiss = true;
            tracklogSheet.dismiss();
        });

        final AppCompatImageView imgTracklogDeleteAll = (AppCompatImageView) view.findViewById(R.id.imgTracklogDeleteAll);
        imgTracklogDeleteAll.setImageDrawable(removeAllIcon);
        imgTracklogDeleteAll.setOnClickListener(v -> {
            // The sheet closes before the confirm dialog opens.
            tracklogSheet.dismiss();
            confirmDeleteTracklogs();
        });

        tracklogRecycler = tracklogRecyclerView = (RecyclerView) view.findViewById(R.id.lvTracklogLayers);
        tracklogRecyclerView.setNestedScrollingEnabled(true);
        tracklogRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        utils.setupRecyclerScroll(tracklogRecyclerView, true, (RecyclerFastScroller) view.findViewById(R.id.fastScroller));

        measureSheet = tracklogSheet = new BottomSheetDialog(this);
        tracklogSheet.setContentView(view);
        tracklogSheet.setCanceledOnTouchOutside(true);
        // Reloads the tracklog list every time the sheet opens.
        tracklogSheet.setOnShowListener(dialogInterface -> mapView.executeTracklogLoadTask(this));
        tracklogSheet.setOnDismissListener(dialog -> {
            // A visibility change takes priority. The visible tracklogs are reloaded and the zoom
            // request is not handled on this dismiss.
            if (AppPreferences.flagDataChanged) {
                AppPreferences.flagDataChanged = false;
                loadVisibleTracklogs();
            } else if (zoomToTracklogsOnDismiss) {
                zoomToTracklogsOnDismiss = false;
                LocalVectorDataSource tracklogDataSource = tracklogLayer.getTracklogDataSource();
                // getAll() returns a vector whose size() is a long. An empty source means every
                // tracklog is hidden, so an info toast is shown instead of zooming to an empty
                // extent.
                if (tracklogDataSource.getAll().size() > 0L) {
                    mapView.getMapManager().zoomToBounds(tracklogDataSource.getDataExtent());
                } else {
                    Toasty.info(this, getString(R.string.tracklog_is_hide_all_object), 1).show();
                }
            }
        });

        //fix slide
        utils.expandBottomSheet(view.getParent());
    }

    /**
     * Deletes every polygon after a confirm dialog, in the same order as confirmDeleteAllPoints:
     * overlays, database, layer, map manager.
     */
    private void confirmDeleteAllPolygons() {
        //Hide info
        popupLayer.clearElementPopup();
        segmentLayer.clearElementSegments();

        //Dialog
        final View dlgConfirmView = View.inflate(this, R.layout.item_dialog_confirm, null);
        final AppCompatCheckBox chkConfirm = (AppCompatCheckBox) dlgConfirmView.findViewById(R.id.chbConfirm);
        chkConfirm.setText(R.string.geo_delete_all_confirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(dlgConfirmView);

        new MsDialogCustom().MsBuilder(
                this,
                R.string.confirm_title,
                R.string.geo_delete_all_polygon,
                R.color.alert_warning, true, false,
                dlgConfirmView)
                .setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
            // Without the ticked box, Accept leaves the dialog open and deletes nothing.
            if (chkConfirm.isChecked()) {
                dialog.dismiss();

                new ControlGeoPolygon().removeAll();
                polygonLayer.removeAllPolygon();
                mapView.getMapManager().removePolygonLabelLayers();
                Toasty.success(this, getString(R.string.geo_msg_delete_all_polygon), 1).show();
            }
            return null;
        }).show();
    }

    /**
     * Same as loadVisibleTracklogs but for waypointLayer, also run on the thread pool.
     */
    private void reloadWaypointLayer() {
        VisibleLayerLoadTask task = new VisibleLayerLoadTask();
        task.createProgressDialog(this);
        task.setListener(this);
        task.setWaypointLayer(waypointLayer);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Builds the waypoint list sheet. Its list is reloaded each time the sheet is shown.
     */
    private void initDataSheet() {
        final View view = View.inflate(this, R.layout.bs_list_waypoint, null);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(view.findViewById(R.id.txtBsTitle));

        //get view
        final AppCompatImageView imgWaypointTitle = (AppCompatImageView) view.findViewById(R.id.imgWaypointTitle);
        imgWaypointTitle.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon2.cmd_flag_variant));
        waypointBadge = utils.createBadge(this, imgWaypointTitle);

        final AppCompatImageView imgWaypointClose = (AppCompatImageView) view.findViewById(R.id.imgWaypointClose);
        imgWaypointClose.setImageDrawable(closeIcon);
        imgWaypointClose.setOnClickListener(this);

        //Event
        final RMSwitch swWaypointShowOrHideAll = (RMSwitch) view.findViewById(R.id.swtWaypointShowOrHideAll);
        swWaypointShowOrHideAll.setSwitchToggleCheckedDrawable(checkedIcon);
        swWaypointShowOrHideAll.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
        swWaypointShowOrHideAll.setChecked(true);
        // Like the TMS switch, this flips every waypoint and does not read isChecked.
        swWaypointShowOrHideAll.addSwitchObserver((switchView, isChecked) -> {
            WaypointAdapter adapter = waypointAdapter;
            if (adapter != null) {
                adapter.toggleShowOrHideAllWaypoint();
            }
        });

        final AppCompatImageView imgWaypointExtentAll = (AppCompatImageView) view.findViewById(R.id.imgWaypointExtentAll);
        imgWaypointExtentAll.setImageDrawable(extentAllIcon);
        imgWaypointExtentAll.setOnClickListener(v -> {
            // The zoom is deferred to the dismiss handler, so it runs once the sheet has closed.
            zoomToWaypointsOnDismiss = true;
            waypointSheet.dismiss();
        });

        final AppCompatImageView imgWaypointDeleteAll = (AppCompatImageView) view.findViewById(R.id.imgWaypointDeleteAll);
        imgWaypointDeleteAll.setImageDrawable(removeAllIcon);
        imgWaypointDeleteAll.setOnClickListener(v -> {
            waypointSheet.dismiss();
            confirmDeleteWaypoints();
        });

        recyclerView = waypointRecyclerView = (RecyclerView) view.findViewById(R.id.lvWaypointLayers);
        waypointRecyclerView.setNestedScrollingEnabled(true);
        waypointRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        utils.setupRecyclerScroll(waypointRecyclerView, true, (RecyclerFastScroller) view.findViewById(R.id.fastScroller));

        exportDialog = waypointSheet = new BottomSheetDialog(this);
        waypointSheet.setContentView(view);
        waypointSheet.setCanceledOnTouchOutside(true);
        // Reloads the waypoint list every time the sheet opens.
        waypointSheet.setOnShowListener(dialogInterface -> mapView.executeWaypointLoadTask(this));
        waypointSheet.setOnDismissListener(dialog -> {
            // When visibility changed, only the reload runs on this dismiss. The zoom branch is
            // skipped.
            if (AppPreferences.reloadWaypoint) {
                AppPreferences.reloadWaypoint = false;
                reloadWaypointLayer();
            } else if (zoomToWaypointsOnDismiss) {
                zoomToWaypointsOnDismiss = false;
                LocalVectorDataSource waypointDataSource = waypointLayer.getWaypointDataSource();
                // Zero waypoints in the source means all are hidden. An info toast replaces the
                // zoom.
                if (waypointDataSource.getAll().size() > 0L) {
                    mapView.getMapManager().zoomToBounds(waypointDataSource.getDataExtent());
                } else {
                    Toasty.info(this, getString(R.string.waypoint_is_hide_all_object), 1).show();
                }
            }
        });

        //fix slide
        utils.expandBottomSheet(view.getParent());
    }

    /**
     * Deletes every polyline after a confirm dialog: overlays, database, layer, then the map
     * manager.
     */
    private void confirmDeleteAllPolylines() {
        //Hide info
        popupLayer.clearElementPopup();
        segmentLayer.clearElementSegments();

        //Dialog
        final View dlgConfirmView = View.inflate(this, R.layout.item_dialog_confirm, null);
        final AppCompatCheckBox chkConfirm = (AppCompatCheckBox) dlgConfirmView.findViewById(R.id.chbConfirm);
        chkConfirm.setText(R.string.geo_delete_all_confirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(dlgConfirmView);

        new MsDialogCustom().MsBuilder(
                this,
                R.string.confirm_title,
                R.string.geo_delete_all_polyline,
                R.color.alert_warning, true, false,
                dlgConfirmView)
                .setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
            // The checkbox must be ticked. Otherwise the dialog stays open and nothing is removed.
            if (chkConfirm.isChecked()) {
                dialog.dismiss();

                new ControlGeoPolyline().removeAll();
                polylineLayer.removeAllPolyline();
                mapView.getMapManager().removePolylineLabelLayers();
                Toasty.success(this, getString(R.string.geo_msg_delete_all_polyline), 1).show();
            }
            return null;
        }).show();
    }

    /**
     * Removes all DGN items from the adapter after confirmation. No database call is made here.
     */
    private void confirmRemoveAllDgn() {
        //Hide info
        popupLayer.clearElementPopup();
        segmentLayer.clearElementSegments();

        //Dialog
        final View dlgConfirmView = View.inflate(this, R.layout.item_dialog_confirm, null);
        final AppCompatCheckBox chkConfirm = (AppCompatCheckBox) dlgConfirmView.findViewById(R.id.chbConfirm);
        chkConfirm.setText(R.string.geo_remove_all_confirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(dlgConfirmView);

        new MsDialogCustom().MsBuilder(
                this,
                R.string.confirm_title,
                R.string.geo_remove_all_dgn,
                R.color.alert_warning, true, false,
                dlgConfirmView)
                .setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
            if (chkConfirm.isChecked()) {
                dialog.dismiss();

                dgnAdapter.removeAllDgnItems();
                // The map layers are rebuilt only when the DGN layers changed.
                if (AppPreferences.refreshImportLayer5) {
                    mapView.executeLayerInitTask(this);
                }
            }
            return null;
        }).show();
    }

    // ---- from Activity_Main.12.java ----
    private BottomSheetDialog dataMenuSheet;
    private FloatingActionButton addFab;
    private FloatingActionButton menuFab;
    private BottomSheetDialog mainMenuSheet;
    private BottomSheetDialog layerMenuSheet;
    private BottomSheetDialog toolMenuSheet;
    private BottomSheetDialog fileMenuSheet;
    private BottomSheetDialog shareMenuSheet;
    private BottomSheetDialog infoMenuSheet;
    // Set while the WMS sheet is closed to open the options screen, so the layers are not re-initialised
    private boolean openingWmsOptions = false;

    /**
     * Asks for a ticked confirmation before removing every DXF item. Any open popup and segment
     * overlay are cleared first, so none is left pointing at removed data.
     */
    private void confirmRemoveDxf() {
        popupLayer.clearElementPopup();
        segmentLayer.clearElementSegments();
        View view = View.inflate(this, R.layout.item_dialog_confirm, null);
        AppCompatCheckBox confirmCheckBox = view.findViewById(R.id.chbConfirm);
        confirmCheckBox.setText(R.string.geo_remove_all_confirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        new MsDialogCustom().MsBuilder(this, R.string.confirm_title, R.string.geo_remove_all_dxf, R.color.alert_warning, true, false, view).setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
            // The dialog closes and the data is removed only when the confirmation box is ticked;
            // otherwise accept leaves the dialog open.
            if (confirmCheckBox.isChecked()) {
                dialog.dismiss();
                dxfAdapter.removeAllDxfItems();
                // The layers are rebuilt only when the DXF layers changed.
                if (AppPreferences.refreshImportLayer4) {
                    mapView.executeLayerInitTask(Activity_Main.this);
                }
            }
            return null;
        }).show();
    }

    /**
     * Deletes every tracklog from the database, then from the map layer, then refreshes that
     * layer. The database goes first, so the success toast follows the stored delete.
     */
    private void confirmDeleteTracklogs() {
        popupLayer.clearElementPopup();
        segmentLayer.clearElementSegments();
        View view = View.inflate(this, R.layout.item_dialog_confirm, null);
        AppCompatCheckBox confirmCheckBox = view.findViewById(R.id.chbConfirm);
        confirmCheckBox.setText(R.string.geo_delete_all_confirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        new MsDialogCustom().MsBuilder(this, R.string.confirm_title, R.string.geo_delete_all_tracklog, R.color.alert_warning, true, false, view).setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
            if (confirmCheckBox.isChecked()) {
                dialog.dismiss();
                new ControlGeoTracklog().removeAll();
                tracklogLayer.removeAllTracklog();
                mapView.getMapManager().removeTracklogLabelLayers();
                Toasty.success(Activity_Main.this, getString(R.string.geo_msg_delete_all_tracklog), Toast.LENGTH_LONG).show();
            }
            return null;
        }).show();
    }

    /**
     * Same sequence as confirmDeleteTracklogs, applied to waypoints.
     */
    private void confirmDeleteWaypoints() {
        popupLayer.clearElementPopup();
        segmentLayer.clearElementSegments();
        View view = View.inflate(this, R.layout.item_dialog_confirm, null);
        AppCompatCheckBox confirmCheckBox = view.findViewById(R.id.chbConfirm);
        confirmCheckBox.setText(R.string.geo_delete_all_confirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        new MsDialogCustom().MsBuilder(this, R.string.confirm_title, R.string.geo_delete_all_waypoint, R.color.alert_warning, true, false, view).setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
            if (confirmCheckBox.isChecked()) {
                dialog.dismiss();
                new ControlGeoWaypoint().removeAll();
                waypointLayer.removeAllWaypoint();
                mapView.getMapManager().removeWaypointLabelLayers();
                Toasty.success(Activity_Main.this, getString(R.string.geo_msg_delete_all_waypoint), Toast.LENGTH_LONG).show();
            }
            return null;
        }).show();
    }

    /**
     * Same confirmation flow as confirmRemoveDxf, for GeoJSON items and the GeoJSON change
     * flag.
     */
    private void confirmRemoveGeojson() {
        popupLayer.clearElementPopup();
        segmentLayer.clearElementSegments();
        View view = View.inflate(this, R.layout.item_dialog_confirm, null);
        AppCompatCheckBox confirmCheckBox = view.findViewById(R.id.chbConfirm);
        confirmCheckBox.setText(R.string.geo_remove_all_confirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        new MsDialogCustom().MsBuilder(this, R.string.confirm_title, R.string.geo_remove_all_geojson, R.color.alert_warning, true, false, view).setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
            if (confirmCheckBox.isChecked()) {
                dialog.dismiss();
                geojsonAdapter.removeAllGeojsonItems();
                if (AppPreferences.refreshImportLayer1) {
                    mapView.executeLayerInitTask(Activity_Main.this);
                }
            }
            return null;
        }).show();
    }

    /**
     * Same confirmation flow as confirmRemoveDxf, for GPX items and the GPX change flag.
     */
    private void confirmRemoveGpx() {
        popupLayer.clearElementPopup();
        segmentLayer.clearElementSegments();
        View view = View.inflate(this, R.layout.item_dialog_confirm, null);
        AppCompatCheckBox confirmCheckBox = view.findViewById(R.id.chbConfirm);
        confirmCheckBox.setText(R.string.geo_remove_all_confirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        new MsDialogCustom().MsBuilder(this, R.string.confirm_title, R.string.geo_remove_all_gpx, R.color.alert_warning, true, false, view).setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
            if (confirmCheckBox.isChecked()) {
                dialog.dismiss();
                gpxAdapter.removeAllGpxItems();
                if (AppPreferences.refreshImportLayer3) {
                    mapView.executeLayerInitTask(Activity_Main.this);
                }
            }
            return null;
        }).show();
    }

    /**
     * Same confirmation flow as confirmRemoveDxf, for GTP items and the GTP change flag.
     */
    private void confirmRemoveGtp() {
        popupLayer.clearElementPopup();
        segmentLayer.clearElementSegments();
        View view = View.inflate(this, R.layout.item_dialog_confirm, null);
        AppCompatCheckBox confirmCheckBox = view.findViewById(R.id.chbConfirm);
        confirmCheckBox.setText(R.string.geo_remove_all_confirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        new MsDialogCustom().MsBuilder(this, R.string.confirm_title, R.string.geo_remove_all_gtp, R.color.alert_warning, true, false, view).setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
            if (confirmCheckBox.isChecked()) {
                dialog.dismiss();
                gtpAdapter.removeAllGtpItems();
                if (AppPreferences.refreshImportLayer8) {
                    mapView.executeLayerInitTask(Activity_Main.this);
                }
            }
            return null;
        }).show();
    }

    /**
     * Same confirmation flow as confirmRemoveDxf, for KML items and the KML change flag.
     */
    private void confirmRemoveKml() {
        popupLayer.clearElementPopup();
        segmentLayer.clearElementSegments();
        View view = View.inflate(this, R.layout.item_dialog_confirm, null);
        AppCompatCheckBox confirmCheckBox = view.findViewById(R.id.chbConfirm);
        confirmCheckBox.setText(R.string.geo_remove_all_confirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        new MsDialogCustom().MsBuilder(this, R.string.confirm_title, R.string.geo_remove_all_kml, R.color.alert_warning, true, false, view).setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
            if (confirmCheckBox.isChecked()) {
                dialog.dismiss();
                kmlAdapter.removeAllKmlItems();
                if (AppPreferences.refreshImportLayer2) {
                    mapView.executeLayerInitTask(Activity_Main.this);
                }
            }
            return null;
        }).show();
    }

    // Element types: 1 tracklog, 2 waypoint, 3 point, 4 polyline, 5 polygon
    private void confirmDeleteElement(final long elementType, final long elementId) {
        View view = View.inflate(this, R.layout.item_dialog_confirm, null);
        AppCompatCheckBox confirmCheckBox = view.findViewById(R.id.chbConfirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        // Built once before the type check. A type other than 1 to 5 gets no positive action and
        // is never shown.
        MaterialStyledDialog.Builder builder = new MsDialogCustom().MsBuilder(this, R.string.confirm_title, R.string.gs_dialog_delete_desc, R.color.alert_warning, true, false, view).setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept);
        if (elementType == 3L) {
            confirmCheckBox.setText(R.string.gs_confirm_delete_point);
            builder.onPositive(dialog -> {
                // While the box is unchecked the accept button does nothing and the dialog stays
                // open.
                if (confirmCheckBox.isChecked()) {
                    if (new ControlGeoPoint().remove(elementId)) {
                        runPointTask();
                    } else {
                        // A failed delete still closes the dialog, and the layer is not reloaded.
                        Toasty.error(this, getString(R.string.gs_msg_delete_error), Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                }
                return null;
            }).show();
        } else if (elementType == 4L) {
            confirmCheckBox.setText(R.string.gs_confirm_delete_polyline);
            builder.onPositive(dialog -> {
                if (confirmCheckBox.isChecked()) {
                    if (new ControlGeoPolyline().remove(elementId)) {
                        runPolylineTask();
                    } else {
                        Toasty.error(this, getString(R.string.gs_msg_delete_error), Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                }
                return null;
            }).show();
        } else if (elementType == 5L) {
            confirmCheckBox.setText(R.string.gs_confirm_delete_polygon);
            builder.onPositive(dialog -> {
                if (confirmCheckBox.isChecked()) {
                    if (new ControlGeoPolygon().remove(elementId)) {
                        runPolygonTask();
                    } else {
                        Toasty.error(this, getString(R.string.gs_msg_delete_error), Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                }
                return null;
            }).show();
        } else if (elementType == 1L) {
            confirmCheckBox.setText(R.string.gs_confirm_delete_tracklog);
            builder.onPositive(dialog -> {
                if (confirmCheckBox.isChecked()) {
                    if (new ControlGeoTracklog().remove(elementId)) {
                        loadVisibleTracklogs();
                    } else {
                        Toasty.error(this, getString(R.string.gs_msg_delete_error), Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                }
                return null;
            }).show();
        } else if (elementType == 2L) {
            confirmCheckBox.setText(R.string.gs_confirm_delete_waypoint);
            builder.onPositive(dialog -> {
                if (confirmCheckBox.isChecked()) {
                    if (new ControlGeoWaypoint().remove(elementId)) {
                        reloadWaypointLayer();
                    } else {
                        Toasty.error(this, getString(R.string.gs_msg_delete_error), Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                }
                return null;
            }).show();
        }
    }

    /**
     * The dialog closes before the element is selected, so the map moves with no dialog over it.
     */
    private void confirmEditGeometry(final long elementType, final long elementId) {
        new MsDialogCustom().MsBuilder(this, R.string.alert_title, R.string.gs_dialog_edit_geometry_warning, R.color.alert_warning).setNegativeText(R.string.btn_cancel).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
            dialog.dismiss();
            selectElementById(elementType, elementId);
            return null;
        }).show();
    }

    private void showWmsSheet() {
        View view = View.inflate(this, R.layout.bs_file_wms, null);
        this.utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        this.utils.getFontsUtil().applyTypefaceRobotoCondensedBold(view.findViewById(R.id.txtBsTitle));
        AppCompatImageView icon = view.findViewById(R.id.imgWmsTitle);
        icon.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_wan));
        AppCompatImageView close = view.findViewById(R.id.imgWmsClose);
        close.setImageDrawable(closeIcon);
        close.setOnClickListener(Activity_Main.this);
        RMSwitch swtAll = view.findViewById(R.id.swtWmsShowOrHideAll);
        swtAll.setSwitchToggleCheckedDrawable(checkedIcon);
        swtAll.setSwitchToggleNotCheckedDrawable(eyeOffIcon);
        // Set before the observer is added, so the initial state does not call
        // toggleShowOrHideAllWms.
        swtAll.setChecked(true);
        // Toggles every WMS item whatever isChecked is, so the switch and the items stay in step
        // only if each change goes through here. The null check covers a callback that arrives
        // before the adapter is created further down.
        swtAll.addSwitchObserver((switchView, isChecked) -> {
            if (wmsAdapter != null) {
                wmsAdapter.toggleShowOrHideAllWms();
            }
        });
        AppCompatImageView imgSettings = view.findViewById(R.id.imgWmsSettings);
        imgSettings.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_cog));
        imgSettings.setOnClickListener(v -> {
            // Must be set before dismiss() so the dismiss listener sees it and skips the layer
            // rebuild while the options screen is being opened.
            openingWmsOptions = true;
            wmsSheet.dismiss();
            Intent intent = new Intent(Activity_Main.this, Activity_Options.class);
            // Same tab index as the empty-list path in the show listener, so both routes open the
            // same options tab.
            intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 12);
            startActivity(intent);
        });
        AppCompatImageView imgRemove = view.findViewById(R.id.imgWmsRemoveAll);
        imgRemove.setImageDrawable(removeAllIcon);
        imgRemove.setOnClickListener(v -> {
            // Dismissing first lets the dismiss listener rebuild the WMS layers when they are
            // shown.
            wmsSheet.dismiss();
            Activity_Main.this.clearWmsConfirm();
        });
        SwitchCompat swtAllowWmsTool = view.findViewById(R.id.swtAllowGetInfoWms);
        // The change listener is attached after setChecked, so building the sheet never writes
        // allowWmsInfo; only a user toggle does.
        swtAllowWmsTool.setChecked(false);
        swtAllowWmsTool.setOnCheckedChangeListener((buttonView, isChecked) -> {
            allowWmsInfo = isChecked;
        });
        exifSheet = wmsSheet = new BottomSheetDialog(this);
        wmsSheet.setContentView(view);
        wmsSheet.setCanceledOnTouchOutside(true);
        // Posted to the list's queue so it runs after the sheet is on screen and dragListLines,
        // assigned further down in this method, is laid out. Clearing openingWmsOptions here means
        // a later dismiss rebuilds the WMS layers again. With no WMS items the sheet closes and
        // the options screen opens instead of showing an empty list.
        wmsSheet.setOnShowListener(dialog -> dragListLines.post(() -> {
            openingWmsOptions = false;
            wmsAdapter.initWmsItems(mapView.getMapManager().getLayerHelper().loadWmsLayers());
            if (wmsAdapter.getItemCount() == 0) {
                wmsSheet.dismiss();
                Intent intent = new Intent(Activity_Main.this, Activity_Options.class);
                intent.putExtra("KEY_OPTIONS_INIT_TAB_INDEX", 12);
                startActivity(intent);
            }
        }));
        // Rebuilds the map layers on a close after a WMS change, except when the close
        // was caused by the settings button.
        wmsSheet.setOnDismissListener(dialog -> {
            if (AppPreferences.wmsChanged && !openingWmsOptions) {
                mapView.executeLayerInitTask(Activity_Main.this);
            }
        });
        // Only valid after setContentView, because the inflated view has no parent before that.
        utils.expandBottomSheet(view.getParent());
        dragListLines = view.findViewById(R.id.lvWmsLayers);
        dragListLines.setNestedScrollingEnabled(false);
        dragListLines.setCanDragHorizontally(false);
        dragListLines.setLayoutManager(new LinearLayoutManager(this));
        dragListLines.setCustomDragItem(new WmsDragItem(Activity_Main.this, R.layout.item_wms_layer, false));
        SnapUtil snap = new SnapUtil();
        snap.attachToRecyclerView(dragListLines.getRecyclerView());
        // Starts empty; the items are loaded in the show listener each time the sheet opens.
        wmsAdapter = new WmsAdapter(new ArrayList<>(), R.layout.item_wms_layer, R.id.imgMove, false, false);
        wmsAdapter.setActivity(Activity_Main.this);
        wmsAdapter.setBadgerTitle(utils.createBadge(Activity_Main.this, icon));
        dragListLines.setAdapter(wmsAdapter, true);
    }

    /**
     * Puts a copy of a point, polyline or polygon into the editable layer and moves the map to it.
     * Any popup, geocoder popup or segment overlay is cleared first. Types 1 and 2 and unknown
     * types only clear the overlays. If no element has the id, nothing is edited and the map stays
     * where it is.
     */
    private void selectElementById(final long elementType, final long elementId) {
        VectorElement element;
        if (popupLayer.isShowing()) {
            popupLayer.clearElementPopup();
        }
        if (geocoderLayer.isShowing()) {
            geocoderLayer.clearElementPopup();
        }
        if (segmentLayer.isShowing()) {
            segmentLayer.clearElementSegments();
        }
        if (elementType == 3L) {
            element = pointLayer.findAndClonePointById(elementId);
            if (element != null) {
                editableLayer.setElement(element);
                // The cast relies on the point layer returning a Marker. A point has no extent, so
                // the map zooms to a fixed level of 20.
                mapView.getMapManager().moveToMarkerWithZoom((Marker) element, 20.0f);
            }
        } else if (elementType == 4L) {
            element = polylineLayer.findAndClonePolylineById(elementId);
            if (element != null) {
                editableLayer.setElement(element);
                // Lines and polygons are framed by their bounds, so the whole shape is in view.
                mapView.getMapManager().zoomToBounds(element.getBounds());
            }
        } else if (elementType == 5L) {
            element = polygonLayer.findAndClonePolygonById(elementId);
            if (element != null) {
                editableLayer.setElement(element);
                mapView.getMapManager().zoomToBounds(element.getBounds());
            }
        }
    }

    /**
     * Shows the edit panel in place of the drawer and locks the slide menu, so it cannot be opened
     * while editing. Like the other panel methods, it posts to drawerPanel so the change runs on
     * the UI thread after pending layout.
     */
    private void showFirstPanel() {
        drawerPanel.post(() -> {
            editPanel.setVisibility(View.VISIBLE);
            drawerPanel.setVisibility(View.GONE);
            slideMenu.setAllowTogging(false);
        });
    }

    /**
     * Posts only when the drawer is hidden. It does not hide the edit or measure panels.
     */
    private void showMainPanel() {
        if (drawerPanel.getVisibility() != View.VISIBLE) {
            drawerPanel.post(() -> {
                drawerPanel.setVisibility(View.VISIBLE);
                slideMenu.setAllowTogging(true);
            });
        }
    }

    /**
     * Same as showFirstPanel, but shows the measure panel.
     */
    private void showSecondPanel() {
        drawerPanel.post(() -> {
            measurePanel.setVisibility(View.VISIBLE);
            drawerPanel.setVisibility(View.GONE);
            slideMenu.setAllowTogging(false);
        });
    }

    /**
     * The slide menu is unlocked exactly when the drawer is visible. Hiding the drawer also gives
     * a short vibration; showing it does not.
     */
    private void togglePanel() {
        drawerPanel.post(() -> {
            if (drawerPanel.getVisibility() == View.VISIBLE) {
                drawerPanel.setVisibility(View.GONE);
                slideMenu.setAllowTogging(false);
                utils.vibrate(Activity_Main.this, 50);
            } else {
                drawerPanel.setVisibility(View.VISIBLE);
                slideMenu.setAllowTogging(true);
            }
        });
    }

    // ---- from Activity_Main.13.java ----

    private VectorClickListener elementListener;

    private AppCompatImageView trackingIndicator;

    private BottomSheetDialog mapLayerDetailSheet;

    private View loadingView;

    private void toggleTracklog() {
        if(!checkLicense())return;
        // In mode -1, once any tracklog record exists, the free-limit dialog is shown instead of
        // either prompt. This applies even while the service is running, so in that mode the stop
        // prompt is not reachable from here.
        if(activeMode == -1 && (new ControlGeoTracklog().countAllRecords() > 0)){GeoUtility.showFreeLimitDialog(this);return;}

        // The running service, not a flag, decides whether the stop or the start prompt is shown.
        if (utils.isServiceRunning(Activity_Main.this, Service_Tracklog.class)) {
            MsDialogCustom dialog = new MsDialogCustom();
            dialog.MsBuilder(this, R.string.alert_title, R.string.tracklog_dialog_stop, R.color.alert_warning)
                    .setNegativeText(R.string.btn_cancel)
                    .setPositiveText(R.string.btn_accept)
                    .onPositive(dialog1 -> {
                        dialog1.dismiss();
                        stopTracklog();
                        return null;
                    })
                    .show();
        } else {
            // Only the start prompt offers the settings shortcut, so settings can be changed
            // before tracking begins.
            MsDialogCustom dialog = new MsDialogCustom();
            dialog.MsBuilder(this, R.string.alert_title, R.string.tracklog_dialog_start, R.color.alert_warning)
                    .setNegativeText(R.string.btn_cancel)
                    .setPositiveText(R.string.btn_accept)
                    .onPositive(dialog1 -> {
                        dialog1.dismiss();
                        startTracklog();
                        return null;
                    })
                    .setNeutralText(R.string.btn_setting)
                    .onNeutral(dialog1 -> {
                        dialog1.dismiss();
                        openAppSettings();
                        return null;
                    })
                    .show();
        }
    }

    private void setupFabs(){
        locationFab = this.findViewById(R.id.fabLocation);
        // The location button starts disabled and not spinning; this method does nothing to enable
        // it.
        locationFab.setEnabledFab(false);
        locationFab.setIndeterminateFab(false);
        locationFab.setImageDrawableFab(crosshairsIcon);
        locationFab.setOnClickListenerFab(view -> {
            if(mapView.isHideLocation()){
                mapView.setHideLocation(false);
                // The location layer is made visible only once a focus location exists; before the
                // first fix it stays hidden even though hiding is turned off.
                if(locationLayer.getFocusLocation() != null)
                    locationLayer.setVisible(true);
            }
            // The view recenters only when a position is known and shown. It moves to zoom 18, and
            // the second arguments are the animation durations.
            if(locationLayer.isVisible() && locationLayer.getFocusLocation() != null){
                mapView.setFocusPos(locationLayer.getFocusLocation(), 1.2f);
                mapView.setZoom(18, 2.2f);
            }
        });

        zoomInFab = this.findViewById(R.id.fabZoomIn);
        zoomInFab.setImageDrawable(iconDrawables.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_magnify_plus_outline, 21));
        zoomInFab.setOnClickListener(v -> mapView.getMapManager().zoomIn());

        zoomOutFab = this.findViewById(R.id.fabZoomOut);
        zoomOutFab.setImageDrawable(iconDrawables.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_magnify_minus_outline, 21));
        zoomOutFab.setOnClickListener(v -> mapView.getMapManager().zoomOut());

        expandedMenuView = this.findViewById(R.id.fabMenusBackground);
        // The listener is registered before fabMenu is assigned below, hence the null check.
        // Tapping the dimmed background only closes the menu when it is open.
        expandedMenuView.setOnClickListener(v -> {
            if(fabMenu != null && fabMenu.isOpened())
                fabMenu.close(true);
        });

        fabMenu = this.findViewById(R.id.fabMenus);
        fabMenu.setOnMenuToggleListener(this);
        fabMenu.getMenuIconView().setImageDrawable(iconDrawables.IcSizeDpWhite(CommunityMaterial.Icon3.cmd_plus, 12));

        FloatingActionButton measureFabItem = new FloatingActionButton(this);
        measureFabItem.setColorNormalResId(R.color.fab_location_bg);
        measureFabItem.setColorPressedResId(R.color.primary);
        measureFabItem.setColorRippleResId(R.color.yellow_500);
        measureFabItem.setButtonSize(FloatingActionButton.SIZE_NORMAL);
        measureFabItem.setLabelText(getString(R.string.fab_create_measure));
        measureFabItem.setImageDrawable(iconDrawables.IcSizeDpBlue(CommunityMaterial.Icon.cmd_android_studio, 18));
        // Each menu item closes the menu first, then acts only if the license check passes. A
        // failed check still closes the menu.
        measureFabItem.setOnClickListener(v -> {
            if(fabMenu.isOpened())
                fabMenu.close(true);
            if(checkLicense())
                measureDialog.show();
        });
        fabMenu.addMenuButton(measureFabItem);

        FloatingActionButton waypointFabItem = new FloatingActionButton(this);
        waypointFabItem.setColorNormalResId(R.color.fab_location_bg);
        waypointFabItem.setColorPressedResId(R.color.primary);
        waypointFabItem.setColorRippleResId(R.color.yellow_500);
        waypointFabItem.setButtonSize(FloatingActionButton.SIZE_NORMAL);
        waypointFabItem.setLabelText(getString(R.string.fab_create_waypoint));
        waypointFabItem.setImageResource(R.drawable.waypoint_plus);
        waypointFabItem.setOnClickListener(v -> {
            if(fabMenu.isOpened())
                fabMenu.close(true);
            if(checkLicense())
                waypointDialog.show();
        });
        fabMenu.addMenuButton(waypointFabItem);

        FloatingActionButton pointFabItem = new FloatingActionButton(this);
        pointFabItem.setColorNormalResId(R.color.fab_location_bg);
        pointFabItem.setColorPressedResId(R.color.primary);
        pointFabItem.setColorRippleResId(R.color.yellow_500);
        pointFabItem.setButtonSize(FloatingActionButton.SIZE_NORMAL);
        pointFabItem.setLabelText(getString(R.string.fab_create_point));
        pointFabItem.setImageDrawable(iconDrawables.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_map_marker_plus, 18));
        pointFabItem.setOnClickListener(v -> {
            if(fabMenu.isOpened())
                fabMenu.close(true);
            if(checkLicense())
                importDialog.show();
        });
        fabMenu.addMenuButton(pointFabItem);

        FloatingActionButton polylineFabItem = new FloatingActionButton(this);
        polylineFabItem.setColorNormalResId(R.color.fab_location_bg);
        polylineFabItem.setColorPressedResId(R.color.primary);
        polylineFabItem.setColorRippleResId(R.color.yellow_500);
        polylineFabItem.setButtonSize(FloatingActionButton.SIZE_NORMAL);
        polylineFabItem.setLabelText(getString(R.string.fab_create_polyline));
        polylineFabItem.setImageResource(R.drawable.polyline_plus);
        polylineFabItem.setOnClickListener(v -> {
            if(fabMenu.isOpened())
                fabMenu.close(true);
            if(checkLicense())
                polylineDialog.show();
        });
        fabMenu.addMenuButton(polylineFabItem);

        FloatingActionButton polygonFabItem = new FloatingActionButton(this);
        polygonFabItem.setColorNormalResId(R.color.fab_location_bg);
        polygonFabItem.setColorPressedResId(R.color.primary);
        polygonFabItem.setColorRippleResId(R.color.yellow_500);
        polygonFabItem.setButtonSize(FloatingActionButton.SIZE_NORMAL);
        polygonFabItem.setLabelText(getString(R.string.fab_create_polygon));
        polygonFabItem.setImageDrawable(iconDrawables.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_shape_polygon_plus, 18));
        polygonFabItem.setOnClickListener(v -> {
            if(fabMenu.isOpened())
                fabMenu.close(true);
            if(checkLicense())
                polygonDialog2.show();
        });
        fabMenu.addMenuButton(polygonFabItem);

        fabPrimary = new FloatingActionButton(this);
        fabPrimary.setColorNormalResId(R.color.fab_location_bg);
        fabPrimary.setColorPressedResId(R.color.primary);
        fabPrimary.setColorRippleResId(R.color.yellow_500);
        fabPrimary.setButtonSize(FloatingActionButton.SIZE_NORMAL);
        // The license is checked here and again inside toggleTracklog.
        fabPrimary.setOnClickListener(v -> {
            if(fabMenu.isOpened())
                fabMenu.close(true);
            if(checkLicense())
                toggleTracklog();
        });
        // The initial label and icon follow the service's actual state, not a field. Tracking may
        // still be running from an earlier session of this activity, and the label must then offer
        // "stop".
        if (utils.isServiceRunning(Activity_Main.this, Service_Tracklog.class)) {
            fabPrimary.setLabelText(getString(R.string.tracklog_stop_tracking));
            fabPrimary.setImageDrawable(iconDrawables.IcSizeDp(CommunityMaterial.Icon3.cmd_run_fast, R.color.material_red_500, 18));
        } else {
            fabPrimary.setLabelText(getString(R.string.tracklog_start_tracking));
            fabPrimary.setImageDrawable(iconDrawables.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_run_fast, 18));
        }
        fabMenu.addMenuButton(fabPrimary);
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(fabMenu);
    }

    private void confirmRemoveMbtiles() {
        // The open popup and measurement segments are cleared before the dialog opens, so they are
        // gone even if the user cancels.
        popupLayer.clearElementPopup();segmentLayer.clearElementSegments();
        View customView = View.inflate(this, R.layout.item_dialog_confirm, null);
        AppCompatCheckBox    chbMbtiles = customView.findViewById(R.id.chbConfirm);
        chbMbtiles.setText(R.string.geo_remove_all_confirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(customView);
        MsDialogCustom dialog = new MsDialogCustom();
        dialog.MsBuilder(this, R.string.confirm_title, R.string.geo_remove_all_mbtiles, R.color.alert_warning, true, false, customView)
                .setNegativeText(R.string.btn_cancel)
                .onNegative(dialog1 -> {
                    dialog1.dismiss();
                    return null;
                })
                .setPositiveText(R.string.btn_accept)
                .onPositive(dialog1 -> {
                    // While the confirm box is unchecked, pressing accept does nothing and the
                    // dialog stays open. The layers are rebuilt only if the mbtiles flag says they
                    // changed; otherwise only the adapter items are removed.
                    if (chbMbtiles.isChecked()) {
                        dialog1.dismiss();
                        mbtilesAdapter.removeAllMbtilesItems();
                        if(AppPreferences.flagN)
                            mapView.executeLayerInitTask(this);
                    }
                    return null;
                })
                .show();
    }

    private void startTracklog() {
        fabPrimary.setLabelText(getString(R.string.tracklog_stop_tracking));
        // Label colors are the reverse of those in stopTracklog, so the label color shows the
        // current tracking state.
        fabPrimary.setLabelColors(getColor(R.color.material_red_500), getColor(R.color.green_500), getColor(R.color.yellow_500));
        fabPrimary.setImageDrawable(iconDrawables.IcSizeDp(CommunityMaterial.Icon3.cmd_run_fast, R.color.material_red_500, 18));

        Intent trackingService = new Intent(Activity_Main.this, Service_Tracklog.class);
        // ContextCompat chooses startForegroundService on newer platforms. The service it starts
        // is then expected to promote itself to the foreground promptly.
        ContextCompat.startForegroundService(Activity_Main.this, trackingService);
        trackingIndicator.setVisibility(View.VISIBLE);
        trackingIndicator.startAnimation(blinkAnimation);
    }

    private void showElementCoordinates(VectorElement clickedVectorElement) {
        if(!checkLicense())return;
        // Only balloon popups open the geocoder. Any other element type, or a popup with no
        // computable center, is ignored.
        if (clickedVectorElement instanceof BalloonPopup) {
            MapPos center = utils.getElementCenter(clickedVectorElement);
            if(center != null) {
                // The center is in map projection coordinates and is converted to latitude and
                // longitude through the view's base projection.
                CoordinateGeocoder coordinateGeocoder = utils.createGeocoder(new LatLng(mapView.getProjectionBase(), center), mapView);
                coordinateGeocoder.show(getSupportFragmentManager(), CoordinateGeocoder.class.getSimpleName());
            }
        }
    }

    private void confirmRemoveShp() {
        popupLayer.clearElementPopup();segmentLayer.clearElementSegments();
        View customView = View.inflate(this, R.layout.item_dialog_confirm, null);
        AppCompatCheckBox    chbShp = customView.findViewById(R.id.chbConfirm);
        chbShp.setText(R.string.geo_remove_all_confirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(customView);
        MsDialogCustom dialog = new MsDialogCustom();
        dialog.MsBuilder(this, R.string.confirm_title, R.string.geo_remove_all_shp, R.color.alert_warning, true, false, customView)
                .setNegativeText(R.string.btn_cancel)
                .onNegative(dialog1 -> {
                    dialog1.dismiss();
                    return null;
                })
                .setPositiveText(R.string.btn_accept)
                .onPositive(dialog1 -> {
                    // As with mbtiles, accept is ignored until the box is checked, and the layer
                    // reload runs only when shp layers changed.
                    if (chbShp.isChecked()) {
                        dialog1.dismiss();
                        shpAdapter.removeAllShpItems();
                        if(AppPreferences.refreshImportLayer6)
                            mapView.executeLayerInitTask(this);
                    }
                    return null;
                })
                .show();
    }

    /**
     * This stops the service regardless of whether it was running, and resets the button to offer
     * "start".
     */
    private void stopTracklog() {
        fabPrimary.setLabelText(getString(R.string.tracklog_start_tracking));
        fabPrimary.setLabelColors(getColor(R.color.green_500), getColor(R.color.material_red_500), getColor(R.color.yellow_500));
        fabPrimary.setImageDrawable(iconDrawables.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_run, 18));
        stopService(new Intent(Activity_Main.this, Service_Tracklog.class));
        trackingIndicator.clearAnimation();
        trackingIndicator.setVisibility(View.GONE);
    }

    private void showMainPanel2() {
        // Posting to the view's queue lets this be called from task callbacks and applies the
        // visibility change on the UI thread. The slide menu can be toggled only after the content
        // is shown.
        contentView.post(() -> {
            loadingView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
            slideMenu.setAllowTogging(true);
        });
    }

    private void confirmRemoveTabs() {
        popupLayer.clearElementPopup();segmentLayer.clearElementSegments();
        View customView = View.inflate(this, R.layout.item_dialog_confirm, null);
        AppCompatCheckBox        chbTabs = customView.findViewById(R.id.chbConfirm);
        chbTabs.setText(R.string.geo_remove_all_confirm);
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(customView);
        new MsDialogCustom().MsBuilder(this, R.string.confirm_title, R.string.geo_remove_all_tab, R.color.alert_warning, true, false, customView)
                .setNegativeText(R.string.btn_cancel)
                .onNegative(dialog -> { dialog.dismiss(); return null; })
                .setPositiveText(R.string.btn_accept)
                .onPositive(dialog -> {
                    // Accept is ignored until the box is checked. The layer reload runs only when
                    // tab layers changed.
                    if (chbTabs.isChecked()) {
                        dialog.dismiss();
                        tabAdapter.removeAllTabItems();
                        if(AppPreferences.refreshImportLayer7)
                            mapView.executeLayerInitTask(this);
                    }
                    return null;
                })
                .show();
    }

    private void showGeometryCoordinates(Geometry gom){
        if(gom != null){
            ArrayList<LatLng>   originalLatLngs = new ArrayList<>();

            // Every position goes through the map's base projection, so the dialog lists latitude
            // and longitude, not projected coordinates.
            if (gom instanceof PointGeometry) originalLatLngs.add(new LatLng(mapView.getProjectionBase(),((PointGeometry) gom).getPos()));
            else if(gom instanceof LineGeometry) {
                MapPosVector posVector = ((LineGeometry) gom).getPoses();
                for(int i = 0; i < posVector.size(); i++){
                    originalLatLngs.add(new LatLng(mapView.getProjectionBase(),posVector.get(i)));
                }
            }else if(gom instanceof PolygonGeometry){
                MapPosVector posVector = ((PolygonGeometry) gom).getPoses();
                // An empty ring produces no coordinates, and with none the list dialog below is
                // never opened. Example: a triangle with 3 vertices is listed as 4 coordinates,
                // the last equal to the first.
                if(posVector.size() > 0){
                    // close the ring by repeating the first vertex
                    posVector.add(new MapPos(posVector.get(0).getX(), posVector.get(0).getY(), posVector.get(0).getZ()));
                    for(int i = 0; i < posVector.size(); i++){
                        originalLatLngs.add(new LatLng(mapView.getProjectionBase(), posVector.get(i)));
                    }
                }
            }

            // Null geometry, an empty polygon, or a geometry type other than point, line or
            // polygon leaves the list empty, so nothing is shown.
            if(originalLatLngs.size() > 0){
                CoordinateList coordinateList = new CoordinateList();
                coordinateList.setLatLngsInit(originalLatLngs);
                coordinateList.show(getSupportFragmentManager(), CoordinateList.class.getSimpleName());
            }
        }
    }

    // modeType: 1 tracklog, 2 waypoint, 3 point, 4 polyline, 5 polygon
    private void hideGeoObject(long modeType, long id) {
        // Hiding marks the record invisible and saves it, then reloads that layer's task so the
        // map redraws without it. The record is not deleted.
        if(modeType == 3){
            ControlGeoPoint controlGeoPoint = new ControlGeoPoint();
            GeoPoint        point = controlGeoPoint.getById(id);
            if (point != null) {
                point.setVisible(false);
                // A null return from save means the change was not stored, so the map is left
                // untouched and only the error toast appears.
                if (controlGeoPoint.save(point) != null)
                    runPointTask();
                else
                    Toasty.error(this, getString(R.string.gs_msg_hide_error), Toast.LENGTH_LONG).show();
            } else
                Toasty.error(this, getString(R.string.gs_msg_hide_error), Toast.LENGTH_LONG).show();
        }else if(modeType == 4){
            ControlGeoPolyline controlGeoPolyline = new ControlGeoPolyline();
            GeoPolyline        polyline = controlGeoPolyline.getById(id);
            if (polyline != null) {
                polyline.setVisible(false);
                if (controlGeoPolyline.save(polyline) != null)
                    runPolylineTask();
                else
                    Toasty.error(this, getString(R.string.gs_msg_hide_error), Toast.LENGTH_LONG).show();
            } else
                Toasty.error(this, getString(R.string.gs_msg_hide_error), Toast.LENGTH_LONG).show();
        }else if(modeType == 5){
            ControlGeoPolygon controlGeoPolygon = new ControlGeoPolygon();
            GeoPolygon        polygon = controlGeoPolygon.getById(id);
            if (polygon != null) {
                polygon.setVisible(false);
                if (controlGeoPolygon.save(polygon) != null)
                    runPolygonTask();
                else
                    Toasty.error(this, getString(R.string.gs_msg_hide_error), Toast.LENGTH_LONG).show();
            } else
                Toasty.error(this, getString(R.string.gs_msg_hide_error), Toast.LENGTH_LONG).show();
        }else if(modeType == 1){
            ControlGeoTracklog controlGeoTracklog = new ControlGeoTracklog();
            GeoTracklog        geoTracklog = controlGeoTracklog.getById(id);
            if (geoTracklog != null) {
                geoTracklog.setVisible(false);
                // Tracklog and waypoint controllers report save success as a boolean. Point,
                // polyline and polygon controllers return the saved object, with null meaning
                // failure.
                if (controlGeoTracklog.save(geoTracklog))
                    loadVisibleTracklogs();
                else
                    Toasty.error(this, getString(R.string.gs_msg_hide_error), Toast.LENGTH_LONG).show();
            } else
                Toasty.error(this, getString(R.string.gs_msg_hide_error), Toast.LENGTH_LONG).show();
        }else if(modeType == 2){
            ControlGeoWaypoint controlGeoWaypoint = new ControlGeoWaypoint();
            GeoWaypoint        geoWaypoint = controlGeoWaypoint.getById(id);
            if (geoWaypoint != null) {
                geoWaypoint.setVisible(false);
                if (controlGeoWaypoint.save(geoWaypoint))
                    reloadWaypointLayer();
                else
                    Toasty.error(this, getString(R.string.gs_msg_hide_error), Toast.LENGTH_LONG).show();
            } else
                Toasty.error(this, getString(R.string.gs_msg_hide_error), Toast.LENGTH_LONG).show();
        }
    }

    // ---- from Activity_Main.14.java ----

    /** Map Control **/
    /** Layers **/
    /** FAB */

    /** App Code & Expires */
    // Dialog Progress
    // Dialog Coordinate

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
                // Layers are rebuilt only when the TMS layers changed. Otherwise the items are
                // just removed.
                if (AppPreferences.tmsLayerChanged) {
                    mapView.executeLayerInitTask(this);
                }
            }
            return null;
        }).show();
    }

    /**
     * <p>openInGoogleEarth.</p>
     *
     * @param latLng a {@link com.vn.solnotro.vtools.Utility.LatLng} object.
     */
    private void openInGoogleEarth(LatLng latLng) {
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
                        mapView.getMapManager().moveToLatLngWithZoom(coordinate, 18f);
                    }else {
                        mapView.getMapManager().moveToLatLng(coordinate);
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
                // Layers are rebuilt only when the WMS layers changed.
                if (AppPreferences.wmsChanged) {
                    mapView.executeLayerInitTask(this);
                }
            }
            return null;
        }).show();
    }

    /**
     * <p>openInGoogleMaps.</p>
     *
     * @param latLng a {@link com.vn.solnotro.vtools.Utility.LatLng} object.
     */
    private void openInGoogleMaps(LatLng latLng) {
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
    private boolean isLicenseKeyValid() {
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
    private void onImportLayersLoaded(boolean notSupported1, boolean notSupported2, boolean notSupported3, boolean notSupported4,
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

    // ---- from Activity_Main.15.java ----

    /** UI component */
    private View cardPanel;

    /** UI component */

    /** Map Layers */
    private ContourTileListener editListener;
    private RasterTileClickListener rasterListener;

    /** Database Components */

    /** Access Tools */

    private void renamePolyline(GeoPolyline polyline, ControlGeoPolyline controller) {
        View view = View.inflate(this, R.layout.item_layer_edit, null);
        view.findViewById(R.id.chbConfirmDelete).setVisibility(View.GONE);
        MaterialEditText txtName = view.findViewById(R.id.txtNameInput);
        txtName.setHint(R.string.polyline_dialog_rename);
        txtName.setFloatingLabelText(getString(R.string.polyline_dialog_rename));
        txtName.setText(polyline.getPolyline_name());
        txtName.setSelection(polyline.getPolyline_name().length());
        txtName.setAccentTypeface(utils.getFontsUtil().getTypefaceRobotoCondensedRegular(this));
        new MsDialogCustom().MsBuilder(this, R.color.alert_primary, false, false, view)
                .setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
            if (txtName.getText() != null) {
                String name = txtName.getText().toString().trim();
                if (name.length() > 0) {
                    if (!name.equals(polyline.getPolyline_name())) {
                        polyline.setPolyline_name(name);
                        if (controller != null && controller.save(polyline) != null) {
                            runPolylineTask();
                        } else {
                            Toasty.error(this, getString(R.string.gs_dialog_write_error), Toast.LENGTH_LONG).show();
                        }
                    }
                    dialog.dismiss();
                } else {
                    // Flash the field red for three seconds on empty input
                    txtName.setPrimaryColor(getColor(R.color.material_red_500));
                    txtName.postDelayed(() -> txtName.setPrimaryColor(getColor(R.color.accent)), 3000L);
                }
            }
            return null;
        }).show();
    }

    private void showGeometry(Geometry geometry) {
        if (popupLayer.isShowing()) {
            popupLayer.clearElementPopup();
        }
        if (geocoderLayer.isShowing()) {
            geocoderLayer.clearElementPopup();
        }
        segmentLayer.setGeometry(geometry, mapView.getZoom() < 13f, true, true);
    }

    private boolean checkLicense() {
        if (DeviceInfo.rooted) {
            return true;
        } else {
            MaterialStyledDialog.Builder msd = new MsDialogCustom().MsBuilder(this, R.string.alert_title, R.string.lic_before_check_msg, R.color.alert_primary, R.drawable.lock)
                    .setNegativeText(R.string.btn_cancel)
                    .setPositiveText(R.string.btn_accept)
                    .onPositive(dialog -> {
                        loadLicense(true);
                        return null;
                    });
            if (activeMode == 0) {
                msd.setNeutralText(R.string.btn_active).onNeutral(dialog -> {
                    showLicenseKeyDialog();
                    return null;
                });
            }
            msd.show();
            return false;
        }
    }

    // Layer type codes: 1 tracklog, 2 waypoint, 3 point, 4 polyline, 5 polygon
    private void showRenameDialog(long layerType, long featureId) {
        if (layerType == 3L) {
            ControlGeoPoint point = new ControlGeoPoint();
            GeoPoint feature = point.getById(featureId);
            if (feature != null) {
                renamePoint(feature, point);
            } else {
                Toasty.error(this, getString(R.string.gs_msg_update_error), Toast.LENGTH_LONG).show();
            }
        } else if (layerType == 4L) {
            ControlGeoPolyline polyline = new ControlGeoPolyline();
            GeoPolyline feature = polyline.getById(featureId);
            if (feature != null) {
                renamePolyline(feature, polyline);
            } else {
                Toasty.error(this, getString(R.string.gs_msg_update_error), Toast.LENGTH_LONG).show();
            }
        } else if (layerType == 5L) {
            ControlGeoPolygon polygon = new ControlGeoPolygon();
            GeoPolygon feature = polygon.getById(featureId);
            if (feature != null) {
                renamePolygon(feature, polygon);
            } else {
                Toasty.error(this, getString(R.string.gs_msg_update_error), Toast.LENGTH_LONG).show();
            }
        } else if (layerType == 1L) {
            ControlGeoTracklog tracklog = new ControlGeoTracklog();
            GeoTracklog feature = tracklog.getById(featureId);
            if (feature != null) {
                renameTracklog(feature, tracklog);
            } else {
                Toasty.error(this, getString(R.string.gs_msg_update_error), Toast.LENGTH_LONG).show();
            }
        } else if (layerType == 2L) {
            ControlGeoWaypoint waypoint = new ControlGeoWaypoint();
            GeoWaypoint feature = waypoint.getById(featureId);
            if (feature != null) {
                showRenameWaypointDialog(feature, waypoint);
            } else {
                Toasty.error(this, getString(R.string.gs_msg_update_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showAddWaypointDialog(LatLng latLng) {
        if (!checkLicense()) {
            return;
        }
        View view = View.inflate(this, R.layout.item_input_text, null);
        MaterialEditText txtName = view.findViewById(R.id.txtInputContent);
        txtName.setHint(R.string.waypoint_input_name_hint);
        txtName.setFloatingLabelText(getString(R.string.waypoint_input_name_hint));
        txtName.setAccentTypeface(utils.getFontsUtil().getTypefaceRobotoCondensedRegular(this));
        MaterialEditText txtDescription = view.findViewById(R.id.txtInputDescription);
        txtDescription.setHint(R.string.waypoint_input_desc_hint);
        txtDescription.setFloatingLabelText(getString(R.string.waypoint_input_desc_hint));
        txtDescription.setAccentTypeface(utils.getFontsUtil().getTypefaceRobotoCondensedRegular(this));
        new MsDialogCustom().MsBuilder(this, R.color.alert_warning, false, false, view)
                .setNegativeText(R.string.btn_cancel).setPositiveText(R.string.btn_accept).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).onPositive(dialog -> {
            if (txtName.getText() != null && txtDescription.getText() != null) {
                String name = txtName.getText().toString().trim();
                if (name.length() > 0) {
                    ControlGeoWaypoint waypoint = new ControlGeoWaypoint();
                    // Mode -1 is limited to a single stored waypoint
                    if (activeMode == -1 && waypoint.countAllRecords() > 0L) {
                        GeoUtility.showFreeLimitDialog(this);
                        dialog.dismiss();
                        return null;
                    }
                    GeoWaypoint newWaypoint = new GeoWaypoint();
                    newWaypoint.setCreated_time(new Date());
                    newWaypoint.setWaypoint_name(name);
                    newWaypoint.setWaypoint_data(latLng);
                    newWaypoint.setVisible(true);
                    try {
                        newWaypoint.setWaypointAttributeArray(new JSONArray()
                                .put(new JSONObject()
                                .put(getString(R.string.waypoint_desc_note), txtDescription.getText().toString().trim())));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (e.getMessage() != null) {
                            Toasty.error(this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                    if (waypoint.save(newWaypoint)) {
                        mapView.getMapManager().zoomToGeometry(newWaypoint.getWaypoint_data());
                        reloadWaypointLayer();
                    } else {
                        Toasty.error(this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                } else {
                    txtName.requestFocus();
                    txtName.setPrimaryColor(getColor(R.color.material_red_500));
                    txtName.postDelayed(() -> txtName.setPrimaryColor(getColor(R.color.accent)), 3000L);
                }
            }
            return null;
        }).show();
    }

    private void initLayers() {
        elementListener = new VectorClickListener();
        editListener = new ContourTileListener();
        rasterListener = new RasterTileClickListener();
        mapView = findViewById(R.id.mapView);
        mapView.setProjTransformer(new ProjTransformer(utils.getCurrentProjection()));
        mapView.setMapEventListener(new MapEventHandler());
        mapView.setScaleView(findViewById(R.id.scaleBarView));
        mapView.setRotateView(findViewById(R.id.imgRotate));
        mapView.setLoadingView(findViewById(R.id.spbMapLoading));
        mapView.setCenterView(findViewById(R.id.centerMapLayout));
        mapView.setPreviewController(findViewById(R.id.viewPreviewLayout));
        mapView.setRadarController(findViewById(R.id.viewRadarLayout), findViewById(R.id.fabSatellite));
        mapView.setCoordinateController(findViewById(R.id.expandCoordinate), findViewById(R.id.imgCoordinateOpen));
        mapView.setEditableController(findViewById(R.id.expandEditable), findViewById(R.id.imgEditableInfo));
        mapView.setMeasureController(findViewById(R.id.expandMeasure), findViewById(R.id.imgMeasureInfo));
        mapView.setOverlayController(findViewById(R.id.expandOverlay), findViewById(R.id.imgOverlayOpen), () -> {
            mapView.executeLayerInitTask(this);
        });
        mapView.setContourController(findViewById(R.id.expandContour), (visible, chbContour, swContour) -> {
            if (activeMode == -1) {
                GeoUtility.showFreeLimitDialog(this);
                if (visible) {
                    chbContour.setChecked(false);
                    swContour.setEnabled(false);
                }
            } else {
                contourLayer.setVisible(visible);
                if (visible && mapView.getZoom() < 8f) {
                    mapView.getMapManager().moveToPosWithZoom(mapView.getFocusPos(), 8f);
                }
            }
        });
        mapView.setCompareController(findViewById(R.id.expandCompare));
        mapView.setSphericalMode(PreferencesManager.getBoolean("KEY_PREFERENCES_ENABLE_SPHERICAL_MODE", true));
        mapView.getMapManager().restoreMapStateAnimated();
        zoomBias = utils.getZoomLevel(mapView);

        satelliteLayer = new SatelliteTileLayerCustom(new SatelliteTileSourceCustom());
        satelliteLayer.setZoomLevelBias(utils.getZoomLevel(mapView));
        satelliteLayer.setVisible(false);
        mapView.getCompareController().setSatelliteTileLayerFirst(satelliteLayer);

        satelliteLayerB = new SatelliteTileLayerCustom(new SatelliteTileSourceCustom());
        satelliteLayerB.setZoomLevelBias(utils.getZoomLevel(mapView));
        satelliteLayerB.setVisible(false);
        mapView.getCompareController().setSatelliteTileLayerSecond(satelliteLayerB);

        locationVectorLayerCustom = locationLayer = new LocationVectorLayerCustom(new LocationDataSourceCustom(mapView));
        locationLayer.setVectorElementEventListener(elementListener);
        locationLayer.setTextViewNavigation(statusText);
        mapView.getCoordinateController().setLocationVectorLayer(locationLayer);

        popupVectorLayerCustom = popupLayer = new PopupVectorLayerCustom(new PopupDataSourceCustom(mapView));
        popupLayer.setVectorElementEventListener(elementListener);
        geocoderLayer = new GeocoderVectorLayerCustom(new GeocoderDataSourceCustom(mapView));
        geocoderLayer.setVectorElementEventListener(elementListener);

        tracklogLayer = new TracklogVectorLayerCustom(new TracklogDataSourceCustom(mapView));
        tracklogLayer.setVectorElementEventListener(elementListener);

        waypointLayer = new WaypointVectorLayerCustom(new WaypointDataSourceCustom(mapView));
        waypointLayer.setVectorElementEventListener(elementListener);

        polygonLayer = new PolygonVectorLayerCustom(new PolygonDataSourceCustom(mapView));
        polygonLayer.setVectorElementEventListener(elementListener);

        polylineLayer = new PolylineVectorLayerCustom(new PolylineDataSourceCustom(mapView));
        polylineLayer.setVectorElementEventListener(elementListener);

        pointLayer = new PointVectorLayerCustom(new PointDataSourceCustom(mapView));
        pointLayer.setVectorElementEventListener(elementListener);

        editableLayer = new EditableVectorLayerCustom(new EditableDataSourceCustom(mapView));
        editableLayer.setVectorEditEventListener(new EditEventHandler());

        measureLayer = new MeasureVectorLayerCustom(new MeasureDataSourceCustom(mapView));
        measureLayer.setVectorEditEventListener(new MeasureEditListener());

        contourLayer = new ContourTileLayerCustom();
        contourLayer.setVectorTileEventListener(editListener);
        contourLayer.setVisibleZoomRange(new MapRange(8f, 24f));
        contourLayer.setVisible(false);
        mapView.getContourController().setContourTileLayer(contourLayer);

        exifLayer = new ExifVectorLayerCustom(new ExifDataSourceCustom(mapView));
        exifLayer.setVectorElementEventListener(elementListener);
        exifLayer.setVisible(false);
        mapView.getPreviewController().setVectorLayerGeotag(exifLayer);
        exifLayer2 = new ExifVectorLayerCustom(new ExifDataSourceCustom(mapView));
        exifLayer2.setVectorElementEventListener(elementListener);
        exifLayer2.setVisible(false);
        mapView.getPreviewController().setVectorLayerThumbnail(exifLayer2);

        wmsInfoLayer = new WmsInfoLayerCustom(new WmsInfoSourceCustom(mapView));
        wmsInfoLayer.setVectorElementEventListener(elementListener);
        wmsInfoLayer.setVisible(false);

        segmentLayer = new SegmentVectorLayerCustom(new SegmentDataSourceCustom(mapView));
        mapView.getEditableController().setSegmentVectorLayer(segmentLayer);
        mapView.getEditableController().setImageSegmentToggle(editPanel.findViewById(R.id.imgEditableSegmentToggle), true);
        mapView.getMeasureController().setSegmentVectorLayer(segmentLayer);
        mapView.getMeasureController().setImageSegmentToggle(measurePanel.findViewById(R.id.imgMeasureSegmentToggle), true);
    }

    private void renameTracklog(GeoTracklog tracklog, ControlGeoTracklog controller) {
        View view = View.inflate(this, R.layout.item_layer_edit, null);
        view.findViewById(R.id.chbConfirmDelete).setVisibility(View.GONE);
        MaterialEditText txtName = view.findViewById(R.id.txtNameInput);
        txtName.setHint(R.string.tracklog_dialog_rename);
        txtName.setFloatingLabelText(getString(R.string.tracklog_dialog_rename));
        txtName.setText(tracklog.getTrack_name());
        txtName.setSelection(tracklog.getTrack_name().length());
        txtName.setAccentTypeface(utils.getFontsUtil().getTypefaceRobotoCondensedRegular(this));
        new MsDialogCustom().MsBuilder(this, R.color.alert_primary, false, false, view)
                .setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
            if (txtName.getText() != null) {
                String name = txtName.getText().toString().trim();
                if (name.length() > 0) {
                    if (!name.equals(tracklog.getTrack_name())) {
                        tracklog.setTrack_name(name);
                        if (controller != null && controller.save(tracklog)) {
                            loadVisibleTracklogs();
                        } else {
                            Toasty.error(this, getString(R.string.gs_dialog_write_error), Toast.LENGTH_LONG).show();
                        }
                    }
                    dialog.dismiss();
                } else {
                    txtName.setPrimaryColor(getColor(R.color.material_red_500));
                    txtName.postDelayed(() -> txtName.setPrimaryColor(getColor(R.color.accent)), 3000L);
                }
            }
            return null;
        }).show();
    }

    private void addWaypointAtCenter() {
        showAddWaypointDialog(new LatLng(mapView.getProjectionBase(), mapView.getFocusPos()));
    }

    private void zoomToElement(VectorElement element) {
        mapView.getMapManager().zoomToBounds(element.getBounds());
        highlightElement(element);
    }

    private void highlightElement(VectorElement element) {
        mapView.postDelayed(() -> popupLayer.makeFlashLight(element.getGeometry()), 1800L);
    }

    // ---- from Activity_Main.16.java ----
    // Init Views
    private BottomSheetDialog bottomSheetA, bottomSheetB,
            bottomSheetC, bottomSheetD,
            bottomSheetE, bottomSheetF;
    private AppCompatTextView infoText;
    private AppCompatImageView compassIcon2;
    // Parameters
    private boolean unlocked = false;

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
                                    reloadWaypointLayer();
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
        mapView.getMapManager().resetTiltAndRotation(0);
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
        DeviceInfo.rooted = checkStoredLicense();
        if (DeviceInfo.rooted) {
            if (utils.getNetworkUtils().isConnected(this)) {
                loadLicense(false);
            }
        } else {
            loadLicense(false);
        }
    }

    private void shareGeometryToGeojson(@Nullable Geometry geometry) {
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

    // ---- from Activity_Main.17.java ----

    private static final String KEY_NAME = "<INFO_PACKAGE_KEY>";
    private DeviceInfo deviceId;
    private FloatingActionButton firstFab;
    private FloatingActionButton fabE;

    private BadgerView badgerView;
    private DragListView dragListV;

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
                                    DeviceInfo.rooted = checkStoredLicense();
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

    // ---- from Activity_Main.18.java ----

    private View measureMiniMapPanel;
    private AppCompatImageView compassIcon;
    private ClientSidCrypto stringCipher;
    private AppCompatImageView tracklogRunningIcon;
    private AppCompatImageView polylineRunningIcon;
    private AppCompatImageView polygonRunningIcon;
    private AppCompatImageView editableRotateResetImage;
    private BadgerView pointsBadge;
    private BadgerView polylinesBadge;
    private BadgerView polygonsBadge;
    private FloatingActionButton measureZoomInButton;
    private BadgerView waypointsBadge;
    private FloatingActionButton measureZoomOutButton;
    private BadgerView tracklogsBadge;
    private FloatingActionButton measureDeleteFab;
    private BottomSheetDialog layersBottomSheetDialog;
    private AppCompatTextView zoomLevelText;
    private BottomSheetDialog detailsSheet;
    private View mainPanel;

    /* methods used in this class */
    private void initMainViews() {

        // The license check runs before anything else here, and checkLicenseStatus runs at the
        // very end, once all views below exist.
        this.runLicenseCheck();

        this.utils = new GeoUtility();
        this.deviceIdReader = this.stringCipher = new ClientSidCrypto();
        // Read before the side-menu switch below, which is the only place in this method that
        // branches on it apart from the measure save limit.
        this.activeMode = ClientSidCrypto.getEdition();
        // Icons are built once and reused. closeIcon is shared by the edit and measure discard
        // buttons, so changing its state changes both.
        this.IcDraw = this.iconDrawables = new IcDrawableCustom(Activity_Main.this);
        this.checkedIcon = this.iconDrawables.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_eye);
        this.eyeOffIcon = this.iconDrawables.IcActionBar(MaterialDesignIconic.Icon.gmi_eye_off, R.color.secondary_text);
        this.closeIcon = this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_close);
        this.extentAllIcon = this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_select_all);
        this.removeAllIcon = this.iconDrawables.IcActionBar(CommunityMaterial.Icon.cmd_delete_forever, R.color.yellow_500);
        this.crosshairsIcon = this.iconDrawables.IcSizeDp(CommunityMaterial.Icon.cmd_crosshairs, R.color.secondary_text, 20);
        this.gpsIcon2 = this.iconDrawables.IcSizeDpBlue(CommunityMaterial.Icon.cmd_crosshairs_gps, 20);
        this.alertIcon = this.iconDrawables.IcSizeDpWhite(CommunityMaterial.Icon.cmd_android_studio, 48);

        /* slide menu and its listener */
        this.slideMenu = findViewById(R.id.slideMenuLayout);
        // This activity receives the slide events through its OnSlideChangedListener
        // implementation.
        this.slideMenu.addOnSlideChangedListener(this);

        /* side menu header */
        View slideViewRoot = findViewById(R.id.slideViewRoot);
        this.appCodeText = slideViewRoot.findViewById(R.id.txtAppCode);
        this.appLimitationText = slideViewRoot.findViewById(R.id.txtAppLimitation);


        /* create the image view setting for the application code and limitation date */
        AppCompatImageView appCodeIcon = slideViewRoot.findViewById(R.id.imgAppCode);
        appCodeIcon.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_tablet_cellphone));
        AppCompatImageView appLimitation = slideViewRoot.findViewById(R.id.imgAppLimitation);
        appLimitation.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_calendar_clock));
        AppCompatTextView appVersion = slideViewRoot.findViewById(R.id.txtAppVersion);
        // Plain version text. The edition switch below replaces it for -1 and 1, so it only stays
        // this way when getEdition returns some other value.
        appVersion.setText("4.0.6");
        AppCompatImageView logotypeIcon = slideViewRoot.findViewById(R.id.imgAppVersion);
        logotypeIcon.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_briefcase_check));
        AppCompatImageView headerIndicatorIcon = slideViewRoot.findViewById(R.id.headerIndicatorProject);
        headerIndicatorIcon.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_arrow_right));


        /* set the list of items for menu */
        slideViewRoot.findViewById(R.id.menuProjects).setOnClickListener(this);
        AppCompatImageView imgMenuProjects = slideViewRoot.findViewById(R.id.imgMenuProjects);
        imgMenuProjects.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_database_refresh));


        slideViewRoot.findViewById(R.id.menuSettings).setOnClickListener(this);
        AppCompatImageView imgMenuSettings = slideViewRoot.findViewById(R.id.imgMenuSettings);
        imgMenuSettings.setImageDrawable(this.iconDrawables.IcActionBarBlue(CommunityMaterial.Icon.cmd_cog));


        slideViewRoot.findViewById(R.id.menuForms).setOnClickListener(this);
        AppCompatImageView imgMenuForms  = slideViewRoot.findViewById(R.id.imgMenuForms);
        imgMenuForms.setImageDrawable(this.iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_format_list_bulleted_type));


        slideViewRoot.findViewById(R.id.menuEarth).setOnClickListener(this);
        AppCompatImageView imgMenuEarth  = slideViewRoot.findViewById(R.id.imgMenuEarth);
        imgMenuEarth.setImageDrawable(this.iconDrawables.IcActionBarBlue(CommunityMaterial.Icon.cmd_cloud_search));


        slideViewRoot.findViewById(R.id.menuFind).setOnClickListener(this);
        AppCompatImageView imgMenuFind = slideViewRoot.findViewById(R.id.imgMenuFind);
        imgMenuFind.setImageDrawable(this.iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_map_search));

        
        slideViewRoot.findViewById(R.id.menuTransform).setOnClickListener(this);
        AppCompatImageView imgMenuTransform = slideViewRoot.findViewById(R.id.imgMenuTransform);
        imgMenuTransform.setImageDrawable(this.iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_repeat));


        slideViewRoot.findViewById(R.id.menuImport).setOnClickListener(this);
        AppCompatImageView imgMenuImport = slideViewRoot.findViewById(R.id.imgMenuImport);
        imgMenuImport.setImageDrawable(this.iconDrawables.IcActionBarBlue(CommunityMaterial.Icon3.cmd_map_marker_multiple));

        
        slideViewRoot.findViewById(R.id.menuExport).setOnClickListener(this);
        AppCompatImageView imgMenuExport = slideViewRoot.findViewById(R.id.imgMenuExport);
        imgMenuExport.setImageDrawable(this.iconDrawables.IcActionBarBlue(CommunityMaterial.Icon2.cmd_file_export));


        slideViewRoot.findViewById(R.id.menuOffline).setOnClickListener(this);
        AppCompatImageView imgMenuOffline = slideViewRoot.findViewById(R.id.imgMenuOffline);
        imgMenuOffline.setImageDrawable(this.iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_wifi_off, R.color.secondary_text));

        
        slideViewRoot.findViewById(R.id.menuFirms).setOnClickListener(this);
        AppCompatImageView imgMenuFirms = slideViewRoot.findViewById(R.id.imgMenuFirms);
        imgMenuFirms.setImageDrawable(this.iconDrawables.IcActionBar(CommunityMaterial.Icon2.cmd_fire, R.color.material_red_500));

        
        slideViewRoot.findViewById(R.id.menuTutorial).setOnClickListener(this);
        AppCompatImageView imgMenuTutorial = slideViewRoot.findViewById(R.id.imgMenuTutorial);
        imgMenuTutorial.setImageDrawable(this.iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_youtube, R.color.material_teal_500));


        slideViewRoot.findViewById(R.id.menuLookup).setOnClickListener(this);
        AppCompatImageView imgMenuLookup = slideViewRoot.findViewById(R.id.imgMenuLookup);
        imgMenuLookup.setImageDrawable(this.iconDrawables.IcActionBar(CommunityMaterial.Icon2.cmd_library, R.color.material_teal_500));
        slideViewRoot.findViewById(R.id.menuActive).setOnClickListener(this);
        AppCompatImageView imgMenuActive = slideViewRoot.findViewById(R.id.imgMenuActive);
        imgMenuActive.setImageDrawable(this.iconDrawables.IcActionBar(CommunityMaterial.Icon2.cmd_lock_open, R.color.material_orange_500));
        slideViewRoot.findViewById(R.id.menuPrice).setOnClickListener(this);
        AppCompatImageView imgMenuPrice = slideViewRoot.findViewById(R.id.imgMenuPrice);
        imgMenuPrice.setImageDrawable(this.iconDrawables.IcActionBar(CommunityMaterial.Icon.cmd_cash_usd, R.color.material_purple_500));
        slideViewRoot.findViewById(R.id.menuUpdate).setOnClickListener(this);
        AppCompatImageView imgMenuUpdate = slideViewRoot.findViewById(R.id.imgMenuUpdate);
        imgMenuUpdate.setImageDrawable(this.iconDrawables.IcActionBar(CommunityMaterial.Icon.cmd_cellphone_arrow_down, R.color.material_aqua_500));
        slideViewRoot.findViewById(R.id.menuAbout).setOnClickListener(this);
        AppCompatImageView imgMenuAbout = slideViewRoot.findViewById(R.id.imgMenuAbout);
        imgMenuAbout.setImageDrawable(this.iconDrawables.IcActionBar(CommunityMaterial.Icon.cmd_account_supervisor_circle, R.color.material_aqua_500));
        slideViewRoot.findViewById(R.id.menuLogs).setOnClickListener(this);
        AppCompatImageView imgMenuLogs = slideViewRoot.findViewById(R.id.imgMenuLogs);
        imgMenuLogs.setImageDrawable(this.iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_message_bulleted, R.color.material_aqua_500));


        /* adjust the side menu to the edition: -1 is Free, 1 is Pro */
        switch (this.activeMode) {

            case -1:

                /* the free edition hides the activation items */
                slideViewRoot.findViewById(R.id.imgAppVN).setVisibility(View.GONE);
                slideViewRoot.findViewById(R.id.viewLimitationInfo).setVisibility(View.GONE);
                slideViewRoot.findViewById(R.id.menuActive).setVisibility(View.GONE);
                slideViewRoot.findViewById(R.id.dividerMenuActive).setVisibility(View.GONE);
                appVersion.setText("4.0.6 (Free)");
                break;


            case 1:

                /* the pro edition also hides the price item */
                slideViewRoot.findViewById(R.id.imgAppVN).setVisibility(View.GONE);
                slideViewRoot.findViewById(R.id.viewLimitationInfo).setVisibility(View.GONE);
                slideViewRoot.findViewById(R.id.menuActive).setVisibility(View.GONE);
                slideViewRoot.findViewById(R.id.dividerMenuActive).setVisibility(View.GONE);
                slideViewRoot.findViewById(R.id.menuPrice).setVisibility(View.GONE);
                slideViewRoot.findViewById(R.id.dividerMenuPrice).setVisibility(View.GONE);
                appVersion.setText("4.0.6 (Pro)");
                break;
        }

        
        /* apply fonts to the side menu texts */
        this.utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(slideViewRoot);
        // These lookups go through the activity, not slideViewRoot. That works only while these
        // ids occur once in the whole layout.
        this.utils.getFontsUtil().applyTypefaceRobotoCondensedBold(findViewById(R.id.txtAppCode));
        this.utils.getFontsUtil().applyTypefaceRobotoCondensedBold(findViewById(R.id.txtAppLimitation));
        this.utils.getFontsUtil().applyTypefaceRobotoCondensedBold(findViewById(R.id.txtAppVersion));
        this.utils.getFontsUtil().applyTypefaceRobotoCondensedBold(findViewById(R.id.txtOpenedProject));
        this.expansionHintText = slideViewRoot.findViewById(R.id.txtOpenedProject);
        AppCompatTextView projectTitle = slideViewRoot.findViewById(R.id.txtProjectPanelName);
        AppCompatTextView projectDescription = slideViewRoot.findViewById(R.id.txtProjectPanelDescription);


        /* show the currently opened project, or the default project when it cannot be read */
        try {

            // A missing key falls back to "{}", which parses without error, so the catch does not
            // run and the names come from ProjectItem. Only a stored value that is not valid JSON
            // reaches the defaults below.
            ProjectItem project = new ProjectItem(new JSONObject(PreferencesManager.getString("KEY_PROJECT_CURRENT", "{}")));
            this.expansionHintText.setText(project.getProjectName());
            projectTitle.setText(project.getProjectName());
            projectDescription.setText(project.getProjectDescription());

        } catch (JSONException ignored) {

            this.expansionHintText.setText(getString(R.string.project_default));
            projectTitle.setText(getString(R.string.project_default));
            projectDescription.setText(getString(R.string.project_default_desc));
        }


        /* get the expansion layout id to apply this for custom event */
        this.expansionLayout = slideViewRoot.findViewById(R.id.expansionLayoutProject);
        // This activity handles expand and collapse events through its ExpansionLayout.Listener
        // implementation.
        this.expansionLayout.addListener(this);
        
        AppCompatImageView imgCountWaypoints = slideViewRoot.findViewById(R.id.imgCountWaypoints);
        imgCountWaypoints.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon2.cmd_flag_variant));
        this.waypointCountBadge = this.waypointsBadge = slideViewRoot.findViewById(R.id.badgerCountWaypoints);
        // All five badges start at "0". Real counts are filled in later by the load callbacks.
        this.waypointsBadge.setText("0");
        
        AppCompatImageView imgCountPoints = slideViewRoot.findViewById(R.id.imgCountPoints);
        imgCountPoints.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_map_marker));
        this.pointCountBadge = this.pointsBadge = slideViewRoot.findViewById(R.id.badgerCountPoints);
        this.pointsBadge.setText("0");

        AppCompatImageView imgCountPolyline = slideViewRoot.findViewById(R.id.imgCountPolylines);
        imgCountPolyline.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_chart_line_variant));
        this.polylineCountBadge = this.polylinesBadge = slideViewRoot.findViewById(R.id.badgerCountPolylines);
        this.polylinesBadge.setText("0");

        AppCompatImageView imgCountPolygon = slideViewRoot.findViewById(R.id.imgCountPolygons);
        imgCountPolygon.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_pentagon_outline));
        this.polygonCountBadge = this.polygonsBadge = slideViewRoot.findViewById(R.id.badgerCountPolygons);
        this.polygonsBadge.setText("0");

        AppCompatImageView imgCountTracklogs = slideViewRoot.findViewById(R.id.imgCountTracklogs);
        imgCountTracklogs.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon3.cmd_run_fast));
        this.tracklogCountBadge = this.tracklogsBadge = slideViewRoot.findViewById(R.id.badgerCountTracklogs);
        this.tracklogsBadge.setText("0");

        this.slideMenu.setAllowTogging(false);

        /* main layout; the clickable toolbar keeps touches from reaching the views below */
        this.drawerPanel = this.mainPanel = findViewById(R.id.viewMainLayout);
        // A null listener still makes the view clickable in Android, so the toolbar consumes taps
        // instead of passing them to the map beneath. The same applies to the edit and measure
        // toolbars and backgrounds below.
        this.mainPanel.findViewById(R.id.toolbarMain).setOnClickListener(null);

        /* set the default button is to be tooltip text this make the image button is descriptive and useful */
        this.contentView = this.mainPanel.findViewById(R.id.viewUtilsLayout);
        AppCompatImageView imgMenu = this.mainPanel.findViewById(R.id.imgMenu);
        imgMenu.setOnClickListener(this);
        imgMenu.setImageDrawable(this.iconDrawables.IcActionBarWhite(GoogleMaterial.Icon.gmd_menu));
        TooltipCompat.setTooltipText(imgMenu, getString(R.string.tooltip_menu_app));
        AppCompatImageView imgManager = this.mainPanel.findViewById(R.id.imgManager);
        imgManager.setOnClickListener(this);
        imgManager.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_buffer));
        TooltipCompat.setTooltipText(imgManager, getString(R.string.tooltip_manager_layers));
        AppCompatImageView imgSearch = this.mainPanel.findViewById(R.id.imgSearch);
        imgSearch.setOnClickListener(this);
        imgSearch.setImageDrawable(this.iconDrawables.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_search));
        TooltipCompat.setTooltipText(imgSearch, getString(R.string.tooltip_search_object));
        AppCompatImageView imgCamera = this.mainPanel.findViewById(R.id.imgCamera);
        imgCamera.setOnClickListener(this);
        imgCamera.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_camera_iris));
        TooltipCompat.setTooltipText(imgCamera, getString(R.string.tooltip_camera_survey));
        AppCompatImageView imgAction = this.mainPanel.findViewById(R.id.imgAction);
        imgAction.setOnClickListener(this);
        imgAction.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_dots_vertical));
        TooltipCompat.setTooltipText(imgAction, getString(R.string.tooltip_options_config));


        /* the compass opens the compass screen */
        this.imgCompass = this.compassIcon = this.mainPanel.findViewById(R.id.imgCompass);
        // The lambda only starts the compass screen. It passes no data to it.
        this.compassIcon.setOnClickListener(p -> {

            Intent cIntent = new Intent(Activity_Main.this, Activity_Compass.class);
            startActivity(cIntent);
        });
        this.titleText = this.zoomLevelText = this.mainPanel.findViewById(R.id.txtZoomLevel);
        this.utils.getFontsUtil().applyTypefaceRobotoCondensedBold(this.zoomLevelText);


        // Fades from opaque to transparent over 1000 ms, then reverses, forever. One full blink is
        // 2 s. It is only created here and not started.
        this.blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
        this.blinkAnimation.setDuration(1000);
        this.blinkAnimation.setInterpolator(new LinearInterpolator());
        this.blinkAnimation.setRepeatCount(Animation.INFINITE);
        this.blinkAnimation.setRepeatMode(Animation.REVERSE);

        this.imgTracklogMode = this.trackingIndicator = this.tracklogRunningIcon = this.mainPanel.findViewById(R.id.imgTracklogRunning);
        this.tracklogRunningIcon.setImageDrawable(this.iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_run_fast, R.color.material_red_500));
        // Unlike the polyline and polygon icons, this icon's visibility is not changed here, so it
        // keeps the layout's default.
        this.tracklogRunningIcon.setOnClickListener(p -> this.toggleTracklog());

        this.imgPolylineMode = this.polylineServiceIndicator = this.polylineRunningIcon = this.mainPanel.findViewById(R.id.imgPolylineRunning);
        this.polylineRunningIcon.setImageDrawable(this.iconDrawables.IcActionBar(CommunityMaterial.Icon.cmd_chart_line_variant, R.color.material_red_500));
        this.polylineRunningIcon.setOnClickListener(p -> this.startPolylineSurvey());
        // The polyline and polygon icons start hidden and act as shortcuts to restart their
        // surveys once shown.
        this.polylineRunningIcon.setVisibility(View.GONE);

        this.imgPolygonMode = this.polygonServiceIndicator = this.polygonRunningIcon = this.mainPanel.findViewById(R.id.imgPolygonRunning);
        this.polygonRunningIcon.setImageDrawable(this.iconDrawables.IcActionBar(CommunityMaterial.Icon3.cmd_pentagon_outline, R.color.material_red_500));
        this.polygonRunningIcon.setOnClickListener(p -> this.startPolygonSurvey());
        this.polygonRunningIcon.setVisibility(View.GONE);

        this.arrowImageView = this.mainPanel.findViewById(R.id.imgNavigationRunning);
        this.arrowImageView.setImageDrawable(this.iconDrawables.IcActionBar(MaterialDesignIconic.Icon.gmi_navigation, R.color.material_red_500));
        // statusText is assigned a few lines below and locationLayer elsewhere. Both are read only
        // when the arrow is tapped, so they must be set by then.
        this.arrowImageView.setOnClickListener(p -> {

            /* reset this in the standard way */
            this.locationLayer.stopNavigationMode();

            /* clear image and set visibility of this */
            this.arrowImageView.clearAnimation();
            this.arrowImageView.setVisibility(View.GONE);
            this.statusText.setVisibility(View.GONE);

            Toasty.info(Activity_Main.this, getString(R.string.navigation_stop), Toast.LENGTH_SHORT).show();
        });
        // Hidden until navigation mode shows it. Tapping it stops navigation and hides both the
        // arrow and the status text.
        this.arrowImageView.setVisibility(View.GONE);

        /* set info about the navigation come close with object */
        this.statusText = this.mainPanel.findViewById(R.id.txtNavigation);
        this.statusText.setVisibility(View.GONE);
        this.utils.getFontsUtil().applyTypefaceRobotoCondensedBold(this.statusText);


        /* the main layout starts hidden */
        this.mainPanel.setVisibility(View.GONE);

        /* editing panel, hidden until needed */
        this.loadingView = this.editPanel = findViewById(R.id.viewEditableLayout);
        this.editPanel.setVisibility(View.GONE);
        View toolPanel = this.editPanel.findViewById(R.id.toolbarEditable);
        // Clickable with no action, so taps on the editing toolbar do not reach the map.
        toolPanel.setOnClickListener(null);
        View editBackground = this.editPanel.findViewById(R.id.expandEditable);
        editBackground.setOnClickListener(null);

        this.deleteFab = this.editPanel.findViewById(R.id.fabEditableDeleteVertex);
        this.deleteFab.setImageDrawable(iconDrawables.IcSizeDpWhite(CommunityMaterial.Icon.cmd_delete_forever, 20));
        this.deleteFab.setVisibility(View.GONE);

        this.editableZoomInButton = this.editPanel.findViewById(R.id.fabEditableZoomIn);
        this.editableZoomInButton.setImageDrawable(iconDrawables.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_magnify_plus_outline, 21));
        // The edit and measure zoom buttons both drive the main map, not the mini map.
        this.editableZoomInButton.setOnClickListener(p -> this.mapView.getMapManager().zoomIn());

        this.editableZoomOutButton = this.editPanel.findViewById(R.id.fabEditableZoomOut);
        this.editableZoomOutButton.setImageDrawable(iconDrawables.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_magnify_minus_outline, 21));
        this.editableZoomOutButton.setOnClickListener(p -> this.mapView.getMapManager().zoomOut());

        /* the editable mini map view */
        this.bottomPanel = this.editPanel.findViewById(R.id.viewMiniMapEditableLayout);
        this.auxMapView = this.bottomPanel.findViewById(R.id.miniMapViewEditable);
        // The mini map ignores zoom gestures and draws 256 px tiles in non-spherical mode. The
        // measure mini map below uses the same settings, so keep the two in step.
        this.auxMapView.getOptions().setZoomGestures(false);
        this.auxMapView.getOptions().setTiltGestureReversed(false);
        this.auxMapView.getOptions().setTileDrawSize(256);
        this.auxMapView.setSphericalMode(false);


        AppCompatImageView imgEditableSave = this.editPanel.findViewById(R.id.imgEditableSave);
        imgEditableSave.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_check));
        // Saving needs the point, polyline and polygon layers and the event bus, all read at click
        // time. None of them are assigned in this method.
        imgEditableSave.setOnClickListener(p -> this.editableLayer.saveElement(Activity_Main.this.mapView, this.pointLayer, this.polylineLayer, this.polygonLayer, eventBus));
        TooltipCompat.setTooltipText(imgEditableSave, getString(R.string.tooltip_save));
        AppCompatImageView imgEditableDiscard = this.editPanel.findViewById(R.id.imgEditableDiscard);
        imgEditableDiscard.setImageDrawable(this.closeIcon);
        imgEditableDiscard.setOnClickListener(p -> this.editableLayer.discardElement());
        TooltipCompat.setTooltipText(imgEditableDiscard, getString(R.string.tooltip_discard));
        AppCompatImageView imgEditableUndo = this.editPanel.findViewById(R.id.imgEditableUndo);
        imgEditableUndo.setImageDrawable(this.iconDrawables.IcActionBarWhite(GoogleMaterial.Icon.gmd_undo));
        imgEditableUndo.setOnClickListener(p -> this.editableLayer.undoElement(Activity_Main.this.mapView.getEditableController()));
        TooltipCompat.setTooltipText(imgEditableUndo, getString(R.string.tooltip_undo));
        AppCompatImageView imgEditableRedo = this.editPanel.findViewById(R.id.imgEditableRedo);
        imgEditableRedo.setImageDrawable(this.iconDrawables.IcActionBarWhite(GoogleMaterial.Icon.gmd_redo));
        imgEditableRedo.setOnClickListener(p -> this.editableLayer.redoElement(Activity_Main.this.mapView.getEditableController()));
        TooltipCompat.setTooltipText(imgEditableRedo, getString(R.string.tooltip_redo));
        this.editableRotateResetImage = this.editPanel.findViewById(R.id.imgEditableRotateReset);
        this.editableRotateResetImage.setImageDrawable(this.iconDrawables.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_3d_rotation));
        // Resets rotation with the same 0.5f value used for the GPS focus moves. The measure
        // panel's reset button does the same.
        this.editableRotateResetImage.setOnClickListener(p -> this.mapView.getMapManager().resetTiltAndRotation(0.5f));
        TooltipCompat.setTooltipText(this.editableRotateResetImage, getString(R.string.tooltip_rotate_default));

        FloatingActionButton editFAB = this.editPanel.findViewById(R.id.fabEditableExtentElement);
        editFAB.setImageDrawable(iconDrawables.IcSizeDp(CommunityMaterial.Icon2.cmd_image_filter_center_focus, R.color.green_500, 20));
        // Zooms the main map to the bounds of the element selected in the editable layer.
        editFAB.setOnClickListener(p -> this.mapView.getMapManager().zoomToBounds(this.editableLayer.getSelectedVectorBounds()));

        FloatingActionButton editCenter = this.editPanel.findViewById(R.id.fabEditableAddVertexCenter);
        editCenter.setImageResource(R.drawable.center_plus);
        // Adds a vertex at the main map's current focus position.
        editCenter.setOnClickListener(p -> this.editableLayer.addMapPos(this.mapView.getFocusPos(), this.mapView.getEditableController()));

        FloatingActionButton editLocation = this.editPanel.findViewById(R.id.fabEditableAddVertexGPS);
        editLocation.setImageResource(R.drawable.gps_plus);
        editLocation.setOnClickListener(p -> {

            // Null when there is no location yet. The tap then does nothing: no vibration, no
            // camera move and no vertex.
            final MapPos locationPos =this.locationLayer.getFocusLocation();

            if (locationPos!= null) {
                this.utils.vibrate(Activity_Main.this, 69);
                // The map is moved to the location first, then the same position is added as a
                // vertex through the editable controller.
                mapView.setFocusPos(locationPos, 0.5f);
                this.editableLayer.addMapPos(locationPos, this.mapView.getEditableController());
            }
        });


        /* create the measure operations view */
        this.measurePanel = findViewById(R.id.viewMeasureLayout);
        // The measure panel mirrors the edit panel but works on measureLayer and the measure
        // controller.
        this.measurePanel.setVisibility(View.GONE);

        View measureToolbar = measurePanel.findViewById(R.id.toolbarMeasure);
        measureToolbar.setOnClickListener(null);
        View measureBackground = measurePanel.findViewById(R.id.expandMeasure);
        measureBackground.setOnClickListener(null);

        this.fabLayers = this.measureDeleteFab = this.measurePanel.findViewById(R.id.fabMeasureDeleteVertex);
        this.measureDeleteFab.setImageDrawable(iconDrawables.IcSizeDpWhite(CommunityMaterial.Icon.cmd_delete_forever, 20));
        this.measureDeleteFab.setVisibility(View.GONE);

        this.fabLocate = this.measureZoomInButton = this.measurePanel.findViewById(R.id.fabMeasureZoomIn);
        this.measureZoomInButton.setImageDrawable(iconDrawables.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_magnify_plus_outline, 21));
        this.measureZoomInButton.setOnClickListener(p -> this.mapView.getMapManager().zoomIn());

        this.zoomControlFab = this.measureZoomOutButton = this.measurePanel.findViewById(R.id.fabMeasureZoomOut);
        this.measureZoomOutButton.setImageDrawable(iconDrawables.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_magnify_minus_outline, 21));
        this.measureZoomOutButton.setOnClickListener(p -> this.mapView.getMapManager().zoomOut());

        this.mapViewAltFrame = this.measureMiniMapPanel = this.measurePanel.findViewById(R.id.viewMiniMapMeasureLayout);
        this.mapViewB = this.mapViewAlt = this.measureMiniMapPanel.findViewById(R.id.miniMapViewMeasure);
        this.mapViewAlt.getOptions().setZoomGestures(false);
        this.mapViewAlt.getOptions().setTiltGestureReversed(false);
        this.mapViewAlt.getOptions().setTileDrawSize(256);
        this.mapViewAlt.setSphericalMode(false);

        AppCompatImageView imgMeasureSave = this.measurePanel.findViewById(R.id.imgMeasureSave);
        imgMeasureSave.setImageDrawable(this.iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_check));
        imgMeasureSave.setOnClickListener(p -> {

            /* the measured element to save */
            final VectorElement elementSelected = this.measureLayer.getSelectedVectorElement();


            // Nothing is saved when no measured element is selected. The user only gets a warning.
            if (elementSelected == null) Toasty.warning(Activity_Main.this, getString(R.string.measure_saving_is_empty), Toast.LENGTH_LONG).show();

            else {

                /* the Free edition keeps at most one saved polyline and one saved polygon */
                if (this.activeMode == -1) {

                    if (elementSelected instanceof Line) {
                        // Counted again on every tap, so once the stored polyline is gone a new
                        // one can be saved. With one or more stored, the limit dialog shows and
                        // nothing is saved.
                        if (new ControlGeoPolyline().countAllRecords() > 0) {
                            GeoUtility.showFreeLimitDialog(Activity_Main.this);
                            return;
                        }
                   } else if (elementSelected instanceof Polygon) {
                        if (new ControlGeoPolygon().countAllRecords() > 0) {
                            GeoUtility.showFreeLimitDialog(Activity_Main.this);
                            return;
                        }
                    } else {
                        GeoUtility.showFreeLimitDialog(Activity_Main.this);
                        return;
                    }
                }

                /* save the measured element */
                this.measureLayer.saveElement(eventBus);
            }
        });

        TooltipCompat.setTooltipText(imgMeasureSave, getString(R.string.tooltip_save));
        AppCompatImageView imgMeasureDiscard = this.measurePanel.findViewById(R.id.imgMeasureDiscard);
        imgMeasureDiscard.setImageDrawable(this.closeIcon);
        imgMeasureDiscard.setOnClickListener(p -> {

            /* nothing selected: clear the measure and close the measure mode,
             * otherwise discard the selected element */
            VectorElement elementSelected = this.measureLayer.getSelectedVectorElement();

            if (elementSelected == null) {

                // The measure is cleared before the mode closes, so no unsaved measure stays
                // behind.
                this.measureLayer.clearElement();
                this.restoreDrawerPanel();

            } else { this.measureLayer.discardElement(); }
        });

        TooltipCompat.setTooltipText(imgMeasureDiscard, getString(R.string.tooltip_discard));
        AppCompatImageView imgMeasureUndo = this.measurePanel.findViewById(R.id.imgMeasureUndo);
        imgMeasureUndo.setImageDrawable(this.iconDrawables.IcActionBarWhite(GoogleMaterial.Icon.gmd_undo));
        imgMeasureUndo.setOnClickListener(p -> this.measureLayer.undoElement(Activity_Main.this.mapView.getMeasureController()));
        TooltipCompat.setTooltipText(imgMeasureUndo, getString(R.string.tooltip_undo));
        AppCompatImageView imgMeasureRedo = this.measurePanel.findViewById(R.id.imgMeasureRedo);
        imgMeasureRedo.setImageDrawable(this.iconDrawables.IcActionBarWhite(GoogleMaterial.Icon.gmd_redo));
        imgMeasureRedo.setOnClickListener(p -> this.measureLayer.redoElement(Activity_Main.this.mapView.getMeasureController()));
        TooltipCompat.setTooltipText(imgMeasureRedo, getString(R.string.tooltip_redo));

        // rotate the map back to its default
        this.compassIcon2 = this.compassImage = this.measurePanel.findViewById(R.id.imgMeasureRotateReset);
        this.compassImage.setImageDrawable(this.iconDrawables.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_3d_rotation));
        this.compassImage.setOnClickListener(p -> this.mapView.getMapManager().resetTiltAndRotation(0.5f));
        TooltipCompat.setTooltipText(this.compassImage, getString(R.string.tooltip_rotate_default));

        FloatingActionButton measureFAB = this.measurePanel.findViewById(R.id.fabMeasureExtentElement);
        measureFAB.setImageDrawable(iconDrawables.IcSizeDp(CommunityMaterial.Icon2.cmd_image_filter_center_focus, R.color.green_500, 20));
        // Zooms to the selected measured element, in the same way as the edit panel's extent
        // button.
        measureFAB.setOnClickListener(p -> this.mapView.getMapManager().zoomToBounds(this.measureLayer.getSelectedVectorBounds()));

        FloatingActionButton measureCenter = this.measurePanel.findViewById(R.id.fabMeasureAddVertexCenter);
        measureCenter.setImageResource(R.drawable.center_plus);
        measureCenter.setOnClickListener(p -> this.measureLayer.addMapPos(this.mapView.getFocusPos(), this.mapView.getMeasureController()));

        FloatingActionButton measureLocation = this.measurePanel.findViewById(R.id.fabMeasureAddVertexGPS);
        measureLocation.setImageResource(R.drawable.gps_plus);
        measureLocation.setOnClickListener(p -> {

            final MapPos locationPos =this.locationLayer.getFocusLocation();

            // Same null rule as the edit panel: without a location fix, the tap is ignored.
            if (locationPos!= null) {
                this.utils.vibrate(Activity_Main.this, 69);
                mapView.setFocusPos(locationPos, 0.5f);
                this.measureLayer.addMapPos(locationPos, this.mapView.getMeasureController());
            }
        });

        // Runs after every view and listener above is in place.
        checkLicense2();
    }

    // ---- from Activity_Main.19.java ----
    private FloatingActionButton fabCompute;
    // Pending requests to zoom to a layer's extent, handled in onLoadFinished
    private boolean zoomWaypointExtent = false;
    private boolean zoomTracklogExtent = false;
    private boolean zoomPointExtent = false;
    private boolean zoomPolylineExtent = false;
    private boolean zoomPolygonExtent = false;

    @Override
    public void onWaypointsLoaded(List<GeoWaypoint> waypoints, ControlGeoWaypoint controlWaypoint) {
        // On an empty list the method returns before the adapter is touched, so an existing
        // adapter keeps the waypoints it showed before. The wait dialog is closed before the alert
        // appears.
        if (waypoints.size() == 0) {
            exportDialog.dismiss();
            onDismissWaitDialogTaskFinished();
            new MsDialogCustom().MsBuilder(this, R.string.alert_title, R.string.waypoint_layers_empty, R.color.alert_warning)
                    .setNegativeText(R.string.btn_cancel).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
                        dialog.dismiss();
                        waypointDialog.show();
                        return null;
                    }).show();
            return;
        }

        // The adapter, its controller and its listener are set up only on the first non-empty
        // load. Later loads only replace the list, so only the first call's controlWaypoint is
        // kept.
        if (waypointAdapter == null) {
            waypointAdapter = new WaypointAdapter(this, waypoints);
            waypointAdapter.setControlGeoWaypoint(controlWaypoint);
            waypointAdapter.setRootFrameView(exportDialog.findViewById(R.id.rootFrameView));
            waypointAdapter.setBadgerTitle(waypointBadge);
            waypointAdapter.setWaypointAdapterListener(new WaypointAdapter.WaypointAdapterListener() {
                @Override
                public void onRemoveAllWaypoint() {
                    // Removing every waypoint leaves nothing to list, so the sheet is closed.
                    exportDialog.dismiss();
                }

                @Override
                public void onWaypointItemZoom(Geometry geometry) {
                    exportDialog.dismiss();
                    if(geometry != null) {
                        // A waypoint has no useful extent, so the map zooms to its center at a
                        // fixed zoom of 20 instead of to its bounds.
                        mapView.getMapManager().moveToPosWithZoom(geometry.getCenterPos(), 20.0f);
                        // The highlight runs 1800 ms later so it is shown once the view has moved
                        // to the geometry.
                        mapView.postDelayed(() -> popupLayer.makeFlashLight(geometry), 1800);
                    }
                }
            });
            recyclerView.setAdapter(waypointAdapter);
        } else {
            waypointAdapter.setWaypoints(waypoints);
        }
        onDismissWaitDialogTaskFinished();
    }

    @Override
    public void onGeoPointLoadStarted() {
        // Every load start opens the wait dialog. Each loaded callback closes it again on both the
        // empty path and the normal path.
        onShowWaitDialogTaskStarted();
    }

    @Override
    public void onPolylineLoadStarted() {
        onShowWaitDialogTaskStarted();
    }

    @Override
    public void onLoadFinished(boolean waypointsLabelEnabled, boolean pointsLabelEnabled, boolean polylinesLabelEnabled, boolean polygonsLabelEnabled, boolean tracklogsLabelEnabled) {
        popupLayer.clearElementPopup();
        // When several flags are set, each zoomToBounds call is made in turn: tracklog, waypoint,
        // point, polyline, then polygon.
        if (zoomTracklogExtent) {
            // Each flag is cleared before it is acted on, so a request zooms only once and is not
            // repeated by the next load that finishes.
            zoomTracklogExtent = false;
            LocalVectorDataSource tracklogDataSource = tracklogLayer.getTracklogDataSource();
            // The extent is used only when the source holds at least one element. An empty source,
            // for example when every object of the layer is hidden, shows a message instead.
            if (tracklogDataSource.getAll().size() > 0) {
                mapView.getMapManager().zoomToBounds(tracklogDataSource.getDataExtent());
            } else {
                Toasty.info(this, getString(R.string.tracklog_is_hide_all_object), Toast.LENGTH_LONG).show();
            }
        }

        if (zoomWaypointExtent) {
            zoomWaypointExtent = false;
            LocalVectorDataSource dataSource = waypointLayer.getWaypointDataSource();
            if (dataSource.getAll().size() > 0) {
                mapView.getMapManager().zoomToBounds(dataSource.getDataExtent());
            } else {
                Toasty.info(this, getString(R.string.waypoint_is_hide_all_object), Toast.LENGTH_LONG).show();
            }
        }

        if (zoomPointExtent) {
            zoomPointExtent = false;
            LocalVectorDataSource dataSource = pointLayer.getPointDataSource();
            if (dataSource.getAll().size() > 0) {
                mapView.getMapManager().zoomToBounds(dataSource.getDataExtent());
            } else {
                Toasty.info(this, getString(R.string.point_is_hide_all_object), Toast.LENGTH_LONG).show();
            }
        }

        if (zoomPolylineExtent) {
            zoomPolylineExtent = false;
            LocalVectorDataSource dataSource = polylineLayer.getPolylineDataSource();
            if (dataSource.getAll().size() > 0) {
                mapView.getMapManager().zoomToBounds(dataSource.getDataExtent());
            } else {
                Toasty.info(this, getString(R.string.polyline_is_hide_all_object), Toast.LENGTH_LONG).show();
            }
        }

        if (zoomPolygonExtent) {
            zoomPolygonExtent = false;
            LocalVectorDataSource dataSource = polygonLayer.getPolygonDataSource();
            if (dataSource.getAll().size() > 0) {
                mapView.getMapManager().zoomToBounds(dataSource.getDataExtent());
            } else {
                Toasty.info(this, getString(R.string.polygon_is_hide_all_object), Toast.LENGTH_LONG).show();
            }
        }

        // The label task starts only when at least one layer has labels enabled. With all five
        // flags false, no task or progress is created.
        if (waypointsLabelEnabled || pointsLabelEnabled
                || polylinesLabelEnabled || polygonsLabelEnabled
                || tracklogsLabelEnabled) {
            LabelLayerTask labelLayerTask = new LabelLayerTask(mapView);
            labelLayerTask.initProgress(this);
            labelLayerTask.setWaypointLabelEnabled(waypointsLabelEnabled);
            labelLayerTask.setPointLabelEnabled(pointsLabelEnabled);
            labelLayerTask.setPolylineLabelEnabled(polylinesLabelEnabled);
            labelLayerTask.setPolygonLabelEnabled(polygonsLabelEnabled);
            labelLayerTask.setTracklogLabelEnabled(tracklogsLabelEnabled);
            // Uses the thread pool executor so the task does not wait behind other AsyncTasks on
            // the default serial executor.
            labelLayerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onWaypointsLoadStarted() {
        onShowWaitDialogTaskStarted();
    }

    @Override
    public void onTracklogsLoaded(List<GeoTracklog> tracklogs, ControlGeoTracklog controlTracklog) {
        // An empty result closes the tracklog sheet and leaves the adapter holding its previous
        // list.
        if (tracklogs.size() == 0) {
            measureSheet.dismiss();
            onDismissWaitDialogTaskFinished();
            // When the tracklog service is already running, only a message is shown. The offer to
            // start a tracklog appears only when no recording is in progress.
            if (utils.isServiceRunning(this, Service_Tracklog.class)) {
                Toasty.info(this, getString(R.string.tracklog_layers_empty_msg), Toast.LENGTH_LONG).show();
            } else {
                new MsDialogCustom().MsBuilder(this, R.string.alert_title, R.string.tracklog_layers_empty_dialog, R.color.alert_warning)
                        .setNegativeText(R.string.btn_cancel).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
                    dialog.dismiss();
                    startTracklog();
                    return null;
                }).show();
            }
            return;
        }

        // Built once on the first non-empty load, the same as the waypoint adapter. Later calls
        // only swap the tracklog list, and only the first controlTracklog is kept.
        if (tracklogAdapter == null) {
            tracklogAdapter = new TracklogAdapter(this, tracklogs);
            tracklogAdapter.setControlGeoTracklog(controlTracklog);
            tracklogAdapter.setRootFrameView(measureSheet.findViewById(R.id.rootFrameView));
            tracklogAdapter.setBadgerTitle(tracklogBadge);
            tracklogAdapter.setTracklogAdapterListener(new TracklogAdapter.TracklogAdapterListener() {
                @Override
                public void onTracklogAllTracklog() {
                    measureSheet.dismiss();
                }

                @Override
                public void onTracklogItemZoom(Geometry geometry) {
                    measureSheet.dismiss();
                    if(geometry != null) {
                        mapView.getMapManager().zoomToBounds(geometry.getBounds());
                        mapView.postDelayed(() -> popupLayer.makeFlashLight(geometry), 1800);
                    }
                }
            });
            tracklogRecycler.setAdapter(tracklogAdapter);
        } else {
            tracklogAdapter.setTracklogs(tracklogs);
        }
        onDismissWaitDialogTaskFinished();
    }

    @Override
    public void onGeoPolygonLoadStarted() {
        onShowWaitDialogTaskStarted();
    }

    @Override
    public void onLoadFinished(List<GeoPolygon> polygons, ControlGeoPolygon controlGeoPolygon) {
        // An empty result closes the list sheet and offers polygonDialog2 instead. The adapter
        // keeps whatever it showed before.
        if (polygons.size() == 0) {
            polygonDialog.dismiss();
            onDismissWaitDialogTaskFinished();
            new MsDialogCustom().MsBuilder(this, R.string.alert_title, R.string.polygon_layers_empty, R.color.alert_warning)
                    .setNegativeText(R.string.btn_cancel).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
                        dialog.dismiss();
                        polygonDialog2.show();
                        return null;
                    }).show();
            return;
        }

        // Built once, the same as the other adapters. Later loads only call setPolygons, and only
        // the first controlGeoPolygon is kept.
        if (polygonAdapter == null) {
            polygonAdapter = new PolygonAdapter(this, polygons);
            polygonAdapter.setControlGeoPolygon(controlGeoPolygon);
            polygonAdapter.setRootFrameView(polygonDialog.findViewById(R.id.rootFrameView));
            polygonAdapter.setBadgerTitle(polygonBadge);
            polygonAdapter.setPolygonAdapterListener(new PolygonAdapter.PolygonAdapterListener() {
                @Override
                public void onPolygonItemZoom(Geometry geometry) {
                    polygonDialog.dismiss();
                    if(geometry != null) {
                        mapView.getMapManager().zoomToBounds(geometry.getBounds());
                        mapView.postDelayed(() -> popupLayer.makeFlashLight(geometry), 1800);
                    }
                }

                @Override
                public void onRemoveAllPolygon() {
                    polygonDialog.dismiss();
                }
            });
            polygonRecycler.setAdapter(polygonAdapter);
        } else {
            polygonAdapter.setPolygons(polygons);
        }
        onDismissWaitDialogTaskFinished();
    }

    @Override
    public void onPolylinesLoaded(List<GeoPolyline> polylines, ControlGeoPolyline controlGeoPolyline) {
        // For polylines the list lives in polylineDialog2, and polylineDialog is the one offered
        // when the list is empty. This is the reverse of how the polygon sheets are named.
        if (polylines.size() == 0) {
            polylineDialog2.dismiss();
            onDismissWaitDialogTaskFinished();
            new MsDialogCustom().MsBuilder(this, R.string.alert_title, R.string.polyline_layers_empty, R.color.alert_warning)
                    .setNegativeText(R.string.btn_cancel).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
                        dialog.dismiss();
                        polylineDialog.show();
                        return null;
                    }).show();
            return;
        }

        // Built once. Later loads only call setPolylines, and only the first controlGeoPolyline is
        // kept.
        if (polylineAdapter == null) {
            polylineAdapter = new PolylineAdapter(this, polylines);
            polylineAdapter.setControlGeoPolyline(controlGeoPolyline);
            polylineAdapter.setRootFrameView(polylineDialog2.findViewById(R.id.rootFrameView));
            polylineAdapter.setBadgerTitle(polylineBadge);

            polylineAdapter.setPolylineAdapterListener(new PolylineAdapter.PolylineAdapterListener() {
                @Override
                public void onPolylineItemZoom(Geometry geometry) {
                    polylineDialog2.dismiss();
                    if(geometry != null) {
                        mapView.getMapManager().zoomToBounds(geometry.getBounds());
                        mapView.postDelayed(() -> popupLayer.makeFlashLight(geometry), 1800);
                    }
                }

                @Override
                public void onRemoveAllPolyline() {
                    polylineDialog2.dismiss();
                }
            });
            polylineRecycler.setAdapter(polylineAdapter);
        } else {
            polylineAdapter.setPolylines(polylines);
        }
        onDismissWaitDialogTaskFinished();
    }

    // ---- from Activity_Main.20.java ----
    private View segmentPanel;
    private BadgerView badgeView;
    private DragListView pointDragList;
    private DragListView polylineDragList;
    private DragListView polygonDragList;
    private DragListView tracklogDragList;
    private DragListView waypointDragList;
    private DragListView exifDragList;
    private DragListView tmsDragList;
    private DragListView wmsDragList;
    private DragListView mbtilesDragList;
    private DragListView layerDragList;
    private BottomSheetDialog segmentSheet;

    private boolean mapReady;
    private IconicsDrawable satelliteIcon;
    private boolean isEditing = false;
    private boolean isMeasuring = false;

    @Override
    public void onLayersLoaded(TileLayer baseLayer, ArrayList<TileLayer> tmsList, ArrayList<TileLayer> wmsList, ArrayList<TileLayer> mbtilesList) {
        onDismissWaitDialogTaskFinished();
        // The map has no layers only before its first load, so a count of zero is what tells the
        // first load apart from later refreshes.
        boolean isApplyLayer = mapView.getCountLayers() == 0;
        if (isApplyLayer) {
            // First load: attach every layer to the main map
            mapView.initBaseLayer(baseLayer);

            mapView.addSatelliteLayer(satelliteLayer);
            mapView.addSatelliteLayer(satelliteLayerB);

            mapView.addLocationLayer(locationLayer);
            mapView.addContourLayer(contourLayer);
            mapView.addTracklogLayer(tracklogLayer);
            mapView.addPolygonLayer(polygonLayer);
            mapView.addPolylineLayer(polylineLayer);
            mapView.addPointLayer(pointLayer);
            mapView.addWaypointLayer(waypointLayer);
            mapView.addEditableLayer(editableLayer);
            mapView.addMeasureLayer(measureLayer);
            mapView.addExifLayer(exifLayer);
            mapView.addExifLayer(exifLayer2);
            mapView.addWmsInfoLayer(wmsInfoLayer);
            mapView.addPopupLayer(popupLayer);
            mapView.addGeocoderLayer(geocoderLayer);
            mapView.addSegmentLayer(segmentLayer);

            // The two extra map views get the base layer only when it is raster and
            // KEY_MAP_BASE_TYPE is not 8. Each gets its own RasterTileLayer over the same data
            // source, with the same zoomBias. In every other case both are emptied, so they never
            // keep an old base.
            if (baseLayer instanceof RasterTileLayer && PreferencesManager.getInt("KEY_MAP_BASE_TYPE", 0) != 8) {
                RasterTileLayer rt0 = new RasterTileLayer(baseLayer.getDataSource());
                rt0.setZoomLevelBias(zoomBias);
                auxMapView.initBaseLayer(rt0);
                RasterTileLayer rt1 = new RasterTileLayer(baseLayer.getDataSource());
                rt1.setZoomLevelBias(zoomBias);
                mapViewAlt.initBaseLayer(rt1);
            } else {
                // A non-raster base, or type 8, leaves both extra map views with no layers at all.
                auxMapView.removeAllLayers();
                mapViewAlt.removeAllLayers();
            }

            // Shallow copies are taken here because the delayed lambda below reads them about 3 s
            // later, after this callback has returned.
            ArrayList<TileLayer> fileTmsList = new ArrayList<>(tmsList);
            ArrayList<TileLayer> fileWmsList = new ArrayList<>(wmsList);
            ArrayList<TileLayer> fileMbtilesList = new ArrayList<>(mbtilesList);
            VisibleLayerLoadTask visibleLayerLoadTask = new VisibleLayerLoadTask();
            visibleLayerLoadTask.createProgressDialog(Activity_Main.this);
            visibleLayerLoadTask.setPointLayer(pointLayer);
            visibleLayerLoadTask.setPolylineLayer(polylineLayer);
            visibleLayerLoadTask.setPolygonLayer(polygonLayer);
            visibleLayerLoadTask.setTracklogLayer(tracklogLayer);
            visibleLayerLoadTask.setWaypointLayer(waypointLayer);
            // The first load runs as a chain. The visible layers load first, then the labels with
            // the icon flags it reports, then all eight import groups. Each step starts only from
            // the listener of the one before.
            visibleLayerLoadTask.setListener((isWaypointIcon, isPointIcon, isPolylineIcon, isPolygonIcon, isTracklogIcon) -> {
                LabelLayerTask labelLayerTask = new LabelLayerTask(mapView);
                labelLayerTask.initProgress(Activity_Main.this);
                labelLayerTask.setWaypointLabelEnabled(isWaypointIcon);
                labelLayerTask.setPointLabelEnabled(isPointIcon);
                labelLayerTask.setPolylineLabelEnabled(isPolylineIcon);
                labelLayerTask.setPolygonLabelEnabled(isPolygonIcon);
                labelLayerTask.setTracklogLabelEnabled(isTracklogIcon);
                labelLayerTask.setListener(() -> {
                    // Import runs only when DeviceInfo.rooted is still true once the labels
                    // finish.
                    if (DeviceInfo.rooted) {
                        LayerImportTask layerImportTask = new LayerImportTask(getApplication(), mapView);
                        layerImportTask.showProgress(Activity_Main.this);
                        // Every import group is included on first load. Later loads include only
                        // the groups whose flag is set.
                        layerImportTask.includeImportGroup1();
                        layerImportTask.includeImportGroup2();
                        layerImportTask.includeImportGroup3();
                        layerImportTask.includeImportGroup4();
                        layerImportTask.includeImportGroup5();
                        layerImportTask.includeImportGroup6();
                        layerImportTask.includeImportGroup7();
                        layerImportTask.includeImportGroup8();
                        layerImportTask.setElementListener(elementListener);
                        layerImportTask.setTileListener(editListener);
                        layerImportTask.setImportLayersListener((loaded1, loaded2, loaded3, loaded4, loaded5, loaded6, loaded7, loaded8) -> onImportLayersLoaded(loaded1, loaded2, loaded3, loaded4, loaded5, loaded6, loaded7, loaded8));
                        layerImportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        // The screen is kept on once the import task has started.
                        utils.keepScreenOn(getWindow());
                    }
                });
                labelLayerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            });
            // The panel is shown after 2000 ms, and the tile overlays are added 1000 ms after
            // that, so about 3 s after this callback. Both steps check DeviceInfo.rooted and
            // mapReady again because either can change during the wait.
            mapView.postDelayed(() -> {
                showMainPanel();
                if (DeviceInfo.rooted && mapReady) {
                    visibleLayerLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    mapView.postDelayed(() -> {
                        if (DeviceInfo.rooted && mapReady) {
                            if (fileTmsList.size() > 0) mapView.initTmsLayer(fileTmsList);
                            if (fileWmsList.size() > 0) mapView.initWmsLayer(fileWmsList, rasterListener);
                            if (fileMbtilesList.size() > 0)
                                mapView.initMbtilesLayer(fileMbtilesList, editListener);
                        }
                    }, 1000L);
                }
            }, 2000L);
        } else if (DeviceInfo.rooted) {
            // Later loads: refresh only what was flagged as changed
            if (AppPreferences.mapBaseChanged) {
                // Each change flag is cleared before its layer is rebuilt, so the next call does
                // not redo the same reload.
                AppPreferences.mapBaseChanged = false;
                mapView.initBaseLayer(baseLayer);
                // Any open popup and segment display are cleared whenever a layer source is
                // replaced, so nothing stays on screen from the layer that was swapped out.
                popupLayer.clearElementPopup();
                segmentLayer.clearElementSegments();
                // The overlay controller can be null; the opacity slider is reset only when it
                // exists.
                if (mapView.getOverlayController() != null)
                    mapView.getOverlayController().setSeekBarDefaultValueBaseOpacity();

                if (baseLayer instanceof RasterTileLayer && PreferencesManager.getInt("KEY_MAP_BASE_TYPE", 0) != 8) {
                    RasterTileLayer rt0 = new RasterTileLayer(baseLayer.getDataSource());
                    rt0.setZoomLevelBias(zoomBias);
                    auxMapView.initBaseLayer(rt0);
                    RasterTileLayer rt1 = new RasterTileLayer(baseLayer.getDataSource());
                    rt1.setZoomLevelBias(zoomBias);
                    mapViewAlt.initBaseLayer(rt1);
                } else {
                    auxMapView.removeAllLayers();
                    mapViewAlt.removeAllLayers();
                }
            }

            // WMS refresh also clears wmsInfoLayer, unlike the TMS and MBTiles branches, which
            // clear only the popup and segments.
            if (AppPreferences.wmsChanged) {
                AppPreferences.wmsChanged = false;
                mapView.initWmsLayer(wmsList, rasterListener);
                popupLayer.clearElementPopup();
                segmentLayer.clearElementSegments();
                wmsInfoLayer.clearElementData();
                if (mapView.getOverlayController() != null)
                    mapView.getOverlayController().setSeekBarDefaultValueOverlayOpacity();
            }

            if (AppPreferences.tmsLayerChanged) {
                AppPreferences.tmsLayerChanged = false;
                mapView.initTmsLayer(tmsList);
                popupLayer.clearElementPopup();
                segmentLayer.clearElementSegments();
                if (mapView.getOverlayController() != null)
                    mapView.getOverlayController().setSeekBarDefaultValueOverlayOpacity();
            }

            // A satellite change does not touch the map. It only offers to open satelliteSheet,
            // showing the current count of GeoUtility.satelliteImages.
            if (AppPreferences.satelliteImagesChanged) {
                AppPreferences.satelliteImagesChanged = false;
                // The icon is built once on the first satellite change and reused after that.
                if (satelliteIcon == null) {
                    satelliteIcon = iconDrawables.IcSizeDpWhite(GoogleMaterial.Icon.gmd_satellite, 48);
                }

                new AtNotifyCustom(Activity_Main.this)
                        .AtBuilder(getString(R.string.alert_title),
                                getString(R.string.earth_has_change_image_list, GeoUtility.satelliteImages.size()),
                                R.color.alert_primary, 10000L)
                        .addButton(getString(R.string.btn_cancel).toUpperCase(),
                                R.style.AlertButton, z -> Alerter.hide())
                        .addButton(getString(R.string.btn_accept).toUpperCase(),
                                R.style.AlertButton, v -> {
                                    Alerter.hide();
                                    satelliteSheet.show();
                                })
                        .setIcon(satelliteIcon).show();
            }

            if (AppPreferences.flagN) {
                AppPreferences.flagN = false;
                mapView.initMbtilesLayer(mbtilesList, editListener);
                popupLayer.clearElementPopup();
                segmentLayer.clearElementSegments();
                if (mapView.getOverlayController() != null)
                    mapView.getOverlayController().setSeekBarDefaultValueOverlayOpacity();
            }

            // A single import task handles all changed groups. For each flagged group, the old
            // content is cleared from the map manager first and the group is then re-included.
            // Unflagged groups stay on the map as they are.
            if (AppPreferences.refreshImportLayer1 || AppPreferences.refreshImportLayer2 || AppPreferences.refreshImportLayer3 || AppPreferences.refreshImportLayer4 || AppPreferences.refreshImportLayer5 || AppPreferences.refreshImportLayer6 || AppPreferences.refreshImportLayer7 || AppPreferences.refreshImportLayer8) {
                popupLayer.clearElementPopup();
                segmentLayer.clearElementSegments();
                LayerImportTask layerImportTask = new LayerImportTask(getApplication(), mapView);
                layerImportTask.showProgress(Activity_Main.this);
                if (AppPreferences.refreshImportLayer1) {
                    AppPreferences.refreshImportLayer1 = false;
                    mapView.getMapManager().removeGeojsonLayers();
                    layerImportTask.includeImportGroup1();
                }
                if (AppPreferences.refreshImportLayer2) {
                    AppPreferences.refreshImportLayer2 = false;
                    mapView.getMapManager().removeKmlLayers();
                    layerImportTask.includeImportGroup2();
                }
                if (AppPreferences.refreshImportLayer3) {
                    AppPreferences.refreshImportLayer3 = false;
                    mapView.getMapManager().removeGpxLayers();
                    layerImportTask.includeImportGroup3();
                }
                if (AppPreferences.refreshImportLayer4) {
                    AppPreferences.refreshImportLayer4 = false;
                    mapView.getMapManager().removeDxfLayers();
                    layerImportTask.includeImportGroup4();
                }
                if (AppPreferences.refreshImportLayer5) {
                    AppPreferences.refreshImportLayer5 = false;
                    mapView.getMapManager().removeDgnLayers();
                    layerImportTask.includeImportGroup5();
                }
                if (AppPreferences.refreshImportLayer6) {
                    AppPreferences.refreshImportLayer6 = false;
                    mapView.getMapManager().removeShpLayers();
                    layerImportTask.includeImportGroup6();
                }
                if (AppPreferences.refreshImportLayer7) {
                    AppPreferences.refreshImportLayer7 = false;
                    mapView.getMapManager().removeTabLayers();
                    layerImportTask.includeImportGroup7();
                }
                if (AppPreferences.refreshImportLayer8) {
                    AppPreferences.refreshImportLayer8 = false;
                    mapView.getMapManager().removeGtpLayers();
                    layerImportTask.includeImportGroup8();
                }
                layerImportTask.setElementListener(elementListener);
                layerImportTask.setTileListener(editListener);
                layerImportTask.setImportLayersListener((loaded1, loaded2, loaded3, loaded4, loaded5, loaded6, loaded7, loaded8) -> onImportLayersLoaded(loaded1, loaded2, loaded3, loaded4, loaded5, loaded6, loaded7, loaded8));
                layerImportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                utils.keepScreenOn(getWindow());
            }

            // Only the vector layers whose flag was set are handed to the task. The popup and
            // segments are cleared once for the whole batch.
            if (AppPreferences.refreshTracklogs || AppPreferences.refreshWaypoints || AppPreferences.refreshPoints || AppPreferences.refreshPolylines || AppPreferences.refreshPolygons) {
                popupLayer.clearElementPopup();
                segmentLayer.clearElementSegments();
                VisibleLayerLoadTask visibleLayerLoadTask = new VisibleLayerLoadTask();
                visibleLayerLoadTask.createProgressDialog(Activity_Main.this);
                // On later loads the result goes to this activity's own VisibleLayerLoadListener
                // callback, not to the label and import chain used on first load.
                visibleLayerLoadTask.setListener(this);
                if (AppPreferences.refreshTracklogs) {
                    AppPreferences.refreshTracklogs = false;
                    visibleLayerLoadTask.setTracklogLayer(tracklogLayer);
                }
                if (AppPreferences.refreshWaypoints) {
                    AppPreferences.refreshWaypoints = false;
                    visibleLayerLoadTask.setWaypointLayer(waypointLayer);
                }
                if (AppPreferences.refreshPolygons) {
                    AppPreferences.refreshPolygons = false;
                    visibleLayerLoadTask.setPolygonLayer(polygonLayer);
                }
                if (AppPreferences.refreshPolylines) {
                    AppPreferences.refreshPolylines = false;
                    visibleLayerLoadTask.setPolylineLayer(polylineLayer);
                }
                if (AppPreferences.refreshPoints) {
                    AppPreferences.refreshPoints = false;
                    visibleLayerLoadTask.setPointLayer(pointLayer);
                }
                visibleLayerLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        }
    }


    @Override
    public void onLoadFinished(List<GeoPoint> geoPoints, ControlGeoPoint controller) {
        // An empty result closes the list sheet and the wait dialog. It then offers to open the
        // import dialog instead of showing an empty list.
        if (geoPoints.size() == 0) {
            pointListSheet.dismiss();
            onDismissWaitDialogTaskFinished();
            new MsDialogCustom()
                    .MsBuilder(Activity_Main.this, R.string.alert_title, R.string.point_layers_empty, R.color.alert_warning)
                    .setNegativeText(R.string.btn_cancel)
                    .setPositiveText(R.string.btn_accept)
                    .onPositive(d -> {
                        d.dismiss();
                        importDialog.show();
                        return null;
                    }).show();
        } else {
            // The adapter is built once and reused. On later calls only the points are replaced,
            // so the controller passed in then is ignored and the first one stays in use.
            if (pointAdapter == null) {
                pointAdapter = new PointAdapter(Activity_Main.this, geoPoints);
                pointAdapter.setControlGeoPoint(controller);
                pointAdapter.setRootFrameView(pointListSheet.findViewById(R.id.rootFrameView));
                pointAdapter.setBadgerTitle(badgeView);
                pointAdapter.setPointAdapterListener(new PointAdapter.PointAdapterListener() {
                    @Override
                    public void onPointItemZoom(Geometry geometry) {
                        pointListSheet.dismiss();
                        // A null geometry only closes the sheet and does not move the map.
                        if (geometry != null) {
                            // The map moves to the geometry's centre at zoom 20. The flash starts
                            // 1800 ms later so it lands after the move.
                            mapView.getMapManager().moveToPosWithZoom(geometry.getCenterPos(), 20);
                            mapView.postDelayed(() -> popupLayer.makeFlashLight(geometry), 1800);
                        }
                    }

                    @Override
                    public void onRemoveAllPoint() {
                        pointListSheet.dismiss();
                    }

                });
                pointRecycler.setAdapter(pointAdapter);
            } else {
                pointAdapter.setPoints(geoPoints);
            }
            // The wait dialog is closed in both the empty and the non-empty path.
            onDismissWaitDialogTaskFinished();
        }
    }


    @Override
    public void onAddressSearchFinished(ArrayList<GeocoderAddressItem> addressItems) {
        // A new adapter is made for each search result, replacing the previous one.
        GeocoderAddressAdapter adapter = new GeocoderAddressAdapter(this, addressItems);
        adapter.setGeocoderAddressListener(item -> {
            searchDialog.dismiss();
            new GeocodeTask(this, item.getLocationId(), (s, l) -> {
                // The map moves only when the geocode returns both an address string and a
                // location. Otherwise the dialog has already closed and nothing else happens.
                if (s != null && l != null) {
                    mapView.getMapManager().moveToLatLngWithZoom(l, 18);
                    // The popup appears 2000 ms after the move to zoom 18, at the location
                    // converted into the base projection.
                    mapView.postDelayed(() ->
                            geocoderLayer.showPopup(mapView.getProjectionBase().fromLatLong(l.getLat(), l.getLng()),
                                    getString(R.string.geocoder_place).toUpperCase(), utils.getWordUtil().wrap(s, 30)), 2000);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
        geocoderRecycler.setAdapter(adapter);
    }


    @Override
    public void onBackPressed() {
        // Each back press closes only the first open item in this order, from transient overlays
        // to panels. The app exits only when nothing else matches.
        if (Alerter.isShowing()) {
            Alerter.hide();
        } else if (expansionLayout.isExpanded()) {
            expansionLayout.collapse(true);
        } else if (slideMenu.isLeftSlideOpen()) {
            slideMenu.closeLeftSlide();
        } else if (drawerPanel.getVisibility() != View.VISIBLE && editPanel.getVisibility() != View.VISIBLE && measurePanel.getVisibility() != View.VISIBLE) {
            showMainPanel();
        } else if (fabMenu.isOpened()) {
            fabMenu.close(true);
        } else if (mapView.getRadarController().isVisibleRadar()) {
            mapView.getRadarController().hideRadar();
        } else if (mapView.getPreviewController().isVisiblePreview()) {
            mapView.getPreviewController().hidePreview();
        } else if (mapView.getCoordinateController().isExpanded()) {
            mapView.getCoordinateController().collapse(true);
        } else if (mapView.getCompareController().isExpanded()) {
            mapView.getCompareController().collapse(true);
            mapView.getCompareController().setActivated(false);
        } else if (mapView.getContourController().isExpanded()) {
            mapView.getContourController().collapse(true);
            mapView.getContourController().setActivated(false);
        } else if (mapView.getOverlayController().isExpanded()) {
            mapView.getOverlayController().collapse(true);
            mapView.getOverlayController().setActivated(false);
        } else if (popupLayer.isShowing()) {
            popupLayer.clearElementPopup();
        } else if (geocoderLayer.isShowing()) {
            geocoderLayer.clearElementPopup();
        } else if (wmsInfoLayer.isShowing()) {
            wmsInfoLayer.clearElementData();
        } else if (segmentLayer.isShowing()) {
            segmentLayer.clearElementSegments();
        } else if (editPanel.getVisibility() == View.VISIBLE) {
            utils.vibrate(this, 50);
        } else if (measurePanel.getVisibility() == View.VISIBLE) {
            utils.vibrate(this, 50);
        } else {
            confirmExit();
        }
    }

    // ---- from Activity_Main.21.java ----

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
                addWaypointAtCenter();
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
                                            mapView.getMapManager().removeFirmsLayers();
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
                if (isLicenseKeyValid()) {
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

    // ---- from Activity_Main.22.java ----
    private IcDrawableCustom IcDraw;
    //Controller
    //View
    private IconicsDrawable wifiIcon;
    private BadgerView pointCountBadge, polylineCountBadge, polygonCountBadge, waypointCountBadge, tracklogCountBadge;
    //Dialog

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
        initTmsSheet();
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
        initTracklogSheet();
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
        mapView.getMapManager().removeFirmsLayers();
        VectorLayer _firmsVectorLayer = bus.getFirmsVectorLayer();
        if (_firmsVectorLayer!=null) {
            _firmsVectorLayer.setVectorElementEventListener(elementListener);
            mapView.getMapManager().addVectorLayerBelowLocation(_firmsVectorLayer);
        }
        FirmsLabelLayerCustom _firmsLabelLayer = bus.getFirmsLabelLayer();
        if (_firmsLabelLayer!=null) {

            mapView.getMapManager().addTileLayerBelowPopup(_firmsLabelLayer);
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
            mapView.getMapManager().zoomToGeometry((((GeoPoint) geoSurvey).getPoint_data()));
            runPointTask();
        } else if (geoSurvey instanceof GeoPolyline) {
            mapView.getMapManager().zoomToGeometry((((GeoPolyline) geoSurvey).getPolyline_data()));
            runPolylineTask();
        } else if (geoSurvey instanceof GeoPolygon) {
            mapView.getMapManager().zoomToGeometry((((GeoPolygon) geoSurvey).getPolygon_data()));
            runPolygonTask();
        } else if (geoSurvey instanceof GeoTracklog) {
            mapView.getMapManager().zoomToGeometry(((GeoTracklog) geoSurvey).getTrack_data());
            loadVisibleTracklogs();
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
                        mapView.getMapManager().moveToLatLngWithZoom(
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
                    mapView.getMapManager().zoomToBounds(
                            new MultiGeometry(_geometrys).getBounds());
                } else if (_list.size()==1) {
                    Geometry geometryData = _list.get(0).toGeometryData();
                    if (geometryData instanceof PointGeometry) {
                        mapView.getMapManager().moveToPosWithZoom(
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
                mapView.getMapManager().moveToLocation(location);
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
        mapView.getMapManager().saveMapState();
        mapView.onPause();
        auxMapView.onPause();
        mapViewAlt.onPause();
    }

    // ---- from Activity_Main.23.java ----
    private boolean isStarted;
    private MapViewCustom mapViewB;
    private FloatingActionButton primaryActionButton;
    private FloatingActionButton secondaryActionButton;
    private BottomSheetDialog layersDialog;
    private BottomSheetDialog toolsDialog;
    private BottomSheetDialog overlayDialog;
    private BottomSheetDialog coordinateDialog;
    private BottomSheetDialog optionsDialog;
    private AppCompatTextView statusTextView;

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, before the map views and their controllers are resumed.
        utils.initObjectBox((Apps) this.getApplication());
        mapView.onResume();
        // The main map resumes before its coordinate, overlay and compare controllers run their
        // resume checks.
        mapView.getCoordinateController().onCheckResume();
        mapView.getOverlayController().onCheckResume();
        mapView.getCompareController().onCheckResume();
        auxMapView.onResume();
        mapViewB.onResume();
        utils.applyKeepScreenOnPreference(getWindow());
        applyPreferences();
    }

    @Override public void onShakeDetected() {
        utils.vibrate(this, 80);
    }
    @Override public void onShakeStopped() {
        // When shaking stops, the map re-centres on the location layer's focus location.
        mapView.getMapManager().moveToPos(locationLayer.getFocusLocation());
    }

    @Override
    public void onSlideChanged(SlideMenuLayout slideMenuLayout, boolean menuOpened, boolean menuClosed) {
        if (menuOpened && fabMenu.isOpened()) {
            fabMenu.close(true);
        }
        if (menuOpened && mapView.getPreviewController().isVisiblePreview()) {
            mapView.getPreviewController().hidePreview();
        }
        // Unlike the two checks above, this one runs on every slide change, whether the menu
        // opened or closed. It collapses without animation.
        if (expansionLayout.isExpanded()) {
            expansionLayout.collapse(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // isStarted is true only between onStart and onStop.
        mapReady = isStarted = true;
        locationManager.start();
        compassAssistant.start();
        // Registration is paired with unregister in onStop. EventBus throws if the same subscriber
        // is registered twice, so these two calls must stay in matching lifecycle methods.
        eventBus.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapReady = isStarted = false;
        locationManager.stop();
        compassAssistant.stop();
        eventBus.unregister(this);
    }

    @Override
    public void onLoadStarted() { onShowWaitDialogTaskStarted(); }

    @Override
    public void onTracklogLoadStarted() { onShowWaitDialogTaskStarted(); }

    @Override
    public void onResultsReady(ArrayList<GeoSurvey> results) {
        // The wait dialog opened by onLoadStarted is closed here before the results are shown.
        onDismissWaitDialogTaskFinished();
        // Each result set gets a new adapter that replaces the previous one.
        SearchAdapter adapter = new SearchAdapter(this, results);
        adapter.setSearchAdapterListener(feature -> {
            // The dialog closes on any selection, even a null feature. A null feature leaves the
            // map unchanged.
            searchDialog.dismiss();
            if (feature != null) {
                if (feature instanceof PointGeometry) {
                    // A point has no extent to fit, so it zooms to its position at level 20. Other
                    // geometries fit their bounds.
                    mapView.getMapManager().moveToPosWithZoom(((PointGeometry) feature).getPos(), 20.0F);
                } else {
                    mapView.getMapManager().zoomToBounds(feature.getBounds());
                }
                // Highlight the selected feature once the camera has moved
                mapView.postDelayed(() -> popupLayer.makeFlashLight(feature), 1800L);
            }
        });
        geocoderRecycler.setAdapter(adapter);
    }

    /**
     * Compass and location-availability changes cause no action on this screen.
     */
    @Override public void onAzimuthChanged(int azimuth) {

    }
    @Override public void onCompassStarted() {

    }
    @Override public void onCompassStopped() {

    }
    @Override public void onLocationDisabled() {

    }
    @Override public void onLocationEnabled() {

    }
    @Override public void onNewDegreesToNorth(float degreesToNorth) {

    }

    // ---- from Activity_Main.24.java ----
    private BottomSheetDialog optionsSheet;
    private BottomSheetDialog actionsSheet;

    /**
     * Decides what a click on a vector element does. Edit mode wins over measure mode, and both
     * win over popups. After that the element's class and its layer's data source pick the action.
     */
    private class VectorClickListener extends VectorElementEventListener {

        @Override
        public boolean onVectorElementClicked(VectorElementClickInfo info) {

            // Only single clicks are routed by element and layer. Long clicks go to
            // onMapLongPress. Any other click type does nothing and is still reported as handled.
            if (info.getClickType() == ClickType.CLICK_TYPE_SINGLE) {

                // While an editable element is selected or the edit panel is showing, every single
                // click adds a vertex (see the else branch at the end) instead of opening
                // anything. This check comes before the measure check, so editing takes priority
                // if both are active.
                if (editableLayer.getSelectedVectorElement() == null && editPanel.getVisibility() != View.VISIBLE) {

                    // Same rule for measuring: a selected measure element or a visible measure
                    // panel turns the click into a new measure point.
                    if (measureLayer.getSelectedVectorElement() == null && measurePanel.getVisibility() != View.VISIBLE) {

                        Layer layer = info.getLayer();
                        VectorElement vectorElement = info.getVectorElement();

                        // Only vector layers expose a data source. Clicks on other layer types
                        // fall through with no action.
                        if (layer instanceof VectorLayer) {

                            VectorDataSource dataSource = ((VectorLayer) layer).getDataSource();

                            // Balloon popups are handled by the metadata they carry. Every other
                            // element type is handled by its layer's data source in the else
                            // branch.
                            if (vectorElement instanceof BalloonPopup) {

                                if (dataSource instanceof PopupDataSourceCustom) {

                                    // A popup with a layer name is an attribute popup. Without the
                                    // layer name it is shown through showPopupElement.
                                    if (vectorElement.containsMetaDataKey("KEY_POPUP_LAYERNAME")) {

                                        // With a stored GeoJSON shape the user gets an action
                                        // sheet. Without one, the attribute screen opens directly.
                                        if (vectorElement.containsMetaDataKey("KEY_POPUP_GEOMSHAPE")) {

                                            // Posting to the map view builds the dialog on the UI
                                            // thread, whichever thread delivers the click.
                                            mapView.post(() -> {

                                                AsDialogCustom dialog = new AsDialogCustom(Activity_Main.this)
                                                        .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                                                        .setCancelable(true)
                                                        .setCanceledOnTouchOutside(true)
                                                        .addSheetItem("1", R.string.geo_menu_view_attribute, R.color.accent);

                                                // At most one of the three typed references is set,
                                                // and only when parsing succeeds. They stay null for
                                                // other geometry kinds or on a parse error.
                                                Geometry geometry = null;
                                                PointGeometry pointGeometry = null;
                                                LineGeometry lineGeometry = null;
                                                PolygonGeometry polygonGeometry = null;

                                                // If reading the GeoJSON fails, the sheet is still
                                                // shown, holding only the "view attribute" item
                                                // added above.
                                                try {

                                                    GeoJSONGeometryReader reader = new GeoJSONGeometryReader();
                                                    geometry = reader.readGeometry(vectorElement.getMetaDataElement("KEY_POPUP_GEOMSHAPE").getString());

                                                    if (geometry instanceof PointGeometry) {
                                                        pointGeometry = (PointGeometry) geometry;
                                                        dialog.addSheetItem("2", R.string.geo_menu_make_waypoint, R.color.material_aqua_500);
                                                        dialog.addSheetItem("3", R.string.geo_menu_make_point, R.color.material_aqua_500);
                                                    } else if (geometry instanceof LineGeometry) {
                                                        lineGeometry = (LineGeometry) geometry;
                                                        dialog.addSheetItem("4", R.string.geo_menu_make_polyline, R.color.material_aqua_500);
                                                        // The "make polygon" item needs at least three
                                                        // vertices, because fewer cannot enclose an area.
                                                        if (lineGeometry.getPoses().size() >= 3) {
                                                            dialog.addSheetItem("5", R.string.geo_menu_make_polygon, R.color.material_aqua_500);
                                                        }
                                                    } else if (geometry instanceof PolygonGeometry) {
                                                        polygonGeometry = (PolygonGeometry) geometry;
                                                        dialog.addSheetItem("6", R.string.geo_menu_make_polyline, R.color.material_aqua_500);
                                                        dialog.addSheetItem("7", R.string.geo_menu_make_polygon, R.color.material_aqua_500);
                                                    }

                                                    // Points have no shape view
                                                    if (pointGeometry == null) {
                                                        dialog.addSheetItem("8", R.string.geo_menu_view_shape, R.color.primary_text);
                                                    }
                                                    // Coordinates list and both share formats are
                                                    // offered for every parsed geometry kind, including
                                                    // points.
                                                    dialog.addSheetItem("9", R.string.fnd_input_list_hind_label, R.color.primary_text);
                                                    dialog.addSheetItem("10", R.string.geo_menu_share_to_geojson, R.color.primary_text);
                                                    dialog.addSheetItem("11", R.string.geo_menu_share_to_kml, R.color.primary_text);

                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                    // The error toast is skipped when the exception has
                                                    // no message. The stack trace is printed either way.
                                                    if (ex.getMessage() != null) {
                                                        Toasty.error(Activity_Main.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                                                    }
                                                }

                                                // Lambdas may only capture effectively final locals,
                                                // so the values assigned inside the try are copied
                                                // here.
                                                PointGeometry finalPointGeometry = pointGeometry;
                                                LineGeometry finalLineGeometry = lineGeometry;
                                                PolygonGeometry finalPolygonGeometry = polygonGeometry;
                                                Geometry finalGeometry = geometry;

                                                // The ids matched here are the string ids given to
                                                // addSheetItem above. Each case checks for null
                                                // again because a parse failure leaves the geometry
                                                // null.
                                                dialog.setListener((i, position) -> {

                                                    switch (i.getId()) {

                                                        case "1":
                                                            // Posted again so the activity starts after the
                                                            // sheet's click callback has returned.
                                                            mapView.post(() -> {
                                                                Intent intent = new Intent(Activity_Main.this, Activity_Attribute.class);
                                                                intent.putExtra("KEY_META_DATA", vectorElement.getMetaDataElement("KEY_POPUP_METADATA").toString());
                                                                intent.putExtra("KEY_LAYER_NAME", vectorElement.getMetaDataElement("KEY_POPUP_LAYERNAME").getString());
                                                                startActivity(intent);
                                                            });
                                                            break;

                                                        case "2":
                                                            if (finalPointGeometry != null) {
                                                                showAddWaypointDialog(new LatLng(mapView.getProjectionBase(), finalPointGeometry.getPos()));
                                                            }
                                                            break;

                                                        case "3":
                                                            if (finalPointGeometry != null) {
                                                                createPointFromLatLng(new LatLng(mapView.getProjectionBase(), finalPointGeometry.getPos()));
                                                            }
                                                            break;

                                                        case "4":

                                                            if (finalLineGeometry != null) {
                                                                // This line is built only to zoom to it. It is
                                                                // passed to zoomToElement and is not added to any
                                                                // layer here.
                                                                Line line = new Line(finalLineGeometry, new LineStyleBuilder().buildStyle());
                                                                zoomToElement(line);
                                                            }
                                                            break;

                                                        case "5":

                                                            if (finalLineGeometry != null) {
                                                                // Repeats the three-vertex rule used when the item
                                                                // was added.
                                                                if (finalLineGeometry.getPoses().size() >= 3) {
                                                                    MapPosVector mapPosVector = finalLineGeometry.getPoses();
                                                                    // Closes the ring by appending a copy of the first
                                                                    // vertex. For example, A, B, C becomes A, B, C, A
                                                                    // before the polygon is built.
                                                                    mapPosVector.add(new MapPos(mapPosVector.get(0).getX(), mapPosVector.get(0).getY()));

                                                                    Polygon polygon = new Polygon(mapPosVector, new PolygonStyleBuilder().buildStyle());
                                                                    zoomToElement(polygon);
                                                                }
                                                            }
                                                            break;

                                                        case "6":

                                                            if (finalPolygonGeometry != null) {

                                                                // The polygon's outline is turned into a line built
                                                                // from its vertices, again only for zooming.
                                                                Line line = new Line(finalPolygonGeometry.getPoses(), new LineStyleBuilder().buildStyle());
                                                                zoomToElement(line);
                                                            }
                                                            break;

                                                        case "7":

                                                            if (finalPolygonGeometry != null) {
                                                                Polygon polygon = new Polygon(finalPolygonGeometry, new PolygonStyleBuilder().buildStyle());
                                                                zoomToElement(polygon);
                                                            }
                                                            break;

                                                        case "8":
                                                            if (finalGeometry != null) {
                                                                showGeometry(finalGeometry);
                                                            }
                                                            break;

                                                        case "9":
                                                            if (finalGeometry != null) {
                                                                showGeometryCoordinates(finalGeometry);
                                                            }
                                                            break;

                                                        case "10":
                                                            if (finalGeometry != null) {
                                                                shareGeometryToGeojson(finalGeometry);
                                                            }
                                                            break;

                                                        case "11":
                                                            if (finalGeometry != null) {
                                                                shareGeometryToKml(finalGeometry);
                                                            }
                                                            break;
                                                    }
                                                }).show();
                                            });
                                        } else {
                                            // Attribute-only popup, with no shape and so nothing
                                            // else to offer.
                                            mapView.post(() -> {
                                                Intent intent = new Intent(Activity_Main.this, Activity_Attribute.class);
                                                intent.putExtra("KEY_META_DATA", vectorElement.getMetaDataElement("KEY_POPUP_METADATA").toString());
                                                intent.putExtra("KEY_LAYER_NAME", vectorElement.getMetaDataElement("KEY_POPUP_LAYERNAME").getString());
                                                startActivity(intent);
                                            });
                                        }
                                    } else {
                                        mapView.post(() -> showGeoObjectMenu(vectorElement));
                                    }
                                } else if (dataSource instanceof GeocoderDataSourceCustom) {

                                    // Geocoder results are acted on at the element's center rather
                                    // than at the exact click position.
                                    mapView.post(() -> {
                                        MapPos clickPos = utils.getElementCenter(vectorElement);

                                        // If no center can be computed, no sheet is shown.
                                        if (clickPos != null) {
                                            LatLng latLng = new LatLng(mapView.getProjectionBase(), clickPos);

                                            AsDialogCustom dialog = new AsDialogCustom(Activity_Main.this)
                                                    .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                                                    .setCancelable(true)
                                                    .setCanceledOnTouchOutside(true)
                                                    .addSheetItem("1", R.string.geo_menu_make_point, R.color.accent)
                                                    .addSheetItem("2", R.string.geo_menu_make_waypoint, R.color.material_aqua_500)
                                                    .addSheetItem("3", R.string.geo_menu_go_to_google_maps, R.color.primary_text)
                                                    .addSheetItem("4", R.string.geo_menu_go_to_google_earth, R.color.primary_text)
                                                    .addSheetItem("5", R.string.geo_menu_location_detail, R.color.primary_text);

                                            dialog.setListener((i, position) -> {

                                                switch (i.getId()) {

                                                    case "1":
                                                        // The geocoder popup is cleared before a point or
                                                        // waypoint is created from the result. Opening the
                                                        // location in an external map keeps the popup.
                                                        geocoderLayer.clearElementPopup();
                                                        createPointFromLatLng(latLng);
                                                        break;

                                                    case "2":
                                                        geocoderLayer.clearElementPopup();
                                                        showAddWaypointDialog(latLng);
                                                        break;

                                                    case "3":
                                                        openInGoogleMaps(latLng);
                                                        break;

                                                    case "4":
                                                        openInGoogleEarth(latLng);
                                                        break;

                                                    case "5":
                                                        // The location detail dialog opens only when
                                                        // DeviceInfo.rooted is true. Otherwise a license
                                                        // warning toast is shown.
                                                        if (DeviceInfo.rooted) {
                                                            utils.createGeocoder(latLng, mapView)
                                                                    .show(getSupportFragmentManager(), CoordinateGeocoder.class.getSimpleName());
                                                        } else {
                                                            Toasty.warning(Activity_Main.this, R.string.lic_invalid_msg, Toast.LENGTH_LONG).show();
                                                        }
                                                        break;
                                                }
                                            }).show();
                                        }
                                    });
                                }
                            } else {

                                // Clicking a WMS info element shows its popup. Clicking any other
                                // non-popup element clears the WMS info layer if it is showing.
                                if (dataSource instanceof WmsInfoSourceCustom) {
                                    popupLayer.showPopupWmsInfo(info.getElementClickPos(), vectorElement);
                                    showMainPanel();
                                } else {

                                    if (wmsInfoLayer.isShowing()) {
                                        wmsInfoLayer.clearElementData();
                                    }

                                    // Each data source type has its own popup method. After
                                    // showing the popup the main panel is brought back with
                                    // showMainPanel.
                                    if (dataSource instanceof TracklogDataSourceCustom) {
                                        popupLayer.showPopupTracklog(info.getElementClickPos(), vectorElement);
                                        showMainPanel();
                                    } else if (dataSource instanceof PolygonDataSourceCustom) {
                                        popupLayer.showPopupPolygon(info.getElementClickPos(), vectorElement);
                                        showMainPanel();
                                    } else if (dataSource instanceof PolylineDataSourceCustom) {
                                        popupLayer.showPopupPolyline(info.getElementClickPos(), vectorElement);
                                        showMainPanel();
                                    } else if (dataSource instanceof PointDataSourceCustom) {

                                        // POINT IS GROUPED BY MARKER
                                        if (vectorElement instanceof Marker) {

                                            // A marker carrying a bound is a group of points.
                                            // Clicking it zooms to the group's bounds instead of
                                            // opening a popup.
                                            if (vectorElement.containsMetaDataKey("KEY_GROUP_POINT_MARKER_BOUND")) {
                                                mapView.getMapManager().zoomToGeometry(vectorElement.getMetaDataElement("KEY_GROUP_POINT_MARKER_BOUND").getString());
                                            } else {
                                                // A single ungrouped point shows its own popup.
                                                popupLayer.showPopupPoint((Marker) vectorElement);
                                                showMainPanel();
                                            }
                                        }
                                    } else if (dataSource instanceof WaypointDataSourceCustom) {
                                        // WAYPOINT IS GROUPED BY MARKER
                                        if (vectorElement instanceof Marker) {

                                            // Same grouping rule as for points, with the waypoint
                                            // bound key.
                                            if (vectorElement.containsMetaDataKey("KEY_GROUP_WAYPOINT_MARKER_BOUND")) {
                                                mapView.getMapManager().zoomToGeometry(vectorElement.getMetaDataElement("KEY_GROUP_WAYPOINT_MARKER_BOUND").getString());
                                            } else {
                                                popupLayer.showPopupWaypoint((Marker) vectorElement);
                                                showMainPanel();
                                            }
                                        }
                                    } else if (dataSource instanceof GeojsonDataSourceCustom) {
                                        popupLayer.showPopupGeojson(info.getElementClickPos(), vectorElement);
                                        showMainPanel();
                                    } else if (dataSource instanceof KmlDataSourceCustom) {
                                        popupLayer.showPopupKml(info.getElementClickPos(), vectorElement);
                                        showMainPanel();
                                    } else if (dataSource instanceof GpxDataSourceCustom) {
                                        popupLayer.showPopupGpx(info.getElementClickPos(), vectorElement);
                                        showMainPanel();
                                    } else if (dataSource instanceof DxfDataSourceCustom) {
                                        popupLayer.showPopupDxf(info.getElementClickPos(), vectorElement);
                                        showMainPanel();
                                    } else if (dataSource instanceof DgnDataSourceCustom) {
                                        popupLayer.showPopupDgn(info.getElementClickPos(), vectorElement);
                                        showMainPanel();
                                    } else if (dataSource instanceof ShpDataSourceCustom) {
                                        popupLayer.showPopupShp(info.getElementClickPos(), vectorElement);
                                        showMainPanel();
                                    } else if (dataSource instanceof TabDataSourceCustom) {
                                        popupLayer.showPopupTab(info.getElementClickPos(), vectorElement);
                                        showMainPanel();
                                    } else if (dataSource instanceof GtpDataSourceCustom) {
                                        popupLayer.showPopupGtp(info.getElementClickPos(), vectorElement);
                                        showMainPanel();
                                    } else if (dataSource instanceof ExifDataSourceCustom) {
                                        // EXIF elements without a photo path are ignored.
                                        if (vectorElement.containsMetaDataKey("KEY_PHOTO_PATH_METADATA")) {

                                            String photoPath = vectorElement.getMetaDataElement("KEY_PHOTO_PATH_METADATA").getString();
                                            // The file's existence is checked inside the posted
                                            // block, at the moment the preview would open.
                                            File photo = new File(photoPath);
                                            mapView.post(() -> {
                                                if (photo.exists()) {
                                                    mapView.getPreviewController().showPreview(photo);
                                                } else {
                                                    Toasty.warning(Activity_Main.this, getString(R.string.exif_photo_file_not_exists_msg), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    } else if (dataSource instanceof FirmsDataSourceCustom) {

                                        // The sheet acts on the element's click position,
                                        // converted from the map projection into a LatLng.
                                        LatLng latLng = new LatLng(mapView.getProjectionBase(), info.getElementClickPos());

                                        mapView.post(() -> {
                                            // Same actions as the geocoder sheet. Points and
                                            // waypoints made here also clear the geocoder popup.
                                            AsDialogCustom dialog = new AsDialogCustom(Activity_Main.this)
                                                    .setCancelable(true)
                                                    .setCanceledOnTouchOutside(true)
                                                    .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                                                    .addSheetItem("1", R.string.geo_menu_make_point, R.color.accent)
                                                    .addSheetItem("2", R.string.geo_menu_make_waypoint, R.color.material_aqua_500)
                                                    .addSheetItem("3", R.string.geo_menu_go_to_google_maps, R.color.primary_text)
                                                    .addSheetItem("4", R.string.geo_menu_go_to_google_earth, R.color.primary_text)
                                                    .addSheetItem("5", R.string.geo_menu_location_detail, R.color.primary_text);

                                            dialog.setListener((i, position) -> {

                                                switch (i.getId()) {

                                                    case "1":
                                                        geocoderLayer.clearElementPopup();
                                                        createPointFromLatLng(latLng);
                                                        break;

                                                    case "2":
                                                        geocoderLayer.clearElementPopup();
                                                        showAddWaypointDialog(latLng);
                                                        break;

                                                    case "3":
                                                        openInGoogleMaps(latLng);
                                                        break;

                                                    case "4":
                                                        openInGoogleEarth(latLng);
                                                        break;

                                                    case "5":
                                                        if (DeviceInfo.rooted) {
                                                            utils.createGeocoder(latLng, mapView)
                                                                    .show(getSupportFragmentManager(), CoordinateGeocoder.class.getSimpleName());
                                                        } else {
                                                            Toasty.warning(Activity_Main.this, R.string.lic_invalid_msg, Toast.LENGTH_LONG).show();
                                                        }
                                                        break;
                                                }
                                            }).show();
                                        });

                                        // Runs right away, before the posted sheet appears.
                                        showMainPanel();
                                    } else {

                                        // A click on an element from any other source first closes
                                        // an open popup. Only a click made while no popup is
                                        // showing toggles the panel.
                                        if (popupLayer.isShowing()) {
                                            popupLayer.clearElementPopup();
                                        } else {
                                            togglePanel();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Measure mode: the raw click position becomes the next measured point.
                        measureLayer.addMapPos(info.getClickPos(), mapView.getMeasureController());
                    }
                } else {
                    // Edit mode: the raw click position becomes the next vertex of the edited
                    // element.
                    editableLayer.addMapPos(info.getClickPos(), mapView.getEditableController());
                }
            } else if (info.getClickType() == ClickType.CLICK_TYPE_LONG) {
                onMapLongPress(info.getClickPos());
            }

            // Every click is reported as handled, whichever branch ran and even when nothing
            // happened.
            return true;
        }
    }

    // ---- from Activity_Main.25.java ----

    private View mapViewAltFrame;
    /**
     * All flags start false; allowWmsInfo gates WMS feature info on raster clicks.
     */
    private boolean secondaryModeEnabled = false;

    /**
     * Edit listener for the measure layer. It restyles selected lines and polygons, supplies
     * vertex styles, records undo state on drags and deletes a vertex dropped on the layers
     * button.
     */
    private class MeasureEditListener extends VectorEditEventListener {
        private final LineStyle lineStyle;
        private final PolygonStyle polygonStyle;
        private final PointStyle normalVertexStyle;
        private final PointStyle virtualVertexStyle;
        private final PointStyle selectedVertexStyle;

        /**
         * The point style builder is reused, so size and bitmap are both set again before each
         * buildStyle.
         */
        MeasureEditListener() {
            LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
            lineStyleBuilder.setWidth(2f);
            lineStyleBuilder.setColor(new Color(android.graphics.Color.parseColor("#F1C40F")));
            lineStyle = lineStyleBuilder.buildStyle();

            PolygonStyleBuilder polygonStyleBuilder = new PolygonStyleBuilder();
            // #AARRGGBB: the same yellow as the outline at alpha 0x1F (31 of 255, about 12%) for a
            // light fill.
            polygonStyleBuilder.setColor(new Color(android.graphics.Color.parseColor("#1FF1C40F")));
            polygonStyleBuilder.setLineStyle(lineStyle);
            polygonStyle = polygonStyleBuilder.buildStyle();

            PointStyleBuilder pointStyleBuilder = new PointStyleBuilder();
            pointStyleBuilder.setSize(24);
            pointStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(new DrawablesUtil().getBitmap(Activity_Main.this, R.drawable.vertex_normal)));
            normalVertexStyle = pointStyleBuilder.buildStyle();

            pointStyleBuilder.setSize(18);
            pointStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(new DrawablesUtil().getBitmap(Activity_Main.this, R.drawable.vertex_virtual)));
            virtualVertexStyle = pointStyleBuilder.buildStyle();

            pointStyleBuilder.setSize(32);
            pointStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(new DrawablesUtil().getBitmap(Activity_Main.this, R.drawable.vertex_selected)));
            selectedVertexStyle = pointStyleBuilder.buildStyle();
        }

        @Override
        public PointStyle onSelectDragPointStyle(VectorElement vectorElement, VectorElementDragPointStyle style) {
            // Selected and virtual vertices have their own styles; any other value falls back to
            // the normal style.
            if (style == VectorElementDragPointStyle.VECTOR_ELEMENT_DRAG_POINT_STYLE_SELECTED)
                return selectedVertexStyle;
            else if (style == VectorElementDragPointStyle.VECTOR_ELEMENT_DRAG_POINT_STYLE_VIRTUAL)
                return virtualVertexStyle;
            else
                return normalVertexStyle;
        }

        @Override
        public boolean onElementSelect(VectorElement vectorElement) {
            Activity_Main.this.showSecondPanel();
            if (vectorElement instanceof Line) {
                ((Line) vectorElement).setStyle(lineStyle);
            }
            if (vectorElement instanceof Polygon) {
                ((Polygon) vectorElement).setStyle(polygonStyle);
            }
            // Keeps the geometry as it was at selection time in the measure controller.
            mapView.getMeasureController().setGeometryOld(vectorElement.getGeometry());
            // The magnifier stays hidden on select; it only appears once a vertex drag starts.
            mapViewAlt.setVisibility(View.GONE);
            mapViewAltFrame.setVisibility(View.GONE);
            return super.onElementSelect(vectorElement);
        }

        @Override
        public void onElementDeselected(VectorElement vectorElement) {
            // Default deselection runs first; then segment labels are cleared and the measure
            // views refreshed.
            super.onElementDeselected(vectorElement);
            segmentLayer.clearElementSegments();
            restoreDrawerPanel();
        }

        @Override
        public void onElementDelete(VectorElement vectorElement) {
            // Lines and polygons are removed through the measure layer's undo path; other element
            // types use the default delete.
            if (vectorElement instanceof Line || vectorElement instanceof Polygon) {
                measureLayer.undoElement(mapView.getMeasureController());
            } else {
                super.onElementDelete(vectorElement);
            }
        }

        @Override
        public void onElementModify(VectorElement vectorElement, Geometry geometry) {
            // Only a matching element and geometry type pair is applied; a mismatch is ignored
            // silently.
            if (vectorElement instanceof Line)
                if (geometry instanceof LineGeometry)
                    ((Line) vectorElement).setGeometry((LineGeometry) geometry);
            if (vectorElement instanceof Polygon)
                if (geometry instanceof PolygonGeometry)
                    ((Polygon) vectorElement).setGeometry((PolygonGeometry) geometry);
        }

        @Override
        public VectorElementDragResult onDragStart(VectorElementDragInfo dragInfo) {
            // Moving the whole element is refused; only vertices can be dragged.
            if (dragInfo.getDragMode() == VectorElementDragMode.VECTOR_ELEMENT_DRAG_MODE_ELEMENT) {
                return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_STOP;
            }
            // The pre-drag geometry is pushed here, on every drag start, so an undo restores the
            // shape before the drag.
            measureLayer.pushStackUndo(dragInfo.getVectorElement().getGeometry());
            // The button is shown as the drop target that deletes a vertex in onDragEnd.
            fabLayers.setVisibility(View.VISIBLE);
            // The magnifier map is shown only when it has layers to draw.
            if (mapViewAlt.getCountLayers() > 0) {
                mapViewAlt.setVisibility(View.VISIBLE);
                mapViewAltFrame.setVisibility(View.VISIBLE);
            }
            return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
        }

        @Override
        public VectorElementDragResult onDragMove(VectorElementDragInfo dragInfo) {
            if (dragInfo.getDragMode() == VectorElementDragMode.VECTOR_ELEMENT_DRAG_MODE_VERTEX) {
                if (mapViewAlt.getCountLayers() > 0) {
                    // Duration 0 makes the magnifier track the vertex without animation.
                    mapViewAlt.setFocusPos(dragInfo.getMapPos(), 0);
                    mapViewAlt.setTilt(mapView.getTilt(), 0);
                    mapViewAlt.setMapRotation(mapView.getMapRotation(), 0);
                    // Magnifier zooms 2 levels closer while the truncated zoom is below 20.
                    // Examples: 18.5 gives 20.5, 19.9 gives 21.9, 20.3 stays 20.3.
                    if ((int) mapView.getZoom() < 20)
                        mapViewAlt.setZoom(mapView.getZoom() + 2, 0);
                    else mapViewAlt.setZoom(mapView.getZoom(), 0);
                }
            }
            return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
        }

        @Override
        public VectorElementDragResult onDragEnd(VectorElementDragInfo dragInfo) {
            Rect hitRect = new Rect();
            // The rect is read before the button is hidden, since the drop test below needs its
            // bounds.
            fabLayers.getHitRect(hitRect);
            fabLayers.setVisibility(View.GONE);
            mapViewAlt.setVisibility(View.GONE);
            mapViewAltFrame.setVisibility(View.GONE);
            // A vertex dropped onto the button is deleted
            if (hitRect.contains((int) dragInfo.getScreenPos().getX(), (int) dragInfo.getScreenPos().getY())) {
                // Only a dropped vertex is deleted; whole-element drags are already stopped in
                // onDragStart.
                if (dragInfo.getDragMode() == VectorElementDragMode.VECTOR_ELEMENT_DRAG_MODE_VERTEX) {
                    // Deferred by 300 ms so the measure controller reads the selected element's
                    // geometry after the delete result has been applied.
                    mapView.postDelayed(() -> mapView.getMeasureController().updateGeometry(measureLayer
                            .getSelectedVectorElement().getGeometry()), 300);
                    return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_DELETE;
                }
            }
            // Any other drop keeps the move and hands the new geometry to the measure controller.
            mapView.getMeasureController().updateGeometry(dragInfo.getVectorElement().getGeometry());
            return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
        }
    }

    /**
     * Single-click precedence: while the editable layer has a selection or the edit panel is
     * visible, the click adds a point there. Otherwise, while measuring, it adds a measure point.
     * Only when neither mode is active does it open a feature popup. The listener always returns
     * true, consuming the click.
     */
    private class ContourTileListener extends VectorTileEventListener {
        @Override
        public boolean onVectorTileClicked(VectorTileClickInfo clickInfo) {
            if (clickInfo.getClickType() == ClickType.CLICK_TYPE_SINGLE) {
                if (editableLayer.getSelectedVectorElement() == null && editPanel.getVisibility() != View.VISIBLE) {
                    if (measureLayer.getSelectedVectorElement() == null && measurePanel.getVisibility() != View.VISIBLE) {
                        Feature feature = clickInfo.getFeature();
                        MapPos mapPos = clickInfo.getFeatureClickPos();
                        Geometry geometry = feature.getGeometry();
                        // Point features anchor the popup at the point itself rather than at the
                        // click position.
                        if (geometry instanceof PointGeometry) {
                            PointGeometry ptGeometry = (PointGeometry) geometry;
                            mapPos = ptGeometry.getPos();
                        }
                        Layer layer = clickInfo.getLayer();
                        if (layer instanceof VectorTileLayer) {
                            VectorTileLayer vectorTileLayer = (VectorTileLayer) layer;
                            TileDataSource tileDataSource = vectorTileLayer.getDataSource();
                            // The first matching source type wins. Sources not listed get the
                            // generic popup, titled with the feature's layer name and with no
                            // field order.
                            if (tileDataSource instanceof ContourTileSourceCustom) {
                                popupLayer.showPopupContourTile(mapPos, feature,
                                        Activity_Main.this.getString(R.string.manager_contour),
                                        Activity_Main.this.getString(R.string.popup_desc));
                            }
                            else if (tileDataSource instanceof TabTileSourceCustom) {
                                TabTileSourceCustom tabTileSourceCustom = (TabTileSourceCustom) tileDataSource;
                                popupLayer.showPopupTabTile(mapPos, feature,
                                        Activity_Main.this.getString(R.string.manager_tab),
                                        tabTileSourceCustom.getFileName());
                            }
                            else if (tileDataSource instanceof ShpTileSourceCustom) {
                                ShpTileSourceCustom shpTileSourceCustom = (ShpTileSourceCustom) tileDataSource;
                                popupLayer.showPopupShpTile(mapPos, feature,
                                        Activity_Main.this.getString(R.string.manager_shp),
                                        shpTileSourceCustom.getFileName());
                            }
                            else if (tileDataSource instanceof GeojsonTileSourceCustom) {
                                GeojsonTileSourceCustom geojsonTileSourceCustom = (GeojsonTileSourceCustom) tileDataSource;
                                popupLayer.showPopupGeojsonTile(mapPos, feature,
                                        Activity_Main.this.getString(R.string.manager_geojson),
                                        geojsonTileSourceCustom.getFileName());
                            }
                            else if (tileDataSource instanceof DgnTileSourceCustom) {
                                DgnTileSourceCustom dgnTileSourceCustom = (DgnTileSourceCustom) tileDataSource;
                                popupLayer.showPopupDgnTile(mapPos, feature,
                                        Activity_Main.this.getString(R.string.manager_dgn),
                                        dgnTileSourceCustom.getFileName());
                            }
                            else if (tileDataSource instanceof GtpTileSourceCustom) {
                                GtpTileSourceCustom gtpTileSourceCustom = (GtpTileSourceCustom) tileDataSource;
                                popupLayer.showPopupGtpTile(mapPos, feature,
                                        Activity_Main.this.getString(R.string.manager_gtp),
                                        gtpTileSourceCustom.getFileName());
                            }
                            else if (tileDataSource instanceof MbtilesDataSourceCustom) {
                                MbtilesDataSourceCustom mbtilesDataSource = (MbtilesDataSourceCustom) tileDataSource;
                                popupLayer.showPopupMBTiles(mapPos, feature, mbtilesDataSource.getFieldOrder(),
                                        Activity_Main.this.getString(R.string.manager_mbtiles),
                                        mbtilesDataSource.getFileName());
                            } else {
                                popupLayer.showPopupMBTiles(mapPos, feature, null, clickInfo.getFeatureLayerName(),
                                        Activity_Main.this.getString(R.string.popup_desc));
                            }
                            // Shown for any vector tile layer click, whatever popup branch ran.
                            showMainPanel();
                        }
                    } else measureLayer.addMapPos(clickInfo.getClickPos(), mapView.getMeasureController());
                } else editableLayer.addMapPos(clickInfo.getClickPos(), mapView.getEditableController());
            } else if (clickInfo.getClickType() == ClickType.CLICK_TYPE_LONG) {
                // A long click goes to the activity's long-press handler in every mode.
                Activity_Main.this.onMapLongPress(clickInfo.getClickPos());
            }
            return true;
        }
    }

    /**
     * Same mode precedence as the vector listener. Feature info is requested only when
     * allowWmsInfo is set and the layer's source is a WMS source.
     */
    private class RasterTileClickListener extends RasterTileEventListener {
        @Override
        public boolean onRasterTileClicked(RasterTileClickInfo clickInfo) {
            if (clickInfo.getClickType() == ClickType.CLICK_TYPE_SINGLE) {
                if (editableLayer.getSelectedVectorElement() == null && editPanel.getVisibility() != View.VISIBLE) {
                    if (measureLayer.getSelectedVectorElement() == null && measurePanel.getVisibility() != View.VISIBLE) {
                        if (allowWmsInfo) {
                            Layer layer = clickInfo.getLayer();
                            if (layer instanceof RasterTileLayer) {
                                RasterTileLayer rasterTileLayer = (RasterTileLayer) layer;
                                TileDataSource dataSource = rasterTileLayer.getDataSource();
                                if (dataSource instanceof WmsTileSourceCustom) {
                                    MapPos mapPos = clickInfo.getClickPos();
                                    MapTile mapTile = clickInfo.getMapTile();
                                    WmsTileSourceCustom customSources = (WmsTileSourceCustom) dataSource;
                                    String baseUrl = customSources.getBaseUrl();
                                    String layers = customSources.getLayerName();
                                    String bbox = customSources.getTileBox(mapTile);
                                    MapBounds bounds = customSources.getProjBounds();
                                    // Pixel position of the click inside the 256px tile
                                    double pixelSizeX = bounds.getDelta().getX() / (1 << mapTile.getZoom());
                                    // One tile spans the projected extent divided by 2^zoom on
                                    // each axis, so despite the name this is a tile's width in map
                                    // units, not a pixel's. The int shift needs zoom below 31.
                                    double pixelSizeY = bounds.getDelta().getY() / (1 << mapTile.getZoom());
                                    // Fraction of the tile, 0 to 1, from the tile's left edge.
                                    // Example: delta X 400 at zoom 2 gives tiles 100 wide; with
                                    // min X 0, tile X 1 and click X 150, i = (150 - 100) / 100 =
                                    // 0.5.
                                    double i = (mapPos.getX() - (bounds.getMin().getX() + (mapTile.getX() * pixelSizeX))) / pixelSizeX;
                                    // The tile row is flipped with (2^zoom - 1 - tileY) because
                                    // projected Y grows upward, so j is the fraction measured from
                                    // the tile's lower edge.
                                    double j = (mapPos.getY() - (bounds.getMin().getY() + (((1 << mapTile.getZoom()) - 1 - mapTile.getY()) * pixelSizeY))) / pixelSizeY;
                                    // Scaled to the 256px tile and truncated by the int cast; i =
                                    // 0.5 gives "128". WMS counts Y down from the top edge, so j is
                                    // turned over.
                                    String x = String.valueOf((int)(i * 256));
                                    String y = String.valueOf((int)((1 - j) * 256));

                                    // Posted to the view's message queue, then run on the shared
                                    // thread pool, so several info requests can be in flight at
                                    // once rather than queued one after another.
                                    mapView.post(() -> {
                                        FeatureInfoTask featureInfoTask = new FeatureInfoTask(Activity_Main.this, baseUrl,
                                                layers, x, y, bbox, (title, collection) -> {
                                            // A null collection means the request failed; it is
                                            // reported with a toast and nothing on the map
                                            // changes.
                                            if (collection == null) {
                                                Toasty.warning(Activity_Main.this,
                                                        R.string.popup_wms_get_info_error_msg,
                                                        Toast.LENGTH_LONG).show();
                                            } else {
                                                // An empty result gets an alert that stays up until
                                                // the accept button is pressed, naming the queried
                                                // layers in upper case.
                                                if (collection.getFeatureCount() == 0) {
                                                    new AtNotifyCustom(Activity_Main.this).AtBuilder(getString(R.string.alert_title),
                                                            getString(R.string.popup_wms_get_info_empty_msg,
                                                                    layers.toUpperCase()), R.color.alert_primary)
                                                            .enableInfiniteDuration(true)
                                                            .addButton(getString(R.string.btn_accept).toUpperCase(),R.style.AlertButton,
                                                                    v1 -> Alerter.hide()).show();
                                                } else {
                                                    // Other popups are cleared first so only the WMS
                                                    // result is shown.
                                                    popupLayer.clearElementPopup();
                                                    geocoderLayer.clearElementPopup();
                                                    wmsInfoLayer.clearElementData();
                                                    wmsInfoLayer.setInfoData(getString(R.string.popup_wms_title), title.toLowerCase(), collection);
                                                }
                                            }
                                        });
                                        featureInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    });
                                }
                                // Runs for any raster tile layer once WMS info is allowed, even
                                // when the source is not WMS.
                                Activity_Main.this.showMainPanel();
                            }
                        }
                    } else measureLayer.addMapPos(clickInfo.getClickPos(), mapView.getMeasureController());
                } else editableLayer.addMapPos(clickInfo.getClickPos(), mapView.getEditableController());
            } else if (clickInfo.getClickType() == ClickType.CLICK_TYPE_LONG) {
                Activity_Main.this.onMapLongPress(clickInfo.getClickPos());
            }
            return true;
        }
    }

    // ---- from Activity_Main.26.java ----

    /**
     * Routes map gestures to the layer or panel that owns them, depending on the current mode.
     */
    private class MapEventHandler extends MapEventListener {

        @Override
        public void onMapClicked(MapClickInfo click) {
            super.onMapClicked(click);
            // Single clicks are resolved by priority: edit mode, then measure mode, then open
            // popups, then the panel toggle.
            if (click.getClickType() == ClickType.CLICK_TYPE_SINGLE) {
                // Edit mode counts as active when an element is selected or the edit panel is
                // visible, and then every single click adds a position to the editable layer.
                if (editableLayer.getSelectedVectorElement() == null && editPanel.getVisibility() != View.VISIBLE) {
                    if (measureLayer.getSelectedVectorElement() == null && measurePanel.getVisibility() != View.VISIBLE) {
                        // A click while any popup is showing only dismisses the popups and leaves
                        // the panels as they are.
                        if (popupLayer.isShowing() || geocoderLayer.isShowing() || wmsInfoLayer.isShowing())
                        {
                            popupLayer.clearElementPopup();
                            geocoderLayer.clearElementPopup();
                            wmsInfoLayer.clearElementData();
                        }
                        else
                        {
                            togglePanel();
                        }
                    } else {
                        measureLayer.addMapPos(click.getClickPos(), mapView.getMeasureController());
                    }
                } else {
                    editableLayer.addMapPos(click.getClickPos(), mapView.getEditableController());
                }
            } else if (click.getClickType() == ClickType.CLICK_TYPE_LONG) {
                onMapLongPress(click.getClickPos());
            }
        }

        @Override
        public void onMapMoved() {
            super.onMapMoved();
            mapView.notifyScaleView();
            mapView.setRotateViewOnMapMoved();
            mapView.setLoadingViewOnMapMoved();
            // gọi bật tắt hiển thị tọa độ (chế độ chỉnh sửa)
            mapView.getCoordinateController().onMapMoved();
            // gọi quay theo hướng bản đồ (chế độ đo đạc)
            mapView.setRotateFabOnMapMoved(measurePanel, compassIcon2);
            // gọi quay theo hướng bản đồ (chế độ chỉnh sửa)
            mapView.setRotateFabOnMapMoved(editPanel, editableRotateResetImage);
            // gọi cập nhật độ cao theo zoom (chế độ mặc định)
            if (titleText.getVisibility() == View.VISIBLE) {
                // Map events may arrive off the UI thread, so the text change is posted to the
                // view.
                mapView.post(() -> titleText.setText(utils.formatAltitude(mapView.getZoom())));
            }
        }

        @Override
        public void onMapStable() {
            super.onMapStable();
            mapView.setLoadingViewOnMapStable();
        }
    }

    /**
     * Styles and drag rules for the editable layer. Markers can be moved whole, while lines and
     * polygons can only be edited vertex by vertex.
     */
    private class EditEventHandler extends VectorEditEventListener {

        private final MarkerStyle markerStyle;
        private final LineStyle lineStyle;
        private final PolygonStyle polygonStyle;
        private final PointStyle movingPointStyle;
        private final PointStyle largeMovingPointStyle;
        private final PointStyle endStyle;
        private final PointStyle hoverStyle;
        private final PointStyle highlightStyle;

        /**
         * A single point builder is reused for several styles. Each buildStyle call keeps the size
         * and bitmap set at that moment, so the order of the setters decides each style.
         */
        EditEventHandler(){
            // style animation marker
            AnimationStyleBuilder animationStyleBuilder = new AnimationStyleBuilder();
            animationStyleBuilder.setFadeAnimationType(AnimationType.ANIMATION_TYPE_SMOOTHSTEP);
            animationStyleBuilder.setSizeAnimationType(AnimationType.ANIMATION_TYPE_SPRING);
            // style marker
            MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
            markerStyleBuilder.setSize(68f);
            markerStyleBuilder.setAnimationStyle(animationStyleBuilder.buildStyle());
            markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(
                    new DrawablesUtil().getBitmap(Activity_Main.this, R.drawable.marker_editable)));
            markerStyle = markerStyleBuilder.buildStyle();
            // style line
            LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
            lineStyleBuilder.setWidth(2f);
            lineStyleBuilder.setColor(new Color(android.graphics.Color.parseColor("#F1C40F")));
            lineStyle = lineStyleBuilder.buildStyle();
            // style polygon
            PolygonStyleBuilder polygonStyleBuilder = new PolygonStyleBuilder();
            // Same hue as the line, with alpha 0x1F (31/255, about 12%), so the fill stays
            // see-through under the yellow outline.
            polygonStyleBuilder.setColor(new Color(android.graphics.Color.parseColor("#1FF1C40F")));
            polygonStyleBuilder.setLineStyle(lineStyle);
            polygonStyle = polygonStyleBuilder.buildStyle();
            // style moving point
            PointStyleBuilder pointStyleBuilder = new PointStyleBuilder();
            pointStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(
                    new DrawablesUtil().getBitmap(Activity_Main.this, R.drawable.marker_moving)));
            pointStyleBuilder.setSize(32f);
            movingPointStyle = pointStyleBuilder.buildStyle();
            // style large moving point
            pointStyleBuilder.setSize(68f);
            largeMovingPointStyle = pointStyleBuilder.buildStyle();
            // style end point
            pointStyleBuilder.setSize(24f);
            pointStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(
                    new DrawablesUtil().getBitmap(Activity_Main.this, R.drawable.vertex_normal)));
            endStyle = pointStyleBuilder.buildStyle();
            // style hover point
            pointStyleBuilder.setSize(18f);
            pointStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(
                    new DrawablesUtil().getBitmap(Activity_Main.this, R.drawable.vertex_virtual)));
            hoverStyle = pointStyleBuilder.buildStyle();
            // highlight style
            pointStyleBuilder.setSize(32f);
            pointStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(
                    new DrawablesUtil().getBitmap(Activity_Main.this, R.drawable.vertex_selected)));
            highlightStyle = pointStyleBuilder.buildStyle();
        }

        /**
         * Ending a drag hides the delete button and the magnifier map. Dropping a vertex on the
         * delete button removes that vertex.
         */
        @Override
        public VectorElementDragResult onDragEnd(VectorElementDragInfo dragInfo) {
            // Marker drags always end as a modification and never reach the delete test.
            if (dragInfo.getVectorElement() instanceof Marker) {
                final Geometry geometry = dragInfo.getVectorElement().getGeometry();
                if (geometry instanceof PointGeometry)
                    editableLayer.drawLineTemp(((PointGeometry) geometry).getPos());
                mapView.getEditableController().updateGeometry(geometry);
                return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
            }

            // The hit rect is in the button's parent coordinates and is compared with the drag's
            // screen position, so both must share an origin.
            Rect hitRect = new Rect();
            deleteFab.getHitRect(hitRect);
            deleteFab.setVisibility(View.GONE);
            auxMapView.setVisibility(View.GONE);
            bottomPanel.setVisibility(View.GONE);

            // Only vertex drags can delete. Dropping a whole element on the button still counts as
            // a modification.
            if (hitRect.contains((int) dragInfo.getScreenPos().getX(), (int) dragInfo.getScreenPos().getY()) &&
                    dragInfo.getDragMode() == VectorElementDragMode.VECTOR_ELEMENT_DRAG_MODE_VERTEX) {
                // The vertex is removed only after DELETE is returned. The 300 ms delay lets the
                // controller read the selected geometry once the vertex is gone.
                mapView.postDelayed(() -> mapView.getEditableController().updateGeometry(editableLayer.
                        getSelectedVectorElement().getGeometry()), 300);
                return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_DELETE;
            }
            mapView.getEditableController().updateGeometry(dragInfo.getVectorElement().getGeometry());
            return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
        }

        @Override
        public VectorElementDragResult onDragMove(VectorElementDragInfo dragInfo) {
            if (dragInfo.getVectorElement() instanceof Marker) {
                final Geometry geometry = dragInfo.getVectorElement().getGeometry();
                if (geometry instanceof PointGeometry)
                    editableLayer.drawLineTemp(((PointGeometry) geometry).getPos());
                mapView.getEditableController().updateGeometry(geometry);
            }
            // The magnifier map follows the finger at once (duration 0). It is updated only when
            // it holds layers.
            if (auxMapView.getCountLayers() > 0) {
                auxMapView.setFocusPos(dragInfo.getMapPos(), 0);
                auxMapView.setTilt(mapView.getTilt(), 0);
                auxMapView.setMapRotation(mapView.getMapRotation(), 0);
                // Zooms two levels closer until integer zoom 20. For example, 15.7 becomes 17.7,
                // while 20.3 stays at 20.3.
                if ((int)mapView.getZoom() < 20)
                    auxMapView.setZoom(mapView.getZoom() + 2f, 0);
                else
                    auxMapView.setZoom(mapView.getZoom(), 0);
            }
            return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
        }

        /**
         * Pushes the geometry onto the undo stack before the drag changes it.
         */
        @Override
        public VectorElementDragResult onDragStart(VectorElementDragInfo dragInfo) {
            if (dragInfo.getVectorElement() instanceof Marker) {
                final Geometry geometry = dragInfo.getVectorElement().getGeometry();
                if (geometry instanceof PointGeometry)
                    editableLayer.drawLineTemp(((PointGeometry) geometry).getPos());
                editableLayer.pushStackUndo(geometry);
            } else {
                // Lines and polygons cannot be dragged whole. The drag is stopped before anything
                // is pushed or shown.
                if (dragInfo.getDragMode() == VectorElementDragMode.VECTOR_ELEMENT_DRAG_MODE_ELEMENT)
                    return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_STOP;
                editableLayer.pushStackUndo(dragInfo.getVectorElement().getGeometry());
                // The delete target and magnifier appear only for vertex drags of non-marker
                // elements.
                deleteFab.setVisibility(View.VISIBLE);
                if (auxMapView.getCountLayers() > 0) {
                    auxMapView.setVisibility(View.VISIBLE);
                    bottomPanel.setVisibility(View.VISIBLE);
                }
            }
            return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
        }

        /**
         * Deleting a line or polygon is turned into an undo on the editable layer. Other element
         * types fall back to the default deletion.
         */
        @Override
        public void onElementDelete(VectorElement element) {
            if (element instanceof Line || element instanceof Polygon)
                editableLayer.undoElement(mapView.getEditableController());
            else
                super.onElementDelete(element);
        }

        @Override
        public void onElementDeselected(VectorElement element) {
            super.onElementDeselected(element);
            segmentLayer.clearElementSegments();
            showMainPanel2();
        }

        /**
         * The new geometry is applied only when its type matches the element. A mismatched pair is
         * ignored.
         */
        @Override
        public void onElementModify(VectorElement element, Geometry geometry) {
            if (element instanceof Marker && geometry instanceof PointGeometry)
                ((Marker) element).setGeometry(geometry);
            if (element instanceof Point && geometry instanceof PointGeometry)
                ((Point) element).setGeometry((PointGeometry) geometry);
            if (element instanceof Line && geometry instanceof LineGeometry)
                ((Line) element).setGeometry((LineGeometry) geometry);
            if (element instanceof Polygon && geometry instanceof PolygonGeometry)
                ((Polygon) element).setGeometry((PolygonGeometry) geometry);
        }

        /**
         * Selection switches to the first panel, applies the editing style and records the
         * starting geometry for the controller.
         */
        @Override
        public boolean onElementSelect(VectorElement element) {
            showFirstPanel();
            if (element instanceof Marker) {
                ((Marker) element).setStyle(markerStyle);
                final Geometry geometry = element.getGeometry();
                // The old position is kept so a moved marker can be compared with, or returned to,
                // where it started.
                if (geometry instanceof PointGeometry)
                    editableLayer.setOldPointPos(((PointGeometry) geometry).getPos());
            }
            if (element instanceof Line)
                ((Line) element).setStyle(lineStyle);
            if (element instanceof Polygon)
                ((Polygon) element).setStyle(polygonStyle);
            mapView.getEditableController().setGeometryOld(element.getGeometry());
            // A drag left over from the last selection must not keep the magnifier open.
            auxMapView.setVisibility(View.GONE);
            bottomPanel.setVisibility(View.GONE);
            return super.onElementSelect(element);
        }

        /**
         * Markers get the moving bitmap, large when selected. Other elements get selected, virtual
         * (midpoint) or plain vertex handles.
         */
        @Override
        public PointStyle onSelectDragPointStyle(VectorElement element, VectorElementDragPointStyle pointStyle) {
            if (element instanceof Marker) {
                if (pointStyle == VectorElementDragPointStyle.VECTOR_ELEMENT_DRAG_POINT_STYLE_SELECTED)
                    return largeMovingPointStyle;
                return movingPointStyle;
            }
            if (pointStyle == VectorElementDragPointStyle.VECTOR_ELEMENT_DRAG_POINT_STYLE_SELECTED)
                return highlightStyle;
            if (pointStyle == VectorElementDragPointStyle.VECTOR_ELEMENT_DRAG_POINT_STYLE_VIRTUAL)
                return hoverStyle;
            return endStyle;
        }
    }

}
