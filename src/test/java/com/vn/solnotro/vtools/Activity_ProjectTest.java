/*
 * Drives Activity_Project in Robolectric and checks each step three ways: the project list file
 * package.json under GeoUtility.projectDbDir, the item count of the lvProjects list, and the
 * ObjectBox store that Activity_Splash opens. Each test taps a row and then an item of that row's
 * action sheet. In these tests "1" opens a project, "2" edits it and "3" deletes it. The tests
 * then poll the list file until it holds the expected number of entries. Position 0 is the default
 * project, which is never written to the file, so the list always shows one row more than the file
 * has entries.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.shawnlin.preferencesmanager.PreferencesManager;
import com.tapadoo.alerter.Alerter;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoWaypoint;
import com.vn.solnotro.vtools.Database.Models.GeoWaypoint;
import com.vn.solnotro.vtools.Database.ObjectBoxCustom;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Projects created, edited, opened (each with its own ObjectBox store) and deleted in Activity_Project. */
@RunWith(RobolectricTestRunner.class)
public class Activity_ProjectTest {
    /**
     * Path of the project list file that text() and saved() read; it is built in setUp, after
     * Screens.started() has run.
     */
    private File list;

    @Before
    public void setUp() {
        Screens.started();
        list = new File(GeoUtility.projectDbDir, "package.json");
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    @Test
    public void projectsAreCreatedEditedAndDeleted() throws Exception {
        Activity_Project screen = screen();
        create(screen, "Survey A", "North plot");
        JSONArray saved = saved(1);
        JSONObject project = saved.getJSONObject(0);
        assertEquals("Survey A", project.getString("PROJECT_NAME"));
        // The id is kept so the test can check that an edit keeps it, and so it can name the
        // project's own folder.
        long id = project.getLong("PROJECT_ID");
        // Two rows: the default project at position 0 and the one just created, while the file
        // holds only the created one.
        assertEquals(2, rows(screen).getAdapter().getItemCount());

        // Edit the name and description in the detail sheet.
        row(screen, 1, "2");
        Dialog detail = ShadowDialog.getLatestDialog();
        ((EditText) detail.findViewById(R.id.txtProjectName)).setText("Survey B");
        ((EditText) detail.findViewById(R.id.txtProjectDescription)).setText("South plot");
        detail.findViewById(R.id.imgTitleSave).performClick();
        // The edit is checked by polling the file's text, so the test does not depend on when the
        // file is written.
        Screens.await(() -> text().contains("Survey B"));
        project = saved(1).getJSONObject(0);
        assertEquals("Survey B", project.getString("PROJECT_NAME"));
        assertTrue(project.toString().contains("South plot"));
        // The id must survive the edit; the folder named after it is what the delete step removes.
        assertEquals(id, project.getLong("PROJECT_ID"));

        // Delete: the confirmation needs its box ticked; the project's folder goes with it.
        File workspace = new File(GeoUtility.projectDbDir, String.valueOf(id));
        // The test creates the folder itself so that its removal can be checked afterwards.
        workspace.mkdirs();
        row(screen, 1, "3");
        // Confirming without ticking the box must delete nothing, so the file still holds exactly
        // one project.
        Screens.alertButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, saved(1).length());
        Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CheckBox.class).setChecked(true);
        Screens.alertButton(DialogInterface.BUTTON_POSITIVE);
        Screens.await(() -> !text().contains("Survey B"));
        assertEquals(0, saved(0).length());
        // Deleting a project also removes its folder projectDbDir/<id>.
        assertFalse(workspace.exists());
        // Only the default project's row is left.
        assertEquals(1, rows(screen).getAdapter().getItemCount());
    }

    @Test
    public void eachOpenedProjectHasItsOwnStore() throws Exception {
        // This waypoint is saved before any project is opened, so it lands in the default store;
        // the end of the test reads it back from there.
        new ControlGeoWaypoint().save(waypoint("in default"));
        Activity_Project screen = screen();
        create(screen, "Survey A", "");
        JSONObject project = saved(1).getJSONObject(0);
        long id = project.getLong("PROJECT_ID");

        // Lite opens only the default project: a user project shows the free-edition limit.
        row(screen, 1, "1");
        assertTrue(Alerter.isShowing());
        assertNotNull(Screens.withText(screen.getWindow().getDecorView(), screen.getString(R.string.lic_has_plan_free_limited)));
        // The free-edition limit neither starts another activity nor closes the list screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());

        // Behind that check, opening stores the project as current and restarts at the splash, which
        // opens the project's store under Projects/<id> (the map screen closed the old one).
        Screens.stopped();
        PreferencesManager.putString("KEY_PROJECT_CURRENT", project.toString());
        splash(new Intent(screen, Activity_Splash.class));
        // The project's store lives in projectDbDir/<id>/data.mdb.
        assertTrue(new File(GeoUtility.projectDbDir, id + File.separator + "data.mdb").exists());
        // The new store starts empty, so the default project's waypoint is not visible in it.
        assertEquals(0, new ControlGeoWaypoint().countAllRecords());
        // This waypoint belongs only to the project's store; the default store must not show it
        // later.
        new ControlGeoWaypoint().save(waypoint("in project"));

        // The default project opens from the list in lite: its store still holds its own waypoint.
        screen = screen();
        row(screen, 0, "1");
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity_Splash.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // Opening the default project stores PROJECT_ID -1 as current. If the key were missing,
        // the "{}" default has no PROJECT_ID and getLong would throw, failing the test.
        assertEquals(-1, new JSONObject(PreferencesManager.getString("KEY_PROJECT_CURRENT", "{}")).getLong("PROJECT_ID"));
        Screens.stopped();
        splash(next);
        // One row, and it is the first waypoint, so the two stores stayed apart.
        assertEquals(1, new ControlGeoWaypoint().countAllRecords());
        assertEquals("in default", new ControlGeoWaypoint().geoWaypointAllList().get(0).getWaypoint_name());
    }

    @Test
    public void deleteAllWhileSearchingLeavesOnlyTheDefault() throws Exception {
        Activity_Project screen = screen();
        create(screen, "Survey A", "North plot");
        create(screen, "Forest B", "South plot");
        // Waits until both projects are in the file before searching.
        saved(2);
        screen.findViewById(R.id.fabSearchProject).performClick();
        ((EditText) screen.findViewById(R.id.txtSearchBox)).setText("Forest");
        Screens.idle(100);
        // Filtering for "Forest" leaves a single row.
        assertEquals(1, rows(screen).getAdapter().getItemCount());

        screen.findViewById(R.id.imgOptions).performClick();
        // Item "0" of the options sheet is the delete-all action; the checkbox must be ticked
        // before confirming, as with a single delete.
        Screens.sheetItem("0");
        Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CheckBox.class).setChecked(true);
        Screens.alertButton(DialogInterface.BUTTON_POSITIVE);
        Screens.idle(100);
        screen.findViewById(R.id.imgSearchClose).performClick();
        Screens.idle(100);
        // Although the search showed only one project, both are gone: after the search closes,
        // only the default row is left and the file is empty.
        assertEquals("rows after closing the search", 1, rows(screen).getAdapter().getItemCount());
        assertNotNull(Screens.withText(rows(screen), screen.getString(R.string.project_default)));
        assertEquals(0, saved(0).length());
    }

    /**
     * Opens the screen and waits until the list has an adapter, since rows(...).getAdapter() is
     * null before then.
     */
    private Activity_Project screen() {
        Activity_Project screen = Screens.open(Activity_Project.class).get();
        Screens.await(() -> rows(screen).getAdapter() != null);
        return screen;
    }

    /**
     * The idle after each tap lets the sheet show before it is filled and lets the save run before
     * the next step; tests pass "" for no description.
     */
    private static void create(Activity_Project screen, String name, String description) {
        screen.findViewById(R.id.fabCreateProject).performClick();
        Screens.idle(100);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.txtProjectName)).setText(name);
        ((EditText) sheet.findViewById(R.id.txtProjectDescription)).setText(description);
        sheet.findViewById(R.id.imgTitleSave).performClick();
        Screens.idle(100);
    }

    /** Taps the row at the position and the item of its action sheet. */
    private static void row(Activity_Project screen, int position, String item) {
        // Idling first lets the RecyclerView lay out; findViewHolderForAdapterPosition returns
        // null for a row that is not laid out, and the click would then throw.
        RecyclerView rows = rows(screen);
        Screens.idle(100);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        Screens.sheetItem(item);
    }

    private static RecyclerView rows(Activity_Project screen) {
        return screen.findViewById(R.id.lvProjects);
    }

    /** Runs the splash as far as the store it opens. */
    private static void splash(Intent intent) {
        Screens.open(Activity_Splash.class, intent);
        assertTrue(Screens.await(() -> ObjectBoxCustom.get() != null));
    }

    /**
     * A missing or unreadable file reads as "", which new JSONArray rejects, so saved() treats it
     * as not yet written.
     */
    private String text() {
        try {
            return new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /**
     * Polls until the file parses to an array of the expected length, then parses and asserts
     * again. If the wait gives up, the failure therefore reports the actual length instead of
     * passing silently.
     */
    private JSONArray saved(int expected) throws Exception {
        Screens.await(() -> {
            try {
                return new JSONArray(text()).length() == expected;
            } catch (org.json.JSONException e) {
                return false;
            }
        });
        JSONArray array = new JSONArray(text());
        assertEquals(expected, array.length());
        return array;
    }

    /**
     * Builds an unsaved waypoint at a fixed place (lat 21.0, lng 105.8, alt 0) with the current
     * time.
     */
    private static GeoWaypoint waypoint(String name) {
        GeoWaypoint w = new GeoWaypoint();
        w.setWaypoint_name(name);
        w.setWaypoint_data(new LatLng(21.0, 105.8, 0));
        w.setCreated_time(new java.util.Date());
        return w;
    }
}
