// Stand-in for RangeSeekBar (com.jaygoo.widget), not the original library: one thumb of a
// RangeSeekBar, with its value and indicator text.
package com.jaygoo.widget;

import android.graphics.Typeface;

public class SeekBar {

    private final RangeSeekBar owner;
    float progress;
    String indicatorText;
    Typeface typeface;

    SeekBar(RangeSeekBar owner) {
        this.owner = owner;
    }

    public float getProgress() {
        return progress;
    }

    public void setIndicatorText(String indicatorText) {
        this.indicatorText = indicatorText;
        owner.invalidate();
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        owner.invalidate();
    }
}
