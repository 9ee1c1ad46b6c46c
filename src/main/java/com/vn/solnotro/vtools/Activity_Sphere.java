/*
 * Shows a live camera preview under an OverlayView whose 3D scene turns with the device's
 * orientation. onCreate looks up the sensors, builds both rotation listeners around this activity,
 * and configures the overlay and the camera. onResume asks for camera permission if it is missing,
 * schedules the camera to open one second later and starts the sensors; onPause undoes both. Each
 * sensor update arrives in onRotationUpdate, which adjusts the matrix for landscape display
 * rotation and hands it to the overlay. The rotation-vector sensor is preferred, and the
 * magnetometer plus accelerometer pair is used only when it cannot be registered.
 */
package com.vn.solnotro.vtools;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.gun0912.tedpermission.TedPermissionBase;
import com.otaliastudios.cameraview.CameraUtils;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.controls.Preview;
import com.vn.solnotro.vtools.Utility.Sensor.R3D.Math.Matrix4;
import com.vn.solnotro.vtools.Utility.Sensor.R3D.OverlayView;
import com.vn.solnotro.vtools.Utility.Sensor.R3D.Rotation.MagneticAccelerometerListener;
import com.vn.solnotro.vtools.Utility.Sensor.R3D.Rotation.RotationUpdateDelegate;
import com.vn.solnotro.vtools.Utility.Sensor.R3D.Rotation.RotationVectorListener;

import es.dmoral.toasty.Toasty;

import java.util.List;

public class Activity_Sphere extends AppCompatActivity implements RotationUpdateDelegate {

    /**
     * Reused for every sensor update rather than allocating a new matrix per event.
     */
    private final Matrix4 mRotationMatrix = new Matrix4();

    /**
     * Read once in onCreate, so onRotationUpdate uses the rotation the activity was created with;
     * falls back to 0, which gets no remapping, when no WindowManager is available.
     */
    private int mDisplayRotation;

    private SensorManager mSensorManager;
    private Sensor rotationVectorSensor;
    private Sensor magneticFieldSensor;
    private Sensor accelerometerSensor;

    private RotationVectorListener rotationVectorListener;
    private MagneticAccelerometerListener magneticAccelerometerListener;

    private OverlayView mOverlayView;
    private CameraView cameraView;
    /**
     * Kept so onPause can cancel a camera open that is still pending.
     */
    private Runnable mOpenCameraTask;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager m = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        if (m != null) {
            mDisplayRotation = m.getDefaultDisplay().getRotation();
        } else {
            mDisplayRotation = 0;
        }
        setContentView(R.layout.activity_sphere);

        // Get an instance of the SensorManager
        mSensorManager = ((SensorManager) getSystemService(Context.SENSOR_SERVICE));

        if (mSensorManager != null) {
            // find the rotation-vector sensor
            rotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            magneticFieldSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        // listeners
        magneticAccelerometerListener = new MagneticAccelerometerListener(this);
        rotationVectorListener = new RotationVectorListener(this);

        mOverlayView = findViewById(R.id.rotate3DView);

        mOverlayView.setPerspectiveProjection(true);

        // Perspective projection with a 60 field of view; the orthographic scale is also set even
        // though perspective mode is switched on above.
        mOverlayView.setFOV(60);

        mOverlayView.setOrthograhicScale(1.0f);

        cameraView = findViewById(R.id.cameraView);
        cameraView.setAudio(Audio.OFF);
        cameraView.setMode(Mode.PICTURE);
        cameraView.setPreview(Preview.TEXTURE);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the camera view for good, whereas onPause only closes it.
        cameraView.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // close the camera
        cameraView.removeCallbacks(mOpenCameraTask);
        try {
            // A failure to close is shown as a toast instead of ending the pause with an
            // exception.
            cameraView.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Toasty.error(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // unregister sensor listener
        mSensorManager.unregisterListener(magneticAccelerometerListener);
        // Both listeners are unregistered because onResume may have registered either one.
        mSensorManager.unregisterListener(rotationVectorListener);
    }

    @Override
    protected void onResume() {
        super.onResume();


        // request camera permission if not granted yet
        if (!TedPermissionBase.isGranted(this, Manifest.permission.CAMERA)) {

            PermissionListener permissionListener = new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                }

                @Override
                public void onPermissionDenied(List<String> deniedPermissions) {
                    // Warns only when the list of denied permissions is not empty.
                    if (deniedPermissions.size() > 0) {
                        Toasty.warning(Activity_Sphere.this, getString(R.string.DeniedMessage), Toast.LENGTH_LONG).show();
                    }
                }
            };

            TedPermission.with(this)
                    .setPermissionListener(permissionListener)
                    .setDeniedTitle(R.string.alert_title)
                    .setDeniedMessage(getString(R.string.DeniedMessage))
                    .setDeniedCloseButtonText(getString(R.string.DeniedCloseButtonText))
                    .setGotoSettingButtonText(getString(R.string.GotoSettingButtonText))
                    .setGotoSettingButton(true)
                    .setPermissions(Manifest.permission.CAMERA)
                    .check();
        }

        // Delays camera open
        mOpenCameraTask = () -> {
            // Opening is skipped on a device with no camera, and open errors become toasts.
            if (CameraUtils.hasCameras(Activity_Sphere.this)) {
                try {
                    cameraView.open();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (e.getMessage() != null) {
                        Toasty.error(Activity_Sphere.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
        // Opens the camera one second after resume; the delay runs on the camera view's message
        // queue, and onPause cancels it.
        cameraView.postDelayed(mOpenCameraTask, 1000);


        // registerListener returns false when the rotation-vector sensor cannot be enabled,
        // including when it is null, and only then are the magnetometer and accelerometer
        // registered to the combined listener.
        if (!mSensorManager.registerListener
                (rotationVectorListener, rotationVectorSensor,
                        SensorManager.SENSOR_DELAY_GAME)) {
            mSensorManager.registerListener(magneticAccelerometerListener, magneticFieldSensor,
                    SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(magneticAccelerometerListener, accelerometerSensor,
                    SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void onRotationUpdate(float[] rotationMatrix) {
        // Only the two landscape rotations are remapped, and ROTATION_0 and ROTATION_180 pass
        // through unchanged; for ROTATION_90 the device Y axis becomes the new X and minus X
        // becomes the new Y, so the scene stays aligned with the turned screen.
        switch (mDisplayRotation) {
            case Surface.ROTATION_90:
                SensorManager.remapCoordinateSystem(rotationMatrix,
                        SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, rotationMatrix);
                break;
            case Surface.ROTATION_270:
                SensorManager.remapCoordinateSystem(rotationMatrix,
                        SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, rotationMatrix);
                break;
        }

        // convert the rotation-matrix to OpenGL matrix
        mRotationMatrix.set(rotationMatrix);

        // pass the rotation-matrix to the OverlayView
        mOverlayView.rotateView(mRotationMatrix);
    }

}
