package com.vn.solnotro.vtools;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapTile;
import com.carto.datasources.TileDataSource;
import com.carto.geometry.Feature;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.graphics.Color;
import com.carto.layers.Layer;
import com.carto.layers.RasterTileEventListener;
import com.carto.layers.RasterTileLayer;
import com.carto.layers.VectorEditEventListener;
import com.carto.layers.VectorElementDragPointStyle;
import com.carto.layers.VectorElementDragResult;
import com.carto.layers.VectorTileEventListener;
import com.carto.layers.VectorTileLayer;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.MarkerStyle;
import com.carto.styles.PointStyle;
import com.carto.styles.PointStyleBuilder;
import com.carto.styles.PolygonStyle;
import com.carto.styles.PolygonStyleBuilder;
import com.carto.ui.ClickType;
import com.carto.ui.RasterTileClickInfo;
import com.carto.ui.VectorElementDragInfo;
import com.carto.ui.VectorElementDragMode;
import com.carto.ui.VectorTileClickInfo;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.github.nisrulz.sensey.ShakeDetector;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jkb.slidemenu.OnSlideChangedListener;
import com.tapadoo.alerter.Alerter;
import com.vn.solnotro.vtools.Database.Views.PolylineAdapter;
import com.vn.solnotro.vtools.Layer.Contour.ContourTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Contour.ContourTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Dgn.DgnTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Dxf.DxfAdapter;
import com.vn.solnotro.vtools.Layer.Editable.EditableVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Exif.ExifVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Gtp.GtpTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Location.LocationVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Mbtiles.MbtilesDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Measure.MeasureVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Popup.PopupVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Segment.SegmentVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Shp.ShpTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Tab.TabTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Wms.WmsInfoLayerCustom;
import com.vn.solnotro.vtools.Layer.Wms.WmsTileSourceCustom;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.Extent.DrawablesUtil;
import com.vn.solnotro.vtools.Utility.Kotlin.AtNotifyCustom;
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
import com.vn.solnotro.vtools.Utility.task.FeatureInfoTask;
import com.vn.solnotro.vtools.Utility.task.MapLayersLoadTask;

import es.dmoral.toasty.Toasty;

public class Activity_Main extends AppCompatActivity
        implements View.OnClickListener, OnSlideChangedListener, ExpansionLayout.Listener,
        FloatingActionMenu.OnMenuToggleListener, GeoLocationManager.LocationEventListener,
        ShakeDetector.ShakeListener, CompassAssistant.CompassAssistantListener,
        MbtilesLoadTask.MbtilesLoadListener, GeoTracklogLoadTask.GeoTracklogCallback,
        WaypointsLoadTask.WaypointsListener, GeoPointLoadTask.GeoPointLoadListener,
        GeoPolylineLoadTask.GeoPolylineCallback, GeoPolygonLoadTask.GeoPolygonLoadListener,
        MapLayersLoadTask.MapLayersListener, VisibleLayerLoadTask.VisibleLayerLoadListener,
        SurveySearchTask.SearchCallback, GeocoderSearchTask.AddressSearchListener {

    MapViewCustom mapView;
    private MapViewCustom mapViewAlt, auxMapView;
    private LocationVectorLayerCustom locationLayer;
    private FloatingActionButton fabLocate, fabLayers;
    private DxfAdapter dxfAdapter;
    private BadgerView badgerView;
    private PopupVectorLayerCustom popupLayer;
    private GeocoderVectorLayerCustom geocoderLayer;
    private BottomSheetDialog pointSheet, layerSheet, pointSheet2, exportDialog, mbtilesDialog, measureSheet;
    private RecyclerView recyclerView;
    private SegmentVectorLayerCustom segmentLayer;
    private EditableVectorLayerCustom editableLayer;
    private MeasureVectorLayerCustom measureLayer;
    ExifVectorLayerCustom exifLayer;
    private ContourTileLayerCustom contourLayer;
    private WmsInfoLayerCustom wmsInfoLayer;

    private View editPanel, measurePanel, mapViewAltFrame;
    private AppCompatTextView statusText;

    private BottomSheetDialog optionsSheet;
    private PolylineAdapter polylineAdapter;
    private GeoLocationManager locationManager;
    /**
     * All flags start false; allowWmsInfo gates WMS feature info on raster clicks.
     */
    private boolean shakeEnabled = false, secondaryModeEnabled = false, allowWmsInfo = false;

    private class EditEventHandler extends VectorEditEventListener {
        private final MarkerStyle markerStyle;
        private final LineStyle lineStyle;
        private final PolygonStyle polygonStyle;
        private final PointStyle pointStyle;
        private final PointStyle selectedPointStyle;
        private final PointStyle normalVertexStyle;
        private final PointStyle virtualVertexStyle;
        private final PointStyle selectedVertexStyle;
    }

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
            updateMeasureViews();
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
    private class VectorTileClickListener extends VectorTileEventListener {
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
                                    // 0.5 gives "128".
                                    String x = String.valueOf((int)(i * 256));
                                    String y = String.valueOf((int)(j * 256));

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
}
