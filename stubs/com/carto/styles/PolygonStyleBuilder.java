// Stand-in for the Carto Mobile SDK, not the original library: builds PolygonStyle.
package com.carto.styles;

public class PolygonStyleBuilder extends StyleBuilder {
    LineStyle lineStyle;

    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
    }

    public PolygonStyle buildStyle() {
        return new PolygonStyle(this);
    }
}
