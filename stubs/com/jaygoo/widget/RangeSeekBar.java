// Stand-in for RangeSeekBar (com.jaygoo.widget), not the original library: a bar with one thumb
// (after setProgress(value)) or two (after setProgress(left, right)) over a value range, drawn
// with the values above the thumbs and dragged by touch.
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;

public class RangeSeekBar extends View {

    private final SeekBar leftSeekBar = new SeekBar(this);
    private final SeekBar rightSeekBar = new SeekBar(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private float min = 0, max = 100, minInterval;
    private boolean single;
    private DecimalFormat format = new DecimalFormat("0.##");
    private OnRangeChangedListener listener;
    private SeekBar touched;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        rightSeekBar.progress = max;
    }

    public SeekBar getLeftSeekBar() {
        return leftSeekBar;
    }

    public SeekBar getRightSeekBar() {
        return rightSeekBar;
    }

    public void setRange(float min, float max, float minInterval) {
        this.min = min;
        this.max = max;
        this.minInterval = minInterval;
        if (single) setProgress(leftSeekBar.progress);
        else setProgress(leftSeekBar.progress, rightSeekBar.progress);
    }

    public void setIndicatorTextDecimalFormat(String pattern) {
        format = new DecimalFormat(pattern);
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        invalidate();
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    /**
     * In this stub, calling this overload turns the bar into one thumb, while the library takes
     * one thumb or two from its mode setting, and there setProgress(value) only moves the left
     * thumb.
     */
    public void setProgress(float value) {
        single = true;
        leftSeekBar.progress = Math.max(min, Math.min(max, value));
        changed(false);
    }

    public void setProgress(float leftValue, float rightValue) {
        single = false;
        float left = Math.max(min, Math.min(max - minInterval, leftValue));
        rightSeekBar.progress = Math.max(left + minInterval, Math.min(max, rightValue));
        leftSeekBar.progress = left;
        changed(false);
    }

    private void changed(boolean fromUser) {
        invalidate();
        if (listener != null) listener.onRangeChanged(this, leftSeekBar.progress, rightSeekBar.progress, fromUser);
    }

    private float radius() {
        return 8 * density;
    }

    private float xOf(float value) {
        float r = radius() * 2;
        return r + (getWidth() - 2 * r) * (max > min ? (value - min) / (max - min) : 0);
    }

    private float valueOf(float x) {
        float r = radius() * 2;
        return min + (max - min) * Math.max(0, Math.min(1, (x - r) / Math.max(1, getWidth() - 2 * r)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (radius() * 2 + paint.getTextSize() * 2 + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() - getPaddingBottom() - radius() * 1.5f;
        float from = single ? xOf(min) : xOf(leftSeekBar.progress);
        float to = xOf(single ? leftSeekBar.progress : rightSeekBar.progress);
        paint.setStrokeWidth(2 * density);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(xOf(min), y, xOf(max), y, paint);
        paint.setColor(0xFF1E88E5);
        canvas.drawLine(from, y, to, y, paint);
        drawThumb(canvas, leftSeekBar, y);
        if (!single) drawThumb(canvas, rightSeekBar, y);
    }

    private void drawThumb(Canvas canvas, SeekBar seekBar, float y) {
        float x = xOf(seekBar.progress);
        paint.setColor(0xFF1E88E5);
        canvas.drawCircle(x, y, radius(), paint);
        Typeface typeface = paint.getTypeface();
        if (seekBar.typeface != null) paint.setTypeface(seekBar.typeface);
        paint.setColor(Color.DKGRAY);
        String text = seekBar.indicatorText != null ? seekBar.indicatorText : format.format(seekBar.progress);
        canvas.drawText(text, x, y - radius() * 1.5f, paint);
        paint.setTypeface(typeface);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float value = valueOf(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touched = single || Math.abs(value - leftSeekBar.progress) <= Math.abs(value - rightSeekBar.progress)
                        ? leftSeekBar : rightSeekBar;
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this, touched == leftSeekBar);
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touched != null && listener != null) listener.onStopTrackingTouch(this, touched == leftSeekBar);
                touched = null;
                return true;
            default:
                return true;
        }
        if (touched == leftSeekBar) {
            touched.progress = Math.max(min, Math.min(single ? max : rightSeekBar.progress - minInterval, value));
        } else {
            touched.progress = Math.min(max, Math.max(leftSeekBar.progress + minInterval, value));
        }
        changed(true);
        return true;
    }
}
