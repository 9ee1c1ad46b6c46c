// Stand-in for the Carto Mobile SDK, not the original library: builds MarkerStyle.
package com.carto.styles;

import com.carto.graphics.Bitmap;

public class MarkerStyleBuilder extends BillboardStyleBuilder {
    float size = 20, anchorPointX, anchorPointY = -1;
    Bitmap bitmap;

    public void setSize(float size) {
        this.size = size;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setAnchorPoint(float x, float y) {
        anchorPointX = x;
        anchorPointY = y;
    }

    public void setAnchorPointY(float y) {
        anchorPointY = y;
    }

    public MarkerStyle buildStyle() {
        return new MarkerStyle(this);
    }
}
