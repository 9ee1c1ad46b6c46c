/*
 * Contract for filling an orientation array from a Matrix4 transform and mode.
 */
package com.vn.solnotro.vtools.Utility.Sensor.R3D;

import com.vn.solnotro.vtools.Utility.Sensor.R3D.Math.Matrix4;

public interface OrientationCalculator {
    public void getOrientation(Matrix4 transform, int mode, float[] orientation);
}
