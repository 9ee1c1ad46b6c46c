/*
 * Tests the Options Basemap tab against the map Activity_Main builds. setUp starts a loopback
 * TileServer and routes tiles to it before the screens start. Each test picks a base in Options,
 * through a list row and its choice dialog or through the empty-base switch, and checks the stored
 * KEY_MAP_BASE_TYPE. Some tests then open the map and check the base it loaded. tearDown resets
 * the static mapBaseChanged flag, clears the loopback.hosts property and stops the server, so the
 * next test starts clean.
 */
package com.vn.solnotro.vtools.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.layers.Layer;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Activity_Main;
import com.vn.solnotro.vtools.Activity_Options;
import com.vn.solnotro.vtools.MainMapTest;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Screens;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import loopback.TileServer;

/** Options, tab Basemap: the base chosen there is the one the map loads. */
@RunWith(RobolectricTestRunner.class)
public class BasemapTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server.
     */
    private final TileServer tiles = new TileServer();

    @Before
    public void setUp() throws Exception {
        // The value start returns is given to Screens.routeTiles before the screens start, so tile
        // requests reach this server.
        Screens.routeTiles(tiles.start(0));
        Screens.started();
    }

    @After
    public void tearDown() {
        // mapBaseChanged is static and outlives the test, so it is reset here.
        AppPreferences.mapBaseChanged = false;
        Screens.stopped();
        System.clearProperty("loopback.hosts");
        tiles.stop();
    }

    /** Options opened as the slide menu's Settings entry does once the licence check has passed, on tab Basemap. */
    private static Activity_Options openBasemapTab() {
        // Opens Options directly on the Basemap tab by its index extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Options.class)
                .putExtra(Activity_Options.KEY_OPTIONS_INIT_TAB_INDEX, Activity_Options.TAB_INDEX_BASEMAP);
        return Screens.open(Activity_Options.class, intent).get();
    }

    private static MapViewCustom openMap() {
        Activity_Main main = Screens.open(Activity_Main.class).get();
        MapViewCustom map = Screens.field(main, "mapView");
        // The base layer is added asynchronously, so the wait holds until the map has at least one
        // layer.
        assertTrue(Screens.await(() -> map.getLayers().count() > 0));
        return map;
    }

    @Test
    public void chosenBingBaseIsTheOneTheMapLoads() {
        Activity_Options options = openBasemapTab();
        RecyclerView list = options.findViewById(R.id.lvBasemaps);
        // Row 4 is Bing, and choosing it stores base type 4.
        RecyclerView.ViewHolder bing = list.findViewHolderForAdapterPosition(4);
        assertNotNull(bing);
        bing.itemView.findViewById(R.id.rootView).performClick();
        // The choice dialog's ListView is found by walking its window's view tree, and its first
        // entry is clicked.
        ListView choices = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        assertEquals(4, PreferencesManager.getInt("KEY_MAP_BASE_TYPE", 0));
        assertTrue(AppPreferences.mapBaseChanged);

        MapViewCustom map = openMap();
        // The tile comes from the loopback server. It is 256 pixels high and is cached in
        // BingSatellite.db under dataDir.
        Bitmap tile = MainMapTest.baseTileAtFocus(map);
        assertNotNull("Bing quadkey tile from the tile server", tile);
        assertEquals(256, tile.getHeight());
        assertTrue(new File(GeoUtility.dataDir, "BingSatellite.db").length() > 0);
    }

    // The empty-base switch keeps a base layer but hides it
    @Test
    public void emptyBaseHidesTheBasemap() {
        Activity_Options options = openBasemapTab();
        ((SwitchCompat) options.findViewById(R.id.swtSetBaseEmpty)).setChecked(true);
        // Turning the switch on stores base type 8.
        assertEquals(8, PreferencesManager.getInt("KEY_MAP_BASE_TYPE", 0));

        MapViewCustom map = openMap();
        // Layer 0 is the base, which is kept but made invisible.
        Layer base = map.getLayers().get(0);
        assertFalse(base.isVisible());
    }

    // Choosing a list base as default while the empty base is on ends the empty base
    @Test
    public void choosingAListBaseTurnsTheEmptyBaseOff() {
        Activity_Options options = openBasemapTab();
        SwitchCompat empty = options.findViewById(R.id.swtSetBaseEmpty);
        empty.setChecked(true);
        RecyclerView list = options.findViewById(R.id.lvBasemaps);
        // Row 4 may not be laid out yet. Scrolling, then measuring and laying out at 480 by 800,
        // makes findViewHolderForAdapterPosition return a holder for it.
        list.scrollToPosition(4);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder bing = list.findViewHolderForAdapterPosition(4);
        assertNotNull(bing);
        bing.itemView.findViewById(R.id.rootView).performClick();
        ListView choices = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        assertEquals(4, PreferencesManager.getInt("KEY_MAP_BASE_TYPE", 0));
        // Choosing a base from the list turns the empty-base switch off again.
        assertFalse("empty-base switch still on", empty.isChecked());
    }

    /**
     * A depth-first search that returns the first ListView under view, or null if there is none.
     */
    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
