// Stand-in for the Carto Mobile SDK, not the original library: how a marker is drawn.
package com.carto.styles;

import com.carto.graphics.Bitmap;

public class MarkerStyle extends BillboardStyle {
    private final float size, anchorPointX, anchorPointY;
    private final Bitmap bitmap;

    MarkerStyle(MarkerStyleBuilder b) {
        super(b);
        size = b.size;
        anchorPointX = b.anchorPointX;
        anchorPointY = b.anchorPointY;
        bitmap = b.bitmap;
    }

    public float getSize() {
        return size;
    }

    public float getAnchorPointX() {
        return anchorPointX;
    }

    public float getAnchorPointY() {
        return anchorPointY;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
