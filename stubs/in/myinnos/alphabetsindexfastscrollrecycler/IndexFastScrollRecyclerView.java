// Stand-in for alphabetsindex-fast-scroll-recycler (in.myinnos), not the original library: a
// RecyclerView whose adapter is a SectionIndexer. It draws the sections as an index bar at the right
// edge; touching or dragging on the bar scrolls to the section under the finger and, if enabled,
// shows that section large in the middle.
package in.myinnos.alphabetsindexfastscrollrecycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class IndexFastScrollRecyclerView extends RecyclerView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private final float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
    private float textSizeSp = 12, barWidthDp = 20, marginDp = 5, cornerRadiusDp = 5, previewPaddingDp = 5;
    private float transparentValue = 0.6f;
    private int barColor = Color.BLACK, textColor = Color.WHITE, highlightColor = Color.GRAY;
    private boolean barVisible = true, previewVisible = true, highlightVisible, strokeVisible = true;
    private Typeface typeface;
    /** Section under the finger, or -1. */
    private int current = -1;

    public IndexFastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndexTextSize(int sp) {
        textSizeSp = sp;
        invalidate();
    }

    public void setIndexBarColor(int colorRes) {
        barColor = ContextCompat.getColor(getContext(), colorRes);
        invalidate();
    }

    public void setIndexBarCornerRadius(int dp) {
        cornerRadiusDp = dp;
        invalidate();
    }

    public void setIndexBarTransparentValue(float value) {
        transparentValue = value;
        invalidate();
    }

    public void setIndexbarMargin(float dp) {
        marginDp = dp;
        invalidate();
    }

    public void setIndexbarWidth(float dp) {
        barWidthDp = dp;
        invalidate();
    }

    public void setPreviewPadding(int dp) {
        previewPaddingDp = dp;
    }

    public void setIndexBarTextColor(int colorRes) {
        textColor = ContextCompat.getColor(getContext(), colorRes);
        invalidate();
    }

    public void setIndexbarHighLightTextColor(int colorRes) {
        highlightColor = ContextCompat.getColor(getContext(), colorRes);
    }

    public void setIndexBarHighLightTextVisibility(boolean visible) {
        highlightVisible = visible;
    }

    public void setPreviewVisibility(boolean visible) {
        previewVisible = visible;
    }

    public void setIndexBarVisibility(boolean visible) {
        barVisible = visible;
        invalidate();
    }

    public void setIndexBarStrokeVisibility(boolean visible) {
        strokeVisible = visible;
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        invalidate();
    }

    private Object[] sections() {
        Adapter<?> adapter = getAdapter();
        return barVisible && adapter instanceof SectionIndexer ? ((SectionIndexer) adapter).getSections() : null;
    }

    private RectF bar() {
        float margin = marginDp * density;
        return new RectF(getWidth() - margin - barWidthDp * density, margin, getWidth() - margin, getHeight() - margin);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        super.draw(canvas);
        Object[] sections = sections();
        if (sections == null || sections.length == 0) return;
        RectF bar = bar();
        float radius = cornerRadiusDp * density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(barColor);
        paint.setAlpha((int) (255 * transparentValue));
        canvas.drawRoundRect(bar, radius, radius, paint);
        if (strokeVisible) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setAlpha(255);
            canvas.drawRoundRect(bar, radius, radius, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSizeSp * scaledDensity);
        float step = bar.height() / sections.length;
        for (int i = 0; i < sections.length; i++) {
            paint.setColor(highlightVisible && i == current ? highlightColor : textColor);
            canvas.drawText(String.valueOf(sections[i]), bar.centerX(),
                    bar.top + step * (i + 0.5f) + paint.getTextSize() / 3, paint);
        }
        if (previewVisible && current >= 0 && current < sections.length) {
            String text = String.valueOf(sections[current]);
            paint.setTextSize(50 * scaledDensity);
            float half = Math.max(paint.measureText(text), paint.getTextSize()) / 2 + previewPaddingDp * density;
            RectF box = new RectF(getWidth() / 2f - half, getHeight() / 2f - half, getWidth() / 2f + half, getHeight() / 2f + half);
            paint.setColor(Color.BLACK);
            paint.setAlpha(96);
            canvas.drawRoundRect(box, radius, radius, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(text, box.centerX(), box.centerY() + paint.getTextSize() / 3, paint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        Object[] sections = sections();
        if (sections != null && sections.length > 0 && event.getActionMasked() == MotionEvent.ACTION_DOWN
                && bar().contains(event.getX(), event.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Object[] sections = sections();
        if (sections == null || sections.length == 0
                || (current < 0 && !bar().contains(event.getX(), event.getY()))) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            current = -1;
        } else {
            RectF bar = bar();
            current = Math.max(0, Math.min(sections.length - 1, (int) ((event.getY() - bar.top) / bar.height() * sections.length)));
            int position = ((SectionIndexer) getAdapter()).getPositionForSection(current);
            if (getLayoutManager() instanceof LinearLayoutManager) {
                ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
            } else {
                scrollToPosition(position);
            }
        }
        invalidate();
        return true;
    }
}
