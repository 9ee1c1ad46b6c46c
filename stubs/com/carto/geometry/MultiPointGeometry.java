// Stand-in for the Carto Mobile SDK, not the original library: a collection of point geometries.
package com.carto.geometry;

import java.util.List;

public class MultiPointGeometry extends MultiGeometry {
    public MultiPointGeometry(List<PointGeometry> geometries) {
        super(geometries);
    }

    @Override
    public PointGeometry getGeometry(int index) {
        return (PointGeometry) super.getGeometry(index);
    }
}
