// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the original library: the data sets of
// a bubble chart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBubbleDataSet;

import java.util.List;

public class BubbleData {
    private final List<IBubbleDataSet> dataSets;

    public BubbleData(List<IBubbleDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public List<IBubbleDataSet> getDataSets() {
        return dataSets;
    }

    /** Value labels only affect drawing, which this stand-in does not do. */
    public void setDrawValues(boolean enabled) {
    }
}
