// Stand-in for the Carto Mobile SDK, not the original library: how a point is drawn.
package com.carto.styles;

import com.carto.graphics.Bitmap;

public class PointStyle extends Style {
    private final float size;
    private final Bitmap bitmap;

    PointStyle(PointStyleBuilder b) {
        super(b);
        size = b.size;
        bitmap = b.bitmap;
    }

    public float getSize() {
        return size;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
