/*
 * Writes parcels.tab with ShpTest's parcel writer and the MapInfo driver, then adds it through the
 * TAB tab with a projection chosen. The test checks the saved layer list and the group 7 refresh
 * flag. It opens the first row's style sheet and expects owner as the first field offered.
 * Importing group 7 must then draw both parcels.
 */
package com.vn.solnotro.vtools.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.carto.vectorelements.VectorElement;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Activity_Options;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Tab.TabVectorLayerCustom;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Screens;
import com.vn.solnotro.vtools.Utility.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TabTest {

    @Before
    public void setUp() {
        Screens.started();
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    @Test
    public void aMapInfoTableAddedInItsTabIsDrawnAndItsFieldsOfferedForStyling() throws Exception {
        File tab = ShpTest.parcels("MapInfo File", "parcels.tab");
        Tab page = FileLayers.tab(Activity_Options.TAB_INDEX_TAB);
        // The flag is cleared so the assertion after the pick proves that the add set it.
        AppPreferences.refreshImportLayer7 = false;
        FileLayers.pickProjection(page, page, tab);
        assertTrue(PreferencesManager.getString("KEY_TAB_ARRAY_LAYERS").contains("parcels.tab"));
        assertTrue(AppPreferences.refreshImportLayer7);

        RecyclerView rows = ((com.woxthebox.draglistview.DragListView) page.requireView().findViewById(R.id.lvTabLayers)).getRecyclerView();
        // Measuring and laying out the list binds row 0, so its menu icon can be clicked.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgMenu).performClick();
        Screens.idle(300);
        assertTrue(FileLayers.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), page.getString(R.string.layer_style)));
        Screens.idle(300);
        Spinner fields = ShadowDialog.getLatestDialog().findViewById(R.id.spnFieldLdlr);
        // owner is the only attribute the parcel writer adds, so it heads the spinner's list.
        assertEquals("owner", fields.getAdapter().getItem(0));

        MapViewCustom map = FileLayers.imported(task -> task.includeImportGroup7());
        List<VectorElement> drawn = FileLayers.elements(map, TabVectorLayerCustom.class);
        // Both triangles from the file must be drawn by TabVectorLayerCustom layers.
        assertEquals(2, drawn.size());
    }
}
