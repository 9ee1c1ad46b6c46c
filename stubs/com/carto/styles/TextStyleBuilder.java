// Stand-in for the Carto Mobile SDK, not the original library: builds TextStyle.
package com.carto.styles;

public class TextStyleBuilder extends BillboardStyleBuilder {
    float fontSize = 20, strokeWidth;

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public TextStyle buildStyle() {
        return new TextStyle(this);
    }
}
