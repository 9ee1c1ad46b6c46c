// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the original library: a labelled list
// of bubble entries and their colour. Icon and value drawing settings are not kept: nothing is drawn.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBubbleDataSet;

import java.util.List;

public class BubbleDataSet implements IBubbleDataSet {
    private final List<BubbleEntry> entries;
    private final String label;
    private int color;

    public BubbleDataSet(List<BubbleEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public BubbleEntry getEntryForIndex(int index) {
        return entries.get(index);
    }

    public void setDrawIcons(boolean enabled) {
    }

    public void setDrawValues(boolean enabled) {
    }

    /** The colour with its alpha (0 to 255) replaced. */
    public void setColor(int color, int alpha) {
        this.color = (alpha << 24) | (color & 0xFFFFFF);
    }

    public int getColor() {
        return color;
    }
}
