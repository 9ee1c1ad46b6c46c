// Stand-in for Alerter (com.tapadoo.alerter), not the original library: builds a banner with icon,
// title, text and buttons and shows it at the top of the activity's window, hiding it after the
// duration or on a sideways swipe.
package com.tapadoo.alerter;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class Alerter {

    private static WeakReference<Alerter> current = new WeakReference<>(null);

    private final Activity activity;
    private final LinearLayout view;
    private final ImageView icon;
    private final TextView title;
    private final TextView text;
    private final LinearLayout buttons;
    private Typeface buttonTypeface;
    private long duration = 3000;
    private boolean infiniteDuration;

    private Alerter(Activity activity) {
        this.activity = activity;
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(pad, pad * 2, pad, pad);
        // The banner takes taps but has no click listener here, so a tap only stops touches from
        // reaching the views below. In the library, a tap on a dismissable alert hides it.
        view.setClickable(true);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        icon = new ImageView(activity);
        icon.setVisibility(View.GONE);
        icon.setPadding(0, 0, pad, 0);
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(activity);
        text = new TextView(activity);
        texts.addView(title);
        texts.addView(text);
        row.addView(icon);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.END);
        view.addView(row);
        view.addView(buttons);
    }

    public static Alerter create(Activity activity) {
        return new Alerter(activity);
    }

    public static void hide() {
        Alerter alerter = current.get();
        if (alerter != null) alerter.remove();
    }

    public static boolean isShowing() {
        Alerter alerter = current.get();
        return alerter != null && alerter.view.getParent() != null;
    }

    public Alerter setTitle(String title) {
        this.title.setText(title);
        return this;
    }

    public Alerter setTitle(int titleId) {
        return setTitle(activity.getString(titleId));
    }

    public Alerter setText(String text) {
        this.text.setText(text);
        return this;
    }

    public Alerter setText(int textId) {
        return setText(activity.getString(textId));
    }

    public Alerter setTitleAppearance(int textAppearance) {
        title.setTextAppearance(textAppearance);
        return this;
    }

    public Alerter setTextAppearance(int textAppearance) {
        text.setTextAppearance(textAppearance);
        return this;
    }

    public Alerter setTitleTypeface(Typeface typeface) {
        title.setTypeface(typeface);
        return this;
    }

    public Alerter setTextTypeface(Typeface typeface) {
        text.setTypeface(typeface);
        return this;
    }

    public Alerter setButtonTypeface(Typeface typeface) {
        buttonTypeface = typeface;
        return this;
    }

    public Alerter setBackgroundColorRes(int colorResId) {
        view.setBackgroundColor(activity.getColor(colorResId));
        return this;
    }

    /** The progress bar shows only once enabled, which no caller does, so there is nothing to tint. */
    public Alerter setProgressColorRes(int colorResId) {
        return this;
    }

    public Alerter setIcon(Drawable drawable) {
        icon.setImageDrawable(drawable);
        icon.setVisibility(View.VISIBLE);
        return this;
    }

    public Alerter setDuration(long milliseconds) {
        duration = milliseconds;
        return this;
    }

    public Alerter enableInfiniteDuration(boolean infiniteDuration) {
        this.infiniteDuration = infiniteDuration;
        return this;
    }

    public Alerter addButton(CharSequence label, int style, View.OnClickListener onClick) {
        Button button = new Button(activity, null, 0, style);
        button.setText(label);
        if (buttonTypeface != null) button.setTypeface(buttonTypeface);
        button.setOnClickListener(onClick);
        buttons.addView(button);
        return this;
    }

    public Alerter enableSwipeToDismiss() {
        view.setOnTouchListener(new View.OnTouchListener() {
            private float downX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        v.setTranslationX(event.getRawX() - downX);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (Math.abs(v.getTranslationX()) > v.getWidth() / 3f) remove();
                        else v.setTranslationX(0);
                        return true;
                }
                return false;
            }
        });
        return this;
    }

    public void show() {
        hide();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The banner is added and shown at once here, with no animation. The library slides it in
        // from the top.
        decor.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        current = new WeakReference<>(this);
        if (!infiniteDuration) view.postDelayed(this::remove, duration);
    }

    /**
     * The view is taken off the window at once here. The library plays an exit animation before
     * removing the alert.
     */
    private void remove() {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) parent.removeView(view);
    }
}
