/*
 * Runs a camera screen that takes a photo, stamps a text watermark on it built from time, compass
 * azimuth, altitude and coordinates, and writes it as a JPEG with EXIF tags into
 * GeoUtility.tempDir. The photo then goes either back to the caller as a path or, in
 * multiple-capture mode, stays in place while the camera reopens. onCreate wires the views, the
 * preference-backed switches and the CameraView listener. onResume starts location updates,
 * sensors and a delayed camera open, and onPause stops them again. A capture runs from onClick
 * through takePicture and onPictureTaken into saveWatermarkedPhoto and the preview panel, then
 * from the done button through an optional rename into onPhotoSaved. Callbacks write lastLocation,
 * azimuth, orientation and photoPath, and the capture and save steps read them, while every toggle
 * is persisted through PreferencesManager keys.
 */
package com.vn.solnotro.vtools;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.TooltipCompat;
import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.gun0912.tedpermission.TedPermissionBase;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraUtils;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Grid;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.controls.Preview;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;
import com.otaliastudios.cameraview.markers.DefaultAutoFocusMarker;
import com.otaliastudios.cameraview.size.Size;
import com.otaliastudios.cameraview.size.SizeSelector;
import com.otaliastudios.cameraview.size.SizeSelectors;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.snatik.storage.Storage;
import com.tapadoo.alerter.Alerter;
import com.vn.solnotro.vtools.Location.GeoLocationManager;
import com.vn.solnotro.vtools.Utility.Custom.ColorView;
import com.vn.solnotro.vtools.Utility.Custom.NumberView;
import com.vn.solnotro.vtools.Utility.Items.FileItem;
import com.vn.solnotro.vtools.Utility.Kotlin.AtNotifyCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Message.PhotoOutputBus;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.Proj.ProjTransformer;
import com.vn.solnotro.vtools.Utility.Sensor.Azmuth.AzimuthChangedListener;
import com.vn.solnotro.vtools.Utility.Sensor.Azmuth.AzimuthUpdateDelegate;
import com.vn.solnotro.vtools.Utility.Sensor.R3D.Math.Matrix4;
import com.vn.solnotro.vtools.Utility.Sensor.R3D.OverlayView;
import com.vn.solnotro.vtools.Utility.Sensor.R3D.Rotation.MagneticAccelerometerListener;
import com.vn.solnotro.vtools.Utility.Sensor.R3D.Rotation.RotationUpdateDelegate;
import com.vn.solnotro.vtools.Utility.Sensor.R3D.Rotation.RotationVectorListener;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.dialogs.ClientSidCrypto;
import com.vn.solnotro.vtools.Utility.task.FileScanTask;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.greenrobot.eventbus.EventBus;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Serves as its own listener for button clicks, switch changes, location events, rotation-vector
 * updates and azimuth updates, so all of these arrive as methods of this one activity.
 */
public class Activity_Camera extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, GeoLocationManager.LocationEventListener, RotationUpdateDelegate, AzimuthUpdateDelegate {
    // Prepare for call intent
    public final static int RESULT_PHOTO_CODE = 3101;
    /**
     * Intent extra key under which onPhotoSaved returns the absolute path of the saved photo,
     * together with the result code RESULT_PHOTO_CODE.
     */
    public static final String EXTRA_PHOTO_PATH = "REQUEST_PHOTO_PATH_OUTPUT";
    /**
     * Boolean extra read in onCreate; when true, a saved photo keeps the activity open and reopens
     * the camera instead of returning a result and finishing.
     */
    public static final String EXTRA_MULTIPLE_CAPTURE = "REQUEST_KEY_MULTIPLE_CAPTURE";

    /**
     * Location panel labels; updateTextColor colours all six together by GPS accuracy, and
     * resetLocationInfo fills them with "..." placeholders.
     */
    private AppCompatTextView prjNameText;
    private AppCompatTextView prjXText;
    private AppCompatTextView prjYText;
    private AppCompatTextView elevationText;
    private AppCompatTextView accuracyText;
    private AppCompatTextView speedText;

    private GeoUtility utils;
    private Storage fileStorage;
    private ExpandableLayout previewLayout;
    private ExpandableLayout maskLayout;
    private ExpandableLayout maskMoreLayout;
    private MaterialEditText renameInput;
    private MaterialEditText maskLine1Input;
    private MaterialEditText maskLine2Input;
    private MaterialEditText gpsLimitInput;
    private ExpandableLayout settingsLayout;
    private ExpandableLayout locationLayout;
    /**
     * Accuracy colours resolved in onCreate: red for poor or missing fixes, orange for 10 to 30 m,
     * white for 10 m or better.
     */
    private int colorError;
    private int colorWarning;
    private int colorGood;
    /**
     * Result of ClientSidCrypto.getEdition(); the value -1 turns off the default-projection
     * watermark, blocks sharing, and makes the done button refuse once tempDir holds more than 10
     * entries.
     */
    private int crsCode;
    private boolean multipleCapture;
    /**
     * Current projection from GeoUtility; may be null, in which case projTransformer stays null
     * and no projected coordinates appear in the watermark or the location panel.
     */
    private ProjItem projItem;
    private ProjTransformer projTransformer;
    private GeoLocationManager locationManager;
    /**
     * Latest fix from onLocationChanged; onResume clears it, so after every resume a capture that
     * needs location waits for a fresh fix.
     */
    private Location lastLocation;
    /**
     * Extension appended to generated names and renamed files, and stripped again when the rename
     * field is prefilled.
     */
    private final String photoSuffix = ".jpg";
    CameraView cameraView;
    /**
     * Delayed camera-open task posted in onResume; onPause removes it so a pause within the
     * one-second delay does not open the camera afterwards.
     */
    private Runnable openCameraTask;
    PhotoView photoPreview;
    private AppCompatImageView doneButton;
    private AppCompatImageView shareButton;
    private AppCompatImageView recaptureButton;
    private AppCompatImageView captureButton;
    private AppCompatImageView closeButton;
    private AppCompatImageView flashButton;
    private AppCompatImageView gridButton;
    private AppCompatImageView sphereButton;
    private AppCompatImageView locationButton;
    private AppCompatImageView galleryButton;
    private IconicsDrawable flashOnIcon;
    private IconicsDrawable flashOffIcon;
    private IconicsDrawable flashAutoIcon;
    private IconicsDrawable torchIcon;
    private IconicsDrawable gridIcon;
    private IconicsDrawable gridOffIcon;
    private IconicsDrawable locationIcon;
    private IconicsDrawable locationOffIcon;
    private IconicsDrawable compassIcon;
    private IconicsDrawable compassOffIcon;

    /**
     * Index into the four flash states declared below (0 auto, 1 off, 2 on, 3 torch); the flash
     * button cycles it and persists it under KEY_PREFERENCES_CAMERA_FLASH_MODE.
     */
    private int flashMode = 0;

    private SensorManager sensorManager;
    private Sensor rotationVectorSensor;
    private Sensor magneticSensor;
    private Sensor accelerometerSensor;
    private MagneticAccelerometerListener magneticListener;
    private RotationVectorListener rotationListener;
    private AzimuthChangedListener azimuthListener;
    private OverlayView overlayView;
    private final int flashModeAuto = 0;
    private final int flashModeOff = 1;
    private final int flashModeOn = 2;
    private final int flashModeTorch = 3;
    /**
     * Display rotation read once in onCreate; onRotationUpdate uses it to remap sensor axes for
     * the 90 and 270 degree cases.
     */
    private int displayRotation;
    /**
     * Rotation reported by the most recent PictureResult; applyRotation uses it in the 90 and 270
     * orientation branches to choose the minimum or medium preview zoom.
     */
    int photoRotation = 0;
    /**
     * Device orientation delivered by CameraListener.onOrientationChanged; applyRotation handles
     * 90, 180 and 270, and any other value falls into the upright branch.
     */
    private int orientation = 0;
    /**
     * Absolute path of the last written photo; recapture deletes it, share sends it, done renames
     * and hands it to onPhotoSaved.
     */
    private String photoPath;
    /**
     * Live azimuth from onAzimuthUpdate, while azimuthSnapshot is frozen when the shutter is
     * pressed so the watermark and EXIF direction match that moment rather than the later save.
     */
    private int azimuth = 0;
    private int azimuthSnapshot = 0;
    /**
     * Single matrix reused for every sensor update, so no new Matrix4 is created per sensor event.
     */
    private final Matrix4 rotationMatrix = new Matrix4();
    /**
     * Permissions checked on every onResume; when any is missing, TedPermission asks for the whole
     * list.
     */
    private final String[] permissionList = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    /**
     * Walks the view tree depth-first and, for every SwitchCompat, attaches this activity as
     * listener and then restores its stored state. The listener is attached before setChecked, so
     * when the stored value differs from the layout state, onCheckedChanged fires and also expands
     * or collapses maskLayout or maskMoreLayout. For that reason onCreate calls this only after
     * those layouts and crsCode are assigned. Switch ids not listed keep their layout state but
     * still report changes.
     */
    private void initSwitches(View view) {
        if (view == null) return;
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            for (int i = 0; i < parent.getChildCount(); i++) {
                initSwitches(parent.getChildAt(i));
            }
        } else if (view instanceof SwitchCompat) {
            SwitchCompat switchCompat = (SwitchCompat) view;
            switchCompat.setOnCheckedChangeListener(this);
            switch (switchCompat.getId()) {
                case R.id.swtSaveLocation:
                    switchCompat.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_SAVE_GEOTAG", true));
                    break;
                case R.id.swtSaveDirection:
                    switchCompat.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_SAVE_DIRECTION", true));
                    break;
                case R.id.swtManualRenamePhoto:
                    switchCompat.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_MANUAL_RENAME_PHOTO", false));
                    break;
                //camera water mask
                case R.id.swtWaterMaskInfo:
                    switchCompat.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_WATER_MASK_INFO", true));
                    break;
                case R.id.swtWaterMaskTime:
                    switchCompat.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_WATER_MASK_TIME", true));
                    break;
                case R.id.swtWaterMaskDirection:
                    switchCompat.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_WATER_MASK_DIRECTION", true));
                    break;
                case R.id.swtWaterMaskAltitude:
                    switchCompat.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_WATER_MASK_ALTITUDE", true));
                    break;
                case R.id.swtWaterMaskProjWgs84:
                    switchCompat.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_WATER_MASK_PROJ_WGS84", true));
                    break;
                case R.id.swtWaterMaskProjDefault:
                    // With crsCode -1 the switch is shown off whatever the preference says; the
                    // unchecking reaches onCheckedChanged with false, which writes nothing for
                    // this case.
                    if (crsCode == -1) {
                        switchCompat.setChecked(false);
                    } else {
                        switchCompat.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_WATER_MASK_PROJ_DEFAULT", true));
                    }
                    break;
                case R.id.swtWaterMaskMore:
                    switchCompat.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_WATER_MASK_MORE", true));
                    break;
            }
        }
    }

    /**
     * Only requests the shot; the image arrives later through CameraListener.onPictureTaken, and
     * the 68 ms vibration gives feedback right away. Exceptions are logged and shown as a toast
     * only when they carry a message.
     */
    private void takePicture() {
        try {
            cameraView.takePicture();
            utils.vibrate(this, 68);
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Toasty.error(Activity_Camera.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Closes the CameraView with the same logging and toast as takePicture; a successful close
     * leads onCameraClosed to disable the capture button.
     */
    private void closeCamera() {
        try {
            cameraView.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Toasty.error(Activity_Camera.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens the CameraView; once it is open onCameraOpened enables the capture button, and errors
     * go to onCameraError or to the toast here.
     */
    final void openCamera() {
        try {
            cameraView.open();
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Toasty.error(Activity_Camera.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Splits decimal degrees into degrees, whole minutes and seconds, and writes them as three
     * EXIF rationals with seconds scaled by 10^7. Example: 45.2575 gives degree 45, minute (0.2575
     * × 60 = 15.45) truncated to 15, second (0.2575 − 0.25) × 3600 = 27, numerator 270000000, so
     * "45/1,15/1,270000000/10000000". Since the caller passes an int azimuth, minutes and seconds
     * come out 0, e.g. 123 becomes "123/1,0/1,0/10000000". The casts truncate toward zero.
     */
    private String toExifRational(double value) {
        final long degree = (long) value;
        final long minute = (long) ((value - degree) * 60);
        final double second = (value - degree - minute / 60.0) * 3600.00;
        final long secondNumerator = Math.round(second * 10000000);
        return degree + "/1," + minute + "/1," + secondNumerator + "/10000000";
    }

    /**
     * Returns a mutable copy of the photo with text drawn near the bottom-left corner and more
     * drawn from the top-left corner; the input bitmap is left as it was, and the caller recycles
     * the result. Both blocks use the same font size, typeface and stored colour.
     */
    private Bitmap drawWatermark(final Bitmap photoBitmap, final Typeface typeface, final int font_size, final String text, final String more) {
        // getConfig can return null for configs without a public enum value, and copy needs a
        // concrete one, so ARGB_8888 is used then.
        Bitmap.Config bitmapConfig = photoBitmap.getConfig();
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        Bitmap.Config config = bitmapConfig;
        Bitmap photoWhitebg = photoBitmap.copy(config, true);
        final Canvas canvas = new Canvas(photoWhitebg);
        // WATERMARK
        Paint lowerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Shadow colour contrasts with the text: gray under the default white text, white under
        // any other chosen colour, offset 1.2 px right and down.
        lowerTextPaint.setTextSize(font_size);
        lowerTextPaint.setTypeface(typeface);
        lowerTextPaint.setColor(PreferencesManager.getInt("KEY_PREFERENCES_CAMERA_WATER_MASK_COLOR", Color.WHITE));
        if (lowerTextPaint.getColor() == Color.WHITE) {
            lowerTextPaint.setShadowLayer(1.2f, 1.2f, 1.2f, Color.GRAY);
        } else {
            lowerTextPaint.setShadowLayer(1.2f, 1.2f, 1.2f, Color.WHITE);
        }
        // Bounds are measured over the whole string, separators included, as one run of glyphs, so
        // the height is about one line's height. The x offset is that height / 1.2, and the first
        // baseline sits one height above the bottom edge. Example: height 48 px gives x 40 and
        // baseline at bitmap height − 48.
        Rect boundsText1 = new Rect();
        lowerTextPaint.getTextBounds(text, 0, text.length(), boundsText1);
        final float xText1 = boundsText1.height() / 1.2f;
        float yText1 = photoWhitebg.getHeight() - boundsText1.height();
        // The first line is drawn lowest and each later line one line-height (descent − ascent)
        // above it, so the block grows upward and its lines read bottom to top.
        String[] strings1 = text.split("\n");
        for (String line : strings1) {
            canvas.drawText(line, xText1, yText1, lowerTextPaint);
            yText1 -= lowerTextPaint.descent() - lowerTextPaint.ascent();
        }
        // MORE
        Paint morePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        morePaint.setTextSize(font_size);
        morePaint.setTypeface(typeface);
        morePaint.setColor(PreferencesManager.getInt("KEY_PREFERENCES_CAMERA_WATER_MASK_COLOR", Color.WHITE));
        if (morePaint.getColor() == Color.WHITE) {
            morePaint.setShadowLayer(1.2f, 1.2f, 1.2f, Color.GRAY);
        } else {
            morePaint.setShadowLayer(1.2f, 1.2f, 1.2f, Color.WHITE);
        }
        // The top block starts with x equal to the measured height and the first baseline at 1.6 ×
        // height, then moves down one line-height per line. Example: height 40 px gives x 40 and
        // baselines at 64, then 64 plus the line height, and so on.
        Rect boundsText2 = new Rect();
        morePaint.getTextBounds(more, 0, more.length(), boundsText2);
        final float xText2 = boundsText2.height();
        float yText2 = boundsText2.height() * 1.6f;
        float current_y = yText2;
        String[] strings2 = more.split("\n");
        for (String line : strings2) {
            canvas.drawText(line, xText2, current_y, morePaint);
            current_y += morePaint.descent() - morePaint.ascent();
        }
        return photoWhitebg;
    }
    /**
     * Maps an azimuth to one of eight compass names, each covering 45° centred on its direction;
     * lower bounds are exclusive and upper bounds inclusive. Example: 22 gives N, 23 gives NE, 100
     * gives E, 350 gives N again through the last range. Values below 0 or above 360 fall through
     * to "...".
     */
    private String getDirectionName(int azimuth) {
        if (azimuth >= 0 && azimuth <= 22.5f) return getString(R.string.camera_direction_ref_N);
        if (azimuth > 22.5f && azimuth <= 67.5f) return getString(R.string.camera_direction_ref_NE);
        if (azimuth > 67.5f && azimuth <= 112.5f) return getString(R.string.camera_direction_ref_E);
        if (azimuth > 112.5f && azimuth <= 157.5f) return getString(R.string.camera_direction_ref_SE);
        if (azimuth > 157.5f && azimuth <= 202.5f) return getString(R.string.camera_direction_ref_S);
        if (azimuth > 202.5f && azimuth <= 247.5f) return getString(R.string.camera_direction_ref_SW);
        if (azimuth > 247.5f && azimuth <= 292.5f) return getString(R.string.camera_direction_ref_W);
        if (azimuth > 292.5f && azimuth <= 337.5f) return getString(R.string.camera_direction_ref_NW);
        if (azimuth > 337.5f && azimuth <= 360) return getString(R.string.camera_direction_ref_N);
        return "...";
    }
    /**
     * Label shown on the font-size NumberView, e.g. 16 becomes "16 DP"; also set as its formatter,
     * so picker entries use the same text.
     */
    private String formatDp(int font_size) {
        return font_size + " DP";
    }

    /**
     * System feature check for a camera flash; when absent onCreate hides the flash button and its
     * spacer and never sets a flash mode.
     */
    private boolean hasFlash() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Registers the file with the media scanner through GeoUtility. In multiple-capture mode it
     * confirms with a toast, closes the preview panel and reopens the camera after one second if
     * any camera exists. Otherwise it puts the absolute path into the result intent with
     * RESULT_PHOTO_CODE and finishes.
     */
    private void onPhotoSaved(File photoFile) {
        //add media store
        utils.scanMediaFile(this, photoFile);
        //if sent result or multiple captures
        if (multipleCapture) {
            Toasty.success(Activity_Camera.this, getString(R.string.camera_saved_msg, photoFile.getName()), Toast.LENGTH_SHORT).show();
            previewLayout.collapse(true);
            // recapture
            cameraView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (CameraUtils.hasCameras(Activity_Camera.this)) {
                        openCamera();
                    }
                }
            }, 1000L);
        } else {
            //send path to the project
            Intent responseIntent = new Intent();
            responseIntent.putExtra(EXTRA_PHOTO_PATH, photoFile.getAbsolutePath());
            setResult(RESULT_PHOTO_CODE, responseIntent);
            finish();
        }
    }

    /**
     * Counter-rotates the buttons and the preview photo to match the device orientation, and
     * resets the PhotoView zoom. It runs 500 ms later on the preview's message queue. Example: at
     * 90 the top-bar buttons get −90, recapture gets +90, done and share get 270, and the photo is
     * rotated 270. At 180 everything gets 180. Any other value resets all rotations to 0.
     */
    private void applyRotation() {
        photoPreview.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (orientation == 90) {
                    //Home position
                    closeButton.setRotation(-orientation);
                    flashButton.setRotation(-orientation);
                    sphereButton.setRotation(-orientation);
                    gridButton.setRotation(-orientation);
                    galleryButton.setRotation(-orientation);
                    recaptureButton.setRotation(orientation);
                    doneButton.setRotation(orientation + 180);
                    shareButton.setRotation(orientation + 180);
                    photoPreview.setRotationTo(orientation + 180);
                    //Reset photo view
                    if (photoRotation == 90 || photoRotation == 270) {
                        photoPreview.setScale(photoPreview.getMinimumScale(), true);
                    } else {
                        photoPreview.setScale(photoPreview.getMediumScale(), true);
                    }
                } else if (orientation == 180) {
                    //up-side-down
                    closeButton.setRotation(orientation);
                    flashButton.setRotation(orientation);
                    sphereButton.setRotation(orientation);
                    gridButton.setRotation(orientation);
                    galleryButton.setRotation(orientation);
                    recaptureButton.setRotation(orientation);
                    doneButton.setRotation(orientation);
                    shareButton.setRotation(orientation);
                    photoPreview.setRotationTo(orientation);
                    //Reset photo view
                    photoPreview.setScale(photoPreview.getMinimumScale(), true);

                } else if (orientation == 270) {
                    //right-side-up but to right
                    closeButton.setRotation(-orientation);
                    flashButton.setRotation(-orientation);
                    sphereButton.setRotation(-orientation);
                    gridButton.setRotation(-orientation);
                    galleryButton.setRotation(-orientation);
                    recaptureButton.setRotation(orientation);
                    doneButton.setRotation(orientation + 180);
                    shareButton.setRotation(orientation + 180);
                    photoPreview.setRotationTo(orientation + 180);
                    //Reset photo view
                    if (photoRotation == 90 || photoRotation == 270) {
                        photoPreview.setScale(photoPreview.getMinimumScale(), true);
                    } else {
                        photoPreview.setScale(photoPreview.getMediumScale(), true);
                    }
                } else {
                    //right-side-up
                    closeButton.setRotation(0);
                    flashButton.setRotation(0);
                    sphereButton.setRotation(0);
                    gridButton.setRotation(0);
                    galleryButton.setRotation(0);
                    recaptureButton.setRotation(0);
                    doneButton.setRotation(0);
                    shareButton.setRotation(0);
                    photoPreview.setRotationTo(0);
                    //Reset photo view
                    photoPreview.setScale(photoPreview.getMinimumScale(), true);
                }
            }
        }, 500L);
    }

    /**
     * Glide listener for the preview load; success and failure both call applyRotation so the
     * preview is oriented and zoomed either way.
     */
    private class CameraGlideListener implements RequestListener<Drawable> {
        // Listener
        @Override
        public boolean onLoadFailed(GlideException e, Object model,
                                    Target<Drawable> target, boolean isFirstResource) {
            // Reset photo view on start
            applyRotation();
            // Returning false leaves Glide's normal handling in place, so on failure the
            // no_photo_available error drawable still appears.
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model,
                                       Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            // Reset photo view after loading
            applyRotation();
            return false;
        }
    }

    /**
     * Turns a captured picture into a watermarked JPEG at tempDir/<timestamp>.jpg, adds EXIF
     * orientation, software, GPS and direction tags, and shows it in the preview panel. On any
     * failure it shows a write error, and the EXIF failure path also deletes the file and reopens
     * the camera. The watermark text depends on the stored switches, lastLocation, azimuthSnapshot
     * and the projection, all read at save time.
     */
    private void saveWatermarkedPhoto(PictureResult pictureResult) {
        //convert photo
        pictureResult.toBitmap(bitmap -> {
            // A failed decode stops here with a toast and no file is written.
            if (bitmap == null) {
                Toasty.error(Activity_Camera.this, getString(R.string.camera_write_to_file_error), Toast.LENGTH_LONG).show();
                return;
            }
            // set directory
            final Date date = new Date();
            // The same Date supplies both the file name and the watermark time, so the two always
            // agree.
            final String photoName;
            final String outputPath;
            final Apps app;
            app = (Apps) getApplication();
            // When tempDir is unset or its directory is gone, initWorkspace on the application
            // runs before the output path is built.
            if (GeoUtility.tempDir == null || !fileStorage.isDirectoryExists(GeoUtility.tempDir)) {
                app.initWorkspace();
            }
            photoName = utils.getFileStampFormat().format(date) + photoSuffix;
            outputPath = GeoUtility.tempDir + File.separator + photoName;
            // water mask
            final Typeface typeface = utils.getFontsUtil().getTypefaceRobotoCondensedRegular(this);
            // The stored font size is in dp (default 16, picker range 6–26) and is converted to
            // pixels for the Paint.
            final int font_size = utils.dpToPx(PreferencesManager.getInt("KEY_PREFERENCES_CAMERA_WATER_MASK_FONT_SIZE", 16));
            // On Android this separator is "\n", which is what drawWatermark splits on.
            String line = System.lineSeparator();
            final StringBuilder maskText = new StringBuilder();
            final StringBuilder moreText = new StringBuilder();
            // All switch states are read fresh for each save, so a toggle changed while the camera
            // is open applies to the next photo.
            final boolean waterMaskInfo = PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_WATER_MASK_INFO", true);
            final boolean waterMaskTime = PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_WATER_MASK_TIME", true);
            final boolean waterMaskDirection = PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_WATER_MASK_DIRECTION", true);
            final boolean waterMaskAltitude = PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_WATER_MASK_ALTITUDE", true);
            final boolean waterMaskWgs84 = PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_WATER_MASK_PROJ_WGS84", true);
            final boolean waterMaskPrjDefault = PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_WATER_MASK_PROJ_DEFAULT", true);
            final boolean waterMaskMore = PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_WATER_MASK_MORE", true);
            // Every watermark part sits under the master info switch; when it is off, no text is
            // built and the raw bitmap is saved.
            if (waterMaskInfo) {
                //more
                if (waterMaskMore) {
                    String line1 = PreferencesManager.getString("KEY_PREFERENCES_CAMERA_WATER_MASK_MORE_LINE_1", getString(R.string.app_name));
                    String line2 = PreferencesManager.getString("KEY_PREFERENCES_CAMERA_WATER_MASK_MORE_LINE_2", "");
                    if (line1.trim().length() > 0) {
                        moreText.append(utils.getWordUtil().wrap(line1, 38, line, true));
                        moreText.append(line);
                    }
                    if (line2.trim().length() > 0) {
                        moreText.append(utils.getWordUtil().wrap(line2, 38, line, true));
                    }
                }
                //time
                if (waterMaskTime) maskText.append(utils.getDateTimeFormat().format(date));
                //direction
                if (waterMaskDirection) {
                    // When time is also shown, a "---" line separates it from the direction. The
                    // direction prints as the name plus degrees, e.g. 100 gives the E text
                    // followed by " (100°)".
                    if (waterMaskTime) {
                        maskText.append(line);
                        maskText.append("---");
                        maskText.append(line);
                    }
                    maskText.append(getString(R.string.camera_mask_direction_text, getDirectionName(azimuthSnapshot)));
                    maskText.append(" (");
                    maskText.append(azimuthSnapshot);
                    maskText.append('°');
                    maskText.append(")");
                }
                //location
                if (lastLocation != null) {
                    //altitude
                    if (waterMaskAltitude) {
                        // Altitude goes straight onto the next line after a direction, but after
                        // time alone it is preceded by a "---" line; when neither is shown it
                        // starts the block.
                        if (!waterMaskDirection && waterMaskTime) {
                            maskText.append(line);
                            maskText.append("---");
                        }
                        if (waterMaskDirection || waterMaskTime) {
                            maskText.append(line);
                        }
                        maskText.append(getString(R.string.camera_mask_altitude_text, utils.formatDistanceUnit(lastLocation.getAltitude())));
                    }
                    //Wgs84
                    if (waterMaskWgs84) {
                        // The "---" separator before the WGS 84 pair depends on the switch flags.
                        // The pair prints as "lat°, lon°" with a datum label line below it.
                        if (waterMaskTime || waterMaskDirection || waterMaskAltitude) {
                            maskText.append(line);
                            maskText.append("---");
                            maskText.append(line);
                        }
                        maskText.append(utils.formatLatLon(lastLocation.getLatitude()));
                        maskText.append('°');
                        maskText.append(", ");
                        maskText.append(utils.formatLatLon(lastLocation.getLongitude()));
                        maskText.append('°');
                        maskText.append(line);
                        maskText.append("WGS 84 (EPSG:4326)");
                    }
                    //coordinate transform
                    if (waterMaskPrjDefault && crsCode != -1 && projItem != null && projTransformer != null) {
                        // Projected coordinates need the switch on, crsCode other than -1, and a
                        // projection and transformer; a null transform result skips this part.
                        // Degree-based systems print y then x on one line with the unit character,
                        // other systems print separate "Y:" and "X:" lines.
                        ProjCoordinate pjcoord = projTransformer.transformWgs84ToEpsg(lastLocation.getLatitude(), lastLocation.getLongitude());
                        if (pjcoord != null) {
                            //unit
                            if (projTransformer.isUnitDegree()) {
                                //default
                                if (waterMaskTime || waterMaskDirection || waterMaskAltitude || waterMaskWgs84) {
                                    maskText.append(line);
                                    maskText.append("---");
                                    maskText.append(line);
                                }
                                maskText.append(utils.formatLatLon(pjcoord.y));
                                maskText.append(projTransformer.getCrsEpsgUnitChar());
                                maskText.append(", ");
                                maskText.append(utils.formatLatLon(pjcoord.x));
                                maskText.append(projTransformer.getCrsEpsgUnitChar());
                            } else {
                                //default
                                if (waterMaskTime || waterMaskDirection || waterMaskAltitude || waterMaskWgs84) {
                                    maskText.append(line);
                                    maskText.append("---");
                                    maskText.append(line);
                                }
                                maskText.append("Y: ");
                                maskText.append(utils.formatCoordinate(pjcoord.y, false));
                                maskText.append(projTransformer.getCrsEpsgUnitChar());
                                maskText.append(line);
                                maskText.append("X: ");
                                maskText.append(utils.formatCoordinate(pjcoord.x, false));
                                maskText.append(projTransformer.getCrsEpsgUnitChar());
                            }
                            //projection info
                            if (projItem.getName().length() > 30) {
                                // Names longer than 30 characters are upper-cased and split at " /
                                // " onto separate lines; shorter names take one line.
                                for (String codes : projItem.getName().toUpperCase().split(" / ")) {
                                    maskText.append(line);
                                    maskText.append(codes);
                                }
                            } else {
                                maskText.append(line);
                                maskText.append(projItem.getName().toUpperCase());
                            }
                        }
                    }
                }
            }
            Bitmap photo;
            // The watermark is drawn only when at least one block has non-blank text; both strings
            // are trimmed, so leading or trailing separators from the build steps are dropped.
            if (waterMaskInfo && (maskText.toString().trim().length() > 0 || moreText.toString().trim().length() > 0)) {
                photo = drawWatermark(
                        bitmap,
                        typeface,
                        font_size,
                        maskText.toString().trim(),
                        moreText.toString().trim()
                );
            } else {
                photo = bitmap;
            }
            final File photoFile = new File(outputPath);
            // bitmapToJpeg returns the encoded bytes or null; null skips writing and shows the
            // write error.
            final byte[] byteArray = utils.bitmapToJpeg(photo);
            if (byteArray != null) {
                // CameraUtils writes the bytes and reports the written file, or null on failure,
                // to this callback.
                CameraUtils.writeToFile(byteArray, photoFile, file -> {
                    if (file != null && file.exists()) {
                        // The camera is closed while the preview panel is shown; onCameraClosed
                        // then disables the capture button until recapture, done or resume reopens
                        // it.
                        if (cameraView.isOpened()) {
                            closeCamera();
                        }
                        // Recorded before EXIF editing so recapture, share and done refer to this
                        // file.
                        photoPath = file.getAbsolutePath();
                        try {
                            ExifInterface exif = new ExifInterface(file);
                            // Orientation is set to normal so viewers do not apply any further
                            // rotation to the stored pixels.
                            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                            exif.setAttribute(ExifInterface.TAG_SOFTWARE, getString(R.string.app_name));
                            //location
                            if (PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_SAVE_GEOTAG", true)) {
                                // Geotag and direction tags follow their own switches, independent
                                // of the watermark switches; the geotag also sets the map datum to
                                // WGS-84.
                                exif.setGpsInfo(lastLocation);
                                exif.setAttribute(ExifInterface.TAG_GPS_MAP_DATUM, "WGS-84");
                            }
                            //azimiuth
                            if (PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_SAVE_DIRECTION", true)) {
                                // Direction is stored from the snapshot taken at shutter time,
                                // with reference "T".
                                exif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION, toExifRational(azimuthSnapshot));
                                exif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION_REF, "T");
                            }
                            exif.saveAttributes();
                        } catch (IOException e) {
                            // If reading or saving EXIF throws, the half-tagged file is deleted,
                            // the camera reopens and no preview is shown.
                            fileStorage.deleteFile(file.getAbsolutePath());
                            Toasty.error(Activity_Camera.this, getString(R.string.camera_write_to_file_error), Toast.LENGTH_LONG).show();
                            openCamera();
                            return;
                        }
                        // preview
                        Glide.with(Activity_Camera.this).load(file).apply(new RequestOptions().error(R.drawable.no_photo_available)).listener(new CameraGlideListener()).into(photoPreview);
                        //rename
                        if (PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_MANUAL_RENAME_PHOTO", false)) {
                            // With manual rename on, the field is prefilled with the generated
                            // name minus ".jpg" for the done button to read.
                            renameInput.setVisibility(View.VISIBLE);
                            renameInput.setText(file.getName().replace(photoSuffix, ""));
                        } else {
                            renameInput.setVisibility(View.GONE);
                        }
                        // Once the preview panel is expanded, Back is ignored, and onResume skips
                        // reopening the camera until done or recapture collapses it.
                        previewLayout.expand(true);
                    } else {
                        Toasty.error(Activity_Camera.this, getString(R.string.camera_write_to_file_error), Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                Toasty.error(Activity_Camera.this, getString(R.string.camera_write_to_file_error), Toast.LENGTH_LONG).show();
            }
            //Recycle watermask
            if (!photo.isRecycled()) {
                // The JPEG bytes already exist by now, so the bitmap in photo can be freed; when a
                // watermark was drawn this is the copy.
                photo.recycle();
            }
        });
    }

    /**
     * Maps the quality setting to a target size: 1 → 1280×720, 2 → 1920×1080, 3 → 2592×1458; any
     * other value keeps the selector's 1920×1080 default. The camera is closed, the same selector
     * is applied to both picture and preview stream, and the camera reopens after one second if
     * any exists.
     */
    private void setResolution(int value) {
        if (cameraView != null) {
            // System display metrics give the screen size that the selector uses for its aspect
            // filter.
            PictureSizeSelector selector = new PictureSizeSelector(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels);
            if (value == 1) {
                selector.setWidth(1280);
                selector.setHeight(720);
            } else if (value == 2) {
                selector.setWidth(1920);
                selector.setHeight(1080);
            } else if (value == 3) {
                selector.setWidth(2592);
                selector.setHeight(1458);
            }
            closeCamera();
            cameraView.setPictureSize(selector);
            cameraView.setPreviewStreamSize(selector);
            cameraView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (CameraUtils.hasCameras(Activity_Camera.this)) {
                        openCamera();
                    }
                }
            }, 1000L);
        }
    }

    /**
     * Does nothing while the location panel is collapsed; otherwise it recolours the labels and
     * fills elevation, accuracy, speed and the projected pair. Formatting or transform exceptions
     * appear as a toast without stopping location updates.
     */
    private void updateLocationInfo(final Location location) {
        if (locationLayout.isExpanded()) {
            updateTextColor(location);
            try {
                elevationText.setText(getString(R.string.prj_elevation, utils.formatDistanceValue(location.getAltitude(), false)));
                accuracyText.setText(getString(R.string.prj_accuracy, utils.formatLengthValue(location.getAccuracy(), false)));
                speedText.setText(getString(R.string.prj_speed, utils.formatSpeedValue(location.getSpeed(), false)));
                if (projTransformer != null) {
                    ProjCoordinate pjcoord = projTransformer.transformWgs84ToEpsg(location.getLatitude(), location.getLongitude());
                    if (pjcoord != null) {
                        final String unit = projTransformer.getCrsEpsgUnitChar();
                        // For degree-based projections the x label shows latitude (y) and the y
                        // label longitude (x); otherwise x and y are shown as is, each with the
                        // unit character.
                        if (projTransformer.isUnitDegree()) {
                            prjXText.setText(getString(R.string.prj_lat, utils.formatLatLon(pjcoord.y) + unit));
                            prjYText.setText(getString(R.string.prj_lng, utils.formatLatLon(pjcoord.x) + unit));
                        } else {
                            prjXText.setText(getString(R.string.prj_x, utils.formatCoordinate(pjcoord.x, false) + unit));
                            prjYText.setText(getString(R.string.prj_y, utils.formatCoordinate(pjcoord.y, false) + unit));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (e.getMessage() != null) {
                    Toasty.error(Activity_Camera.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Chooses one colour for all six labels from the fix accuracy, truncated to int. Example: 10.9
     * m becomes 10 and shows good, 30.5 becomes 30 and shows warning, 31 shows error. A null
     * location shows error, while a fix without accuracy reports 0 from getAccuracy and shows
     * good.
     */
    private void updateTextColor(final Location location) {
        int colorX = colorError;
        if (location != null) {
            int accuracy = (int) location.getAccuracy();
            if (accuracy > 10 && accuracy <= 30) {
                colorX = colorWarning;
            } else if (accuracy <= 10) {
                colorX = colorGood;
            }
        }
        prjNameText.setTextColor(colorX);
        prjXText.setTextColor(colorX);
        prjYText.setTextColor(colorX);
        speedText.setTextColor(colorX);
        elevationText.setTextColor(colorX);
        accuracyText.setTextColor(colorX);
    }

    /**
     * Puts the panel back to its idle state: error colour, projection name or "...", and "..." for
     * every value. Names longer than 30 characters have " / " and "/" replaced by line breaks.
     */
    private void resetLocationInfo() {
        updateTextColor(null);
        if (projItem != null) {
            //projection name
            if (projItem.getName().length() > 30) {
                String temp = projItem.getName().replaceAll(" / ", "\n").replaceAll("/", "\n").toUpperCase();
                prjNameText.setText(temp);
            } else {
                prjNameText.setText(projItem.getName().toUpperCase());
            }
        } else {
            prjNameText.setText("...");
        }
        //decimal
        prjXText.setText(getString(R.string.prj_x, "..."));
        prjYText.setText(getString(R.string.prj_y, "..."));
        elevationText.setText(getString(R.string.prj_elevation, "..."));
        accuracyText.setText(getString(R.string.prj_accuracy, "..."));
        speedText.setText(getString(R.string.prj_speed, "..."));
    }

    //onDelegate methods

    @Override
    public void onAzimuthUpdate(int azimuthValue) {
        // update the azimuth position
        this.azimuth = azimuthValue;
    }

    /**
     * Back is handled in order: ignored while the photo preview is open, otherwise it hides an
     * alert, then closes settings, then closes the location panel and stores it as hidden, and
     * only then leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (previewLayout.isExpanded()) {
            //disabled
        } else if (Alerter.isShowing()) {
            Alerter.hide();
        } else if (settingsLayout.isExpanded()) {
            settingsLayout.collapse(true);
        } else if (locationLayout.isExpanded()) {
            locationLayout.collapse(true);
            PreferencesManager.putBoolean("KEY_PREFERENCES_CAMERA_LOCATION_VIEW", false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Persists each switch under its preference key. The info and "more" switches also show or
     * hide their option layouts, so switch state and layout visibility stay in sync.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.swtSaveLocation:
                PreferencesManager.putBoolean("KEY_PREFERENCES_CAMERA_SAVE_GEOTAG", isChecked);
                break;
            case R.id.swtSaveDirection:
                PreferencesManager.putBoolean("KEY_PREFERENCES_CAMERA_SAVE_DIRECTION", isChecked);
                break;
            case R.id.swtManualRenamePhoto:
                PreferencesManager.putBoolean("KEY_PREFERENCES_CAMERA_MANUAL_RENAME_PHOTO", isChecked);
                break;
            //camera water mask
            case R.id.swtWaterMaskInfo:
                PreferencesManager.putBoolean("KEY_PREFERENCES_CAMERA_WATER_MASK_INFO", isChecked);
                if (isChecked) {
                    maskLayout.expand(true);
                } else {
                    maskLayout.collapse(true);
                }
                break;
            case R.id.swtWaterMaskTime:
                PreferencesManager.putBoolean("KEY_PREFERENCES_CAMERA_WATER_MASK_TIME", isChecked);
                break;
            case R.id.swtWaterMaskDirection:
                PreferencesManager.putBoolean("KEY_PREFERENCES_CAMERA_WATER_MASK_DIRECTION", isChecked);
                break;
            case R.id.swtWaterMaskAltitude:
                PreferencesManager.putBoolean("KEY_PREFERENCES_CAMERA_WATER_MASK_ALTITUDE", isChecked);
                break;
            case R.id.swtWaterMaskProjWgs84:
                PreferencesManager.putBoolean("KEY_PREFERENCES_CAMERA_WATER_MASK_PROJ_WGS84", isChecked);
                break;
            case R.id.swtWaterMaskProjDefault:
                // With crsCode -1 the default-projection switch cannot be turned on: the limit
                // dialog is shown and the switch is set back to off. That re-entry arrives with
                // false and writes nothing.
                if (crsCode == -1) {
                    if (isChecked) {
                        GeoUtility.showFreeLimitDialog(Activity_Camera.this);
                        buttonView.setChecked(false);
                    }
                } else {
                    PreferencesManager.putBoolean("KEY_PREFERENCES_CAMERA_WATER_MASK_PROJ_DEFAULT", isChecked);
                }
                break;
            case R.id.swtWaterMaskMore:
                PreferencesManager.putBoolean("KEY_PREFERENCES_CAMERA_WATER_MASK_MORE", isChecked);
                if (isChecked) {
                    maskMoreLayout.expand(true);
                } else {
                    maskMoreLayout.collapse(true);
                }
                break;
        }
    }

    /**
     * Handles capture, recapture, share, done and flash-cycle clicks; capture is the only case
     * that checks location accuracy first.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            //normal capture
            case R.id.imgCameraCapture:
                // Freezes the azimuth at the press so the watermark and EXIF direction do not
                // drift while the picture is processed.
                azimuthSnapshot = azimuth;
                //force location
                final boolean gpsLocation = PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_SAVE_GEOTAG", true);
                final boolean waterMaskInfo = PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_WATER_MASK_INFO", true);
                final boolean waterMaskWgs84 = PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_WATER_MASK_PROJ_WGS84", true);
                final boolean waterMaskDefault = PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_WATER_MASK_PROJ_DEFAULT", true);
                final boolean waterMaskAltitude = PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_WATER_MASK_ALTITUDE", true);
                // A fix is needed when geotagging is on, or when the watermark is on with WGS 84,
                // projected or altitude output. Example: geotag off and only time and direction
                // enabled takes the picture right away without location.
                if (!(gpsLocation || (waterMaskInfo && (waterMaskWgs84 || waterMaskDefault || waterMaskAltitude)))) {
                    takePicture();
                    return;
                }
                //check location and limit
                if (lastLocation != null) {
                    // The limit defaults to 30 m. A fix without accuracy, or with accuracy at or
                    // above the limit, is refused with an alert whose settings button opens the
                    // settings panel. Example: limit 30 refuses 30.0 and accepts 29.9.
                    float gpsLimit = PreferencesManager.getFloat("KEY_PREFERENCES_CAMERA_GPS_ACCURACY_MAXIMUM_LIMIT", 30f);
                    if (!lastLocation.hasAccuracy() || lastLocation.getAccuracy() >= gpsLimit) {
                        new AtNotifyCustom(Activity_Camera.this)
                                .AtBuilder(
                                        getString(R.string.alert_title),
                                        getString(R.string.camera_accuracy_location_not_good, String.valueOf(gpsLimit)),
                                        R.color.alert_warning
                                ).enableInfiniteDuration(true)
                                .addButton(getString(R.string.btn_cancel).toUpperCase(), R.style.AlertButton, (a) -> Alerter.hide())
                                .addButton(getString(R.string.btn_setting).toUpperCase(), R.style.AlertButton, (b) -> {
                                    Alerter.hide();
                                    if (!settingsLayout.isExpanded()) {
                                        settingsLayout.expand(true);
                                    }
                                }).show();
                    } else {
                        // The fix is handed to CameraView before the shot, and
                        // saveWatermarkedPhoto later reads the same lastLocation for the watermark
                        // and EXIF.
                        cameraView.setLocation(lastLocation);
                        takePicture();
                    }
                } else {
                    new AtNotifyCustom(Activity_Camera.this)
                            .AtBuilder(
                                    getString(R.string.alert_title),
                                    getString(R.string.camera_waiting_location),
                                    R.color.alert_warning
                            ).enableInfiniteDuration(true)
                            .addButton(getString(R.string.btn_cancel).toUpperCase(), R.style.AlertButton, (a) -> Alerter.hide())
                            .addButton(getString(R.string.btn_setting).toUpperCase(), R.style.AlertButton, (b) -> {
                                Alerter.hide();
                                if (!settingsLayout.isExpanded()) {
                                    settingsLayout.expand(true);
                                }
                            }).show();
                }
                break;
            //Cancel edit
            case R.id.imgRecapture:
                // Discarding deletes the written file, closes the preview and reopens the camera
                // after one second, the same delayed open used elsewhere.
                fileStorage.deleteFile(photoPath);
                previewLayout.collapse(true);
                // recapture-with delay
                cameraView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (CameraUtils.hasCameras(Activity_Camera.this)) {
                            openCamera();
                        }
                    }
                }, 1000L);
                break;
            case R.id.imgShare:
                if (crsCode == -1) {
                    GeoUtility.showFreeLimitDialog(Activity_Camera.this);
                } else {
                    File photoFile = new File(photoPath);
                    if (photoFile.exists()) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, GeoUtility.getFileUri(this, photoFile));
                        intent.setType("image/*");
                        startActivity(Intent.createChooser(intent, getString(R.string.export_share_msg)));
                    } else {
                        Toasty.error(Activity_Camera.this, getString(R.string.camera_load_form_file_error), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            //end
            case R.id.imgDone:
                // With crsCode -1, done is refused and the limit dialog shown once tempDir holds
                // more than 10 entries; listFiles counts every entry, directories included.
                boolean isOk = true;
                if (crsCode == -1) {
                    File tempDir = new File(GeoUtility.tempDir);
                    if (tempDir.exists() && tempDir.isDirectory()) {
                        File[] photos = tempDir.listFiles();
                        if (photos != null && photos.length > 10) {
                            isOk = false;
                            GeoUtility.showFreeLimitDialog(Activity_Camera.this);
                        }
                    }
                }
                if (isOk) {
                    File photoFile = new File(photoPath);
                    if (photoFile.exists()) {
                        //check rename feature
                        if (PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_MANUAL_RENAME_PHOTO", false) && renameInput.getText() != null) {
                            // The raw text must be 1–160 characters, or the click returns quietly
                            // and the preview stays open. The length is checked before trimming.
                            String reNameCode = renameInput.getText().toString();
                            //must not empty || limit: 160 character
                            if (reNameCode.length() == 0 || reNameCode.length() > 160) {
                                return;
                            }
                            // The new name is the trimmed text with "/" and "\" replaced by "_",
                            // plus ".jpg", in the same directory. Example: "a/b\c" becomes
                            // "a_b_c.jpg". quoteReplacement escapes the backslash so the regex
                            // matches one literal backslash.
                            File photoNewFile = new File(photoFile.getParent() + File.separator + reNameCode.trim().replaceAll("/", "_").replaceAll(Matcher.quoteReplacement("\\"), "_") + photoSuffix);
                            // Paths are compared ignoring case, so changing only letter case skips
                            // the rename and keeps the original file. An existing target or a
                            // failed rename warns and leaves the preview open.
                            if (!photoFile.getAbsolutePath().toLowerCase().equals(photoNewFile.getAbsolutePath().toLowerCase())) {
                                if (photoNewFile.exists()) {
                                    Toasty.warning(Activity_Camera.this, R.string.camera_rename_exists_msg, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                try {
                                    final boolean result = fileStorage.rename(photoFile.getAbsolutePath(), photoNewFile.getAbsolutePath());
                                    if (!result) {
                                        Toasty.warning(Activity_Camera.this, R.string.camera_rename_error_msg, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    photoFile = new File(photoNewFile.getAbsolutePath());
                                } catch (Exception e) {
                                    if (e.getMessage() != null) {
                                        Toasty.error(Activity_Camera.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                    return;
                                }
                            }
                        }
                        // Reached with the original file or the renamed one, which onPhotoSaved
                        // returns or keeps according to the capture mode.
                        onPhotoSaved(photoFile);
                    } else {
                        Toasty.error(Activity_Camera.this, getString(R.string.camera_load_form_file_error), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            //flashMode
            case R.id.imgCameraFlash:
                // Cycles auto → off → on → torch → auto. Example: from torch (3) the increment
                // gives 4, which wraps to 0 (auto).
                flashMode++;
                if (flashMode >= 4) {
                    flashMode = 0;
                }
                if (flashMode == flashModeAuto) {
                    cameraView.setFlash(Flash.AUTO);
                    flashButton.setImageDrawable(flashAutoIcon);
                } else if (flashMode == flashModeOff) {
                    cameraView.setFlash(Flash.OFF);
                    flashButton.setImageDrawable(flashOffIcon);
                } else if (flashMode == flashModeOn) {
                    cameraView.setFlash(Flash.ON);
                    flashButton.setImageDrawable(flashOnIcon);
                } else if (flashMode == flashModeTorch) {
                    cameraView.setFlash(Flash.TORCH);
                    flashButton.setImageDrawable(torchIcon);
                }
                // Stored so onCreate restores the same mode when the device has a flash.
                PreferencesManager.putInt("KEY_PREFERENCES_CAMERA_FLASH_MODE", flashMode);
                break;
        }
    }

    /**
     * Builds the whole screen. It reads display rotation, edition and projection, sets up every
     * button and panel from preferences, restores switches, configures the CameraView and its
     * listener, and creates the sensor listeners. It does not open the camera: onResume does that
     * after a delay, and setResolution here also schedules a delayed open.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Display rotation is read once here and not refreshed later.
        WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (window != null) {
            displayRotation = window.getDefaultDisplay().getRotation();
        } else {
            displayRotation = 0;
        }
        setContentView(R.layout.activity_camera);
        final View rootView = findViewById(R.id.rootView);
        //storage
        fileStorage = new Storage(getApplicationContext());
        //utility
        utils = new GeoUtility();
        utils.getFontsUtil().applyTypefaceRobotoCondensedRegular(rootView);
        //crs
        crsCode = ClientSidCrypto.getEdition();
        //location service
        locationManager = new GeoLocationManager(this, this, true);
        // Location updates start and stop in onResume and onPause; fixes arrive in
        // onLocationChanged.
        locationManager.setQuicklyMode(true);
        //Load crs setting
        projItem = utils.getCurrentProjection();
        // The transformer and the projection subtitle in settings exist only when a current
        // projection is set.
        if (projItem != null)
        {
            projTransformer = new ProjTransformer(projItem);
            ((AppCompatTextView)findViewById(R.id.txtOptionMaskProjSubTitle)).setText(getString(R.string.camera_mask_prj_default_subtitle, projItem.getName().toUpperCase()));
        }
        //multiple captures
        if (getIntent() != null && getIntent().getExtras() != null) {
            // Missing intent or extras mean single-capture mode, which returns a result after one
            // photo.
            multipleCapture = getIntent().getExtras().getBoolean(EXTRA_MULTIPLE_CAPTURE, false);
        } else {
            multipleCapture = false;
        }
        //icon
        final IcDrawableCustom icDrawable = new IcDrawableCustom(this);
        //capture button
        captureButton = findViewById(R.id.imgCameraCapture);
        captureButton.setOnClickListener(this);
        // Capture stays disabled until onCameraOpened, so shots cannot be requested before the
        // camera is ready.
        captureButton.setEnabled(false);
        captureButton.setImageResource(R.drawable.camera_capture_disable);
        //exit button
        closeButton = findViewById(R.id.imgCameraClose);
        closeButton.setOnClickListener(v -> finish());
        closeButton.setImageDrawable(icDrawable.IcActionBarWhite(GoogleMaterial.Icon.gmd_arrow_back));
        TooltipCompat.setTooltipText(closeButton, getString(R.string.tooltip_exit));
        //recapture button
        recaptureButton = findViewById(R.id.imgRecapture);
        recaptureButton.setOnClickListener(this);
        recaptureButton.setImageDrawable(icDrawable.IcActionBarWhite(GoogleMaterial.Icon.gmd_close));
        TooltipCompat.setTooltipText(recaptureButton, getString(R.string.tooltip_discard));
        //share
        shareButton = findViewById(R.id.imgShare);
        shareButton.setImageDrawable(icDrawable.IcActionBarWhite(CommunityMaterial.Icon3.cmd_share_variant));
        shareButton.setOnClickListener(this);
        TooltipCompat.setTooltipText(shareButton, getString(R.string.tooltip_share));
        //enabled button
        doneButton = findViewById(R.id.imgDone);
        doneButton.setOnClickListener(this);
        doneButton.setImageDrawable(icDrawable.IcActionBarWhite(GoogleMaterial.Icon.gmd_done));
        TooltipCompat.setTooltipText(doneButton, getString(R.string.tooltip_save));
        //photo preview layout
        photoPreview = findViewById(R.id.photoPreview);
        previewLayout = findViewById(R.id.expandPreviewPhoto);
        // Setting even a null click listener makes the layout clickable, so taps on the preview
        // panel are consumed instead of reaching the camera view behind it.
        previewLayout.setOnClickListener(null);
        previewLayout.setExpanded(false);
        //photo preview
        renameInput = previewLayout.findViewById(R.id.txtPhotoRename);
        renameInput.setAccentTypeface(utils.getFontsUtil().getTypefaceRobotoCondensedRegular(this));
        //mask layout
        maskLayout = findViewById(R.id.viewMaskLayout);
        maskMoreLayout = findViewById(R.id.viewMaskLayoutMore);
        //more
        maskLine1Input = findViewById(R.id.txtMaskMoreLine1);
        maskLine1Input.setAccentTypeface(utils.getFontsUtil().getTypefaceRobotoCondensedRegular(this));
        maskLine1Input.setText(PreferencesManager.getString("KEY_PREFERENCES_CAMERA_WATER_MASK_MORE_LINE_1", getString(R.string.app_name)));
        maskLine2Input = findViewById(R.id.txtMaskMoreLine2);
        maskLine2Input.setAccentTypeface(utils.getFontsUtil().getTypefaceRobotoCondensedRegular(this));
        maskLine2Input.setText(PreferencesManager.getString("KEY_PREFERENCES_CAMERA_WATER_MASK_MORE_LINE_2", ""));
        //gps
        gpsLimitInput = findViewById(R.id.txtGpsAccuracyMaximumLimit);
        gpsLimitInput.setAccentTypeface(utils.getFontsUtil().getTypefaceRobotoCondensedBold(this));
        gpsLimitInput.setText(String.valueOf(PreferencesManager.getFloat("KEY_PREFERENCES_CAMERA_GPS_ACCURACY_MAXIMUM_LIMIT", 30f)));
        gpsLimitInput.setMetTextColor(getColor(R.color.accent));
        gpsLimitInput.setPrimaryColor(getColor(R.color.material_aqua_500));
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(gpsLimitInput);
        //flash button
        flashOnIcon = icDrawable.IcActionBarWhite(GoogleMaterial.Icon.gmd_flash_on);
        flashOffIcon = icDrawable.IcActionBarWhite(GoogleMaterial.Icon.gmd_flash_off);
        flashAutoIcon = icDrawable.IcActionBarWhite(GoogleMaterial.Icon.gmd_flash_auto);
        torchIcon = icDrawable.IcActionBarWhite(CommunityMaterial.Icon2.cmd_flashlight);
        flashButton = findViewById(R.id.imgCameraFlash);
        flashButton.setOnClickListener(this);
        TooltipCompat.setTooltipText(flashButton, getString(R.string.tooltip_camera_flash));
        //grid button
        gridIcon = icDrawable.IcActionBarWhite(CommunityMaterial.Icon2.cmd_grid);
        gridOffIcon = icDrawable.IcActionBarWhite(CommunityMaterial.Icon2.cmd_grid_off);
        gridButton = findViewById(R.id.imgCameraGrid);
        // The grid icon shows the action a tap will take: grid-off while the grid is on, grid
        // while it is off; the click handler reads the preference each time and flips it.
        final boolean gridMode = PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_GRID_VIEW", false);
        if (gridMode) {
            gridButton.setImageDrawable(gridOffIcon);
        } else {
            gridButton.setImageDrawable(gridIcon);
        }
        gridButton.setOnClickListener(v -> {
            if (PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_GRID_VIEW", false)) {
                // Exit
                PreferencesManager.putBoolean("KEY_PREFERENCES_CAMERA_GRID_VIEW", false);
                gridButton.setImageDrawable(gridIcon);
                cameraView.setGrid(Grid.OFF);
            } else {
                // Enter
                PreferencesManager.putBoolean("KEY_PREFERENCES_CAMERA_GRID_VIEW", true);
                gridButton.setImageDrawable(gridOffIcon);
                cameraView.setGrid(Grid.DRAW_3X3);
            }
        });
        TooltipCompat.setTooltipText(gridButton, getString(R.string.tooltip_camera_grid));
        //sphere button
        compassIcon = icDrawable.IcActionBarWhite(CommunityMaterial.Icon.cmd_compass);
        compassOffIcon = icDrawable.IcActionBarWhite(CommunityMaterial.Icon.cmd_compass_off);
        sphereButton = findViewById(R.id.imgCameraSphere);
        // The compass overlay defaults to visible; its toggle only changes overlay visibility, and
        // onRotationUpdate skips work while it is hidden.
        final boolean sphereMode = PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_SPHERE_VIEW", true);
        if (sphereMode) {
            sphereButton.setImageDrawable(compassOffIcon);
        } else {
            sphereButton.setImageDrawable(compassIcon);
        }
        sphereButton.setOnClickListener(v -> {
            if (PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_SPHERE_VIEW", true)) {
                // Exit
                PreferencesManager.putBoolean("KEY_PREFERENCES_CAMERA_SPHERE_VIEW", false);
                sphereButton.setImageDrawable(compassIcon);
                overlayView.setVisibility(View.GONE);
            } else {
                // Enter
                PreferencesManager.putBoolean("KEY_PREFERENCES_CAMERA_SPHERE_VIEW", true);
                sphereButton.setImageDrawable(compassOffIcon);
                overlayView.setVisibility(View.VISIBLE);
            }
        });
        TooltipCompat.setTooltipText(sphereButton, getString(R.string.tooltip_camera_compass));
        //gallery button
        galleryButton = findViewById(R.id.imgPhotoCollection);
        galleryButton.setImageDrawable(icDrawable.IcSizeDpWhite(CommunityMaterial.Icon2.cmd_image_multiple, 48));
        galleryButton.setOnClickListener(view -> {
            // Scans tempDir in the background for .jpg, .jpeg and .png files, case-insensitive,
            // with a progress indicator.
            FileScanTask imageTask = new FileScanTask(fileStorage, "(?i).*\\.(jpg|jpeg|png)$", photos -> {
                // Newest first by last-modified time. The URI list is posted as a sticky EventBus
                // event so Activity_Exif can pick it up after it starts. An empty scan shows an
                // alert instead.
                if (photos.size() > 0) {
                    //sort
                    Collections.sort(photos, (left, right) -> Long.compare(right.getLastModified(), left.getLastModified()));
                    //uri
                    ArrayList<Uri> values = new ArrayList<>();
                    for (FileItem item : photos) {
                        values.add(Uri.fromFile(new File(item.getPath())));
                    }
                    EventBus.getDefault().postSticky(new PhotoOutputBus(values));
                    Intent intent = new Intent(Activity_Camera.this, Activity_Exif.class);
                    startActivity(intent);
                } else {
                    new AtNotifyCustom(Activity_Camera.this)
                            .AtBuilder(
                                    getString(R.string.alert_title),
                                    getString(R.string.photo_camera_survey_is_empty_msg),
                                    R.color.alert_primary
                            )
                            .addButton(getString(R.string.btn_accept).toUpperCase(), R.style.AlertButton, (a) -> Alerter.hide())
                            .show();
                }
            });
            imageTask.setRootPath(GeoUtility.tempDir);
            imageTask.showProgress(Activity_Camera.this);
            imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
        TooltipCompat.setTooltipText(galleryButton, getString(R.string.tooltip_camera_gallery));
        //location button
        locationIcon = icDrawable.IcSizeDpWhite(MaterialDesignIconic.Icon.gmi_gps_dot, 48);
        locationOffIcon = icDrawable.IcSizeDpWhite(MaterialDesignIconic.Icon.gmi_gps_off, 48);
        locationButton = findViewById(R.id.imgCameraLocation);
        // The location panel defaults to open; its button flips the stored flag and expands or
        // collapses the panel, and the panel listener keeps the icon in step.
        final boolean locationMode = PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_LOCATION_VIEW", true);
        if (locationMode) {
            locationButton.setImageDrawable(locationOffIcon);
        } else {
            locationButton.setImageDrawable(locationIcon);
        }
        locationButton.setOnClickListener(v -> {
            if (PreferencesManager.getBoolean("KEY_PREFERENCES_CAMERA_LOCATION_VIEW", true)) {
                // Exit
                PreferencesManager.putBoolean("KEY_PREFERENCES_CAMERA_LOCATION_VIEW", false);
                locationButton.setImageDrawable(locationIcon);
                locationLayout.collapse(true);
            } else {
                // Enter
                PreferencesManager.putBoolean("KEY_PREFERENCES_CAMERA_LOCATION_VIEW", true);
                locationButton.setImageDrawable(locationOffIcon);
                locationLayout.expand(true);
            }
        });
        TooltipCompat.setTooltipText(locationButton, getString(R.string.tooltip_camera_location));
        //location layout
        locationLayout = findViewById(R.id.cameraLocationInfo);
        locationLayout.setExpanded(locationMode);
        // Called throughout the expand and collapse animation: every update clears the labels, and
        // when fully expanded the panel refills from lastLocation if one exists.
        locationLayout.setOnExpansionUpdateListener((fraction, state) -> {
            resetLocationInfo();
            if (state == ExpandableLayout.State.COLLAPSED) {
                //reset location info
                locationButton.setImageDrawable(locationIcon);
            } else if (state == ExpandableLayout.State.EXPANDED) {
                //update location info
                locationButton.setImageDrawable(locationOffIcon);
                if (lastLocation != null) {
                    updateLocationInfo(lastLocation);
                }
            }
        });
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(locationLayout);
        prjNameText = locationLayout.findViewById(R.id.txtPrjName);
        prjXText = locationLayout.findViewById(R.id.txtPrjX);
        prjYText = locationLayout.findViewById(R.id.txtPrjY);
        elevationText = locationLayout.findViewById(R.id.txtPrjElevation);
        accuracyText = locationLayout.findViewById(R.id.txtPrjAccuracy);
        speedText = locationLayout.findViewById(R.id.txtPrjSpeed);
        colorError = getColor(R.color.material_red_500);
        colorWarning = getColor(R.color.material_orange_500);
        colorGood = getColor(R.color.white);
        //settings layout
        settingsLayout = findViewById(R.id.cameraSettingLayout);
        settingsLayout.setExpanded(false);
        settingsLayout.setOnClickListener(null);
        // Closing settings saves the two mask lines (trimmed) and the GPS limit; opening reloads
        // the limit field from the stored value, so unsaved edits are dropped. Example limits:
        // empty, "abc" or "-5" store 30, while "12.5" stores 12.5.
        settingsLayout.setOnExpansionUpdateListener((fraction, state) -> {
            if (state == ExpandableLayout.State.COLLAPSED) {
                if (maskLine1Input.getText() != null) {
                    PreferencesManager.putString("KEY_PREFERENCES_CAMERA_WATER_MASK_MORE_LINE_1", maskLine1Input.getText().toString().trim());
                }
                if (maskLine2Input.getText() != null) {
                    PreferencesManager.putString("KEY_PREFERENCES_CAMERA_WATER_MASK_MORE_LINE_2", maskLine2Input.getText().toString().trim());
                }
                if (gpsLimitInput.getText() != null) {
                    String acNumber = gpsLimitInput.getText().toString().trim();
                    if (acNumber.length() == 0 ) {
                        PreferencesManager.putFloat("KEY_PREFERENCES_CAMERA_GPS_ACCURACY_MAXIMUM_LIMIT", 30f);
                    } else {
                        try {
                            float value = Float.parseFloat(acNumber);
                            if (value <= 0) {
                                value = 30f;
                            }
                            PreferencesManager.putFloat("KEY_PREFERENCES_CAMERA_GPS_ACCURACY_MAXIMUM_LIMIT", value);
                        } catch (Exception e) {
                            PreferencesManager.putFloat("KEY_PREFERENCES_CAMERA_GPS_ACCURACY_MAXIMUM_LIMIT", 30f);
                        }
                    }
                }
            } else if (state == ExpandableLayout.State.EXPANDED) {
                //reset number
                gpsLimitInput.setText(String.valueOf(PreferencesManager.getFloat("KEY_PREFERENCES_CAMERA_GPS_ACCURACY_MAXIMUM_LIMIT", 30f)));
            }
        });
        ColorView colorView = settingsLayout.findViewById(R.id.covCameraMask);
        colorView.setTitle(getString(R.string.dialog_color_title));
        colorView.setDesc(getString(R.string.camera_mask_color));
        colorView.setIcon(icDrawable.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));
        colorView.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_CAMERA_WATER_MASK_COLOR", Color.WHITE));
        // A colour pick is stored right away and used by drawWatermark on the next save.
        colorView.setOnPickValueListener(newColor -> PreferencesManager.putInt("KEY_PREFERENCES_CAMERA_WATER_MASK_COLOR", newColor));
        int wmFontSize = PreferencesManager.getInt("KEY_PREFERENCES_CAMERA_WATER_MASK_FONT_SIZE", 16);
        NumberView numberView = findViewById(R.id.nuvFontSize);
        // Font size is limited to 6–26 dp; each pick updates the label and the stored value.
        numberView.setMin(6);
        numberView.setMax(26);
        numberView.setTitle(getString(R.string.dialog_picker_title));
        numberView.setDesc(getString(R.string.camera_mask_font_size));
        numberView.setIcon(icDrawable.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_font));
        numberView.setValue(wmFontSize);
        numberView.setText(formatDp(wmFontSize));
        numberView.setFormatter(this::formatDp);
        numberView.setOnPickValueListener((view, newValue) -> {
            view.setText(formatDp(newValue));
            PreferencesManager.putInt("KEY_PREFERENCES_CAMERA_WATER_MASK_FONT_SIZE", newValue);
        });
        utils.getFontsUtil().applyTypefaceRobotoCondensedBold(numberView);
        //settings layout button
        AppCompatImageView closeSettings = settingsLayout.findViewById(R.id.imgCameraCloseSettings);
        closeSettings.setImageDrawable(icDrawable.IcActionBar(GoogleMaterial.Icon.gmd_arrow_back, R.color.primary_text));
        // Hides the keyboard before collapsing, and the collapse listener then saves the text
        // fields.
        closeSettings.setOnClickListener(v -> {
            utils.getKeyboardUtil().hide(Activity_Camera.this);
            settingsLayout.collapse(true);
        });
        TooltipCompat.setTooltipText(closeSettings, getString(R.string.tooltip_back));
        AppCompatImageView openSetting = findViewById(R.id.imgCameraOpenSettings);
        openSetting.setImageDrawable(icDrawable.IcActionBarWhite(GoogleMaterial.Icon.gmd_settings));
        openSetting.setOnClickListener(v -> settingsLayout.expand(true));
        TooltipCompat.setTooltipText(openSetting, getString(R.string.tooltip_camera_settings));
        //initial switches
        initSwitches(rootView);

        // switch resolution button
        final RadioGroup reslutionGroup = findViewById(R.id.radReslutionGroup);
        final RadioButton reslution1 = reslutionGroup.findViewById(R.id.radReslutionLow);
        final RadioButton reslution2 = reslutionGroup.findViewById(R.id.radReslutionMedium);
        final RadioButton reslution3 = reslutionGroup.findViewById(R.id.radReslutionHigh);
        // Quality defaults to 2; any stored value other than 1, 2 or 3 checks medium. The radio is
        // checked before the group listener is set, so only the explicit setResolution call below
        // applies it at start.
        int quality = PreferencesManager.getInt("KEY_PREFERENCES_CAMERA_IMAGE_QUALITY", 2);
        if (quality == 1) {
            reslution1.setChecked(true);
        } else if (quality == 2) {
            reslution2.setChecked(true);
        } else if (quality == 3) {
            reslution3.setChecked(true);
        } else {
            reslution2.setChecked(true);
        }
        // Each change stores the level and reapplies the size, which closes the camera and reopens
        // it one second later.
        reslutionGroup.setOnCheckedChangeListener((radioGroup, id) -> {
            if (id == R.id.radReslutionLow) {
                //1
                PreferencesManager.putInt("KEY_PREFERENCES_CAMERA_IMAGE_QUALITY", 1);
                setResolution(1);
            } else if (id == R.id.radReslutionMedium) {
                //2
                PreferencesManager.putInt("KEY_PREFERENCES_CAMERA_IMAGE_QUALITY", 2);
                setResolution(2);
            } else if (id == R.id.radReslutionHigh) {
                //3
                PreferencesManager.putInt("KEY_PREFERENCES_CAMERA_IMAGE_QUALITY", 3);
                setResolution(3);
            }
        });
        //camera view
        cameraView = findViewById(R.id.cameraView);
        // Picture-only mode without audio. Pinch zooms and tap focuses with the default marker,
        // and device orientation feeds onOrientationChanged.
        cameraView.setAudio(Audio.OFF);
        cameraView.setMode(Mode.PICTURE);
        cameraView.setKeepScreenOn(true);
        cameraView.setPlaySounds(true);
        cameraView.mapGesture(Gesture.PINCH, GestureAction.ZOOM);
        cameraView.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS);
        cameraView.setAutoFocusMarker(new DefaultAutoFocusMarker());
        cameraView.setUseDeviceOrientation(true);
        cameraView.setPreview(Preview.TEXTURE);
        // init flashMode
        if (hasFlash()) {
            // The stored flash mode is restored only on devices with a flash; unknown stored
            // values fall back to auto.
            flashMode = PreferencesManager.getInt("KEY_PREFERENCES_CAMERA_FLASH_MODE", 0);
            if (flashMode == flashModeAuto) {
                cameraView.setFlash(Flash.AUTO);
                flashButton.setImageDrawable(flashAutoIcon);
            } else if (flashMode == flashModeOn) {
                cameraView.setFlash(Flash.ON);
                flashButton.setImageDrawable(flashOnIcon);
            } else if (flashMode == flashModeOff) {
                cameraView.setFlash(Flash.OFF);
                flashButton.setImageDrawable(flashOffIcon);
            } else if (flashMode == flashModeTorch) {
                cameraView.setFlash(Flash.TORCH);
                flashButton.setImageDrawable(torchIcon);
            } else {
                cameraView.setFlash(Flash.AUTO);
                flashButton.setImageDrawable(flashAutoIcon);
            }
        } else {
            flashButton.setVisibility(View.GONE);
            findViewById(R.id.viewFlashSpace).setVisibility(View.GONE);
        }
        //grid mode
        if (gridMode) {
            cameraView.setGrid(Grid.DRAW_3X3);
        } else {
            cameraView.setGrid(Grid.OFF);
        }
        // Applies the stored quality, possibly an unknown value that keeps 1920×1080, and
        // schedules the first delayed open.
        setResolution(quality);
        //listener
        cameraView.addCameraListener(new CameraListener() {

            // Open and close events switch the capture button's enabled state and image, which
            // keeps it usable only while the camera is open.
            @Override
            public void onCameraClosed() {
                super.onCameraClosed();
                captureButton.setEnabled(false);
                captureButton.setImageResource(R.drawable.camera_capture_disable);
            }

            @Override
            public void onCameraError(@NonNull CameraException exception) {
                // Every error closes the camera first. Reason code 2 retries the open after one
                // second, reason code 3 stays silent, and every other reason shows a warning
                // toast.
                super.onCameraError(exception);
                closeCamera();
                if (exception.getReason() == 2) {
                    cameraView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (CameraUtils.hasCameras(Activity_Camera.this)) {
                                openCamera();
                            }
                        }
                    }, 1000L);
                } else if (exception.getReason() != 3) {
                    // Other error
                    Toasty.warning(Activity_Camera.this, getString(R.string.camera_open_error_msg), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCameraOpened(@NonNull CameraOptions options) {
                super.onCameraOpened(options);
                captureButton.setEnabled(true);
                captureButton.setImageResource(R.drawable.camera_capture_enable);
            }

            @Override
            public void onOrientationChanged(int orientation) {
                super.onOrientationChanged(orientation);
                // The field is written before applyRotation runs, since the delayed runnable reads
                // it.
                Activity_Camera.this.orientation = orientation;
                applyRotation();
            }

            @Override
            public void onPictureTaken(@NonNull PictureResult result) {
                super.onPictureTaken(result);
                // The photo rotation is stored before saving because applyRotation, called after
                // the preview image loads, chooses the zoom from it.
                photoRotation = result.getRotation();
                saveWatermarkedPhoto(result);
            }

        });
        // Sensors are looked up once; a device without a rotation-vector sensor falls back to
        // magnetic plus accelerometer in onResume.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        // All three listeners call back into this activity: azimuth to onAzimuthUpdate, rotation
        // to onRotationUpdate.
        magneticListener = new MagneticAccelerometerListener(this);
        rotationListener = new RotationVectorListener(this);
        azimuthListener = new AzimuthChangedListener(this);
        overlayView = findViewById(R.id.rotate3DView);
        // The 3D overlay uses a 60° perspective projection; its starting visibility follows the
        // stored compass setting.
        overlayView.setPerspectiveProjection(true);
        overlayView.setFOV(60D);
        overlayView.setOrthograhicScale(1.0f);
        if (sphereMode) {
            overlayView.setVisibility(View.VISIBLE);
        } else {
            overlayView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the CameraView after the activity is destroyed.
        cameraView.destroy();
    }

    @Override
    public void onGnssStatusChanged(GnssStatus gnssStatus) {
        //no thing
    }

    @Override
    public void onGpsStatusChanged(int value, GpsStatus gpsStatus) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix replaces lastLocation, which capture and saving read, and refreshes the panel
        // when it is open.
        lastLocation = location;
        updateLocationInfo(location);
    }

    @Override
    public void onLocationDisabled() {
        //no thing
    }

    @Override
    public void onLocationEnabled() {
        //no thing
    }

    @Override
    public void onLocationError() {
        //no thing
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops location updates, cancels a pending delayed open, closes the camera and
        // unregisters all three sensor listeners, mirroring what onResume starts.
        locationManager.stop();
        cameraView.removeCallbacks(openCameraTask);
        closeCamera();
        // Unregister listeners
        sensorManager.unregisterListener(rotationListener);
        sensorManager.unregisterListener(magneticListener);
        sensorManager.unregisterListener(azimuthListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // check permissions
        boolean allowed = TedPermissionBase.isGranted(this, permissionList);
        // Missing permissions trigger a TedPermission request; a denial only shows a warning, and
        // the delayed camera open below is scheduled either way.
        if (!allowed) {
            TedPermission.with(this).setPermissionListener(new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                }

                @Override
                public void onPermissionDenied(List<String> deniedPermissions) {
                    if (deniedPermissions.size() > 0) {
                        Toasty.warning(Activity_Camera.this, getString(R.string.DeniedMessage), Toast.LENGTH_LONG).show();
                    }
                }
            }).setDeniedTitle(R.string.alert_title)
                    .setDeniedMessage(getString(R.string.DeniedMessage))
                    .setDeniedCloseButtonText(getString(R.string.DeniedCloseButtonText))
                    .setGotoSettingButtonText(getString(R.string.GotoSettingButtonText))
                    .setGotoSettingButton(true).setPermissions(permissionList).check();
        }
        //check workspace
        if (GeoUtility.defaultDbDir == null || GeoUtility.tempDir == null) {
            ((Apps) getApplication()).initWorkspace();
        }
        // Location restarts on every resume, and the panel and lastLocation are cleared, so a
        // capture needing location waits for a new fix.
        locationManager.start();
        resetLocationInfo();
        lastLocation = null;
        //only when cameras is idle
        if (!previewLayout.isExpanded()) {
            // dispatch-with-delay
            openCameraTask = new Runnable() {
                @Override
                public void run() {
                    if (CameraUtils.hasCameras(Activity_Camera.this)) {
                        openCamera();
                    }
                }
            };
            // Scheduled only while no photo preview is shown, so returning to a pending preview
            // (e.g. from the share chooser) leaves the camera closed. The task checks for a camera
            // before opening.
            cameraView.postDelayed(openCameraTask, 1000L);
        }
        // The azimuth listener needs the rotation-vector sensor; failure to register only shows a
        // warning, and azimuth then stays at its last value.
        if (!sensorManager.registerListener(azimuthListener, rotationVectorSensor, SensorManager.SENSOR_DELAY_GAME)) {
            Toasty.warning(this, getString(R.string.camera_error_sensor_azimiuth), Toast.LENGTH_LONG).show();
        }
        // If the rotation-vector registration fails, the 3D overlay is fed by the magnetic and
        // accelerometer pair instead.
        if (!sensorManager.registerListener(rotationListener, rotationVectorSensor, SensorManager.SENSOR_DELAY_GAME)) {
            sensorManager.registerListener(magneticListener, magneticSensor, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(magneticListener, accelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Updates the 3D overlay only while it is visible. For displays rotated 90 or 270 degrees the
     * rotation matrix is remapped so the axes match the screen; 0 and 180 use the values
     * unchanged.
     */
    @Override
    public void onRotationUpdate(float[] values) {
        if (overlayView.getVisibility() == View.VISIBLE) {
            switch (displayRotation) {
                case Surface.ROTATION_90:
                    SensorManager.remapCoordinateSystem(values, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, values);
                    break;
                case Surface.ROTATION_270:
                    SensorManager.remapCoordinateSystem(values, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, values);
                    break;
            }
            rotationMatrix.set(values);
            overlayView.rotateView(rotationMatrix);
        }
    }

    /**
     * CameraView size selector: keeps sizes whose width/height ratio is within 1.0 of the
     * screen's, ordered by how close their pixel count is to the target width × height. If none
     * pass, it falls back to the library's biggest-size selector.
     */
    static class PictureSizeSelector implements SizeSelector {
        private int screenWidth;
        private int screenHeight;
        private int width = 1920;
        private int height = 1080;
        /**
         * Sorts ascending by distance from the target area. Example with target 1920×1080 =
         * 2,073,600: 1920×1080 (distance 0), 1280×720 (1,152,000), 2560×1440 (1,612,800). Ties
         * compare equal. Width and height are read at comparison time, so setWidth and setHeight
         * take effect even after construction.
         */
        private Comparator<Size> sizeComparator = (left, right) -> {
            int sizeLeft = left.getWidth() * left.getHeight();
            int sizeRight = right.getWidth() * right.getHeight();
            int sizeTarget = height * width;
            int diff1 = sizeLeft - sizeTarget;
            int diff2 = sizeRight - sizeTarget;
            if (Math.abs(diff2) < Math.abs(diff1)) {
                return 1;
            }
            if (Math.abs(diff1) == Math.abs(diff2)) {
                return 0;
            }
            return -1;
        };

        /**
         * Screen size is used only for the aspect filter; the target size comes from the setters
         * or the 1920×1080 defaults.
         */
        PictureSizeSelector(int sWidth, int sHeight) {
            screenHeight = sHeight;
            screenWidth = sWidth;
        }

        /**
         * Compares raw width/height ratios. Example: a 1080×2340 screen has ratio about 0.46; a
         * 4000×3000 size (1.33) differs by 0.87 and is kept, while 1920×1080 (1.78) differs by
         * 1.32 and is dropped.
         */
        private List<Size> filterByAspect(@NonNull List<Size> sizes) {
            List<Size> filtered = new ArrayList<>();
            for (Size size : sizes) {
                float aspect = (float) size.getWidth() / size.getHeight();
                float screenAspect = (float) screenWidth / screenHeight;
                if (Math.abs(screenAspect - aspect) <= 1) {
                    filtered.add(size);
                }
            }
            Collections.sort(filtered, sizeComparator);
            return filtered;
        }

        @NonNull
        private List<Size> selectBest(@NonNull List<Size> candidates) {
            // Try to get the best match according to the aspect.
            List<Size> filtered = filterByAspect(candidates);
            // The whole sorted list is returned, closest area first, rather than a single size.
            if (!filtered.isEmpty()) return filtered;
            // Nothing matches the aspect ratio. Take the biggest.
            return SizeSelectors.biggest().select(candidates);
        }

        void setWidth(int width) {
            this.width = width;
        }

        void setHeight(int height) {
            this.height = height;
        }

        @NonNull
        @Override
        public List<Size> select(@NonNull List<Size> source) {
            // Applied to both picture size and preview stream size by setResolution.
            return selectBest(source);
        }
    }
}
