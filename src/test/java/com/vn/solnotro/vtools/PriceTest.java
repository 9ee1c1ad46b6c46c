/*
 * Opens the price screen under Robolectric, taps its three buttons in turn and checks the intent
 * each one starts: two view intents carrying the store pages of the pro and the standard package,
 * then an explicit intent for Activity_About.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The price screen opens the store pages of the pro and the standard package, and the support screen. */
@RunWith(RobolectricTestRunner.class)
public class PriceTest {

    @Before
    public void setUp() {
        // Grants the permissions and opens the store before the screen is built, as the app has
        // them once the splash has handed over.
        Screens.started();
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    @Test
    public void priceButtonsOpenTheStorePagesAndSupport() {
        Activity_Price price = Screens.open(Activity_Price.class).get();

        price.findViewById(R.id.btnDownloadFullVersion).performClick();
        // getNextStartedActivity takes the started intents off a queue oldest first, so reading it
        // right after each click ties each intent to its button.
        Intent pro = shadowOf(price).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pro.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.vn.solnotro.vtools.pro", pro.getDataString());

        price.findViewById(R.id.btnDownloadVnVersion).performClick();
        Intent standard = shadowOf(price).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, standard.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.vn.solnotro.vtools", standard.getDataString());

        price.findViewById(R.id.btnSupportInfo).performClick();
        assertEquals(Activity_About.class.getName(), shadowOf(price).getNextStartedActivity().getComponent().getClassName());
    }
}
