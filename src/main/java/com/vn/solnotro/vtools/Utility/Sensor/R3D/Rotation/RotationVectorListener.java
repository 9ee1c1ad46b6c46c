package com.vn.solnotro.vtools.Utility.Sensor.R3D.Rotation;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns rotation-vector events into a 4x4 rotation matrix for the delegate.
 */
public class RotationVectorListener implements SensorEventListener {

    private RotationUpdateDelegate rotationUpdateDelegate;

    public RotationVectorListener(RotationUpdateDelegate rotationUpdateDelegate) {
        this.rotationUpdateDelegate = rotationUpdateDelegate;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (rotationUpdateDelegate != null) {
            // A new array each time, because the delegate remaps the matrix in place.
            float[] mRotationMatrix = new float[16];
            SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
            rotationUpdateDelegate.onRotationUpdate(mRotationMatrix);
        }
    }
}
