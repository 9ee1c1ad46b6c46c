// Stand-in for Snacky (de.mateware.snacky), not the original library: a builder that makes a
// styled Snackbar of com.google.android.material.
package de.mateware.snacky;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

public class Snacky {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private View view;
        private CharSequence text = "";
        private CharSequence actionText;
        private View.OnClickListener actionClickListener;
        private int duration = Snackbar.LENGTH_SHORT;
        private Integer backgroundColor, textColor, actionTextColor;
        private float textSize, actionTextSize;
        private Typeface textTypeface, actionTextTypeface;
        private int maxLines;
        private Drawable icon;

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder setTextColor(int color) {
            textColor = color;
            return this;
        }

        public Builder setTextSize(float size) {
            textSize = size;
            return this;
        }

        public Builder setTextTypeface(Typeface typeface) {
            textTypeface = typeface;
            return this;
        }

        public Builder setMaxLines(int maxLines) {
            this.maxLines = maxLines;
            return this;
        }

        public Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder setActionText(CharSequence actionText) {
            this.actionText = actionText;
            return this;
        }

        public Builder setActionTextColor(int color) {
            actionTextColor = color;
            return this;
        }

        public Builder setActionTextSize(float size) {
            actionTextSize = size;
            return this;
        }

        public Builder setActionTextTypeface(Typeface typeface) {
            actionTextTypeface = typeface;
            return this;
        }

        public Builder setActionClickListener(View.OnClickListener listener) {
            actionClickListener = listener;
            return this;
        }

        public Snackbar build() {
            Snackbar snackbar = Snackbar.make(view, text, duration);
            if (actionText != null) snackbar.setAction(actionText, actionClickListener);
            if (backgroundColor != null) snackbar.getView().setBackgroundColor(backgroundColor);
            SnackbarContentLayout content = (SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0);
            TextView message = content.getMessageView();
            if (textColor != null) message.setTextColor(textColor);
            if (textSize > 0) message.setTextSize(textSize);
            if (textTypeface != null) message.setTypeface(textTypeface);
            if (maxLines > 0) message.setMaxLines(maxLines);
            if (icon != null) {
                message.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
                message.setCompoundDrawablePadding((int) (8 * view.getResources().getDisplayMetrics().density));
            }
            Button action = content.getActionView();
            if (actionTextColor != null) action.setTextColor(actionTextColor);
            if (actionTextSize > 0) action.setTextSize(actionTextSize);
            if (actionTextTypeface != null) action.setTypeface(actionTextTypeface);
            return snackbar;
        }
    }
}
