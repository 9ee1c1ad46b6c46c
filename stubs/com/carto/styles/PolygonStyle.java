// Stand-in for the Carto Mobile SDK, not the original library: how a polygon is drawn (fill colour and outline).
package com.carto.styles;

public class PolygonStyle extends Style {
    private final LineStyle lineStyle;

    PolygonStyle(PolygonStyleBuilder b) {
        super(b);
        lineStyle = b.lineStyle;
    }

    public LineStyle getLineStyle() {
        return lineStyle;
    }
}
