// Stand-in for the Carto Mobile SDK, not the original library: what a drag moves.
package com.carto.ui;

public enum VectorElementDragMode {
    VECTOR_ELEMENT_DRAG_MODE_ELEMENT, VECTOR_ELEMENT_DRAG_MODE_VERTEX
}
