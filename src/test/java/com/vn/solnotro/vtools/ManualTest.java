/*
 * Drives Activity_Manual in Robolectric by clicking its views the way a user would. Coordinates
 * can arrive three ways: from the batch CoordinateInput dialog, from the single-point
 * CoordinateConvert dialog, or from a sticky LatLngsBus event posted while the screen is stopped.
 * Each test reads the coordinate count from the lvCoordinate adapter. Pressing imgDone and
 * accepting the prompt then either hands the list on to Activity_Input, where a name is typed and
 * the row is saved, or leaves the screen open with an error toast. Screens.started and
 * Screens.stopped bracket every test, and shown, list and manualIntent are the shared lookups.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Models.GeoForm;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;
import com.vn.solnotro.vtools.Database.ObjectBoxCustom;
import com.vn.solnotro.vtools.Fragment.Dialog.CoordinateConvert;
import com.vn.solnotro.vtools.Fragment.Dialog.CoordinateInput;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Message.LatLngsBus;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A polyline or polygon from typed or imported coordinates in Activity_Manual. */
@RunWith(RobolectricTestRunner.class)
public class ManualTest {

    /**
     * Forms are seeded before every test; the third test then removes every GeoForm itself to
     * reach the path where no form exists.
     */
    @Before
    public void setUp() {
        Screens.started();
        Screens.formsSeeded();
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    @Test
    public void typedCoordinatesBecomeASavedPolyline() {
        // Behind startManualPolyline's licence check and free limit.
        Activity_Manual manual = Screens.open(Activity_Manual.class, manualIntent(Activity_Manual.GEOTYPE_POLYLINE)).get();

        // A batch of two coordinates, "lat;lng;alt" records joined by "@".
        manual.findViewById(R.id.fabInputCoordinate).performClick();
        // The menu that fabInputCoordinate opens has a manual-input entry, and picking it is what
        // shows the CoordinateInput dialog checked on the next line.
        Surveys.pick(manual, R.string.fnd_coodinate_menu_manual_input);
        Dialog batch = shown(manual, CoordinateInput.class);
        // Two complete records, each carrying an altitude, so accepting the batch puts two items
        // in the list; the convert dialog below adds the third.
        Surveys.type(batch.findViewById(R.id.txtListCoordinate), "21.02;105.82;5@21.03;105.83;6");
        batch.findViewById(R.id.btnAccept).performClick();
        Screens.idle(100);

        // And one more, converted from decimal degrees.
        manual.findViewById(R.id.fabAddCoordinate).performClick();
        Dialog single = shown(manual, CoordinateConvert.class);
        // radDEC switches the dialog to decimal degrees, so 21.04 in txtFindX is taken as the
        // latitude that the last assertion reads back from the third point.
        single.findViewById(R.id.radDEC).performClick();
        Surveys.type(single.findViewById(R.id.txtFindX), "21.04");
        Surveys.type(single.findViewById(R.id.txtFindY), "105.84");
        single.findViewById(R.id.btnAccept).performClick();
        Screens.idle(100);
        // Two batch records plus one converted point give 3 adapter items, in the order they were
        // entered.
        assertEquals(3, list(manual).getAdapter().getItemCount());

        manual.findViewById(R.id.imgDone).performClick();
        // imgDone only asks first; accepting that prompt is what finishes the screen and starts
        // Activity_Input.
        Surveys.acceptLatest();
        assertTrue(manual.isFinishing());
        assertEquals(Activity_Input.class.getName(), shadowOf(manual).getNextStartedActivity().getComponent().getClassName());
        ActivityController<Activity_Input> input = Screens.open(Activity_Input.class);
        Surveys.type(input.get().findViewById(R.id.txtGeoName), "Fence");
        input.get().findViewById(R.id.imgDone).performClick();

        // Exactly one polyline row must exist, and its points keep entry order: the two batch
        // records first, then the converted point.
        List<GeoPolyline> saved = new ControlGeoPolyline().geoPolylineAllList();
        assertEquals(1, saved.size());
        ArrayList<LatLng> line = saved.get(0).toListLatLngs();
        assertEquals(3, line.size());
        // Degrees are compared within 1e-7 to allow for floating error after storage; the second
        // record's altitude of 6 is checked at 1e-9.
        assertEquals(21.02, line.get(0).getLat(), 1e-7);
        assertEquals(105.83, line.get(1).getLng(), 1e-7);
        assertEquals(6, line.get(1).getAlt(), 1e-9);
        assertEquals(21.04, line.get(2).getLat(), 1e-7);
    }

    @Test
    public void importedCoordinatesReplaceTheListAndAPolygonNeedsThree() {
        ActivityController<Activity_Manual> controller = Screens.open(Activity_Manual.class, manualIntent(Activity_Manual.GEOTYPE_POLYGON));
        Activity_Manual manual = controller.get();

        // A batch with a broken record is refused whole.
        manual.findViewById(R.id.fabInputCoordinate).performClick();
        Surveys.pick(manual, R.string.fnd_coodinate_menu_manual_input);
        Dialog batch = shown(manual, CoordinateInput.class);
        // The second record, 21.03, has no longitude, so the whole batch is refused: the error
        // text becomes visible and not even the valid first record is added.
        Surveys.type(batch.findViewById(R.id.txtListCoordinate), "21.02;105.82@21.03");
        batch.findViewById(R.id.btnAccept).performClick();
        Screens.idle(100);
        assertEquals(View.VISIBLE, batch.findViewById(R.id.txtErrorMsg).getVisibility());
        assertEquals(0, list(manual).getAdapter().getItemCount());
        // A refused batch leaves its dialog open, so it is dismissed here before the menu is used
        // again.
        batch.dismiss();

        // The file import goes to Activity_Import, which hands back plain coordinates.
        manual.findViewById(R.id.fabInputCoordinate).performClick();
        Surveys.pick(manual, R.string.fnd_coodinate_menu_file_input);
        // The file entry does not read a file here; it starts Activity_Import with
        // KEY_MANUAL_INPUT set to true.
        Intent importing = shadowOf(manual).getNextStartedActivity();
        assertEquals(Activity_Import.class.getName(), importing.getComponent().getClassName());
        assertTrue(importing.getBooleanExtra("KEY_MANUAL_INPUT", false));
        // Stopping before the sticky post and restarting afterwards stands in for returning from
        // Activity_Import. The count after resume shows that the activity picks up the LatLngsBus
        // on coming back and fills the list with its two points.
        controller.pause().stop();
        EventBus.getDefault().postSticky(new LatLngsBus(Arrays.asList(new LatLng(21.0, 105.8), new LatLng(21.001, 105.8))));
        controller.restart().resume();
        assertEquals(2, list(manual).getAdapter().getItemCount());

        // Two vertices are too few for a polygon, so the polygon error toast shows, the screen
        // stays open and no GeoPolygon row is written.
        manual.findViewById(R.id.imgDone).performClick();
        Surveys.acceptLatest();
        assertEquals(manual.getString(R.string.manual_init_error_polygon), ShadowToast.getTextOfLatestToast());
        assertFalse(manual.isFinishing());
        assertEquals(0, new ControlGeoPolygon().countAllRecords());
    }

    @Test
    public void savingAPolygonWithoutItsFormKeepsTheCoordinates() {
        // With every GeoForm removed, the polygon has no form to be saved under.
        ObjectBoxCustom.get().boxFor(GeoForm.class).removeAll();
        Activity_Manual manual = Screens.open(Activity_Manual.class, manualIntent(Activity_Manual.GEOTYPE_POLYGON)).get();
        manual.findViewById(R.id.fabInputCoordinate).performClick();
        Surveys.pick(manual, R.string.fnd_coodinate_menu_manual_input);
        Dialog batch = shown(manual, CoordinateInput.class);
        // Three valid records, the most the polygon minimum asks for, so the form check is the
        // only one left to fail.
        Surveys.type(batch.findViewById(R.id.txtListCoordinate), "21.02;105.82;5@21.03;105.83;6@21.04;105.82;7");
        batch.findViewById(R.id.btnAccept).performClick();
        Screens.idle(100);
        assertEquals(3, list(manual).getAdapter().getItemCount());

        // Done is tried twice. After both tries the list still holds 3 items, so a failed save
        // never appends a closing vertex to it.
        for (int i = 0; i < 2; i++) {
            manual.findViewById(R.id.imgDone).performClick();
            Surveys.acceptLatest();
            assertEquals(manual.getString(R.string.manual_init_error_form), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(manual.isFinishing());
        assertEquals("the ring is closed on a copy, not in the list", 3, list(manual).getAdapter().getItemCount());
    }

    /**
     * Waits, then looks up the dialog fragment whose tag is the simple name of its class. Fails
     * with that name if the fragment or its dialog is missing or not showing.
     */
    private static Dialog shown(Activity_Manual manual, Class<? extends DialogFragment> type) {
        Screens.idle(200);
        DialogFragment fragment = (DialogFragment) manual.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
        assertTrue(type.getSimpleName(), fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing());
        return fragment.getDialog();
    }

    private static RecyclerView list(Activity_Manual manual) {
        return manual.findViewById(R.id.lvCoordinate);
    }

    /**
     * Every Activity_Manual intent carries the geometry type under REQUEST_KEY_GEOSURVEY_TYPE;
     * GEOTYPE_POLYLINE or GEOTYPE_POLYGON picks the save path and the error message that the tests
     * expect.
     */
    private static Intent manualIntent(String type) {
        return new Intent(RuntimeEnvironment.getApplication(), Activity_Manual.class)
                .putExtra(Activity_Manual.REQUEST_KEY_GEOSURVEY_TYPE, type);
    }
}
