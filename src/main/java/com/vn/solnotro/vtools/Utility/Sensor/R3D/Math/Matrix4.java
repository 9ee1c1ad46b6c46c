package com.vn.solnotro.vtools.Utility.Sensor.R3D.Math;

/**
 * A 4x4 matrix in the 16-value layout of SensorManager's rotation matrices (row by row, which
 * OpenGL reads column by column). Starts as the identity.
 */
public class Matrix4 {

    private final float[] values = new float[16];

    public Matrix4() {
        values[0] = values[5] = values[10] = values[15] = 1f;
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, values, 0, 16);
    }

    /**
     * Turns a world vector (east, north, up) into device axes (right, up, out of the screen) by
     * the transpose of the rotation, which is its inverse. The result goes into out[0..2].
     */
    public void toDevice(float x, float y, float z, float[] out) {
        for (int i = 0; i < 3; i++) {
            out[i] = values[i] * x + values[4 + i] * y + values[8 + i] * z;
        }
    }
}
