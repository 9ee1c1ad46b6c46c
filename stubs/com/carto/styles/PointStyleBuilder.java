// Stand-in for the Carto Mobile SDK, not the original library: builds PointStyle.
package com.carto.styles;

import com.carto.graphics.Bitmap;

public class PointStyleBuilder extends StyleBuilder {
    float size = 20;
    Bitmap bitmap;

    public void setSize(float size) {
        this.size = size;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public PointStyle buildStyle() {
        return new PointStyle(this);
    }
}
