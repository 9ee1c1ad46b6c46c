// Stand-in for MaterialStyledDialogs (com.github.javiersantos), not the original library: an
// AppCompat AlertDialog with a coloured header holding an icon, a title, a description, an
// optional custom view and divider, and up to three buttons. Each button calls its callback with
// the dialog and then, unless autoDismiss is off, closes it.
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.github.javiersantos.materialstyleddialogs.enums.Duration;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class MaterialStyledDialog extends AlertDialog {
    private final Builder builder;
    private final LinearLayout content;

    protected MaterialStyledDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        Context context = builder.context;
        float dp = context.getResources().getDisplayMetrics().density;
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        FrameLayout header = new FrameLayout(context);
        if (builder.headerColor != 0) {
            header.setBackgroundColor(ContextCompat.getColor(context, builder.headerColor));
        }
        ImageView icon = new ImageView(context);
        if (builder.icon != 0) {
            icon.setImageResource(builder.icon);
        }
        header.addView(icon, new FrameLayout.LayoutParams((int) (64 * dp), (int) (64 * dp), Gravity.CENTER));
        content.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, (int) (112 * dp));
        addText(builder.title, 20, Typeface.BOLD, dp);
        addText(builder.description, 15, Typeface.NORMAL, dp);
        if (builder.customView != null) {
            if (builder.customView.getParent() != null) {
                ((ViewGroup) builder.customView.getParent()).removeView(builder.customView);
            }
            content.addView(builder.customView);
        }
        if (builder.divider) {
            View divider = new View(context);
            divider.setBackgroundColor(0x1F000000);
            content.addView(divider, ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, (int) dp));
        }
        setView(content);
        setCancelable(builder.cancelable);
        if (builder.positiveText != null) setButton(BUTTON_POSITIVE, builder.positiveText, (OnClickListener) null);
        if (builder.negativeText != null) setButton(BUTTON_NEGATIVE, builder.negativeText, (OnClickListener) null);
        if (builder.neutralText != null) setButton(BUTTON_NEUTRAL, builder.neutralText, (OnClickListener) null);
    }

    private void addText(CharSequence text, int sizeSp, int style, float dp) {
        if (text == null || text.length() == 0) return;
        TextView view = new TextView(builder.context);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTypeface(view.getTypeface(), style);
        int pad = (int) (16 * dp);
        view.setPadding(pad, pad / 2, pad, pad / 2);
        content.addView(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The buttons exist now; their clicks go to the callbacks instead of always closing.
        bind(BUTTON_POSITIVE, builder.onPositive);
        bind(BUTTON_NEGATIVE, builder.onNegative);
        bind(BUTTON_NEUTRAL, builder.onNeutral);
        if (builder.darkerOverlay && getWindow() != null) {
            getWindow().setDimAmount(0.8f);
        }
    }

    private void bind(int which, Function1<MaterialStyledDialog, Unit> callback) {
        Button button = getButton(which);
        if (button == null) return;
        button.setOnClickListener(v -> {
            if (callback != null) callback.invoke(this);
            if (builder.autoDismiss) dismiss();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (builder.animation != null) {
            content.setAlpha(0f);
            content.animate().alpha(1f).setDuration(builder.animation.millis).start();
        }
    }

    public static class Builder {
        final Context context;
        int icon, headerColor;
        CharSequence title, description, positiveText, negativeText, neutralText;
        View customView;
        boolean divider, darkerOverlay, cancelable = true, autoDismiss = true;
        Duration animation;
        Function1<MaterialStyledDialog, Unit> onPositive, onNegative, onNeutral;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setIcon(int drawableRes) {
            icon = drawableRes;
            return this;
        }

        public Builder setHeaderColor(int colorRes) {
            headerColor = colorRes;
            return this;
        }

        public Builder withDialogAnimation(boolean animate, Duration duration) {
            animation = animate ? duration : null;
            return this;
        }

        public Builder withDivider(boolean divider) {
            this.divider = divider;
            return this;
        }

        public Builder withDarkerOverlay(boolean darker) {
            darkerOverlay = darker;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int titleRes) {
            return setTitle(context.getString(titleRes));
        }

        public Builder setDescription(CharSequence description) {
            this.description = description;
            return this;
        }

        public Builder setDescription(int descriptionRes) {
            return setDescription(context.getString(descriptionRes));
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder autoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public Builder setCustomView(View customView) {
            this.customView = customView;
            return this;
        }

        public Builder setPositiveText(int textRes) {
            positiveText = context.getString(textRes);
            return this;
        }

        public Builder setNegativeText(int textRes) {
            negativeText = context.getString(textRes);
            return this;
        }

        public Builder setNeutralText(int textRes) {
            neutralText = context.getString(textRes);
            return this;
        }

        public Builder onPositive(Function1<MaterialStyledDialog, Unit> callback) {
            onPositive = callback;
            return this;
        }

        public Builder onNegative(Function1<MaterialStyledDialog, Unit> callback) {
            onNegative = callback;
            return this;
        }

        public Builder onNeutral(Function1<MaterialStyledDialog, Unit> callback) {
            onNeutral = callback;
            return this;
        }

        public MaterialStyledDialog build() {
            return new MaterialStyledDialog(this);
        }

        public MaterialStyledDialog show() {
            MaterialStyledDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
