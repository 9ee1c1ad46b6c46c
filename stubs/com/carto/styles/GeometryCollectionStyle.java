// Stand-in for the Carto Mobile SDK, not the original library: the point, line and polygon styles of a geometry collection.
package com.carto.styles;

public class GeometryCollectionStyle {
    private final PointStyle pointStyle;
    private final LineStyle lineStyle;
    private final PolygonStyle polygonStyle;

    GeometryCollectionStyle(PointStyle pointStyle, LineStyle lineStyle, PolygonStyle polygonStyle) {
        this.pointStyle = pointStyle;
        this.lineStyle = lineStyle;
        this.polygonStyle = polygonStyle;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public LineStyle getLineStyle() {
        return lineStyle;
    }

    public PolygonStyle getPolygonStyle() {
        return polygonStyle;
    }
}
