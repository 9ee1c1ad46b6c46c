// Stand-in for Sensey (com.github.nisrulz.sensey), not the original library: registers shake
// detectors on the accelerometer through SensorManager.
package com.github.nisrulz.sensey;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.HashMap;
import java.util.Map;

public class Sensey {

    private static final Sensey INSTANCE = new Sensey();

    private final Map<ShakeDetector.ShakeListener, ShakeDetector> detectors = new HashMap<>();
    private SensorManager sensorManager;

    public static Sensey getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
    }

    public void startShakeDetection(float threshold, long timeBeforeDeclaringShakeStopped,
                                    ShakeDetector.ShakeListener listener) {
        stopShakeDetection(listener);
        ShakeDetector detector = new ShakeDetector(threshold, timeBeforeDeclaringShakeStopped, listener);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null && sensorManager.registerListener(detector, sensor, SensorManager.SENSOR_DELAY_GAME)) {
            detectors.put(listener, detector);
        }
    }

    public void stopShakeDetection(ShakeDetector.ShakeListener listener) {
        ShakeDetector detector = detectors.remove(listener);
        if (detector != null) sensorManager.unregisterListener(detector);
    }

    public void stop() {
        for (ShakeDetector detector : detectors.values()) sensorManager.unregisterListener(detector);
        detectors.clear();
        sensorManager = null;
    }
}
