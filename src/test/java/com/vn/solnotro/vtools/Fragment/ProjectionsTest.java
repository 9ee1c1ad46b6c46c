/*
 * Drives the projection tab. It opens the creator dialog, fills in a name, description and proj4
 * definition, accepts, and checks whether Projection.db was written. With a valid definition the
 * new entry is found by EPSG -10001. Its row is tapped once to make it the working projection and
 * once more to open its detail screen, which must show the name and USER:10001. With a definition
 * proj4 cannot read, the dialog stays open and no database appears.
 */
package com.vn.solnotro.vtools.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Activity_Options;
import com.vn.solnotro.vtools.Activity_Projection;
import com.vn.solnotro.vtools.Fragment.Dialog.ProjectionCreator;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Screens;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProjectionsTest {

    @Before
    public void setUp() {
        Screens.started();
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    /**
     * This proj4 string is a transverse Mercator definition with central meridian 105, scale
     * 0.9999 and false easting 500000.
     */
    private static final String HANOI = "+proj=tmerc +lat_0=0 +lon_0=105 +k=0.9999 +x_0=500000 +y_0=0 +ellps=WGS84 +units=m +no_defs";

    /**
     * Clicks the add button and finds the creator by the tag of its class's simple name. It fills
     * the three fields and accepts. The creator is returned so the caller can check whether it
     * closed.
     */
    private static ProjectionCreator created(Projections tab, String code) {
        tab.requireView().findViewById(R.id.fabAddProjection).performClick();
        Screens.idle(300);
        ProjectionCreator creator = (ProjectionCreator) tab.getParentFragmentManager().findFragmentByTag(ProjectionCreator.class.getSimpleName());
        ((EditText) creator.requireView().findViewById(R.id.txtProjName)).setText("Ha Noi TM");
        ((EditText) creator.requireView().findViewById(R.id.txtProjDesc)).setText("Local transverse Mercator");
        ((EditText) creator.requireView().findViewById(R.id.txtProjCode)).setText(code);
        creator.requireView().findViewById(R.id.btnAccept).performClick();
        Screens.idle(300);
        return creator;
    }

    @Test
    public void aCreatedProjectionIsListedAndBecomesTheWorkingOneAndShowsItsDetails() {
        Projections tab = FileLayers.tab(Activity_Options.TAB_INDEX_PROJECTION);
        // Waits until the built-in list holds more than 100 entries before creating, so the new
        // entry joins a fully loaded list.
        assertTrue(Screens.await(() -> Screens.<List<ProjItem>>field(tab, "projItemListAll").size() > 100));
        created(tab, HANOI);
        assertTrue(new File(GeoUtility.defaultDbDir, "Projection.db").exists());
        assertTrue(Screens.await(() -> Screens.<List<ProjItem>>field(tab, "projItemListAll").stream().anyMatch(p -> p.getEpsg() == -10001)));
        List<ProjItem> list = Screens.field(tab, "projItemListAll");
        // The await above proves the entry exists, so this scan stops before the end of the list.
        int row = 0;
        while (list.get(row).getEpsg() != -10001) row++;

        RecyclerView rows = tab.requireView().findViewById(R.id.indexFastScrollerRecycler);
        rows.scrollToPosition(row);
        // The list has no layout of its own here. Measuring it and laying it out at 480 by 800
        // binds the row's view holder, so findViewHolderForAdapterPosition does not return null.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        Screens.idle(300);
        // Choosing "set to default" must store the entry in the default-projection preference and
        // make GeoUtility report it as current.
        assertTrue(FileLayers.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), tab.getString(R.string.prj_set_to_default)));
        assertTrue(PreferencesManager.getString("KEY_PROJECTION_SET_DEFAULT").contains("Ha Noi TM"));
        assertEquals(-10001, new GeoUtility().getCurrentProjection().getEpsg());

        Screens.idle(300);
        // Layout runs again so the row is bound once more before the second click.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        Screens.idle(300);
        assertTrue(FileLayers.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), tab.getString(R.string.prj_more_detail)));
        // The detail screen is not started for real; the captured intent is used to open
        // Activity_Projection by hand.
        Intent detail = shadowOf(tab.requireActivity()).getNextStartedActivity();
        assertEquals(Activity_Projection.class.getName(), detail.getComponent().getClassName());
        Activity_Projection screen = Screens.open(Activity_Projection.class, detail).get();
        assertEquals("Ha Noi TM", ((android.widget.TextView) screen.findViewById(R.id.txtName)).getText().toString());
        assertEquals("USER:10001", ((android.widget.TextView) screen.findViewById(R.id.txtEpsg)).getText().toString());
    }

    @Test
    public void aDefinitionProj4CannotReadIsNotSaved() {
        Projections tab = FileLayers.tab(Activity_Options.TAB_INDEX_PROJECTION);
        ProjectionCreator creator = created(tab, "+proj=nonsense +units=m");
        // The creator is still added, which means the dialog stayed open. No database file means
        // nothing was saved.
        assertTrue(creator.isAdded());
        assertFalse(new File(GeoUtility.defaultDbDir, "Projection.db").exists());
    }
}
