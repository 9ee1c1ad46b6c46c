// Stand-in for the Carto Mobile SDK, not the original library: how a line is drawn.
package com.carto.styles;

public class LineStyle extends Style {
    private final float width, stretchFactor;
    private final LineJoinType lineJoinType;

    LineStyle(LineStyleBuilder b) {
        super(b);
        width = b.width;
        stretchFactor = b.stretchFactor;
        lineJoinType = b.lineJoinType;
    }

    public float getWidth() {
        return width;
    }

    public float getStretchFactor() {
        return stretchFactor;
    }

    public LineJoinType getLineJoinType() {
        return lineJoinType;
    }
}
