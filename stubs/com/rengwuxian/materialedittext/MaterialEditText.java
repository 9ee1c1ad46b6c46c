// Stand-in for MaterialEditText (com.rengwuxian.materialedittext), not the original library, whose
// served build targets the old support library: an AppCompatEditText that draws a floating label
// (the label text, or else the hint) above its text once it holds text, and whose primary colour
// tints the underline and, while focused, the label.
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.ViewCompat;

public class MaterialEditText extends AppCompatEditText {
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence floatingLabelText;
    private Integer floatingLabelTextColor;
    private Integer primaryColor;

    public MaterialEditText(Context context) {
        this(context, null);
    }

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        // Room for the label above the text.
        setPadding(getPaddingLeft(), getPaddingTop() + (int) labelPaint.getTextSize(), getPaddingRight(), getPaddingBottom());
    }

    public void setAccentTypeface(Typeface typeface) {
        labelPaint.setTypeface(typeface);
        invalidate();
    }

    public void setFloatingLabelText(CharSequence text) {
        floatingLabelText = text;
        invalidate();
    }

    public void setFloatingLabelTextColor(int color) {
        floatingLabelTextColor = color;
        invalidate();
    }

    public void setMetTextColor(int color) {
        setTextColor(color);
    }

    public void setPrimaryColor(int color) {
        primaryColor = color;
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence label = floatingLabelText != null ? floatingLabelText : getHint();
        if (label == null || length() == 0) return;
        if (hasFocus() && primaryColor != null) {
            labelPaint.setColor(primaryColor);
        } else {
            labelPaint.setColor(floatingLabelTextColor != null ? floatingLabelTextColor : getCurrentHintTextColor());
        }
        canvas.drawText(label.toString(), getScrollX() + getPaddingLeft(), getScrollY() + labelPaint.getTextSize(), labelPaint);
    }
}
