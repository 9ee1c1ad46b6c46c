// Stand-in for the Carto Mobile SDK, not the original library: a drag step on an editable element.
package com.carto.ui;

import com.carto.core.MapPos;
import com.carto.core.ScreenPos;
import com.carto.vectorelements.VectorElement;

public class VectorElementDragInfo {
    private final VectorElement vectorElement;
    private final VectorElementDragMode dragMode;
    private final ScreenPos screenPos;
    private final MapPos mapPos;

    public VectorElementDragInfo(VectorElement vectorElement, VectorElementDragMode dragMode, ScreenPos screenPos, MapPos mapPos) {
        this.vectorElement = vectorElement;
        this.dragMode = dragMode;
        this.screenPos = screenPos;
        this.mapPos = mapPos;
    }

    public VectorElement getVectorElement() {
        return vectorElement;
    }

    public VectorElementDragMode getDragMode() {
        return dragMode;
    }

    public ScreenPos getScreenPos() {
        return screenPos;
    }

    public MapPos getMapPos() {
        return mapPos;
    }
}
