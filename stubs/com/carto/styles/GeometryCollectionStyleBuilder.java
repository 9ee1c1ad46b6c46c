// Stand-in for the Carto Mobile SDK, not the original library: builds GeometryCollectionStyle.
package com.carto.styles;

public class GeometryCollectionStyleBuilder {
    private PointStyle pointStyle = new PointStyleBuilder().buildStyle();
    private LineStyle lineStyle = new LineStyleBuilder().buildStyle();
    private PolygonStyle polygonStyle = new PolygonStyleBuilder().buildStyle();

    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
    }

    public void setPolygonStyle(PolygonStyle polygonStyle) {
        this.polygonStyle = polygonStyle;
    }

    public GeometryCollectionStyle buildStyle() {
        return new GeometryCollectionStyle(pointStyle, lineStyle, polygonStyle);
    }
}
