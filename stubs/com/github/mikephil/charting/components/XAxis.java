// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the original library: the X axis.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
