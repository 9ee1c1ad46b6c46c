/*
 * Tests the log screens end to end: crash and exception reports are written first, then the list,
 * the single-report viewer and the clear-all action are driven through the UI, and the tests check
 * both the screens and the files left in GeoUtility.importDir. Each test starts from
 * Screens.started() and ends with Screens.stopped(). The first test runs in a fixed order. Each
 * report is listed, opened, shared and deleted before the next tab is checked. Later assertions
 * rely on the files removed by earlier steps.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.balsikandar.crashreporter.CrashReporter;
import com.google.android.material.tabs.TabLayout;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The logs screen lists the crash and exception reports of vTools/Logs; one report can be read, shared and deleted; all can be cleared. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    @Before
    public void setUp() {
        Screens.started();
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    /**
     * Gets one tab's list by reaching through the pager adapter's pages array. The index matches
     * the tab position, with 0 for crashes and 1 for exceptions. The page's root view is cast to
     * ListView, so a page whose view is not yet created would return null here.
     */
    private static ListView page(Activity_Logs logs, int index) {
        Fragment[] pages = Screens.field(Screens.field(logs, "mainPagerAdapter"), "pages");
        return (ListView) pages[index].getView();
    }

    /**
     * Confirms whichever dialog is showing by clicking the view whose text is ACCEPT. It then
     * idles 100 ms so the delete or clear work can run before the caller asserts.
     */
    private static void accept(android.app.Activity screen) {
        Screens.withText(screen.getWindow().getDecorView(), "ACCEPT").performClick();
        Screens.idle(100);
    }

    @Test
    public void crashAndExceptionLogsAreListedReadSharedDeletedAndCleared() throws Exception {
        // An uncaught exception on a worker thread makes a crash report. join() waits until the
        // thread, and its uncaught-exception handling, has finished, so the report exists before
        // the files are counted.
        Thread survey = new Thread(() -> {
            throw new IllegalStateException("survey crashed");
        });
        survey.start();
        survey.join();
        CrashReporter.logException(new java.io.FileNotFoundException("roads.shp"));
        // One crash report plus one logged exception gives exactly two files in the folder.
        assertEquals(2, new File(GeoUtility.importDir).listFiles().length);

        ActivityController<Activity_Logs> controller = Screens.open(Activity_Logs.class);
        Activity_Logs logs = controller.get();
        TabLayout tabs = logs.findViewById(R.id.logsTab);
        assertEquals("Crashes", tabs.getTabAt(0).getText().toString());
        assertEquals("Exceptions", tabs.getTabAt(1).getText().toString());
        assertEquals(1, page(logs, 0).getCount());
        assertTrue(((String) page(logs, 0).getItemAtPosition(0)).endsWith("_crash.txt"));
        page(logs, 0).performItemClick(null, 0, 0);
        // Clicking a crash row starts the viewer. The intent's LogMessage extra carries the
        // report's absolute path, which the rest of the test reuses as the file to check.
        Intent open = shadowOf(logs).getNextStartedActivity();
        File report = new File(open.getStringExtra("LogMessage"));
        Activity_Crash crash = Screens.open(Activity_Crash.class, open).get();
        assertTrue(((TextView) crash.findViewById(R.id.logMessage)).getText().toString().contains("IllegalStateException: survey crashed"));

        crash.findViewById(R.id.imgShareLog).performClick();
        // The share button starts a chooser. The actual ACTION_SEND intent is wrapped inside it as
        // EXTRA_INTENT, so it is unwrapped here.
        Intent send = shadowOf(crash).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(((TextView) crash.findViewById(R.id.appInfo)).getText().toString(), send.getStringExtra(Intent.EXTRA_TEXT));
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI is queried like any content URI. Its display name and size must match the
        // report file, so a receiver gets that file and not a copy with another name or length.
        try (Cursor file = crash.getContentResolver().query(shared, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("the receiving app gets the report", report.getName(), file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(report.length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }

        crash.findViewById(R.id.imgDeleteLog).performClick();
        accept(crash);
        assertFalse(report.exists());
        assertTrue(crash.isFinishing());
        // The list only shows the deletion after the logs screen is paused and resumed, so the row
        // count is read after that cycle.
        controller.pause().resume();
        assertEquals("the deleted report is gone from the list", 0, page(logs, 0).getCount());

        tabs.getTabAt(1).select();
        // Selecting a tab switches pages asynchronously, so the test idles before reading the
        // exceptions page.
        Screens.idle(500);
        assertEquals(1, page(logs, 1).getCount());
        assertTrue(((String) page(logs, 1).getItemAtPosition(0)).endsWith("_exception.txt"));
        logs.findViewById(R.id.imgClearLogs).performClick();
        accept(logs);
        // Clearing runs in the background. The test polls until the exceptions page is empty, then
        // expects no files left in the folder.
        assertTrue(Screens.await(() -> page(logs, 1).getCount() == 0));
        assertEquals(0, new File(GeoUtility.importDir).listFiles().length);
    }

    @Test
    public void aReportDeletedElsewhereShowsNothingAndCannotBeDeletedAgain() {
        // This path is never written, so the viewer opens a report that does not exist. It shows
        // empty text, and the accepted delete leaves the screen open instead of finishing it.
        File gone = new File(GeoUtility.importDir, "2020-01-01_00-00-00-000_crash.txt");
        Activity_Crash crash = Screens.open(Activity_Crash.class, new Intent().putExtra("LogMessage", gone.getAbsolutePath())).get();
        assertEquals("", ((TextView) crash.findViewById(R.id.logMessage)).getText().toString());
        crash.findViewById(R.id.imgDeleteLog).performClick();
        accept(crash);
        assertFalse(crash.isFinishing());
    }
}
