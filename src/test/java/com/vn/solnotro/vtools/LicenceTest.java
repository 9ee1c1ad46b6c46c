package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.vn.solnotro.vtools.Utility.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import loopback.LicenceServer;

/** A licence-gated action asks for the licence; the (replaced) licence server refuses the device; nothing passes. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private LicenceServer server;
    private Activity_Main main;

    @Before
    public void setUp() throws Exception {
        Screens.started();
        server = new LicenceServer(18081);
        main = Screens.open(Activity_Main.class).get();
    }

    @After
    public void tearDown() {
        server.stop();
        Screens.stopped();
    }

    @Test
    public void theServerRefusesTheDeviceAndTheRefusalIsShown() {
        // A licence-gated menu entry: the licence dialog instead of the screen.
        main.findViewById(R.id.menuEarth).performClick();
        Dialog gate = ShadowDialog.getLatestDialog();
        assertNotNull(Screens.withText(gate.getWindow().getDecorView(), main.getString(R.string.lic_before_check_msg)));

        // The device is a phone whose identity is its IMEI, which the app reads below Android 10
        // (from 10 on it reads the wlan0 address, which this machine lacks).
        ShadowTelephonyManager phone = shadowOf(main.getSystemService(TelephonyManager.class));
        phone.setPhoneCount(1);
        phone.setImei(0, "356938035643809");
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            ((androidx.appcompat.app.AlertDialog) gate).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(Screens.await(() -> main.getString(R.string.lic_device_is_blocked).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(DeviceInfo.rooted);
    }

    @Test
    public void theKeyDialogNeedsTheDeviceCodeTheServerNeverGave() {
        // The key dialog (behind the edition: lite hides menuActive and the Activate button).
        Screens.call(main, "showLicenseKeyDialog");
        assertEquals(main.getString(R.string.lic_sid_not_exist_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(DeviceInfo.rooted);
    }
}
