// Stand-in for the Carto Mobile SDK, not the original library: a click on a vector element.
package com.carto.ui;

import com.carto.core.MapPos;
import com.carto.geometry.PointGeometry;
import com.carto.layers.Layer;
import com.carto.vectorelements.VectorElement;

public class VectorElementClickInfo extends MapClickInfo {
    private final VectorElement vectorElement;
    private final Layer layer;

    public VectorElementClickInfo(ClickType clickType, MapPos clickPos, VectorElement vectorElement, Layer layer) {
        super(clickType, clickPos);
        this.vectorElement = vectorElement;
        this.layer = layer;
    }

    public VectorElement getVectorElement() {
        return vectorElement;
    }

    public Layer getLayer() {
        return layer;
    }

    /** Where the click lands on the element: a point element's own position, else the click position. */
    public MapPos getElementClickPos() {
        if (vectorElement != null && vectorElement.getGeometry() instanceof PointGeometry)
            return ((PointGeometry) vectorElement.getGeometry()).getPos();
        return getClickPos();
    }
}
