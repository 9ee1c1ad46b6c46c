// Stand-in for SlideMenuLayout (com.jkb.slidemenu), not the original library: the first child is
// the left side view, drawn over the content and slid in or out; a swipe from the left edge opens
// it and a tap beside it closes it while toggling is allowed.
package com.jkb.slidemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SlideMenuLayout extends FrameLayout {

    private final List<OnSlideChangedListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private View leftView;
    private boolean leftOpen;
    private boolean allowTogging = true;
    private float downX = -1;

    public SlideMenuLayout(Context context) {
        this(context, null);
    }

    public SlideMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 1) {
            leftView = getChildAt(0);
            removeViewAt(0);
            addView(leftView);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (leftView != null && !leftOpen) {
            leftView.setTranslationX(-leftView.getWidth());
        }
    }

    public void addOnSlideChangedListener(OnSlideChangedListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void setAllowTogging(boolean allowTogging) {
        this.allowTogging = allowTogging;
    }

    public boolean isLeftSlideOpen() {
        return leftOpen;
    }

    public void openLeftSlide() {
        slideLeft(true);
    }

    public void closeLeftSlide() {
        slideLeft(false);
    }

    private void slideLeft(boolean open) {
        if (leftView == null || leftOpen == open) return;
        leftOpen = open;
        leftView.animate().translationX(open ? 0 : -leftView.getWidth()).start();
        for (OnSlideChangedListener listener : new ArrayList<>(listeners)) {
            // isRightSlideOpen is always false here because this stub holds no right side view,
            // unlike the library's SlideMenuLayout, which can also hold and open a right slide.
            listener.onSlideChanged(this, open, false);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!allowTogging || leftView == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = leftOpen ? -1 : ev.getX() < touchSlop * 2 ? ev.getX() : -1;
                if (leftOpen && ev.getX() > leftView.getWidth()) {
                    closeLeftSlide();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (downX >= 0 && ev.getX() - downX > touchSlop) {
                    downX = -1;
                    openLeftSlide();
                    return true;
                }
                break;
            default:
                downX = -1;
        }
        return false;
    }
}
