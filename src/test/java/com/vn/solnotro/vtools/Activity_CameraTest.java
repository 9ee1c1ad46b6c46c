/*
 * Drives the camera screen with no camera present. setUp grants location, storage and camera
 * permissions, pauses the Choreographer, opens the activity and reports the camera as opened
 * through CameraView's private engine callback. The main test simulates a GPS fix, presses the
 * shutter and feeds a grey JPEG back through that same callback. It then presses Done and reads
 * the saved file's EXIF tags and pixels. Two shorter tests cover the shutter without a fix and the
 * projected-watermark switch in the lite edition. The helpers build the location, the picture
 * result and a count of light pixels.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import androidx.appcompat.widget.SwitchCompat;
import androidx.exifinterface.media.ExifInterface;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.engine.CameraEngine;
import com.otaliastudios.cameraview.size.Size;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;

/**
 * A geotagged survey photo. With a GPS fix, the shutter hands the fix to CameraView and asks
 * for a picture; the picture comes back through CameraView's engine callback as a camera delivers
 * it (a JPEG made here, as there is no camera); the screen stamps the watermark, writes EXIF GPS
 * tags and, on Done, returns the saved file's path.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Activity_CameraTest {

    private Activity_Camera camera;

    @Before
    public void setUp() {
        // The camera screen needs the granted permissions, not the store: ObjectBox's native library
        // loads into one Robolectric sandbox only, and this one draws natively (real JPEG and text).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Frame callbacks are held back while the shadow Choreographer is paused.
        ShadowChoreographer.setPaused(true);
        camera = Screens.open(Activity_Camera.class).get();
        // The camera engine reports the device open.
        engine().dispatchOnCameraOpened(new CameraOptions() { });
        Screens.idle(100);
    }

    @After
    public void tearDown() {
        Screens.settled();
    }

    @Test
    public void capturedPhotoIsWatermarkedGeotaggedAndReturned() throws Exception {
        // The fix is 21.0285 N, 105.8542 E, 12.5 m altitude and 4 m accuracy, and the EXIF checks
        // later expect these same values back.
        fix(21.0285, 105.8542, 12.5, 4f);
        camera.findViewById(R.id.imgCameraCapture).performClick();
        CameraView view = camera.findViewById(R.id.cameraView);
        // The shutter sets the fix on the CameraView before asking for a picture, so the view's
        // location is what the picture result below carries.
        assertEquals(21.0285, view.getLocation().getLatitude(), 1e-9);

        // The result comes in the way an engine would deliver it, and the preview panel expanding
        // is the sign that the screen has handled it.
        engine().dispatchOnPictureTaken(picture(view.getLocation()));
        ExpandableLayout preview = camera.findViewById(R.id.expandPreviewPhoto);
        assertTrue(Screens.await(preview::isExpanded));
        camera.findViewById(R.id.imgDone).performClick();

        assertTrue(camera.isFinishing());
        assertEquals(Activity_Camera.RESULT_PHOTO_CODE, shadowOf(camera).getResultCode());
        File photo = new File(shadowOf(camera).getResultIntent().getStringExtra(Activity_Camera.EXTRA_PHOTO_PATH));
        // The returned path must sit directly in GeoUtility.tempDir.
        assertEquals(new File(com.vn.solnotro.vtools.Utility.GeoUtility.tempDir), photo.getParentFile());

        ExifInterface exif = new ExifInterface(photo);
        double[] latLng = exif.getLatLong();
        // getLatLong decodes the degree, minute and second rationals, so a 1e-6 tolerance absorbs
        // the rounding of that encoding.
        assertEquals(21.0285, latLng[0], 1e-6);
        assertEquals(105.8542, latLng[1], 1e-6);
        assertEquals(12.5, exif.getAltitude(0), 0.01);
        // In EXIF, "T" marks the image direction as referenced to true north rather than magnetic
        // north.
        assertEquals("T", exif.getAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION_REF));
        assertEquals(camera.getString(R.string.app_name), exif.getAttribute(ExifInterface.TAG_SOFTWARE));

        // The picture was plain grey; the watermark's light text now sits at the bottom left, and
        // the right-hand middle is untouched.
        byte[] bytes = java.nio.file.Files.readAllBytes(photo.toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // A width of 640 shows the photo was saved at the input's full size and not scaled.
        assertEquals(640, saved.getWidth());
        // The window is the left half of the bottom third, which for 640 x 480 is x 0 to 319 and y
        // 320 to 479. The input's red channel is 80, so any pixel with red above 160 was drawn by
        // the watermark.
        assertTrue(lightPixels(saved, 0, saved.getHeight() * 2 / 3, saved.getWidth() / 2, saved.getHeight()) > 50);
        // This window is x 480 to 639 and y 160 to 319. It must hold no light pixel, which shows
        // the watermark stays out of the picture's middle right.
        assertEquals(0, lightPixels(saved, saved.getWidth() * 3 / 4, saved.getHeight() / 3, saved.getWidth(), saved.getHeight() * 2 / 3));
    }

    @Test
    public void shutterWithoutAFixWaitsForTheLocation() {
        camera.findViewById(R.id.imgCameraCapture).performClick();
        assertNotNull(Screens.withText(camera.getWindow().getDecorView(), camera.getString(R.string.camera_waiting_location)));
        // Without a fix, the shutter shows the waiting text and sets no location on the view.
        assertTrue(((CameraView) camera.findViewById(R.id.cameraView)).getLocation() == null);
    }

    @Test
    public void projectedWatermarkIsOffInLite() {
        SwitchCompat projected = camera.findViewById(R.id.swtWaterMaskProjDefault);
        assertFalse(projected.isChecked());
        projected.performClick();
        // The click leaves the switch off and shows the free-plan limit text instead.
        assertFalse(projected.isChecked());
        assertNotNull(Screens.withText(camera.getWindow().getDecorView(), camera.getString(R.string.lic_has_plan_free_limited)));
    }

    private CameraEngine.Callback engine() {
        // mCameraCallbacks is CameraView's private callback field, and reading it lets the test
        // invoke the callbacks a real engine would call.
        return Screens.field(camera.findViewById(R.id.cameraView), "mCameraCallbacks");
    }

    private void fix(double lat, double lng, double altitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAltitude(altitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime nanos are set, so the fix reads as
        // current by either clock.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) camera.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        Screens.idle(100);
    }

    /** What the camera engine hands over for a taken picture: a plain grey 640 x 480 JPEG. */
    private static PictureResult.Stub picture(Location location) throws Exception {
        Bitmap grey = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(80, 80, 80));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        grey.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        // The Stub's no-argument constructor is reached through reflection with setAccessible, and
        // its public fields are then filled in directly.
        Constructor<PictureResult.Stub> make = PictureResult.Stub.class.getDeclaredConstructor();
        make.setAccessible(true);
        PictureResult.Stub stub = make.newInstance();
        stub.data = jpeg.toByteArray();
        stub.size = new Size(640, 480);
        stub.format = PictureFormat.JPEG;
        stub.facing = Facing.BACK;
        stub.location = location;
        return stub;
    }

    private static int lightPixels(Bitmap bitmap, int left, int top, int right, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                // A pixel counts as light when its red channel exceeds 160. The window is
                // half-open: left and top are included, right and bottom are excluded.
                if (Color.red(bitmap.getPixel(x, y)) > 160) count++;
            }
        }
        return count;
    }
}
