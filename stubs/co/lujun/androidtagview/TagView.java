// Stand-in for androidtagview (co.lujun.androidtagview), not the original library: one tag of a
// TagContainerLayout, a rounded text label with an optional cross at its end.
package co.lujun.androidtagview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Extends TextView so the framework lays out and draws the label text, whereas the library's
 * TagView extends View and measures and draws its text itself.
 */
@SuppressLint("ViewConstructor")
public class TagView extends TextView {

    public interface OnTagClickListener {
        void onTagClick(int position, String text);

        void onTagLongClick(int position, String text);

        void onSelectedTagDrag(int position, String text);

        void onTagCrossClick(int position);
    }

    private final Paint crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private boolean crossEnabled;
    private float touchX;

    TagView(Context context, String text) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        crossPaint.setStrokeWidth(1.5f * density);
        setText(text);
        setGravity(Gravity.CENTER_VERTICAL);
        setSingleLine();
    }

    void style(int background, int border, int textColor, int crossColor, boolean crossEnabled) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(12 * density);
        drawable.setColor(background);
        drawable.setStroke((int) density, border);
        setBackground(drawable);
        setTextColor(textColor);
        crossPaint.setColor(crossColor);
        this.crossEnabled = crossEnabled;
        int pad = (int) (10 * density);
        setPadding(pad, pad / 2, crossEnabled ? pad + crossSize() : pad, pad / 2);
    }

    private int crossSize() {
        return (int) (12 * density);
    }

    boolean isCrossTouched() {
        return crossEnabled && touchX > getWidth() - getPaddingRight();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!crossEnabled) return;
        float size = crossSize() * 0.6f;
        float right = getWidth() - 10 * density;
        float top = (getHeight() - size) / 2;
        canvas.drawLine(right - size, top, right, top + size, crossPaint);
        canvas.drawLine(right - size, top + size, right, top, crossPaint);
    }
}
