// Stand-in for the Carto Mobile SDK, not the original library: the kinds of drag handles.
package com.carto.layers;

public enum VectorElementDragPointStyle {
    VECTOR_ELEMENT_DRAG_POINT_STYLE_VIRTUAL, VECTOR_ELEMENT_DRAG_POINT_STYLE_SELECTED
}
