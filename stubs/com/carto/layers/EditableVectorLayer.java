// Stand-in for the Carto Mobile SDK, not the original library: a vector layer whose elements can be selected by
// a click and then dragged: a drag that starts on a vertex of the selected line or polygon moves
// that vertex, one that starts elsewhere on it moves the whole element.
package com.carto.layers;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.ScreenPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.ui.ClickType;
import com.carto.ui.VectorElementDragInfo;
import com.carto.ui.VectorElementDragMode;
import com.carto.vectorelements.VectorElement;

import static com.carto.layers.VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_DELETE;
import static com.carto.layers.VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
import static com.carto.layers.VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_STOP;

public class EditableVectorLayer extends VectorLayer {
    private VectorEditEventListener editListener;
    private VectorElement selected;
    private VectorElementDragMode dragMode;
    private Geometry dragStartGeometry;
    private MapPos dragStartPos;
    private int dragVertex;

    public EditableVectorLayer(LocalVectorDataSource dataSource) {
        super(dataSource);
    }

    public VectorEditEventListener getVectorEditEventListener() {
        return editListener;
    }

    public void setVectorEditEventListener(VectorEditEventListener listener) {
        editListener = listener;
    }

    public VectorElement getSelectedVectorElement() {
        return selected;
    }

    /** Deselects the current element, then selects the new one if the listener accepts it. */
    public void setSelectedVectorElement(VectorElement element) {
        if (element == selected) return;
        VectorElement old = selected;
        selected = null;
        dragMode = null;
        if (old != null && editListener != null) editListener.onElementDeselected(old);
        if (element != null && (editListener == null || editListener.onElementSelect(element))) selected = element;
    }

    /** A click on an element that is not selected selects it; other clicks pass on (the selection stays). */
    @Override
    public boolean processClick(ClickType type, MapPos pos, float zoom, double unitsPerPixel) {
        VectorElement hit = elementAt(pos, zoom, unitsPerPixel);
        if (hit != null && hit != selected) {
            setSelectedVectorElement(hit);
            if (hit == selected) return true;
        }
        return super.processClick(type, pos, zoom, unitsPerPixel);
    }

    /** Starts dragging the selected element when the touch is on it; true when a drag began. */
    public boolean startDrag(ScreenPos screenPos, MapPos pos, double unitsPerPixel) {
        if (selected == null || selected.getGeometry() == null || !isVisible()) return false;
        Geometry g = selected.getGeometry();
        dragVertex = -1;
        MapPosVector poses = poses(g);
        if (poses == null && !(g instanceof PointGeometry)) return false;
        for (int i = 0; poses != null && i < poses.size(); i++) {
            if (dist(pos, poses.get(i), poses.get(i)) <= CLICK_TOLERANCE_PX * unitsPerPixel) dragVertex = i;
        }
        if (dragVertex < 0 && !hit(g, pos, CLICK_TOLERANCE_PX * unitsPerPixel)) return false;
        dragMode = dragVertex >= 0 ? VectorElementDragMode.VECTOR_ELEMENT_DRAG_MODE_VERTEX : VectorElementDragMode.VECTOR_ELEMENT_DRAG_MODE_ELEMENT;
        dragStartGeometry = g;
        dragStartPos = pos;
        if (editListener != null && editListener.onDragStart(new VectorElementDragInfo(selected, dragMode, screenPos, pos)) == VECTOR_ELEMENT_DRAG_RESULT_STOP) {
            dragMode = null;
        }
        return dragMode != null;
    }

    public void drag(ScreenPos screenPos, MapPos pos) {
        if (dragMode == null) return;
        selected.setGeometry(moved(pos));
        if (editListener != null && editListener.onDragMove(new VectorElementDragInfo(selected, dragMode, screenPos, pos)) == VECTOR_ELEMENT_DRAG_RESULT_STOP) {
            selected.setGeometry(dragStartGeometry);
            dragMode = null;
        }
    }

    public void endDrag(ScreenPos screenPos, MapPos pos) {
        if (dragMode == null) return;
        VectorElement element = selected;
        Geometry g = moved(pos);
        element.setGeometry(g);
        VectorElementDragResult result = editListener == null ? VECTOR_ELEMENT_DRAG_RESULT_MODIFY
                : editListener.onDragEnd(new VectorElementDragInfo(element, dragMode, screenPos, pos));
        VectorElementDragMode mode = dragMode;
        dragMode = null;
        if (result == VECTOR_ELEMENT_DRAG_RESULT_DELETE && mode == VectorElementDragMode.VECTOR_ELEMENT_DRAG_MODE_VERTEX) {
            MapPosVector poses = poses(dragStartGeometry);
            poses.remove(dragVertex);
            if (poses.size() >= (dragStartGeometry instanceof PolygonGeometry ? 3 : 2)) {
                result = VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
                g = withPoses(dragStartGeometry, poses);
            }
        }
        element.setGeometry(dragStartGeometry);
        if (editListener == null) return;
        if (result == VECTOR_ELEMENT_DRAG_RESULT_MODIFY) editListener.onElementModify(element, g);
        else if (result == VECTOR_ELEMENT_DRAG_RESULT_DELETE) editListener.onElementDelete(element);
    }

    private Geometry moved(MapPos pos) {
        MapPosVector poses = poses(dragStartGeometry);
        if (dragMode == VectorElementDragMode.VECTOR_ELEMENT_DRAG_MODE_VERTEX) {
            poses.set(dragVertex, pos);
        } else {
            if (poses == null) return new PointGeometry(shifted(((PointGeometry) dragStartGeometry).getPos(), pos));
            for (int i = 0; i < poses.size(); i++) poses.set(i, shifted(poses.get(i), pos));
        }
        return withPoses(dragStartGeometry, poses);
    }

    private MapPos shifted(MapPos p, MapPos pos) {
        return new MapPos(p.getX() + pos.getX() - dragStartPos.getX(), p.getY() + pos.getY() - dragStartPos.getY(), p.getZ());
    }

    private static MapPosVector poses(Geometry g) {
        return g instanceof LineGeometry ? ((LineGeometry) g).getPoses() : g instanceof PolygonGeometry ? ((PolygonGeometry) g).getPoses() : null;
    }

    private static Geometry withPoses(Geometry g, MapPosVector poses) {
        return g instanceof LineGeometry ? new LineGeometry(poses) : new PolygonGeometry(poses, ((PolygonGeometry) g).getHoles());
    }
}
