// Stand-in for the Carto Mobile SDK, not the original library: how a text is drawn.
package com.carto.styles;

public class TextStyle extends BillboardStyle {
    private final float fontSize, strokeWidth;

    TextStyle(TextStyleBuilder b) {
        super(b);
        fontSize = b.fontSize;
        strokeWidth = b.strokeWidth;
    }

    public float getFontSize() {
        return fontSize;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }
}
