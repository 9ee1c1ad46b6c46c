// Stand-in for the Carto Mobile SDK, not the original library: a multi-geometry element.
package com.carto.vectorelements;

import com.carto.geometry.MultiGeometry;
import com.carto.styles.GeometryCollectionStyle;

public class GeometryCollection extends VectorElement {
    private final GeometryCollectionStyle style;

    public GeometryCollection(MultiGeometry geometry, GeometryCollectionStyle style) {
        super(geometry);
        this.style = style;
    }

    @Override
    public MultiGeometry getGeometry() {
        return (MultiGeometry) geometry;
    }

    public GeometryCollectionStyle getStyle() {
        return style;
    }
}
