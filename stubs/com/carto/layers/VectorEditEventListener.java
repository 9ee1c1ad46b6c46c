// Stand-in for the Carto Mobile SDK, not the original library: receives the selection and drag events of an
// editable layer; applying a modification or deletion is left to the listener.
package com.carto.layers;

import com.carto.geometry.Geometry;
import com.carto.styles.PointStyle;
import com.carto.ui.VectorElementDragInfo;
import com.carto.vectorelements.VectorElement;

public class VectorEditEventListener {
    public boolean onElementSelect(VectorElement element) {
        return true;
    }

    public void onElementDeselected(VectorElement element) {
    }

    public void onElementModify(VectorElement element, Geometry geometry) {
    }

    public void onElementDelete(VectorElement element) {
    }

    public VectorElementDragResult onDragStart(VectorElementDragInfo dragInfo) {
        return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
    }

    public VectorElementDragResult onDragMove(VectorElementDragInfo dragInfo) {
        return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
    }

    public VectorElementDragResult onDragEnd(VectorElementDragInfo dragInfo) {
        return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
    }

    public PointStyle onSelectDragPointStyle(VectorElement element, VectorElementDragPointStyle dragPointStyle) {
        return null;
    }
}
