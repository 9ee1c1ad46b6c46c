/*
 * Checks the About screen under Robolectric. The first test registers an activity in the shadow
 * package manager that accepts mailto SENDTO intents. It then opens the screen, checks the version
 * text and the views the lite edition hides, clicks each contact button, inspects the intent
 * started, and presses back. The second test registers no such activity and expects the email
 * button to start nothing. Each test runs between Screens.started and Screens.stopped.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** About shows the version and the contacts this (lite) edition offers, and hands each to its app. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Before
    public void setUp() {
        Screens.started();
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheContactApps() {
        // The shadow package manager lets the test declare an activity that exists only inside the
        // Robolectric sandbox.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        packages.addActivityIfNotPresent(mail);
        // The filter matches ACTION_SENDTO with a mailto: URI in the default category, so an email
        // intent resolves to the activity above.
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        packages.addIntentFilterForActivity(mail, mailto);

        Activity_About about = Screens.open(Activity_About.class).get();
        assertEquals("Version 4.0.6", ((TextView) about.findViewById(R.id.txtAppVersion)).getText().toString());
        // Lite edition: no support call and no free-plan note.
        for (int id : new int[]{R.id.txtCall, R.id.btnCall, R.id.txtAboutFreePlan}) {
            assertEquals(View.GONE, about.findViewById(id).getVisibility());
        }

        about.findViewById(R.id.btnEmail).performClick();
        // The email button wraps its SENDTO intent in a chooser, so the real intent is taken from
        // the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The data URI carries only the scheme, while the recipient and subject travel as extras.
        assertEquals("mailto:", email.getDataString());
        assertArrayEquals(new String[]{"support@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("vTools support", email.getStringExtra(Intent.EXTRA_SUBJECT));

        about.findViewById(R.id.btnMessenger).performClick();
        // getNextStartedActivity removes the intent it returns, so each click's intent is read in
        // turn and not the previous one.
        assertEquals("https://www.messenger.com/t/ExamplePage", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.btnFacebook).performClick();
        Intent facebook = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals("https://www.facebook.com/ExamplePage", facebook.getDataString());

        about.findViewById(R.id.imgBack).performClick();
        // The back image finishes the activity rather than starting another screen.
        assertTrue(about.isFinishing());
    }

    @Test
    public void withoutAMailAppTheEmailButtonOpensNothing() {
        Activity_About about = Screens.open(Activity_About.class).get();
        about.findViewById(R.id.btnEmail).performClick();
        // With no activity able to take a mailto intent, nothing is started at all, not even the
        // chooser.
        assertNull(shadowOf(about).getNextStartedActivity());
    }
}
