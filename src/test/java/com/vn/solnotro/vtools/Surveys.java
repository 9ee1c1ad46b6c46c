package com.vn.solnotro.vtools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.carto.core.MapPos;
import com.carto.core.ScreenPos;
import com.carto.ui.MapView;
import com.evvilio.msdialog.SheetItem;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.tapadoo.alerter.Alerter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Test support for the capture jobs: GPS fixes, running services, typing, sheets and dialogs, touches
 * on the map, and the two refusals (licence, free limit).
 */
final class Surveys {
    private Surveys() {
    }

    /** A fix from the GPS provider a second after the last, delivered to every listener the app registered. */
    static void fix(double lat, double lng, double alt, float accuracy) {
        Screens.idle(1000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAltitude(alt);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        Screens.idle(50);
    }

    /** Types into the first text box inside the view, as the keyboard does. */
    static void type(View field, String text) {
        EditText box = first(field, EditText.class);
        box.setText(text);
    }

    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }


    /** The latest dialog is showing with this text; returns it. */
    static MaterialStyledDialog dialogShowing(Activity activity, int text) {
        Screens.idle(50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("dialog showing: " + activity.getString(text), dialog instanceof MaterialStyledDialog && dialog.isShowing()
                && Screens.withText(dialog.getWindow().getDecorView(), activity.getString(text)) != null);
        return (MaterialStyledDialog) dialog;
    }

    /** Taps the sheet item with this name in the action sheet on screen. */
    static void pick(Activity activity, int name) {
        Screens.idle(50);
        ListView list = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (activity.getString(name).equals(((SheetItem) list.getAdapter().getItem(i)).getShowName())) {
                list.performItemClick(null, i, i);
                Screens.idle(50);
                return;
            }
        }
        throw new AssertionError(activity.getString(name));
    }

    /** Ticks the dialog's confirmation box, if it has one, and accepts. */
    static void accept(Dialog dialog) {
        CheckBox confirm = dialog.findViewById(R.id.chbConfirm);
        if (confirm != null) confirm.setChecked(true);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle(50);
    }

    static void acceptLatest() {
        Screens.idle(50);
        accept(ShadowDialog.getLatestDialog());
    }

    /** Starts the service as the system does and lists it among the running ones, as ActivityManager reports them. */
    static <T extends Service> ServiceController<T> running(Class<T> service) {
        ServiceController<T> controller = Robolectric.buildService(service).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(RuntimeEnvironment.getApplication(), service);
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(new ArrayList<>(Collections.singletonList(info)));
        return controller;
    }

    /** The system stops the service: it is destroyed and no longer listed. */
    static void stopped(ServiceController<?> controller) {
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(new ArrayList<>());
        controller.destroy();
    }

    /** A finger put down on the map at one place, moved and lifted at another (a drag, or a tap when both are the same). */
    static void touch(View map, MapPos from, MapPos to) {
        ScreenPos a = ((MapView) map).mapToScreen(from), b = ((MapView) map).mapToScreen(to);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a.getX(), a.getY(), 0));
        if (from != to) {
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2, 0));
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, b.getX(), b.getY(), 0));
        }
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, b.getX(), b.getY(), 0));
        Screens.idle(400);
    }

    /** checkLicense refused: its dialog asks to check the licence. Closed again for the next step. */
    static void assertLicenceAsked(Activity activity) {
        dialogShowing(activity, R.string.lic_before_check_msg).dismiss();
    }

    /** The free edition's limit banner shows. Hidden again for the next step. */
    static void assertFreeLimitShown(Activity activity) {
        Screens.idle(50);
        assertTrue("free-limit banner", Alerter.isShowing()
                && Screens.withText(activity.getWindow().getDecorView(), activity.getString(R.string.lic_has_plan_free_limited)) != null);
        Alerter.hide();
    }
}
