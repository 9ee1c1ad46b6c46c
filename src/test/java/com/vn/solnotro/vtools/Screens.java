package com.vn.solnotro.vtools;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.vn.solnotro.vtools.Database.Controllers.ControlGeoForm;
import com.vn.solnotro.vtools.Database.Models.GeoForm;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Test support: a user who granted the permissions the splash asks for and whose ObjectBox store is
 * open, as the app has it once the splash has handed over; screens opened with frames following the
 * clock (the progress views animate without end); reflection to start at the code a gate hands on to.
 */
public final class Screens {
    private Screens() {
    }

    /** Permissions granted, workspace and store opened, as Activity_Splash leaves them. */
    public static Apps started() {
        Apps apps = (Apps) RuntimeEnvironment.getApplication();
        shadowOf(apps).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        ShadowChoreographer.setPaused(true);
        try {
            // FileProvider keeps the storage roots it read first; each test has its own storage.
            Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The working projection is cached per process; each test has its own preferences.
        GeoUtility.currentProjection = null;
        new GeoUtility().initObjectBox(apps);
        return apps;
    }

    /** The point, polyline and polygon forms, seeded as Activity_Splash seeds them. */
    public static void formsSeeded() {
        String fields = new GeoUtility().buildFormFieldsJson(RuntimeEnvironment.getApplication());
        ControlGeoForm forms = new ControlGeoForm();
        for (String name : new String[]{ControlGeoForm.FORM_NAME_POINT, ControlGeoForm.FORM_NAME_POLYLINE, ControlGeoForm.FORM_NAME_POLYGON}) {
            forms.save(new GeoForm(name, fields, new Date(), new Date()));
        }
    }

    /** Points the map tile hosts (basemaps, contours) at a loopback.TileServer on this port; clear loopback.hosts after. */
    public static void routeTiles(int port) {
        StringBuilder hosts = new StringBuilder();
        for (String host : new String[]{"arcgisonline.com", "google.com", "googleapis.com", "virtualearth.net", "openstreetmap.org", "openstreetmap.fr", "maptiler.com"}) {
            hosts.append(hosts.length() > 0 ? "," : "").append(host).append("=http://localhost:").append(port);
        }
        System.setProperty("loopback.hosts", hosts.toString());
    }

    /** Lets the background tasks finish and deliver their results to the screens. */
    public static void settled() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int round = 0; round < 3 && (round == 0 || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()); round++) {
            await(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
            idle(500);
        }
    }

    /**
     * Settles the background tasks (a result left over would reach the next test's screens), then
     * closes the store so the next test opens its own.
     */
    public static void stopped() {
        settled();
        new GeoUtility().closeObjectBox();
    }

    public static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle(100);
        return controller;
    }

    public static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** Runs the main looper for the given time; background tasks get real time to finish. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits, in steps of the main looper, until the condition holds or about thirty seconds of the looper pass (at least fifteen in real time: background tasks are slow on a loaded machine). */
    public static boolean await(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            idle(20);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    /** Taps the item whose id is given in the action sheet (AsDialogCustom) shown last. */
    public static void sheetItem(String id) {
        android.widget.ListView list = find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            if (id.equals(((com.evvilio.msdialog.SheetItem) list.getItemAtPosition(i)).getId())) {
                list.performItemClick(null, i, i);
                idle(100);
                return;
            }
        }
        throw new IllegalArgumentException(id);
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog (an androidx AlertDialog) shown last. */
    public static void alertButton(int which) {
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle(100);
    }

    /** The first view of the given class in the tree, or null. */
    public static <T> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Picks a projection by name in a projection list's search sheet, as the user does. */
    public static void chooseProjection(com.vn.solnotro.vtools.Utility.Custom.ListProjView list, String name) {
        find(list, android.widget.EditText.class).performClick();
        androidx.recyclerview.widget.RecyclerView rows = find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                androidx.recyclerview.widget.RecyclerView.class);
        await(() -> rows.getAdapter().getItemCount() > 10);
        java.util.List<com.vn.solnotro.vtools.Utility.Proj.ProjItem> items = field(rows.getAdapter(), "projItemList");
        int at = 0;
        while (!name.equals(items.get(at).getName())) at++;
        rows.scrollToPosition(at);
        idle(200);
        rows.findViewHolderForAdapterPosition(at).itemView.performClick();
        sheetItem("0");
    }

    /** The first view under root showing the text (ignoring case), or null. */
    public static View withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equalsIgnoreCase(text)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    public static Object call(Object target, String method, Object... args) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method m : type.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(method);
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }
}
