/*
 * Shows a count as a small badge: a red rounded background with white bold centred text, sized in
 * dp from the screen density. The target constructor restructures the view tree. It puts a new
 * FrameLayout in the target's slot in its parent, then adds the target to fill the container and
 * the badge on top of it, so the badge overlays the target. Moving the badge works by changing its
 * FrameLayout gravity. show and hide switch visibility, optionally with a 200 ms alpha fade.
 */
package com.vn.solnotro.vtools.Utility.Custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * A small rounded count label. Built with a target view, it wraps the target in a FrameLayout that
 * takes the target's place and layout params, sits in one corner of it and starts hidden until
 * show(). Inflated from a layout, it is a plain badge-styled text view.
 */
public class BadgerView extends AppCompatTextView {

    /**
     * One drawable per badge, kept as a field so setBadgeBackgroundColor can recolour it in place.
     */
    private final GradientDrawable badgeBackground = new GradientDrawable();

    public BadgerView(Context context) {
        super(context);
        init();
    }

    public BadgerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BadgerView(Context context, View target) {
        super(context);
        init();
        setVisibility(View.GONE);
        // The target must already have a ViewGroup parent; for a detached target this is null.
        ViewGroup parent = (ViewGroup) target.getParent();
        FrameLayout container = new FrameLayout(context);
        // Index and layout params are read before removeView, since removing the target drops its
        // slot. For example, a target that is the third child with weight 1 becomes a container
        // that is the third child with weight 1, so the parent lays out the same.
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();
        parent.removeView(target);
        parent.addView(container, index, targetParams);
        container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the target, so the badge draws over it.
        container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // New badges sit at the top right.
        setBadgePosition(2);
    }

    /**
     * Sizes are in dp: corner radius 8, minimum width 16 and side padding 5. At density 3 that is
     * a 24 px radius, a 48 px minimum width and 15 px padding.
     */
    private void init() {
        float density = getResources().getDisplayMetrics().density;
        badgeBackground.setCornerRadius(8 * density);
        badgeBackground.setColor(Color.RED);
        setBackground(badgeBackground);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        setMinWidth((int) (16 * density));
        setPadding((int) (5 * density), 0, (int) (5 * density), 0);
    }

    public void setBadgeBackgroundColor(int color) {
        badgeBackground.setColor(color);
        // Redraws so the new colour shows at once.
        invalidate();
    }

    /**
     * 1 top left, 2 top right, 3 bottom left, 4 bottom right, any other value the centre of the
     * target. Only a badge built with a target moves.
     */
    public void setBadgePosition(int position) {
        // Any badge whose params are not FrameLayout params is left where it is.
        if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            switch (position) {
                case 1:
                    params.gravity = Gravity.START | Gravity.TOP;
                    break;
                case 2:
                    params.gravity = Gravity.END | Gravity.TOP;
                    break;
                case 3:
                    params.gravity = Gravity.START | Gravity.BOTTOM;
                    break;
                case 4:
                    params.gravity = Gravity.END | Gravity.BOTTOM;
                    break;
                default:
                    params.gravity = Gravity.CENTER;
            }
            // Setting the edited params again makes the parent lay the badge out with the new
            // gravity.
            setLayoutParams(params);
        }
    }

    public void show(boolean animate) {
        // The view is made visible first, so the fade-in can be seen.
        setVisibility(View.VISIBLE);
        if (animate) fade(0f, 1f);
    }

    public void hide(boolean animate) {
        if (animate) fade(1f, 0f);
        setVisibility(View.GONE);
    }

    private void fade(float from, float to) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        // This is a view animation of 200 ms; the view's alpha property itself is not changed.
        animation.setDuration(200);
        startAnimation(animation);
    }
}
