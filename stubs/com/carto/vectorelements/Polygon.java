// Stand-in for the Carto Mobile SDK, not the original library: a polygon.
package com.carto.vectorelements;

import com.carto.core.MapPosVector;
import com.carto.geometry.PolygonGeometry;
import com.carto.styles.PolygonStyle;

public class Polygon extends VectorElement {
    private PolygonStyle style;

    public Polygon(MapPosVector poses, PolygonStyle style) {
        this(new PolygonGeometry(poses), style);
    }

    public Polygon(PolygonGeometry geometry, PolygonStyle style) {
        super(geometry);
        this.style = style;
    }

    @Override
    public PolygonGeometry getGeometry() {
        return (PolygonGeometry) geometry;
    }

    public MapPosVector getPoses() {
        return getGeometry().getPoses();
    }

    public void setPoses(MapPosVector poses) {
        geometry = new PolygonGeometry(poses, getGeometry().getHoles());
    }

    public PolygonStyle getStyle() {
        return style;
    }

    public void setStyle(PolygonStyle style) {
        this.style = style;
    }
}
