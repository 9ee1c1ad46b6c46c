// Stand-in for androidtagview (co.lujun.androidtagview), not the original library: holds a list of
// text tags in wrapping rows; tap, cross and long-press go to the listener, and with drag enabled
// a long-pressed tag is moved along by the finger.
package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TagContainerLayout extends ViewGroup {

    private final GradientDrawable background = new GradientDrawable();
    private final int spacing;
    private TagView.OnTagClickListener listener;
    private boolean dragEnable, enableCross;
    private int tagBackgroundColor = 0xFFE0E0E0, tagBorderColor = 0xFFBDBDBD, tagTextColor = 0xFF424242,
            crossColor = 0xFF424242;
    private Typeface tagTypeface;
    private TagView dragging;

    public TagContainerLayout(Context context) {
        this(context, null);
    }

    public TagContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = (int) (6 * context.getResources().getDisplayMetrics().density);
        setPadding(spacing, spacing, spacing, spacing);
        background.setColor(0);
        setBackground(background);
    }

    public void setTags(List<String> tags) {
        removeAllTags();
        for (String tag : tags) addTag(tag);
    }

    public List<String> getTags() {
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) tags.add(getTagText(i));
        return tags;
    }

    public String getTagText(int position) {
        return ((TagView) getChildAt(position)).getText().toString();
    }

    public void addTag(String text) {
        TagView tag = new TagView(getContext(), text);
        style(tag);
        tag.setOnClickListener(v -> {
            int position = indexOfChild(v);
            if (listener == null || position < 0) return;
            if (tag.isCrossTouched()) listener.onTagCrossClick(position);
            else listener.onTagClick(position, tag.getText().toString());
        });
        tag.setOnLongClickListener(v -> {
            if (listener != null) listener.onTagLongClick(indexOfChild(v), tag.getText().toString());
            if (dragEnable) dragging = tag;
            return true;
        });
        addView(tag);
    }

    public void removeTag(int position) {
        removeViewAt(position);
    }

    public void removeAllTags() {
        removeAllViews();
    }

    public void setOnTagClickListener(TagView.OnTagClickListener listener) {
        this.listener = listener;
    }

    public void setDragEnable(boolean dragEnable) {
        this.dragEnable = dragEnable;
    }

    public void setEnableCross(boolean enableCross) {
        this.enableCross = enableCross;
        restyle();
    }

    public void setTagTypeface(Typeface typeface) {
        tagTypeface = typeface;
        restyle();
    }

    public void setTagBackgroundColor(int color) {
        tagBackgroundColor = color;
        restyle();
    }

    public void setTagBorderColor(int color) {
        tagBorderColor = color;
        restyle();
    }

    public void setTagTextColor(int color) {
        tagTextColor = color;
        restyle();
    }

    public void setCrossColor(int color) {
        crossColor = color;
        restyle();
    }

    @Override
    public void setBackgroundColor(int color) {
        background.setColor(color);
    }

    public void setBorderColor(int color) {
        background.setStroke(Math.max(1, spacing / 6), color);
    }

    private void style(TagView tag) {
        tag.style(tagBackgroundColor, tagBorderColor, tagTextColor, crossColor, enableCross);
        if (tagTypeface != null) tag.setTypeface(tagTypeface);
    }

    private void restyle() {
        for (int i = 0; i < getChildCount(); i++) style((TagView) getChildAt(i));
    }

    /** Places the tags in rows within the given width; returns the height used. */
    private int place(int width, boolean layout) {
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
        int right = width - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = Math.min(child.getMeasuredWidth(), right - getPaddingLeft()), h = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w > right) {
                x = getPaddingLeft();
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            if (layout) child.layout(x, y, x + w, y + h);
            x += w + spacing;
            rowHeight = Math.max(rowHeight, h);
        }
        return y + rowHeight + getPaddingBottom();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        measureChildren(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
        setMeasuredDimension(width, resolveSize(place(width, false), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        place(r - l, true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragging != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragging == null) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            getParent().requestDisallowInterceptTouchEvent(true);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != dragging && event.getX() >= child.getLeft() && event.getX() < child.getRight()
                        && event.getY() >= child.getTop() && event.getY() < child.getBottom()) {
                    removeView(dragging);
                    addView(dragging, i);
                    if (listener != null) listener.onSelectedTagDrag(i, dragging.getText().toString());
                    break;
                }
            }
        } else if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            dragging = null;
        }
        return true;
    }
}
