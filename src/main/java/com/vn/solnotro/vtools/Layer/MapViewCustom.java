/*
 * A Carto MapView subclass that sets fixed map options when built and then serves as the app's map
 * hub. Layers are added through a MapViewController, each with its own cull delay and update
 * priority, and loading tasks for tiles, points, polygons, polylines, tracklogs and waypoints run
 * on the shared AsyncTask thread pool. Helper controllers and views (loading, center, rotate,
 * scale, radar) are attached later through setters and stay null until then, so their getters may
 * return null. The on-map-moved methods read the camera state and post the matching view changes
 * to the UI thread.
 */
package com.vn.solnotro.vtools.Layer;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.TooltipCompat;

import com.carto.components.RenderProjectionMode;
import com.carto.core.MapRange;
import com.carto.layers.Layer;
import com.carto.layers.RasterTileEventListener;
import com.carto.layers.TileLayer;
import com.carto.layers.VectorTileEventListener;
import com.carto.projections.EPSG3857;
import com.carto.projections.Projection;
import com.carto.ui.MapView;
import com.carto.utils.BitmapUtils;
import com.github.clans.fab.FloatingActionButton;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Location.RADAR.RadarController;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.Controllers.CompareController;
import com.vn.solnotro.vtools.Utility.Controllers.ContourController;
import com.vn.solnotro.vtools.Utility.Controllers.CoordinateController;
import com.vn.solnotro.vtools.Utility.Controllers.EditableController;
import com.vn.solnotro.vtools.Utility.Controllers.MeasureController;
import com.vn.solnotro.vtools.Utility.Controllers.OverlayController;
import com.vn.solnotro.vtools.Utility.Controllers.PreviewController;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.Custom.ScaleView;
import com.vn.solnotro.vtools.Utility.Extent.DrawablesUtil;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.MapViewController;
import com.vn.solnotro.vtools.Utility.Proj.ProjTransformer;
import com.vn.solnotro.vtools.Utility.task.GeoPointLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolygonLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolylineLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoTracklogLoadTask;
import com.vn.solnotro.vtools.Utility.task.MapLayersLoadTask;
import com.vn.solnotro.vtools.Utility.task.MbtilesLoadTask;
import com.vn.solnotro.vtools.Utility.task.WaypointsLoadTask;

import java.util.ArrayList;

import net.cachapa.expandablelayout.ExpandableLayout;

public class MapViewCustom extends MapView {

    //General
    private boolean isAutoRotate, isLockRotate, isAutoMove, isHideLocation;
    private View loadingView, centerView;
    private ScaleView scaleView;
    private AppCompatImageView rotateView;
    private ProjTransformer projTransformer;
    private MapViewController mapManager;
    private RadarController radarController;
    private Projection projectionBase;
    private OverlayController overlayController;
    private CoordinateController coordinateController;
    private PreviewController previewController;
    private MeasureController measureController;
    private EditableController editableController;
    private CompareController compareController;
    private ContourController contourController;
    /**
     * Rotation band, -1 to 1 degrees, within which the map counts as unrotated when deciding
     * whether to show the rotate-reset button.
     */
    private MapRange mapRangeCheck;

    public MapViewCustom(Context context) {
        super(context);
        init();
    }

    public MapViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Both constructors run this, so every instance starts with Web Mercator, zoom 1 to 24, two
     * tile threads and the preference-chosen background and tile draw size.
     */
    private void init() {
        // The base projection must be set here before projectionBase is read back further down, so
        // that field always holds this EPSG3857 instance.
        getOptions().setBaseProjection(new EPSG3857());

        // A scale of 0 shrinks the Carto watermark to zero size.
        getOptions().setWatermarkScale(0.0f);

        //Handmove, ZoomGesture
        getOptions().setZoomGestures(true);

        // Seamless panning lets the view pan past the antimeridian and keep wrapping instead of
        // stopping at the world edge.
        getOptions().setSeamlessPanning(true);

        //Load ThreadsPool
        getOptions().setTileThreadPoolSize(2);

        //Limited Zoom Scale Range
        getOptions().setZoomRange(new MapRange(1.0f, 24.0f));

        //Background - Tile Draw Size
        initBackgroundColor();
        initTileDrawSize();

        //Base Projection: EPSG3857
        projectionBase = getOptions().getBaseProjection();

        //Layer Manager
        mapManager = new MapViewController(this);

        // isAutoRotate starts false; setLockRotationMode and the rotate button's click also clear
        // it.
        mapRangeCheck = new MapRange(-1, 1);
        isAutoRotate = false;
    }

    /**
     * Each add method sets a cull delay in milliseconds and an update priority before handing the
     * layer to the manager. Priorities run from 1 (satellite) up to 9900 (location), and the base
     * layer gets 10000, so map data and markers are ranked above imagery.
     */
    public void addContourLayer(Layer contourLayer) {
        contourLayer.setCullDelay(600);
        contourLayer.setUpdatePriority(5000);
        getMapManager().addLayer(contourLayer);
    }

    public void addEditableLayer(Layer editableLayer) {
        editableLayer.setCullDelay(900);
        editableLayer.setUpdatePriority(9200);
        getMapManager().addLayer(editableLayer);
    }

    public void addExifLayer(Layer exifLayer) {
        exifLayer.setCullDelay(900);
        exifLayer.setUpdatePriority(9300);
        getMapManager().addLayer(exifLayer);
    }

    public void addGeocoderLayer(Layer geocoderLayer) {
        geocoderLayer.setCullDelay(600);
        geocoderLayer.setUpdatePriority(9300);
        getMapManager().addLayer(geocoderLayer);
    }

    public void addLocationLayer(Layer locationLayer) {
        locationLayer.setCullDelay(600);
        // Location gets 9900, the highest of any overlay and just under the base layer's 10000.
        locationLayer.setUpdatePriority(9900);
        getMapManager().addLayer(locationLayer);
    }

    public void addMeasureLayer(Layer measureLayer) {
        measureLayer.setCullDelay(900);
        measureLayer.setUpdatePriority(9200);
        getMapManager().addLayer(measureLayer);
    }

    public void addPointLayer(Layer pointLayer) {
        pointLayer.setCullDelay(900);
        pointLayer.setUpdatePriority(9800);
        getMapManager().addLayer(pointLayer);
    }

    public void addPolygonLayer(Layer polygonLayer) {
        polygonLayer.setCullDelay(900);
        polygonLayer.setUpdatePriority(9600);
        getMapManager().addLayer(polygonLayer);
    }

    public void addPolylineLayer(Layer polylineLayer) {
        polylineLayer.setCullDelay(900);
        polylineLayer.setUpdatePriority(9700);
        getMapManager().addLayer(polylineLayer);
    }

    public void addPopupLayer(Layer popupLayer) {
        popupLayer.setCullDelay(600);
        popupLayer.setUpdatePriority(9300);
        getMapManager().addLayer(popupLayer);
    }

    public void addSatelliteLayer(Layer satelliteLayer) {
        satelliteLayer.setCullDelay(900);
        // Priority 1 is the lowest of all layers, so satellite imagery ranks last for updates.
        satelliteLayer.setUpdatePriority(1);
        getMapManager().addLayer(satelliteLayer);
    }

    public void addSegmentLayer(Layer segmentLayer) {
        segmentLayer.setCullDelay(900);
        segmentLayer.setUpdatePriority(9300);
        getMapManager().addLayer(segmentLayer);
    }

    public void addTracklogLayer(Layer tracklogLayer) {
        tracklogLayer.setCullDelay(900);
        tracklogLayer.setUpdatePriority(9500);
        getMapManager().addLayer(tracklogLayer);
    }

    public void addWaypointLayer(Layer waypointLayer) {
        waypointLayer.setCullDelay(900);
        waypointLayer.setUpdatePriority(9800);
        getMapManager().addLayer(waypointLayer);
    }

    public void addWmsInfoLayer(Layer queryTileLayer) {
        queryTileLayer.setCullDelay(600);
        queryTileLayer.setUpdatePriority(9300);
        getMapManager().addLayer(queryTileLayer);
    }

    /**
     * Each call builds a new task, because an AsyncTask instance can be executed only once.
     * THREAD_POOL_EXECUTOR lets several load tasks run in parallel instead of queuing on the
     * default serial executor.
     */
    public void executeLayerInitTask(MapLayersLoadTask.MapLayersListener mapLayersListener) {
        // Only this task is given the map manager; the other load tasks receive just their
        // listener and report through it.
        MapLayersLoadTask mapLayersLoadTask = new MapLayersLoadTask(getMapManager(), mapLayersListener);
        mapLayersLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void executeMbtilesLoadTask(MbtilesLoadTask.MbtilesLoadListener mbtilesLoadListener) {
        MbtilesLoadTask mbtilesLoadTask = new MbtilesLoadTask(mbtilesLoadListener);
        mbtilesLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void executePointLoadTask(GeoPointLoadTask.GeoPointLoadListener geoPointLoadListener) {
        GeoPointLoadTask geoPointLoadTask = new GeoPointLoadTask(geoPointLoadListener);
        geoPointLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void executePolygonLoadTask(GeoPolygonLoadTask.GeoPolygonLoadListener geoPolygonLoadListener) {
        GeoPolygonLoadTask geoPolygonLoadTask = new GeoPolygonLoadTask(geoPolygonLoadListener);
        geoPolygonLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void executePolylineLoadTask(GeoPolylineLoadTask.GeoPolylineCallback geoPolylineLoadListener) {
        GeoPolylineLoadTask geoPolylineLoadTask = new GeoPolylineLoadTask(geoPolylineLoadListener);
        geoPolylineLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void executeTracklogLoadTask(GeoTracklogLoadTask.GeoTracklogCallback geoTracklogLoadListener) {
        GeoTracklogLoadTask geoTracklogLoadTask = new GeoTracklogLoadTask(geoTracklogLoadListener);
        geoTracklogLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void executeWaypointLoadTask(WaypointsLoadTask.WaypointsListener waypointsListener) {
        WaypointsLoadTask waypointsLoadTask = new WaypointsLoadTask(waypointsListener);
        waypointsLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Resets the camera to straight-down and north-up, then blocks rotation and tilting. The reset
     * runs while rotatable is true and rotation is switched off only at the end; the tilt range of
     * 90 to 90 pins the camera. A duration of 0 makes both resets instant.
     */
    private void disableRotatableAndTiltable() {
        isAutoRotate = false;
        getOptions().setRotatable(true);
        getOptions().setTiltRange(new MapRange(90.0f, 90.0f));
        setTilt(90.0f, 0.0f);
        setMapRotation(0.0f, 0.0f);
        getOptions().setRotatable(false);
    }

    private void enableRotatableAndTiltable() {
        getOptions().setRotatable(true);
        // Rotation is allowed again and tilt may range from 30 to 90 degrees, 90 being the
        // straight-down view.
        getOptions().setTiltRange(new MapRange(30.0f, 90.0f));
    }

    public CompareController getCompareController() {
        return compareController;
    }

    public ContourController getContourController() {
        return contourController;
    }

    public CoordinateController getCoordinateController() {
        return coordinateController;
    }

    /**
     * The count includes the base layer and every overlay held by the manager.
     */
    public int getCountLayers() {
        return getMapManager().getLayers().count();
    }

    public EditableController getEditableController() {
        return editableController;
    }

    /**
     * Created in init, and re-created here if it is still null, so the add, init and remove
     * methods never call into a null manager.
     */
    public MapViewController getMapManager() {
        if (mapManager == null) mapManager = new MapViewController(this);
        return mapManager;
    }

    public MeasureController getMeasureController() {
        return measureController;
    }

    public OverlayController getOverlayController() {
        return overlayController;
    }

    public PreviewController getPreviewController() {
        return previewController;
    }

    public ProjTransformer getProjTransformer() {
        return projTransformer;
    }

    public Projection getProjectionBase() {
        // Falls back to the options' base projection if the field is unset; after init it is the
        // EPSG3857 set there.
        if (projectionBase == null) projectionBase = getOptions().getBaseProjection();
        return projectionBase;
    }

    public RadarController getRadarController() {
        return radarController;
    }

    /**
     * Reads a stored index: 1 to 7 pick the matching numbered tile background, and any other
     * value, including the default 0, falls back to tile_background_0. The Android bitmap is
     * converted to a Carto bitmap before being set.
     */
    public void initBackgroundColor() {
        switch (PreferencesManager.getInt("KEY_PREFERENCES_BACKGROUND_COLOR", 0)) {
            case 1:
                getOptions().setBackgroundBitmap(BitmapUtils.createBitmapFromAndroidBitmap(new DrawablesUtil().getBitmap(getContext(), R.drawable.tile_background_1)));
                break;
            case 2:
                getOptions().setBackgroundBitmap(BitmapUtils.createBitmapFromAndroidBitmap(new DrawablesUtil().getBitmap(getContext(), R.drawable.tile_background_2)));
                break;
            case 3:
                getOptions().setBackgroundBitmap(BitmapUtils.createBitmapFromAndroidBitmap(new DrawablesUtil().getBitmap(getContext(), R.drawable.tile_background_3)));
                break;
            case 4:
                getOptions().setBackgroundBitmap(BitmapUtils.createBitmapFromAndroidBitmap(new DrawablesUtil().getBitmap(getContext(), R.drawable.tile_background_4)));
                break;
            case 5:
                getOptions().setBackgroundBitmap(BitmapUtils.createBitmapFromAndroidBitmap(new DrawablesUtil().getBitmap(getContext(), R.drawable.tile_background_5)));
                break;
            case 6:
                getOptions().setBackgroundBitmap(BitmapUtils.createBitmapFromAndroidBitmap(new DrawablesUtil().getBitmap(getContext(), R.drawable.tile_background_6)));
                break;
            case 7:
                getOptions().setBackgroundBitmap(BitmapUtils.createBitmapFromAndroidBitmap(new DrawablesUtil().getBitmap(getContext(), R.drawable.tile_background_7)));
                break;
            default:
                getOptions().setBackgroundBitmap(BitmapUtils.createBitmapFromAndroidBitmap(new DrawablesUtil().getBitmap(getContext(), R.drawable.tile_background_0)));
        }
    }

    /**
     * The base layer gets a 300 ms cull delay and priority 10000. On an empty map it is simply
     * added; otherwise the existing base layers are removed and the new one goes to the bottom of
     * the stack, so it is drawn beneath overlays. With three overlays present, for example, it
     * ends up at index 0 below all three.
     */
    public void initBaseLayer(Layer baseLayer) {
        baseLayer.setCullDelay(300);
        baseLayer.setUpdatePriority(10000);
        if (getMapManager().getLayers().count() == 0) {
            getMapManager().addLayer(baseLayer);
        } else {
            getMapManager().removeBaseLayers();
            getMapManager().insertLayerAtBottom(baseLayer);
        }
    }

    /**
     * Removing first makes repeated calls replace the MBTiles layers instead of stacking
     * duplicates; the TMS and WMS init methods below follow the same order.
     */
    public void initMbtilesLayer(ArrayList<TileLayer> vectorTileLayers, VectorTileEventListener vectorTileEventListener) {
        getMapManager().removeMbtilesLayers();
        getMapManager().addVectorTileLayers(vectorTileLayers, vectorTileEventListener);
    }

    public void initTileDrawSize() {
        getOptions().setTileDrawSize(AppPreferences.getTileSize());
    }

    public void initTmsLayer(ArrayList<TileLayer> tileLayers) {
        getMapManager().removeTmsLayers();
        getMapManager().addTileLayers(tileLayers);
    }

    public void initWmsLayer(ArrayList<TileLayer> rasterTileLayers, RasterTileEventListener rasterTileEventListener) {
        getMapManager().removeWmsLayers();
        getMapManager().addRasterTileLayers(rasterTileLayers, rasterTileEventListener);
    }

    public boolean isAutoMove() {
        return this.isAutoMove;
    }

    public boolean isAutoRotate() {
        return this.isAutoRotate;
    }

    public boolean isHideLocation() {
        return isHideLocation;
    }

    public boolean isMapRotatable() {
        return getOptions().isRotatable();
    }

    public void notifyScaleView() {
        if (this.scaleView != null && this.scaleView.getVisibility() == View.VISIBLE) {
            this.scaleView.notifyScaleBar();
        }
    }

    /**
     * Clears every layer, including the base layer, so initBaseLayer will next take its empty-map
     * path.
     */
    public void removeAllLayers() {
        getMapManager().getLayers().clear();
    }

    public void setAutoMove(boolean autoMove) {
        isAutoMove = autoMove;
    }

    public void setAutoRotate(boolean autoRotate) {
        isAutoRotate = autoRotate;
    }

    public void setCenterView(View centerView) {
        this.centerView = centerView;
    }

    /**
     * Hiding uses GONE, so the center view gives up its layout space while hidden.
     */
    public void setCenterViewVisible(boolean isVisible) {
        if (this.centerView != null) {
            if (isVisible) {
                this.centerView.setVisibility(View.VISIBLE);
            } else {
                this.centerView.setVisibility(View.GONE);
            }
        }
    }

    public void setCompareController(ExpandableLayout compareInfoLayout) {
        compareController = new CompareController(compareInfoLayout);
    }

    public void setContourController(ExpandableLayout contourView, ContourController.ContourControllerListener callback) {
        contourController = new ContourController(contourView);
        contourController.setContourControllerListener(callback);
    }

    public void setCoordinateController(ExpandableLayout coordinateInfoLayout, AppCompatImageView fabCenter) {
        coordinateController = new CoordinateController(this, coordinateInfoLayout, fabCenter);
    }

    public void setEditableController(ExpandableLayout editableInfoLayout, AppCompatImageView fabCenter) {
        editableController = new EditableController(editableInfoLayout, fabCenter);
    }

    public void setHideLocation(boolean hideLocation) {
        isHideLocation = hideLocation;
    }

    /**
     * The view starts INVISIBLE, and the loading methods switch it only between VISIBLE and
     * INVISIBLE, so it keeps its layout space. The argument must not be null.
     */
    public void setLoadingView(View mapLoadingView) {
        this.loadingView = mapLoadingView;
        this.loadingView.setVisibility(View.INVISIBLE);
    }

    /**
     * Visibility is checked first so repeated map-move events do not queue redundant changes. post
     * runs the change on the view's UI thread, so these methods can be called from any thread.
     */
    public void setLoadingViewOnMapMoved() {
        if (loadingView != null) {
            if (loadingView.getVisibility() != View.VISIBLE) {
                post(() -> loadingView.setVisibility(View.VISIBLE));
            }
        }
    }

    public void setLoadingViewOnMapStable() {
        if (loadingView != null) {
            if (loadingView.getVisibility() != View.INVISIBLE) {
                post(() -> loadingView.setVisibility(View.INVISIBLE));
            }
        }
    }

    /**
     * The flag is stored after the camera change; the rotate button's click reads it to choose an
     * instant reset (locked) or an animated one.
     */
    public void setLockRotationMode(boolean isLockMode) {
        if (isLockMode) disableRotatableAndTiltable();
        else enableRotatableAndTiltable();
        this.isLockRotate = isLockMode;
    }

    public void setMeasureController(ExpandableLayout measureInfoLayout, AppCompatImageView fabCenter) {
        measureController = new MeasureController(measureInfoLayout, fabCenter);
    }

    public void setOverlayController(ExpandableLayout overlayListLayout, AppCompatImageView fabCenter, OverlayController.OverlayControllerListener callback) {
        overlayController = new OverlayController(this, overlayListLayout, fabCenter);
        overlayController.setOverlayControllerListener(callback);
    }

    public void setPreviewController(View previewContainView) {
        this.previewController = new PreviewController(previewContainView);
    }

    public void setProjTransformer(ProjTransformer projTransformer) {
        this.projTransformer = projTransformer;
    }

    /**
     * Builds the radar controller and gives it the satellite button and a red badge. The badge
     * sits at position 2 and starts with the text 0/0 until the controller updates it.
     */
    public void setRadarController(View radarView, FloatingActionButton fabSatellite) {
        radarController = new RadarController(getContext(), radarView);
        fabSatellite.setImageDrawable(new IcDrawableCustom(getContext()).IcSizeDpBlue(CommunityMaterial.Icon3.cmd_satellite_uplink, 20));
        radarController.setFabSatellite(fabSatellite);
        BadgerView satelliteBadgerView = new BadgerView(getContext(), fabSatellite);
        satelliteBadgerView.setBadgePosition(2);
        satelliteBadgerView.setBadgeBackgroundColor(getContext().getColor(R.color.material_red_500));
        satelliteBadgerView.setText("0/0");
        satelliteBadgerView.setTypeface(new GeoUtility().getFontsUtil().getTypefaceRobotoCondensedBold(getContext()));
        satelliteBadgerView.show(true);
        radarController.setBadgerSatellite(satelliteBadgerView);
    }

    /**
     * The button only follows the map rotation while its toolbar is visible; a null rotateFab is
     * skipped.
     */
    public void setRotateFabOnMapMoved(View rotateFabToolbar, AppCompatImageView rotateFab) {
        if (rotateFabToolbar.getVisibility() == View.VISIBLE && rotateFab != null) {
            post(() -> rotateFab.setRotation(getMapRotation()));
        }
    }

    /**
     * The button starts GONE. A click turns auto-rotate off and returns to tilt 90 and rotation 0.
     * In lock mode, rotation is enabled just long enough for an instant reset and then disabled
     * again; otherwise both reset over 1.2 seconds.
     */
    public void setRotateView(AppCompatImageView rotateView) {
        this.rotateView = rotateView;
        this.rotateView.setVisibility(View.GONE);
        this.rotateView.setImageDrawable(new IcDrawableCustom(getContext()).IcActionBar(MaterialDesignIconic.Icon.gmi_3d_rotation, R.color.yellow_500));
        this.rotateView.setOnClickListener(view -> {
            setAutoRotate(false);
            if (isLockRotate) {
                getOptions().setRotatable(true);
                setTilt(90.0f, 0.0f);
                setMapRotation(0.0f, 0.0f);
                getOptions().setRotatable(false);
            } else {
                setTilt(90.0f, 1.2f);
                setMapRotation(0.0f, 1.2f);
            }
        });
        TooltipCompat.setTooltipText(rotateView, getContext().getString(R.string.tooltip_rotate_default));
    }

    /**
     * The button is shown and turned to match the map when the map is tilted or its rotation falls
     * outside the ±1 degree band. For example, rotation 15 shows it turned 15 degrees, while tilt
     * 90 with rotation 0.5 hides it and sets its rotation back to 0.
     */
    public void setRotateViewOnMapMoved() {
        if (this.rotateView != null) {
            if ((getTilt() != 90.0f) || !mapRangeCheck.inRange(getMapRotation())) {
                if (this.rotateView.getVisibility() != View.VISIBLE) {
                    post(() -> this.rotateView.setVisibility(View.VISIBLE));
                }
                post(() -> this.rotateView.setRotation(getMapRotation()));
            } else {
                if (this.rotateView.getVisibility() != View.GONE) {
                    // Tilt and rotation are read again here, so the hide is queued only if the
                    // camera is still level and unrotated at this point.
                    if ((getTilt() == 90.0f) && mapRangeCheck.inRange(getMapRotation())) {
                        post(() -> {
                            this.rotateView.setVisibility(View.GONE);
                            this.rotateView.setRotation(0.0f);
                        });
                    }
                }
            }
        }
    }

    /**
     * The scale view gets a reference back to this map so it can compute its bar; the argument
     * must not be null.
     */
    public void setScaleView(ScaleView scaleView) {
        this.scaleView = scaleView;
        this.scaleView.setMapView(this);
    }

    public void setScaleViewVisible(boolean isVisible) {
        if (this.scaleView != null) {
            if (isVisible) {
                this.scaleView.setVisibility(View.VISIBLE);
                // The bar is refreshed on show because notifyScaleView skips updates while the
                // scale view is not visible.
                this.scaleView.notifyScaleBar();
            } else {
                this.scaleView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The render mode is set only when it differs from the current one, so calling this again with
     * the same value changes nothing.
     */
    public void setSphericalMode(boolean sphericalMode) {
        if (sphericalMode) {
            if (getOptions().getRenderProjectionMode() != RenderProjectionMode.RENDER_PROJECTION_MODE_SPHERICAL)
                getOptions().setRenderProjectionMode(RenderProjectionMode.RENDER_PROJECTION_MODE_SPHERICAL);
        } else {
            if (getOptions().getRenderProjectionMode() != RenderProjectionMode.RENDER_PROJECTION_MODE_PLANAR)
                getOptions().setRenderProjectionMode(RenderProjectionMode.RENDER_PROJECTION_MODE_PLANAR);
        }
    }
}
