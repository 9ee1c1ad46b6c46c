// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the original library: a set of bubble
// entries.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BubbleEntry;

public interface IBubbleDataSet {
    int getEntryCount();

    BubbleEntry getEntryForIndex(int index);
}
