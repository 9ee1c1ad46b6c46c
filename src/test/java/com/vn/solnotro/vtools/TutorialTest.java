/*
 * Checks two routes to tutorial content. The main menu's tutorial entry offers sheet items that
 * each fire an ACTION_VIEW intent carrying a link from the string resources. The import screen's
 * help icon starts Activity_Tutorial, whose back button finishes it. A local TileServer runs
 * around each test, and its address goes to Screens.routeTiles before the app starts.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import loopback.TileServer;

/** The menu's tutorial entry opens the video channel and the online documentation; Import's help opens the tutorial page. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    private final TileServer tiles = new TileServer();

    @Before
    public void setUp() throws Exception {
        Screens.routeTiles(tiles.start(0));
        Screens.started();
    }

    @After
    public void tearDown() {
        Screens.stopped();
        // System properties are shared by the whole JVM, so loopback.hosts is cleared here to keep
        // it out of later test classes.
        System.clearProperty("loopback.hosts");
        tiles.stop();
    }

    @Test
    public void tutorialMenuOpensTheVideosAndTheDocumentation() {
        Activity_Main main = Screens.open(Activity_Main.class).get();
        main.findViewById(R.id.slideViewRoot).findViewById(R.id.menuTutorial).performClick();
        // getNextStartedActivity takes the oldest queued intent, so each pick is checked straight
        // after it is made. The menu is clicked again before the second pick.
        Screens.sheetItem("1");
        Intent videos = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, videos.getAction());
        assertEquals(main.getString(R.string.link_tutorial), videos.getDataString());

        main.findViewById(R.id.slideViewRoot).findViewById(R.id.menuTutorial).performClick();
        Screens.sheetItem("2");
        Intent documentation = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, documentation.getAction());
        assertEquals(main.getString(R.string.link_documentation), documentation.getDataString());
    }

    @Test
    public void importHelpOpensTheTutorialPage() {
        Activity_Import importer = Screens.open(Activity_Import.class).get();
        importer.findViewById(R.id.imgHelp).performClick();
        Intent help = shadowOf(importer).getNextStartedActivity();
        assertEquals(Activity_Tutorial.class.getName(), help.getComponent().getClassName());

        Activity_Tutorial tutorial = Screens.open(Activity_Tutorial.class, help).get();
        tutorial.findViewById(R.id.imgBack).performClick();
        assertTrue(tutorial.isFinishing());
    }
}
