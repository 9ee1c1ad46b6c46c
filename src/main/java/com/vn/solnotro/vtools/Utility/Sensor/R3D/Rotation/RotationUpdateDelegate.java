package com.vn.solnotro.vtools.Utility.Sensor.R3D.Rotation;

/**
 * Receives 4x4 rotation matrices (16 values, device to world axes) from the rotation listeners.
 */
public interface RotationUpdateDelegate
{
    void onRotationUpdate(float[] rotationMatrix);
}
