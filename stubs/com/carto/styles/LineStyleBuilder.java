// Stand-in for the Carto Mobile SDK, not the original library: builds LineStyle.
package com.carto.styles;

public class LineStyleBuilder extends StyleBuilder {
    float width = 12, stretchFactor = 1;
    LineJoinType lineJoinType = LineJoinType.LINE_JOIN_TYPE_MITER;

    public void setWidth(float width) {
        this.width = width;
    }

    public void setStretchFactor(float stretchFactor) {
        this.stretchFactor = stretchFactor;
    }

    public void setLineJoinType(LineJoinType lineJoinType) {
        this.lineJoinType = lineJoinType;
    }

    public LineStyle buildStyle() {
        return new LineStyle(this);
    }
}
