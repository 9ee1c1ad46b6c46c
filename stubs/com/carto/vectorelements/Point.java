// Stand-in for the Carto Mobile SDK, not the original library: a point.
package com.carto.vectorelements;

import com.carto.core.MapPos;
import com.carto.geometry.PointGeometry;
import com.carto.styles.PointStyle;

public class Point extends VectorElement {
    private PointStyle style;

    public Point(MapPos pos, PointStyle style) {
        this(new PointGeometry(pos), style);
    }

    public Point(PointGeometry geometry, PointStyle style) {
        super(geometry);
        this.style = style;
    }

    @Override
    public PointGeometry getGeometry() {
        return (PointGeometry) geometry;
    }

    public PointStyle getStyle() {
        return style;
    }

    public void setStyle(PointStyle style) {
        this.style = style;
    }
}
