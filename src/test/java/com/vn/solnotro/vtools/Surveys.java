package com.vn.solnotro.vtools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.tapadoo.alerter.Alerter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test support for the capture jobs: GPS fixes, typing, and the two refusals (licence, free limit). */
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

    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The latest dialog is showing with this text; returns it. */
    static MaterialStyledDialog dialogShowing(Activity activity, int text) {
        Screens.idle(50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("dialog showing: " + activity.getString(text), dialog instanceof MaterialStyledDialog && dialog.isShowing()
                && shows(dialog.getWindow().getDecorView(), activity.getString(text)));
        return (MaterialStyledDialog) dialog;
    }

    /** checkLicense refused: its dialog asks to check the licence. Closed again for the next step. */
    static void assertLicenceAsked(Activity activity) {
        dialogShowing(activity, R.string.lic_before_check_msg).dismiss();
    }

    /** The free edition's limit banner shows. Hidden again for the next step. */
    static void assertFreeLimitShown(Activity activity) {
        Screens.idle(50);
        assertTrue("free-limit banner", Alerter.isShowing()
                && shows(activity.getWindow().getDecorView(), activity.getString(R.string.lic_has_plan_free_limited)));
        Alerter.hide();
    }
}
