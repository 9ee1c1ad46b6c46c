/*
 * Converts each sensor event's rotation vector into a whole-degree heading and passes it to the
 * AzimuthUpdateDelegate given at construction; events are dropped while that delegate is null.
 */
package com.vn.solnotro.vtools.Utility.Sensor.Azmuth;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class AzimuthChangedListener implements SensorEventListener {

    private AzimuthUpdateDelegate azimuthUpdateDelegate;

    public AzimuthChangedListener(AzimuthUpdateDelegate azimuthUpdateDelegate) {
        this.azimuthUpdateDelegate = azimuthUpdateDelegate;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (azimuthUpdateDelegate != null) {
            float[] mRotationMatrix = new float[9];
            float[] mOrientation = new float[3];

            SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);

            // Treats the device's Z axis as its Y axis before the azimuth is read from the matrix.
            SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, mRotationMatrix);

            SensorManager.getOrientation(mRotationMatrix, mOrientation);

            // Convert the heading from radians to whole degrees in the range 0..359
            float magneticHeading = (float) Math.toDegrees(mOrientation[0]);
            int head = Math.round(magneticHeading);

            // The azimuth from getOrientation lies in -180..180, so -90 becomes 270 and -179.6
            // rounds to -180, then to 180.
            if (head < 0) {
                head += 360;
            }

            azimuthUpdateDelegate.onAzimuthUpdate(head);

        }
    }
}
