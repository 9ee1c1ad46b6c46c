// Stand-in for the Carto Mobile SDK, not the original library: a collection of polygon geometries.
package com.carto.geometry;

import java.util.List;

public class MultiPolygonGeometry extends MultiGeometry {
    public MultiPolygonGeometry(List<PolygonGeometry> geometries) {
        super(geometries);
    }

    @Override
    public PolygonGeometry getGeometry(int index) {
        return (PolygonGeometry) super.getGeometry(index);
    }
}
