package com.vn.solnotro.vtools;

import android.graphics.Rect;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.graphics.Color;
import com.carto.layers.VectorEditEventListener;
import com.carto.layers.VectorElementDragPointStyle;
import com.carto.layers.VectorElementDragResult;
import com.carto.styles.AnimationStyleBuilder;
import com.carto.styles.AnimationType;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.styles.PointStyle;
import com.carto.styles.PointStyleBuilder;
import com.carto.styles.PolygonStyle;
import com.carto.styles.PolygonStyleBuilder;
import com.carto.ui.ClickType;
import com.carto.ui.MapClickInfo;
import com.carto.ui.MapEventListener;
import com.carto.ui.VectorElementDragInfo;
import com.carto.ui.VectorElementDragMode;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.github.nisrulz.sensey.ShakeDetector;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jkb.slidemenu.OnSlideChangedListener;
import com.vn.solnotro.vtools.Layer.Contour.ContourTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Editable.EditableVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Exif.ExifVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Location.LocationVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Measure.MeasureVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Popup.PopupVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Segment.SegmentVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Tracklog.TracklogVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Wms.WmsInfoLayerCustom;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Extent.DrawablesUtil;
import com.vn.solnotro.vtools.Utility.Sensor.CompassAssistant;
import com.vn.solnotro.vtools.Utility.task.GeocoderSearchTask;
import com.vn.solnotro.vtools.Utility.task.GeoPointLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolygonLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoPolylineLoadTask;
import com.vn.solnotro.vtools.Utility.task.GeoTracklogLoadTask;
import com.vn.solnotro.vtools.Utility.task.MapLayersLoadTask;
import com.vn.solnotro.vtools.Utility.task.MbtilesLoadTask;
import com.vn.solnotro.vtools.Utility.task.SurveySearchTask;
import com.vn.solnotro.vtools.Utility.task.VisibleLayerLoadTask;
import com.vn.solnotro.vtools.Utility.task.WaypointsLoadTask;

/**
 * Main map screen. It receives the callbacks of the panels, the location and compass sensors, and
 * the background load and search tasks listed here.
 */
public class Activity_Main extends AppCompatActivity implements View.OnClickListener,
        OnSlideChangedListener,
        ExpansionLayout.Listener,
        FloatingActionMenu.OnMenuToggleListener,
        GeoLocationManager.LocationEventListener,
        ShakeDetector.ShakeListener,
        CompassAssistant.CompassAssistantListener,
        MbtilesLoadTask.MbtilesLoadListener,
        GeoTracklogLoadTask.GeoTracklogCallback,
        WaypointsLoadTask.WaypointsListener,
        GeoPointLoadTask.GeoPointLoadListener,
        GeoPolylineLoadTask.GeoPolylineCallback,
        GeoPolygonLoadTask.GeoPolygonLoadListener,
        MapLayersLoadTask.MapLayersListener,
        VisibleLayerLoadTask.VisibleLayerLoadListener,
        SurveySearchTask.SearchCallback,
        GeocoderSearchTask.AddressSearchListener {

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
            mapView.setRotateFabOnMapMoved(editPanel, compassImage);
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

    private GeoUtility utils;

    private View bottomPanel;

    MapViewCustom mapView;
    private MapViewCustom mapViewAlt;
    private MapViewCustom auxMapView;

    private LocationVectorLayerCustom locationLayer;

    private FloatingActionButton fabLocate;

    private PopupVectorLayerCustom popupLayer;

    private FloatingActionButton fabE;

    private GeocoderVectorLayerCustom geocoderLayer;

    private FloatingActionButton fabLayers;

    private TracklogVectorLayerCustom tracklogLayer;

    private AppCompatImageView compassImage;

    private FloatingActionButton deleteFab;

    private BottomSheetDialog pointSheet;
    private BottomSheetDialog layerSheet;

    private AppCompatTextView titleText;

    private BottomSheetDialog pointSheet2;
    private BottomSheetDialog exportDialog;

    private EditableVectorLayerCustom editableLayer;

    private AppCompatImageView compassIcon2;

    private BottomSheetDialog measureSheet;

    private MeasureVectorLayerCustom measureLayer;

    private BottomSheetDialog mbtilesDialog;
    ExifVectorLayerCustom exifLayer;
    private ContourTileLayerCustom contourLayer;
    private WmsInfoLayerCustom wmsInfoLayer;
    private SegmentVectorLayerCustom segmentLayer;
    /**
     * The visibility of these panels also acts as the edit and measure mode flags in the click
     * handler.
     */
    private View editPanel;
    private View measurePanel;

    private AppCompatTextView statusText;
}
