package com.vn.solnotro.vtools;

import android.os.AsyncTask;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import com.carto.geometry.Geometry;
import com.carto.layers.RasterTileLayer;
import com.carto.layers.TileLayer;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.github.nisrulz.sensey.ShakeDetector;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jkb.slidemenu.OnSlideChangedListener;
import com.jkb.slidemenu.SlideMenuLayout;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.tapadoo.alerter.Alerter;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Models.GeoPoint;
import com.vn.solnotro.vtools.Database.Views.PointAdapter;
import com.vn.solnotro.vtools.Database.Views.PolylineAdapter;
import com.vn.solnotro.vtools.Fragment.Dialog.CoordinateConvert;
import com.vn.solnotro.vtools.Layer.Contour.ContourTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Editable.EditableVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Exif.ExifVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderAddressAdapter;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderAddressItem;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Location.LocationVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Measure.MeasureVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Point.PointVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Polygon.PolygonVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Polyline.PolylineVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Popup.PopupVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Satellite.SatelliteTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Segment.SegmentVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Shp.ShpAdapter;
import com.vn.solnotro.vtools.Layer.Tab.TabAdapter;
import com.vn.solnotro.vtools.Layer.Tracklog.TracklogVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Waypoint.WaypointVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Wms.WmsInfoLayerCustom;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.Custom.FabProgressView;
import com.vn.solnotro.vtools.Utility.Kotlin.AtNotifyCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.Sensor.CompassAssistant;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.DeviceInfo;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.dialogs.ClientSidCrypto;
import com.vn.solnotro.vtools.Utility.task.MbtilesLoadTask;
import com.vn.solnotro.vtools.Utility.task.VisibleLayerLoadTask;
import com.vn.solnotro.vtools.Utility.task.LabelLayerTask;
import com.vn.solnotro.vtools.Utility.task.SurveySearchTask;
import com.vn.solnotro.vtools.Utility.task.GeoPointLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeocodeTask;
import com.vn.solnotro.vtools.Utility.task.GeocoderSearchTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolygonLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolylineLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoTracklogLoadTask;
import com.vn.solnotro.vtools.Utility.task.WaypointsLoadTask;
import com.vn.solnotro.vtools.Utility.task.LayerImportTask;
import com.vn.solnotro.vtools.Utility.task.MapLayersLoadTask;
import com.woxthebox.draglistview.DragListView;
import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Main map screen. On first load it attaches every layer to mapView and keeps the two extra map
 * views on the same base source. After that it reloads only the parts whose AppPreferences flags
 * were raised. It also routes results from the background load tasks back into the UI.
 */
public class Activity_Main extends AppCompatActivity implements View.OnClickListener, OnSlideChangedListener, ExpansionLayout.Listener, FloatingActionMenu.OnMenuToggleListener, GeoLocationManager.LocationEventListener, ShakeDetector.ShakeListener, CompassAssistant.CompassAssistantListener, MbtilesLoadTask.MbtilesLoadListener, GeoTracklogLoadTask.GeoTracklogCallback, WaypointsLoadTask.WaypointsListener, GeoPointLoadTask.GeoPointLoadListener, GeoPolylineLoadTask.GeoPolylineCallback, GeoPolygonLoadTask.GeoPolygonLoadListener, MapLayersLoadTask.MapLayersListener, VisibleLayerLoadTask.VisibleLayerLoadListener, SurveySearchTask.SearchCallback, GeocoderSearchTask.AddressSearchListener {
    private GeoUtility utils;
    private IcDrawableCustom iconDrawables;
    private ClientSidCrypto deviceIdReader;
    private View contentView;
    private View drawerPanel;
    private View editPanel;
    private View measurePanel;
    private View segmentPanel;
    private AppCompatImageView arrowImageView;
    private AppCompatTextView statusText;
    private BadgerView badgeView;
    private SlideMenuLayout slideMenu;
    private RecyclerView pointRecycler;
    private RecyclerView geocoderRecycler;
    private ExpansionLayout expansionLayout;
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
    private PointAdapter pointAdapter;
    private TabAdapter tabAdapter;
    private ShpAdapter shpAdapter;
    private PolylineAdapter polylineAdapter;

    private VectorClickListener elementListener;
    private ContourTileListener editListener;
    private RasterTileClickListener rasterListener;

    private BottomSheetDialog pointListSheet;
    private BottomSheetDialog pointSheet;
    private BottomSheetDialog polygonSheet;
    private BottomSheetDialog measureSheet;
    private BottomSheetDialog mbtilesDialog;
    private BottomSheetDialog importDialog;
    private BottomSheetDialog exportDialog;
    private BottomSheetDialog layerSheet;
    private BottomSheetDialog searchDialog;
    private BottomSheetDialog exifSheet;
    private BottomSheetDialog segmentSheet;
    BottomSheetDialog satelliteSheet;
    private CoordinateConvert coordinateConvert;
    private GeoLocationManager locationManager;

    private FloatingActionMenu fabMenu;
    private FloatingActionButton fabLayers;
    private FloatingActionButton zoomInFab;
    private FloatingActionButton fabLocate;
    private FloatingActionButton deleteFab;
    private FabProgressView locationFab;

    MapViewCustom mapView;
    private MapViewCustom mapViewAlt;
    private MapViewCustom auxMapView;

    ExifVectorLayerCustom exifLayer;
    ExifVectorLayerCustom exifLayer2;

    SatelliteTileLayerCustom satelliteLayer;
    SatelliteTileLayerCustom satelliteLayerB;

    private PopupVectorLayerCustom popupLayer;
    private WaypointVectorLayerCustom waypointLayer;
    private EditableVectorLayerCustom editableLayer;
    private PointVectorLayerCustom pointLayer;
    private PolygonVectorLayerCustom polygonLayer;
    private PolylineVectorLayerCustom polylineLayer;
    private TracklogVectorLayerCustom tracklogLayer;
    private ContourTileLayerCustom contourLayer;
    private WmsInfoLayerCustom wmsInfoLayer;
    private SegmentVectorLayerCustom segmentLayer;
    private MeasureVectorLayerCustom measureLayer;

    private GeocoderVectorLayerCustom geocoderLayer;
    private LocationVectorLayerCustom locationLayer;

    private boolean mapReady;
    private float zoomBias;
    private IconicsDrawable satelliteIcon;
    private ZXingScannerView scannerView;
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
            visibleLayerLoadTask.setVisibleLayerLoadListener((isWaypointIcon, isPointIcon, isPolylineIcon, isPolygonIcon, isTracklogIcon) -> {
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
            if (AppPreferences.baseLayerChanged) {
                // Each change flag is cleared before its layer is rebuilt, so the next call does
                // not redo the same reload.
                AppPreferences.baseLayerChanged = false;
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
            if (AppPreferences.wmsLayerChanged) {
                AppPreferences.wmsLayerChanged = false;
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

            if (AppPreferences.mbtilesLayerChanged) {
                AppPreferences.mbtilesLayerChanged = false;
                mapView.initMbtilesLayer(mbtilesList, editListener);
                popupLayer.clearElementPopup();
                segmentLayer.clearElementSegments();
                if (mapView.getOverlayController() != null)
                    mapView.getOverlayController().setSeekBarDefaultValueOverlayOpacity();
            }

            // A single import task handles all changed groups. For each flagged group, the old
            // content is cleared from the map manager first and the group is then re-included.
            // Unflagged groups stay on the map as they are.
            if (AppPreferences.importGroup1Changed || AppPreferences.importGroup2Changed || AppPreferences.importGroup3Changed || AppPreferences.importGroup4Changed || AppPreferences.importGroup5Changed || AppPreferences.importGroup6Changed || AppPreferences.importGroup7Changed || AppPreferences.importGroup8Changed) {
                popupLayer.clearElementPopup();
                segmentLayer.clearElementSegments();
                LayerImportTask layerImportTask = new LayerImportTask(getApplication(), mapView);
                layerImportTask.showProgress(Activity_Main.this);
                if (AppPreferences.importGroup1Changed) {
                    AppPreferences.importGroup1Changed = false;
                    mapView.getMapManager().clearImportGroup1();
                    layerImportTask.includeImportGroup1();
                }
                if (AppPreferences.importGroup2Changed) {
                    AppPreferences.importGroup2Changed = false;
                    mapView.getMapManager().clearImportGroup2();
                    layerImportTask.includeImportGroup2();
                }
                if (AppPreferences.importGroup3Changed) {
                    AppPreferences.importGroup3Changed = false;
                    mapView.getMapManager().clearImportGroup3();
                    layerImportTask.includeImportGroup3();
                }
                if (AppPreferences.importGroup4Changed) {
                    AppPreferences.importGroup4Changed = false;
                    mapView.getMapManager().clearImportGroup4();
                    layerImportTask.includeImportGroup4();
                }
                if (AppPreferences.importGroup5Changed) {
                    AppPreferences.importGroup5Changed = false;
                    mapView.getMapManager().clearImportGroup5();
                    layerImportTask.includeImportGroup5();
                }
                if (AppPreferences.importGroup6Changed) {
                    AppPreferences.importGroup6Changed = false;
                    mapView.getMapManager().clearImportGroup6();
                    layerImportTask.includeImportGroup6();
                }
                if (AppPreferences.importGroup7Changed) {
                    AppPreferences.importGroup7Changed = false;
                    mapView.getMapManager().clearImportGroup7();
                    layerImportTask.includeImportGroup7();
                }
                if (AppPreferences.importGroup8Changed) {
                    AppPreferences.importGroup8Changed = false;
                    mapView.getMapManager().clearImportGroup8();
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
            if (AppPreferences.tracklogLayerChanged || AppPreferences.waypointLayerChanged || AppPreferences.pointLayerChanged || AppPreferences.polylineLayerChanged || AppPreferences.polygonLayerChanged) {
                popupLayer.clearElementPopup();
                segmentLayer.clearElementSegments();
                VisibleLayerLoadTask visibleLayerLoadTask = new VisibleLayerLoadTask();
                visibleLayerLoadTask.createProgressDialog(Activity_Main.this);
                // On later loads the result goes to this activity's own VisibleLayerLoadListener
                // callback, not to the label and import chain used on first load.
                visibleLayerLoadTask.setVisibleLayerLoadListener(this);
                if (AppPreferences.tracklogLayerChanged) {
                    AppPreferences.tracklogLayerChanged = false;
                    visibleLayerLoadTask.setTracklogLayer(tracklogLayer);
                }
                if (AppPreferences.waypointLayerChanged) {
                    AppPreferences.waypointLayerChanged = false;
                    visibleLayerLoadTask.setWaypointLayer(waypointLayer);
                }
                if (AppPreferences.polygonLayerChanged) {
                    AppPreferences.polygonLayerChanged = false;
                    visibleLayerLoadTask.setPolygonLayer(polygonLayer);
                }
                if (AppPreferences.polylineLayerChanged) {
                    AppPreferences.polylineLayerChanged = false;
                    visibleLayerLoadTask.setPolylineLayer(polylineLayer);
                }
                if (AppPreferences.pointLayerChanged) {
                    AppPreferences.pointLayerChanged = false;
                    visibleLayerLoadTask.setPointLayer(pointLayer);
                }
                visibleLayerLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        }
    }


    @Override
    public void onPointsLoaded(List<GeoPoint> geoPoints, ControlGeoPoint controller) {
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
                            mapView.getMapManager().moveToPosition(geometry.getCenterPos(), 20);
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
                    mapView.getMapManager().moveToLatLng(l, 18);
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
}
