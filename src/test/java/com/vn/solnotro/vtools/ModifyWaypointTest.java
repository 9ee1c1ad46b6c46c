/*
 * Stores a waypoint row, walks it from Activity_Attribute into Activity_Modify, edits its name and
 * property rows there, and then checks both the stored row and the map layer. Activity_Main is
 * opened and stopped before any editing, so that resuming it at the end makes it show the edit.
 * Its waypointLayer is read with Screens.field by field name and polled until it holds the single
 * waypoint. addProperty drives the add-property dialog and returns it, so the test can check and
 * dismiss an entry that was refused.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.vn.solnotro.vtools.Database.Controllers.ControlGeoWaypoint;
import com.vn.solnotro.vtools.Database.Models.GeoWaypoint;
import com.vn.solnotro.vtools.Layer.Waypoint.WaypointVectorLayerCustom;
import com.vn.solnotro.vtools.Utility.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

/** A waypoint's name and properties edited in Activity_Modify, saved to its row and redrawn. */
@RunWith(RobolectricTestRunner.class)
public class ModifyWaypointTest {

    @Before
    public void setUp() {
        Screens.started();
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    @Test
    public void nameAndPropertiesAreEditedAndSaved() throws Exception {
        // The waypoint starts with a single property, Note, so the edit screen opens with two
        // rows: the name and Note.
        GeoWaypoint gate = new GeoWaypoint();
        gate.setCreated_time(new Date());
        gate.setWaypoint_name("Gate");
        gate.setWaypoint_data(new LatLng(10.77, 106.70, 3));
        // Properties are stored as a JSON array of objects; the saved attribute is parsed back the
        // same way further down.
        gate.setWaypointAttributeArray(new JSONArray().put(new JSONObject().put("Note", "by the road")));
        gate.setVisible(true);
        ControlGeoWaypoint waypoints = new ControlGeoWaypoint();
        waypoints.save(gate);
        // Main is stopped here so that its later restart and resume happen after the save.
        ActivityController<Activity_Main> main = Screens.open(Activity_Main.class);
        main.pause().stop();

        // The attribute screen's edit button hands a waypoint (type 2) to Activity_Modify.
        Intent attributes = new Intent(RuntimeEnvironment.getApplication(), Activity_Attribute.class)
                .putExtra(Activity_Attribute.KEY_OBJECT_GID, gate.getGid()).putExtra(Activity_Attribute.KEY_OBJECT_TYPE, 2L);
        Activity_Attribute attribute = Screens.open(Activity_Attribute.class, attributes).get();
        attribute.findViewById(R.id.imgEditAttributeInfo).performClick();
        // Activity_Modify is opened with the very intent that the edit button started, so it gets
        // the same gid and type.
        Activity_Modify modify = Screens.open(Activity_Modify.class, shadowOf(attribute).getNextStartedActivity()).get();

        ViewGroup rows = modify.findViewById(R.id.viewModifyLayout);
        // Row 0 holds the name and row 1 holds the Note property.
        assertEquals(2, rows.getChildCount());
        // The name is required: a blank one is refused.
        Surveys.type(rows.getChildAt(0), "");
        // With the name blank, submit leaves the screen open; a valid name is typed straight
        // afterwards.
        modify.findViewById(R.id.imgSubmit).performClick();
        assertFalse(modify.isFinishing());
        Surveys.type(rows.getChildAt(0), "North gate");

        // A key already in use is refused and the dialog stays; a new one is tidied to "SoilType".
        Dialog dialog = addProperty(modify, "note", "again");
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        addProperty(modify, "soil type", "clay");
        // An empty value is still added as a row, giving 4 rows: name, Note, SoilType and empty.
        addProperty(modify, "empty", "");
        assertEquals(4, rows.getChildCount());

        // Empty properties are cleared, then the waypoint is saved.
        modify.findViewById(R.id.imgClear).performClick();
        // Clearing removes only the row whose value is empty, leaving 3.
        Surveys.acceptLatest();
        assertEquals(3, rows.getChildCount());
        modify.findViewById(R.id.imgSubmit).performClick();
        assertTrue(modify.isFinishing());

        GeoWaypoint saved = new ControlGeoWaypoint().getById(gate.getGid());
        assertEquals("North gate", saved.getWaypoint_name());
        // Every key sits in the array's first object; a count of 2 means the empty property was
        // not stored.
        JSONObject properties = new JSONArray(saved.getWaypoint_attribute()).getJSONObject(0);
        assertEquals(2, properties.length());
        assertEquals("by the road", properties.getString("Note"));
        assertEquals("clay", properties.getString("SoilType"));

        // The map reloads its waypoint layer with the new name.
        main.restart().resume();
        WaypointVectorLayerCustom layer = Screens.field(main.get(), "waypointLayer");
        // The layer is polled until it holds exactly one waypoint, and only then is its popup
        // title read.
        assertTrue(Screens.await(() -> layer.getWaypointDataSource().getAll().size() == 1));
        // The new name is read from the popup title stored in the element's metadata under
        // KEY_POPUP_METADATA.
        assertEquals("North gate", layer.getWaypointDataSource().getAll().get(0).getMetaDataElement("KEY_POPUP_METADATA")
                .getObjectElement("KEY_PROPERTIES_POPUP_TITLE").getString());
    }

    /**
     * Clicks fabAddProperties, fills the key and value into the latest dialog and accepts it. The
     * dialog is returned so the caller can tell whether the entry was refused.
     */
    private static Dialog addProperty(Activity_Modify modify, String key, String value) {
        modify.findViewById(R.id.fabAddProperties).performClick();
        Screens.idle(50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtInputContent)).setText(key);
        ((EditText) dialog.findViewById(R.id.txtInputDescription)).setText(value);
        Surveys.accept(dialog);
        return dialog;
    }
}
