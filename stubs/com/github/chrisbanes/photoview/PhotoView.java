// Stand-in for PhotoView (com.github.chrisbanes.photoview), not the original library: an ImageView
// that turns its image, fits it to the view and scales it about the centre through the image
// matrix. Scale changes are applied at once, without animation.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {
    private float scale = 1f;
    private float rotation;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public float getMinimumScale() {
        return 1f;
    }

    public float getMediumScale() {
        return 1.75f;
    }

    public void setScale(float scale, boolean animate) {
        this.scale = scale;
        updateMatrix();
    }

    public void setRotationTo(float degrees) {
        rotation = degrees % 360;
        updateMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || width <= 0 || height <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // Turn the image, then fit the turned image into the view, then scale about the centre.
        Matrix matrix = new Matrix();
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.setRotate(rotation, bounds.centerX(), bounds.centerY());
        matrix.mapRect(bounds);
        Matrix fit = new Matrix();
        fit.setRectToRect(bounds, new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        matrix.postConcat(fit);
        matrix.postScale(scale, scale, width / 2, height / 2);
        setImageMatrix(matrix);
    }
}
