// Stand-in for the Carto Mobile SDK, not the original library: a collection of line geometries.
package com.carto.geometry;

import java.util.List;

public class MultiLineGeometry extends MultiGeometry {
    public MultiLineGeometry(List<LineGeometry> geometries) {
        super(geometries);
    }

    @Override
    public LineGeometry getGeometry(int index) {
        return (LineGeometry) super.getGeometry(index);
    }
}
