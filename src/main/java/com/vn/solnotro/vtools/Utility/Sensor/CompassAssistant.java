package com.vn.solnotro.vtools.Utility.Sensor;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fuses accelerometer and magnetometer readings into a heading and reports raw degrees, smoothed
 * degrees and a whole-degree azimuth to listeners.
 */
public class CompassAssistant implements SensorEventListener {

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Sensor magnetometer;

	private float[] lastAccelerometer = new float[3];
	private float[] lastMagnetometer = new float[3];
	private boolean lastAccelerometerSet = false;
	private boolean lastMagnetometerSet = false;

	private float[] rotationMatrix = new float[9];
	private float[] orientation = new float[3];

	private float currentDegree = 0f;
	private float currentSmoothedDegree = 0f;
	private float declination = 0f;

	private boolean isStarted = false;

	private MovingAverageList moovingAverageList;

	private List<CompassAssistantListener> listeners = new ArrayList<CompassAssistantListener>();

	public CompassAssistant(Context context, CompassAssistantListener compassListener) {
		this(context, compassListener, null);
	}

	/**
	 * The public constructor always passes a null location, so declination stays 0 and headings
	 * are magnetic rather than true.
	 */
	private CompassAssistant(Context context, CompassAssistantListener compassListener, Location location) {
		//
		// Smoothing buffer of the last 10 degrees
		moovingAverageList = new MovingAverageList(10);
		//
		// Setup the declination by using a real Android Location instead of a
		// static degree value
		if (location != null) {
			GeomagneticField field = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
					(float) location.getAltitude(), new Date().getTime());
			declination = field.getDeclination();
		}
		//
		// Setup every hardware service to be available and useful for the
		// purpose
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}
		addListener(compassListener);
	}

	private void addListener(CompassAssistantListener compassListener) {
		listeners.add(compassListener);
	}

	// Shift by a full turn when the jump from the current degree exceeds 180
	private float cleanDegrees(float degrees) {
		float delta = Math.abs(currentDegree - degrees);
		if (delta > 180f) {
			degrees = degrees + (currentDegree >= 0 ? 360 : -360);
		}
		return degrees;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	// Inform the listeners about new degrees
	private void informListenersAboutNewDegree(float degrees) {
		for (CompassAssistantListener compassListener : listeners) {
			// Listeners receive the negated angle.
			compassListener.onNewDegreesToNorth(-degrees);
		}
	}

	// Inform the listeners about new smoothed degrees and the resulting azimuth
	private void informListenersAboutNewSmoothedDegree(float degrees) {
		for (CompassAssistantListener compassListener : listeners) {
			compassListener.onNewSmoothedDegreesToNorth(-degrees);

			// Folds the heading into 0..360. For example, -30 gives 330.
			float azimuth = degrees;

			if (azimuth >= 0) {
				if (azimuth > 360) {
					azimuth = azimuth % 360;
				}
			} else {
				if (azimuth < 360) {
					azimuth = azimuth % 360;
				}
				azimuth = 360 + azimuth;
			}

			compassListener.onAzimuthChanged((int) azimuth);
		}
	}

	private void setStarted(boolean isStarted) {
		this.isStarted = isStarted;
	}

	public boolean isStarted() {
		return isStarted;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor == accelerometer) {
			// The values are copied because the framework may reuse event.values once this call
			// returns.
			System.arraycopy(event.values, 0, lastAccelerometer, 0, event.values.length);
			lastAccelerometerSet = true;
		} else if (event.sensor == magnetometer) {
			System.arraycopy(event.values, 0, lastMagnetometer, 0, event.values.length);
			lastMagnetometerSet = true;
		}
		// Both sensors gate this, so no heading is computed before each has reported once.
		if (lastAccelerometerSet && lastMagnetometerSet) {
			//
			// Calculate the angle
			SensorManager.getRotationMatrix(rotationMatrix, null, lastAccelerometer, lastMagnetometer);
			SensorManager.getOrientation(rotationMatrix, orientation);
			float azimuth = (float) Math.toDegrees(orientation[0]) + declination;
			//
			// Correction for smoothing
			currentDegree = cleanDegrees(azimuth);
			informListenersAboutNewDegree(currentDegree);
			//
			// Smoothing
			currentSmoothedDegree = moovingAverageList.addAndGetAverage(currentDegree);
			informListenersAboutNewSmoothedDegree(currentSmoothedDegree);
		}
	}

	public void start() {
		//
		// Start sensor manager
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
		//
		// Inform listeners
		for (CompassAssistantListener compassListener : listeners) {
			compassListener.onCompassStarted();
		}
		//
		// Set state to started
		setStarted(true);
	}

	public void stop() {
		//
		// Stop sensor manager
		sensorManager.unregisterListener(this, accelerometer);
		sensorManager.unregisterListener(this, magnetometer);
		//
		// Reset objects state
		lastAccelerometer = new float[3];
		lastMagnetometer = new float[3];
		lastAccelerometerSet = false;
		lastMagnetometerSet = false;
		currentDegree = 0f;
		currentSmoothedDegree = 0f;
		moovingAverageList = new MovingAverageList(10);
		//
		// Inform listeners
		for (CompassAssistantListener compassListener : listeners) {
			compassListener.onCompassStopped();
		}
		//
		// Set state to stopped
		setStarted(false);
	}

	/**
	 * Keeps at most max readings and drops the oldest first. On an empty list the average is 0/0,
	 * which is NaN.
	 */
	static class MovingAverageList extends ArrayList<Float> {

		private final int max;

		MovingAverageList(int max) {
			this.max = max;
		}

		Float addAndGetAverage(Float newVal) {
			add(newVal);
			return getAverage();
		}

		public Float getAverage() {
			Float sum = 0f;
			for (Float f : this) {
				sum = sum + f;
			}
			return sum / size();
		}

		@Override
		public boolean add(Float t) {
			if (size() >= max) {
				// With an int argument this removes by index, so the oldest entry goes.
				remove(0);
			}
			return super.add(t);
		}
	}

	public interface CompassAssistantListener {

		/**
		 * @param degree
		 *            new degrees
		 */
		void onNewDegreesToNorth(float degree);
		
		/**
		 * @param degree
		 *            new smoothed degrees
		 */
		void onNewSmoothedDegreesToNorth(float degree);

		/**
		 * CALLBACK Called when the compass starts
		 */
		void onCompassStarted();

		/**
		 * CALLBACK Called when the compass stops
		 */
		void onCompassStopped();

		/**
		 * When azimuth change 
		 */
		void onAzimuthChanged(int degree);
		
	}

}
