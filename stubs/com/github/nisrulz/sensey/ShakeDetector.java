// Stand-in for Sensey (com.github.nisrulz.sensey), not the original library: reports a shake when
// the acceleration without gravity passes the threshold, and its end once it has stayed below
// for the given time.
package com.github.nisrulz.sensey;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {

    public interface ShakeListener {
        void onShakeDetected();

        void onShakeStopped();
    }

    private final float threshold;
    private final long timeBeforeDeclaringShakeStopped;
    private final ShakeListener listener;
    private long lastShakeTime;
    private boolean shaking;

    public ShakeDetector(float threshold, long timeBeforeDeclaringShakeStopped, ShakeListener listener) {
        this.threshold = threshold;
        this.timeBeforeDeclaringShakeStopped = timeBeforeDeclaringShakeStopped;
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        double acceleration = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        long now = System.currentTimeMillis();
        if (Math.abs(acceleration) > threshold) {
            lastShakeTime = now;
            if (!shaking) listener.onShakeDetected();
            shaking = true;
        } else if (shaking && now - lastShakeTime > timeBeforeDeclaringShakeStopped) {
            shaking = false;
            listener.onShakeStopped();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
