/*
 * Draws a map scale bar: a horizontal line with a tick at each end, drawn at the bottom inside the
 * padding and labelled in m or km. setMapView links the map and asks for a redraw. After that, map
 * callbacks call notifyScaleBar, and each redraw reads the focus latitude and zoom again. Nothing
 * is drawn until a map is set and the view has a width.
 */
package com.vn.solnotro.vtools.Utility.Custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.R;

import java.text.DecimalFormat;

/**
 * Map scale bar. The ground length of one dp at the map's focus is the equator length times the
 * cosine of the latitude, divided by 256 * 2^zoom; the bar shows the longest 1, 2 or 5 times a
 * power of ten metres that fits the view's width.
 */
public class ScaleView extends View {

    /**
     * Equator circumference in metres.
     */
    private static final double EQUATOR_LENGTH = 40075016.686;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Up to two decimals with trailing zeros dropped, e.g. 0.5 gives "0.5" and 2.0 gives "2".
     */
    private final DecimalFormat labelFormat = new DecimalFormat("0.##");
    private MapViewCustom mapView;

    public ScaleView(Context context) {
        super(context);
        init();
    }

    public ScaleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        linePaint.setColor(getContext().getColor(R.color.primary_text));
        linePaint.setStrokeWidth(2 * density);
        textPaint.setColor(getContext().getColor(R.color.primary_text));
        textPaint.setTextSize(12 * density);
    }

    public void setMapView(MapViewCustom mapView) {
        this.mapView = mapView;
        notifyScaleBar();
    }

    /**
     * Safe from any thread, so map event callbacks can call it.
     */
    public void notifyScaleBar() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mapView == null || getWidth() == 0) return;
        float density = getResources().getDisplayMetrics().density;
        double latitude = mapView.getProjectionBase().toWgs84(mapView.getFocusPos()).getY();
        // Dividing by density converts from per-dp to per-pixel. At latitude 0 and zoom 10:
        // 40075016.686 / (256 * 1024) ≈ 152.9 m per dp, or about 76.4 m per pixel at density 2.
        double metersPerPixel = EQUATOR_LENGTH * Math.cos(Math.toRadians(latitude)) / (256 * Math.pow(2, mapView.getZoom())) / density;
        // The stroke width is subtracted so the line's end caps stay inside the padding.
        float maxWidth = getWidth() - getPaddingLeft() - getPaddingRight() - linePaint.getStrokeWidth();
        double maxMeters = maxWidth * metersPerPixel;
        // The negated test also returns on NaN, and on zero, e.g. when the cosine is 0 at a pole.
        if (!(maxMeters > 0)) return;
        // Start from the largest power of ten not above maxMeters, then try 5 and 2 times it. For
        // 730 m: 100, then 500 ≤ 730, so the bar is 500 m. For 180 m: 500 and 200 are too long, so
        // it stays 100 m.
        double meters = Math.pow(10, Math.floor(Math.log10(maxMeters)));
        if (meters * 5 <= maxMeters) meters *= 5;
        else if (meters * 2 <= maxMeters) meters *= 2;
        float left = getPaddingLeft() + linePaint.getStrokeWidth() / 2;
        // The bar's pixel length is the chosen metres divided back by metres per pixel, so it
        // never exceeds maxWidth.
        float right = left + (float) (meters / metersPerPixel);
        float bottom = getHeight() - getPaddingBottom() - linePaint.getStrokeWidth() / 2;
        float tick = 6 * density;
        canvas.drawLine(left, bottom, right, bottom, linePaint);
        canvas.drawLine(left, bottom, left, bottom - tick, linePaint);
        canvas.drawLine(right, bottom, right, bottom - tick, linePaint);
        // Lengths of 1000 m and more are shown in km: 2000 gives "2 km", 500 gives "500 m".
        String label = meters >= 1000 ? labelFormat.format(meters / 1000) + " km" : labelFormat.format(meters) + " m";
        canvas.drawText(label, left + tick / 2, bottom - tick / 2 - linePaint.getStrokeWidth(), textPaint);
    }
}
