// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the original library: a chart axis.
// Its line, grid and label settings only affect drawing, which this stand-in does not do.
package com.github.mikephil.charting.components;

public class AxisBase extends ComponentBase {
    public void setDrawAxisLine(boolean enabled) {
    }

    public void setDrawGridLines(boolean enabled) {
    }

    public void setDrawLabels(boolean enabled) {
    }

    public void setDrawLimitLinesBehindData(boolean enabled) {
    }
}
