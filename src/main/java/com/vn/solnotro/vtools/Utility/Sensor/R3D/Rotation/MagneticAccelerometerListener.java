package com.vn.solnotro.vtools.Utility.Sensor.R3D.Rotation;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Registered for both the magnetometer and the accelerometer. Once both have reported, each new
 * event gives the delegate a 4x4 rotation matrix from the latest pair of readings.
 */
public class MagneticAccelerometerListener implements SensorEventListener {

    private RotationUpdateDelegate rotationUpdateDelegate;

    private float[] gravity;
    private float[] geomagnetic;

    public MagneticAccelerometerListener(RotationUpdateDelegate rotationUpdateDelegate) {
        this.rotationUpdateDelegate = rotationUpdateDelegate;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            gravity = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = event.values.clone();
        }
        if (rotationUpdateDelegate != null && gravity != null && geomagnetic != null) {
            float[] mRotationMatrix = new float[16];
            // False when the device is in free fall or the field is too weak; nothing is sent then.
            if (SensorManager.getRotationMatrix(mRotationMatrix, null, gravity, geomagnetic)) {
                rotationUpdateDelegate.onRotationUpdate(mRotationMatrix);
            }
        }
    }
}
