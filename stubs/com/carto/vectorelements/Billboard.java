// Stand-in for the Carto Mobile SDK, not the original library: an element drawn facing the viewer at a position or
// on top of another billboard.
package com.carto.vectorelements;

import com.carto.core.MapPos;
import com.carto.geometry.Geometry;
import com.carto.geometry.PointGeometry;

public class Billboard extends VectorElement {
    private final Billboard baseBillboard;
    private float rotation;

    Billboard(Geometry geometry) {
        super(geometry);
        baseBillboard = null;
    }

    Billboard(Billboard baseBillboard) {
        super(null);
        this.baseBillboard = baseBillboard;
    }

    @Override
    public Geometry getGeometry() {
        return baseBillboard != null ? baseBillboard.getGeometry() : super.getGeometry();
    }

    public Billboard getBaseBillboard() {
        return baseBillboard;
    }

    public void setPos(MapPos pos) {
        geometry = new PointGeometry(pos);
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }
}
