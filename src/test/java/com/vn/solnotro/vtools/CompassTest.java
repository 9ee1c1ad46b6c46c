/*
 * Feeds made-up sensor readings through Robolectric's ShadowSensorManager to Activity_Compass and
 * Activity_Sphere, then checks the text, view rotations and matrices those readings produce.
 * sensor() registers a sensor with the shadow manager, and the tests call it before opening the
 * activity. send() delivers one event to every listener and then idles the main looper 20 ms so
 * the activity can handle it.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import com.vn.solnotro.vtools.Utility.Sensor.R3D.Math.Matrix4;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The 2D compass reads the azimuth from the device's sensors; its 3D button opens the sphere view. */
@RunWith(RobolectricTestRunner.class)
public class CompassTest {
    /**
     * The shadow of the application's SensorManager, obtained in setUp after Screens.started().
     */
    private ShadowSensorManager sensors;

    @Before
    public void setUp() {
        Screens.started();
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    private Sensor sensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    private void send(Sensor sensor, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
        // Idling lets whatever the listener posts to the main looper run before the test reads the
        // views.
        Screens.idle(20);
    }

    @Test
    public void compassShowsTheAzimuthTheDeviceFacesAndStopsWhenPaused() {
        Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER), magnetometer = sensor(Sensor.TYPE_MAGNETIC_FIELD);
        ActivityController<Activity_Compass> controller = Screens.open(Activity_Compass.class);
        Activity_Compass compass = controller.get();
        // The tutorial shows first; the 2D button switches to the compass.
        assertEquals(View.VISIBLE, compass.findViewById(R.id.tutorialViewLayout).getVisibility());

        compass.findViewById(R.id.fabNextToCompass2D).performClick();
        assertEquals(View.VISIBLE, compass.findViewById(R.id.compassViewLayout).getVisibility());
        assertEquals(View.VISIBLE, compass.findViewById(R.id.imgHelp).getVisibility());

        // Lying flat, top edge to the east: magnetic north is on the device's left.
        for (int i = 0; i < 10; i++) {
            send(accelerometer, 0f, 0f, 9.81f);
            send(magnetometer, -20f, 0f, -40f);
        }
        assertEquals("90°", ((TextView) compass.findViewById(R.id.txtDegreeAzimuth)).getText().toString());
        assertEquals("dial turned so its north points north", -90f, compass.findViewById(R.id.imgCompassView).getRotation(), 0.5f);

        // The listener the activity registered, read by reflection, so the test can check it is
        // removed on pause.
        android.hardware.SensorEventListener assistant = Screens.field(compass, "compassAssistant");
        assertTrue(sensors.hasListener(assistant));
        controller.pause();
        assertFalse("readings stop while paused", sensors.hasListener(assistant));

        // Help brings the tutorial back and hides the compass.
        compass.findViewById(R.id.imgHelp).performClick();
        assertEquals(View.VISIBLE, compass.findViewById(R.id.tutorialViewLayout).getVisibility());
        assertEquals(View.GONE, compass.findViewById(R.id.compassViewLayout).getVisibility());
    }

    @Test
    public void sphereTurnsItsOverlayWithTheRotationVector() {
        Sensor rotation = sensor(Sensor.TYPE_ROTATION_VECTOR);
        Activity_Compass compass = Screens.open(Activity_Compass.class).get();
        compass.findViewById(R.id.fabNextToCompass3D).performClick();
        Intent next = shadowOf(compass).getNextStartedActivity();
        assertEquals(Activity_Sphere.class.getName(), next.getComponent().getClassName());

        Activity_Sphere sphere = Screens.open(Activity_Sphere.class, next).get();
        // Held upright with the back camera facing east: the rotation (device to east-north-up) is
        // a quarter turn about east, then a quarter turn clockwise about up.
        send(rotation, 0.5f, -0.5f, -0.5f, 0.5f);
        Matrix4 matrix = Screens.field(sphere, "mRotationMatrix");
        // The view holds the very same Matrix4 instance as the activity, so each sensor update
        // reaches the view without being passed on.
        assertSame(matrix, Screens.field(sphere.findViewById(R.id.rotate3DView), "rotation"));
        float[] east = new float[3], up = new float[3];
        // toDevice maps a world (east-north-up) vector into device axes. East maps to z = -1, out
        // of the back of the screen; up maps to y = 1, the device's top.
        matrix.toDevice(1, 0, 0, east);
        matrix.toDevice(0, 0, 1, up);
        assertEquals("east straight behind the screen", -1f, east[2], 1e-4f);
        assertEquals("up along the device's top", 1f, up[1], 1e-4f);
        assertFalse(sphere.isFinishing());
    }
}
