/*
 * Runs the offline screen against a local tile server. The OSM standard basemap is picked, the
 * view is centred on one fixed point at zoom 18, and the area is downloaded into OsmStandard.db
 * under GeoUtility.dataDir. The server is then stopped, and Main, with the same base type stored
 * in preferences, must still load tiles for that point from its first layer. A second test fills
 * the same file and checks that it is deleted only after the confirm box is ticked.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.carto.core.MapPos;
import com.carto.datasources.PersistentCacheTileDataSource;
import com.carto.datasources.TileDataSource;
import com.carto.layers.TileLayer;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import loopback.TileServer;

/** The OSM standard tiles of the map's area are downloaded into the offline cache, which then serves Main's basemap. */
@RunWith(RobolectricTestRunner.class)
public class Activity_OfflineTest {
    /**
     * Used three ways: as the basemap spinner position, as the KEY_MAP_BASE_TYPE value and as the
     * index passed to getSourceByIndex, so all three must agree on the OSM standard entry.
     */
    private static final int OSM_STANDARD = 6;
    private final TileServer tiles = new TileServer();

    @Before
    public void setUp() throws Exception {
        Screens.routeTiles(tiles.start(0));
        Screens.started();
    }

    @After
    public void tearDown() {
        // Static flag raised by a cache deletion; it is reset here so the next test starts from
        // false.
        AppPreferences.mapBaseChanged = false;
        Screens.stopped();
        // Clears loopback.hosts so it does not leak into later tests run in the same JVM.
        System.clearProperty("loopback.hosts");
        tiles.stop();
    }

    /**
     * Returns the screen and hands back, through place[0], the fixed point projected into the
     * map's base projection, which callers need in order to ask a data source for the tile at that
     * spot.
     */
    private Activity_Offline openOfflineOnOsm(MapPos[] place) {
        Activity_Offline offline = Screens.open(Activity_Offline.class).get();
        ((Spinner) offline.findViewById(R.id.spnSelectBasemap)).setSelection(OSM_STANDARD);
        Screens.idle(100);
        MapViewCustom map = Screens.field(offline, "mapView");
        place[0] = map.getProjectionBase().fromLatLong(21.0285, 105.8542);
        map.setFocusPos(place[0], 0);
        map.setZoom(18, 0);
        return offline;
    }

    @Test
    public void downloadedAreaServesTheBasemapOffline() {
        MapPos[] place = new MapPos[1];
        Activity_Offline offline = openOfflineOnOsm(place);
        // The lite edition refuses imgBmoDownload with the free-limit banner: begin at the download it hands on to.
        Screens.call(offline, "startDownload");
        // Waits for the completion toast. A failed count of zero then shows every tile arrived,
        // and the total tile text is kept only to label the later assertions.
        assertTrue("download complete", Screens.await(() -> offline.getString(R.string.bmo_toast_complete_download).equals(ShadowToast.getTextOfLatestToast())));
        String total = ((TextView) offline.findViewById(R.id.txtTileTotalLoading)).getText().toString();
        assertEquals(offline.getString(R.string.bmo_tile_failed_count, 0), ((TextView) offline.findViewById(R.id.txtTileFailedCount)).getText().toString());
        assertTrue(new File(GeoUtility.dataDir, "OsmStandard.db").length() > 0);

        // Offline now: the tile server is gone; the user's base is OSM standard.
        tiles.stop();
        PreferencesManager.putInt("KEY_MAP_BASE_TYPE", OSM_STANDARD);
        // With the server stopped, anything Main's base layer returns for this point must come
        // from the downloaded file.
        MapViewCustom map = Screens.field(Screens.open(Activity_Main.class).get(), "mapView");
        assertTrue(Screens.await(() -> map.getLayers().count() > 0));
        // Layer 0 is taken as the basemap tile layer, and its data source is asked directly, so no
        // rendering is needed.
        TileDataSource base = ((TileLayer) map.getLayers().get(0)).getDataSource();
        // Zooms 1, 12 and 19 run from the lowest level to one above the view's zoom of 18; each
        // must decode to a 256-pixel-wide tile.
        for (int zoom : new int[]{1, 12, 19}) {
            byte[] data = base.loadTile(base.getTile(place[0], zoom));
            assertNotNull(total + ", zoom " + zoom + " from the cache", data);
            Bitmap tile = BitmapFactory.decodeByteArray(data, 0, data.length);
            assertEquals(256, tile.getWidth());
        }
    }

    @Test
    public void theCacheIsDeletedOnlyOnceConfirmed() {
        MapPos[] place = new MapPos[1];
        Activity_Offline offline = openOfflineOnOsm(place);
        // Fetching one zoom-10 tile through the persistent cache source writes it into
        // OsmStandard.db, so the file exists before deletion is tried.
        PersistentCacheTileDataSource source = (PersistentCacheTileDataSource) Screens.call(offline, "getSourceByIndex", OSM_STANDARD);
        assertNotNull(source.loadTile(source.getTile(place[0], 10)));
        File cache = new File(GeoUtility.dataDir, "OsmStandard.db");
        assertTrue(cache.exists());

        offline.findViewById(R.id.itemDeleteCache).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog stays open after this press, which lets the same button be pressed again once
        // the box is ticked.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("kept without the tick", cache.exists());
        ((CheckBox) confirm.findViewById(R.id.chbConfirm)).setChecked(true);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(cache.exists());
        assertTrue(AppPreferences.mapBaseChanged);
    }
}
