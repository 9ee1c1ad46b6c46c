package com.vn.solnotro.vtools.Fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.carto.core.MapTile;
import com.carto.layers.Layer;
import com.carto.layers.TileLayer;
import com.carto.vectortiles.MBVectorTileDecoder;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Activity_Main;
import com.vn.solnotro.vtools.Activity_Options;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.carto.layers.RasterTileLayer;
import com.carto.layers.VectorTileLayer;
import com.vn.solnotro.vtools.Layer.Mbtiles.MbtilesDataSourceCustom;
import com.vn.solnotro.vtools.Screens;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.task.MapLayersLoadTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MbtilesTest {
    private static final byte[] TILE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
    /** The one tile the files hold, inside their bounds. */
    public static final MapTile AT = new MapTile(3252, 1802, 12);

    @Before
    public void setUp() {
        Screens.started();
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    /** An MBTiles file with its metadata and one tile at AT (stored with its TMS row). */
    public static File mbtiles(String name, String format, String style, byte[] data) throws Exception {
        File file = new File(FileLayers.write(name, "").getPath());
        file.delete();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
            String[][] meta = {{"name", "Hanoi"}, {"format", format}, {"bounds", "105.8,21.0,105.9,21.1"}, {"minzoom", "12"}, {"maxzoom", "12"},
                    {"json", "{\"vector_layers\":[{\"id\":\"parcels\",\"fields\":{\"owner\":\"String\"}}],"
                    + "\"tilestats\":{\"layers\":[{\"layer\":\"parcels\",\"geometry\":\"Polygon\"}]}}"}, {"style", style}};
            for (String[] m : meta) if (m[1] != null) db.execSQL("INSERT INTO metadata VALUES (?, ?)", new Object[]{m[0], m[1]});
            ContentValues tile = new ContentValues();
            tile.put("zoom_level", AT.getZoom());
            tile.put("tile_column", AT.getX());
            tile.put("tile_row", (1 << AT.getZoom()) - 1 - AT.getY());
            tile.put("tile_data", data);
            db.insert("tiles", null, tile);
        }
        return file;
    }

    /** The MBTiles layers the map-layer load builds, put on Main's map as Main does once the licence passes. */
    static MapViewCustom overlaid() {
        Activity_Main main = Screens.open(Activity_Main.class).get();
        MapViewCustom mapView = Screens.field(main, "mapView");
        boolean[] done = {false};
        new MapLayersLoadTask(mapView.getMapManager(), new MapLayersLoadTask.MapLayersListener() {
            @Override
            public void onLoadStarted() {
            }

            @Override
            public void onLayersLoaded(TileLayer base, ArrayList<TileLayer> tms, ArrayList<TileLayer> wms, ArrayList<TileLayer> mbtiles) {
                mapView.initMbtilesLayer(mbtiles, Screens.field(main, "editListener"));
                done[0] = true;
            }
        }).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        assertTrue(Screens.await(() -> done[0]));
        return mapView;
    }

    static <T> T layer(MapViewCustom map, Class<T> type) {
        for (Layer l : map.getLayers().getAll()) {
            if (type.isInstance(l) && ((TileLayer) l).getDataSource() instanceof MbtilesDataSourceCustom) return type.cast(l);
        }
        return null;
    }

    public static void added(File file) {
        Mbtiles tab = FileLayers.tab(Activity_Options.TAB_INDEX_MBTILES);
        AppPreferences.flagN = false;
        FileLayers.picked(tab, file);
        assertTrue(Screens.await(() -> PreferencesManager.getString("KEY_MBTILES_ARRAY_LAYERS", "").contains(file.getName())));
        assertTrue(AppPreferences.flagN);
    }

    @Test
    public void aRasterMbtilesFileAddedInItsTabIsDrawnFromItsTiles() throws Exception {
        File file = mbtiles("hanoi.mbtiles", "png", null, TILE);
        added(file);
        RasterTileLayer layer = layer(overlaid(), RasterTileLayer.class);
        assertNotNull(layer);
        assertArrayEquals(TILE, layer.getDataSource().loadTile(AT));
    }

    @Test
    public void aVectorMbtilesFileWithAnEncryptedStyleIsDrawnWithThatStyle() throws Exception {
        String style = "#parcels { polygon-fill: #00ff00; }";
        Constructor<?> crypter = Class.forName("com.vn.solnotro.vtools.Layer.Mbtiles.MbtilesCrypter").getDeclaredConstructor();
        crypter.setAccessible(true);
        String cipher = (String) Screens.call(crypter.newInstance(), "encryptPlainTextWithRandomIV", style);
        added(mbtiles("parcels.mbtiles", "pbf", cipher, TILE));
        VectorTileLayer layer = layer(overlaid(), VectorTileLayer.class);
        assertNotNull(layer);
        assertEquals(style, ((MBVectorTileDecoder) layer.getTileDecoder()).getStyleSet().getCartoCSS());
    }
}
