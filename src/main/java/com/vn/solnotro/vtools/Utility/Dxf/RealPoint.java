package com.vn.solnotro.vtools.Utility.Dxf;

/**
 * A point in drawing units: X, Y and Z.
 */
public class RealPoint {
    final float x, y, z;

    public RealPoint(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
