// Stand-in for the Carto Mobile SDK, not the original library: what a drag step decides.
package com.carto.layers;

public enum VectorElementDragResult {
    VECTOR_ELEMENT_DRAG_RESULT_STOP, VECTOR_ELEMENT_DRAG_RESULT_MODIFY, VECTOR_ELEMENT_DRAG_RESULT_DELETE
}
