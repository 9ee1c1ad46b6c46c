package com.vn.solnotro.vtools.Utility.Sensor.R3D;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.vn.solnotro.vtools.Utility.Sensor.R3D.Math.Matrix4;

/**
 * Draws the horizon and the compass directions over the camera preview, as seen by a camera on
 * the back of the device turned by the last rotation matrix. The view looks along the device's
 * -Z axis; in perspective mode the field of view spans the shorter side of the view, otherwise
 * the unit sphere is drawn flat, scaled by the orthographic scale.
 */
public class OverlayView extends View {

    private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private Matrix4 rotation = new Matrix4();
    private final float[] device = new float[3];
    private final float[] point = new float[2];
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean perspectiveProjection;
    private double fov = 60.0;
    private float orthographicScale = 1.0f;

    public OverlayView(Context context) {
        super(context);
        init();
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.YELLOW);
        linePaint.setStrokeWidth(2 * density);
        textPaint.setColor(Color.YELLOW);
        textPaint.setTextSize(18 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setPerspectiveProjection(boolean perspectiveProjection) {
        this.perspectiveProjection = perspectiveProjection;
        invalidate();
    }

    /**
     * The field of view in degrees.
     */
    public void setFOV(double fov) {
        this.fov = fov;
        invalidate();
    }

    public void setOrthograhicScale(float orthographicScale) {
        this.orthographicScale = orthographicScale;
        invalidate();
    }

    /**
     * Keeps the matrix itself, so later changes to it show at the next draw.
     */
    public void rotateView(Matrix4 matrix) {
        rotation = matrix;
        postInvalidate();
    }

    /**
     * Projects the world direction at the given azimuth and elevation (degrees) into point.
     * False when it lies behind the camera.
     */
    private boolean project(double azimuth, double elevation) {
        double a = Math.toRadians(azimuth), e = Math.toRadians(elevation);
        rotation.toDevice((float) (Math.sin(a) * Math.cos(e)), (float) (Math.cos(a) * Math.cos(e)), (float) Math.sin(e), device);
        if (device[2] >= 0) return false;
        float half = Math.min(getWidth(), getHeight()) / 2f;
        float scale = perspectiveProjection
                ? (float) (half / Math.tan(Math.toRadians(fov) / 2) / -device[2])
                : half * orthographicScale;
        point[0] = getWidth() / 2f + device[0] * scale;
        point[1] = getHeight() / 2f - device[1] * scale;
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The horizon as segments 5 degrees apart, each drawn only when both ends are in front.
        float lastX = 0, lastY = 0;
        boolean lastVisible = false;
        for (int azimuth = 0; azimuth <= 360; azimuth += 5) {
            boolean visible = project(azimuth, 0);
            if (visible && lastVisible) canvas.drawLine(lastX, lastY, point[0], point[1], linePaint);
            lastX = point[0];
            lastY = point[1];
            lastVisible = visible;
        }
        for (int i = 0; i < DIRECTIONS.length; i++) {
            if (project(i * 45, 0)) {
                canvas.drawLine(point[0], point[1] - textPaint.getTextSize() / 2, point[0], point[1] + textPaint.getTextSize() / 2, linePaint);
                canvas.drawText(DIRECTIONS[i], point[0], point[1] - textPaint.getTextSize(), textPaint);
            }
        }
    }
}
