// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the original library: the Y axis.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
