// Stand-in for the Carto Mobile SDK, not the original library: a collection of geometries.
package com.carto.geometry;

import com.carto.core.MapBounds;

import java.util.ArrayList;
import java.util.List;

public class MultiGeometry extends Geometry {
    private final List<Geometry> geometries;

    public MultiGeometry(List<? extends Geometry> geometries) {
        this.geometries = new ArrayList<>(geometries);
    }

    public int getGeometryCount() {
        return geometries.size();
    }

    public Geometry getGeometry(int index) {
        return geometries.get(index);
    }

    @Override
    public MapBounds getBounds() {
        MapBounds b = null;
        for (Geometry g : geometries) b = b == null ? g.getBounds() : b.expand(g.getBounds());
        return b;
    }
}
