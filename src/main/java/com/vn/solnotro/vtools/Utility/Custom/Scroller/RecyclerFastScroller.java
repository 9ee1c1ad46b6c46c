/*
 * Draws and drives a scroll handle for a RecyclerView linked by attachRecyclerView. Every scroll
 * of the list triggers a redraw. Each draw and touch reads the range, extent and offset from the
 * list again, so this view keeps no scroll state of its own. A touch turns the y position into a
 * fraction of the scrollable distance and scrolls the list by the difference from its current
 * offset.
 */
package com.vn.solnotro.vtools.Utility.Custom.Scroller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.vn.solnotro.vtools.R;

/**
 * A scroll handle laid out beside a RecyclerView. The handle's length and place follow the list's
 * extent and offset; dragging or touching anywhere on the strip scrolls the list to that fraction.
 * Nothing is drawn and touches pass through while the whole list fits.
 */
public class RecyclerFastScroller extends View {

    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw instead of allocating a new rectangle.
     */
    private final RectF handle = new RectF();
    private RecyclerView recyclerView;

    public RecyclerFastScroller(Context context) {
        super(context);
        init();
    }

    public RecyclerFastScroller(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        handlePaint.setColor(getContext().getColor(R.color.accent));
    }

    public void attachRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Also called with dy 0 after a layout changes the visible range, e.g. new data.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                invalidate();
            }
        });
        invalidate();
    }

    private boolean isScrollable() {
        // The list is scrollable only when its content is taller than what is visible; with no
        // list attached, or a range equal to the extent, nothing is drawn.
        return recyclerView != null && recyclerView.computeVerticalScrollRange() > recyclerView.computeVerticalScrollExtent();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isScrollable()) return;
        int range = recyclerView.computeVerticalScrollRange();
        int extent = recyclerView.computeVerticalScrollExtent();
        int offset = recyclerView.computeVerticalScrollOffset();
        // The handle is at most 6 dp wide, or narrower if the view itself is narrower.
        float width = Math.min(getWidth(), 6 * getResources().getDisplayMetrics().density);
        // Handle length is proportional to the visible share, with a minimum of 4 widths. For
        // height 1000, extent 500 and range 5000 that gives 100 px.
        float length = Math.max(getHeight() * (float) extent / range, 4 * width);
        // range - extent is positive because isScrollable passed. Continuing the example, offset
        // 2250 of 4500 puts the top at (1000 - 100) * 0.5 = 450.
        float top = (getHeight() - length) * offset / (range - extent);
        handle.set(getWidth() - width, top, getWidth(), top + length);
        canvas.drawRoundRect(handle, width / 2, width / 2, handlePaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isScrollable()) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // Stops parents such as scrolling containers from taking over the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
            // Clamped, so dragging above or below the strip pins the list to its start or end.
            float fraction = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
            int target = Math.round(fraction * (recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent()));
            // scrollBy is relative, so the list moves by the difference between the target offset
            // and the current one.
            recyclerView.scrollBy(0, target - recyclerView.computeVerticalScrollOffset());
        }
        // Consuming the event, DOWN included, keeps the MOVE events coming to this view.
        return true;
    }
}
