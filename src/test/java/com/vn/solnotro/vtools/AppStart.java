/*
 * Runs the app's launch end to end once, with native graphics, advancing the main looper by hand
 * instead of relying on Screens. Private fields (permissionDialog and its popup, drawerPanel) are
 * read by reflection to tell when a step has finished. Every activity the app starts is built by
 * the test from the app's own intent, in order: splash, TedPermissionActivity, then back to the
 * splash, then Activity_Main. Along the way it prints status lines and writes PNG pictures under
 * target/start.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoForm;
import com.vn.solnotro.vtools.Database.ObjectBoxCustom;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The app's start as a user meets it: Apps boots, the launcher opens Activity_Splash, the user confirms
 * the permission explanation and grants what TedPermission asks, the splash opens the ObjectBox store,
 * seeds the three forms and hands over to Activity_Main, whose licence check refuses this build.
 * README: mvn -q test-compile surefire:test@app-start (pictures in target/start/).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Before
    public void framesFollowTheClock() {
        // Frames run only as the clock advances, so the progress views' endless animations can't
        // keep the looper busy.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void closeStore() {
        // This class does not use Screens.started()/stopped(), so it closes the store the splash
        // opened itself, leaving it shut for the next test.
        new GeoUtility().closeObjectBox();
    }

    @Test
    public void launcherToMainScreen() throws Exception {
        // An explicit launcher intent, like the one the home screen sends.
        Intent launch = RuntimeEnvironmentHolder.launcherIntent();
        ActivityController<Activity_Splash> splash = Robolectric.buildActivity(Activity_Splash.class, launch).setup();
        report("Activity_Splash", splash.get());

        // Glide loads the background on its own threads; the permission explanation follows.
        PopupWindow explanation = (PopupWindow) field(field(splash.get(), "permissionDialog"), "popup");
        // Up to 200 rounds, each advancing the looper 20 ms and also sleeping 20 ms of real time,
        // so results from Glide's threads can reach the main thread. That is at most about 4 s of
        // each before the assertion below.
        for (int i = 0; i < 200 && !explanation.isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("permission explanation shown", explanation.isShowing());
        // Advances another 500 ms after the popup appears, before the pictures are taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        picture("Activity_Splash", splash.get().getWindow().getDecorView());
        picture("Activity_Splash-permissions", explanation.getContentView());
        explanation.getContentView().findViewById(com.skydoves.needs.R.id.confirm_wrapper).performClick();
        System.out.println("  user confirms the permission explanation");

        // Robolectric records started activities without running them, so the permission activity
        // is built by hand from the intent the splash sent.
        Intent askIntent = shadowOf(splash.get()).getNextStartedActivity();
        ActivityController<TedPermissionActivity> ask = Robolectric.buildActivity(TedPermissionActivity.class, askIntent).setup();
        String[] asked = shadowOf(ask.get()).getLastRequestedPermission().requestedPermissions;
        // Every requested permission is granted in the shadow application, and the activity is
        // then handed a result with all of them granted.
        shadowOf(ask.get().getApplication()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        for (int i = 0; i < asked.length; i++) granted[i] = PackageManager.PERMISSION_GRANTED;
        ask.get().onRequestPermissionsResult(10, asked, granted);
        System.out.println("  user grants " + String.join(", ", asked));
        // At least three permissions are asked for, and WRITE_EXTERNAL_STORAGE is the second.
        assertTrue(asked.length >= 3 && asked[1].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // 1200 ms of looper time lets the splash open the store, seed the forms and start the next
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        report("Activity_Splash", splash.get());
        assertNotNull("ObjectBox store open", ObjectBoxCustom.get());
        ControlGeoForm forms = new ControlGeoForm();
        System.out.println("  ObjectBox store in " + GeoUtility.defaultDbDir + ", GeoForm rows: "
                + ObjectBoxCustom.get().boxFor(com.vn.solnotro.vtools.Database.Models.GeoForm.class).count());
        // All three seeded forms (point, polyline and polygon) must exist.
        assertTrue(forms.isFormPointExist() && forms.isFormPolylineExist() && forms.isFormPolygonExist());

        Intent mainIntent = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(Activity_Main.class.getName(), mainIntent.getComponent().getClassName());
        ActivityController<Activity_Main> main = Robolectric.buildActivity(Activity_Main.class, mainIntent).setup();
        // Main shows its panel (bar and buttons) about two seconds after its layers load.
        View panel = (View) field(main.get(), "drawerPanel");
        // Up to 300 rounds of 50 ms looper time, about 15 s, while waiting for the panel to become
        // visible.
        for (int i = 0; i < 300 && panel.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("map screen's panel shown", panel.getVisibility() == View.VISIBLE);
        report("Activity_Main", main.get());
        picture("Activity_Main", main.get().getWindow().getDecorView());
        System.out.println("  licence check (PiracyChecker: signing certificate, Play installer, debug build): "
                + (main.get().isFinishing() ? "refused, Activity_Main finishes" : "passed"));
        // The licence check refuses this build, so Activity_Main is finishing.
        assertTrue(main.get().isFinishing());
    }

    private static void report(String name, Activity activity) {
        System.out.println(name + ": " + (activity.isFinishing() ? "finishing" : "resumed"));
    }

    private static void picture(String name, View view) {
        try {
            // A view that has not been laid out has width 0; it is drawn at 480×800 instead.
            int w = view.getWidth() > 0 ? view.getWidth() : 480, h = view.getHeight() > 0 ? view.getHeight() : 800;
            // Measure and layout run only when the view has no size yet or is waiting for a
            // layout, so an already laid-out screen is drawn as it stands.
            if (view.getWidth() == 0 || view.isLayoutRequested()) {
                view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
                view.layout(0, 0, w, h);
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File dir = new File("target/start");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture: target/start/" + name + ".png");
        } catch (Throwable e) {
            System.out.println("  no picture (" + e + ")");
        }
    }

    /**
     * getDeclaredField searches only the runtime class, not its superclasses; a name that is
     * missing there throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static final class RuntimeEnvironmentHolder {
        /**
         * The package name is given explicitly, so the intent names Activity_Splash the way the
         * launcher would.
         */
        static Intent launcherIntent() {
            return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName("com.vn.solnotro.vtools", Activity_Splash.class.getName());
        }
    }
}
