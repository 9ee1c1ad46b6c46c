package com.vn.solnotro.vtools.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.carto.core.MapPos;
import com.carto.core.MapTile;
import com.carto.layers.Layer;
import com.carto.layers.RasterTileEventListener;
import com.carto.layers.TileLayer;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Activity_Main;
import com.vn.solnotro.vtools.Activity_Options;
import com.vn.solnotro.vtools.Activity_OptionsTest;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Tms.TmsAdapter;
import com.vn.solnotro.vtools.Layer.Tms.TmsItem;
import com.vn.solnotro.vtools.Layer.Tms.TmsTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Wms.WmsAdapter;
import com.vn.solnotro.vtools.Layer.Wms.WmsItem;
import com.vn.solnotro.vtools.Layer.Wms.WmsTileLayerCustom;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Screens;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.task.MapLayersLoadTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import loopback.TileServer;
import loopback.WmsServer;

@RunWith(RobolectricTestRunner.class)
public class WmsTmsTest {
    private WmsServer server;

    @Before
    public void setUp() throws Exception {
        Screens.started();
        server = new WmsServer(0).layer("parcels", 105.8, 21.0, 105.9, 21.1);
    }

    @After
    public void tearDown() {
        server.close();
        Screens.stopped();
    }

    /** Runs the map-layer load as Main does and puts its tile overlays on the map, as Main does once the licence passes. */
    static MapViewCustom overlaid() {
        Activity_Main main = Screens.open(Activity_Main.class).get();
        MapViewCustom mapView = Screens.field(main, "mapView");
        RasterTileEventListener rasterListener = Screens.field(main, "rasterListener");
        boolean[] done = {false};
        new MapLayersLoadTask(mapView.getMapManager(), new MapLayersLoadTask.MapLayersListener() {
            @Override
            public void onLoadStarted() {
            }

            @Override
            public void onLayersLoaded(TileLayer base, ArrayList<TileLayer> tms, ArrayList<TileLayer> wms, ArrayList<TileLayer> mbtiles) {
                mapView.initTmsLayer(tms);
                mapView.initWmsLayer(wms, rasterListener);
                done[0] = true;
            }
        }).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        assertTrue(Screens.await(() -> done[0]));
        return mapView;
    }

    @Test
    public void aWmsLayerPickedFromTheServersCapabilitiesIsDrawnFromItsServer() throws Exception {
        Wms tab = FileLayers.tab(Activity_Options.TAB_INDEX_WMS);
        tab.requireView().findViewById(R.id.fabAddLayer).performClick();
        Screens.idle(300);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.txtBaseUrl)).setText(server.url());
        sheet.findViewById(R.id.imgPickLayerName).performClick();
        assertTrue(Screens.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.spnLayerNames) != null));
        Dialog names = ShadowDialog.getLatestDialog();
        assertEquals("parcels", ((Spinner) names.findViewById(R.id.spnLayerNames)).getSelectedItem());
        ((androidx.appcompat.app.AlertDialog) names).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Screens.idle(300);
        EditText layerName = sheet.findViewById(R.id.txtLayerName);
        assertEquals("parcels", layerName.getText().toString());

        // The lite edition refuses the save; past that gate the sheet's values go to the list.
        sheet.findViewById(R.id.imgTitleSave).performClick();
        Screens.idle(300);
        assertTrue(Activity_OptionsTest.shows(tab.requireActivity().getWindow().getDecorView(),
                tab.getString(R.string.lic_has_plan_free_limited_geojson_kml_gpx)));
        assertFalse(PreferencesManager.getString("KEY_WMS_ARRAY_LAYERS", "").contains("parcels"));
        AppPreferences.wmsChanged = false;
        WmsAdapter adapter = Screens.field(tab, "wmsAdapter");
        assertTrue(adapter.addWmsItem(new WmsItem(server.url(), layerName.getText().toString(), "", 1f, 1, 18)));
        assertTrue(AppPreferences.wmsChanged);

        MapViewCustom map = overlaid();
        TileLayer layer = null;
        for (Layer l : map.getLayers().getAll()) if (l instanceof WmsTileLayerCustom) layer = (TileLayer) l;
        assertNotNull(layer);
        MapTile tile = layer.getDataSource().getTile(layer.getDataSource().getProjection().fromWgs84(new MapPos(105.85, 21.05)), 12);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(layer.getDataSource().loadTile(tile)));
        assertEquals(256, image.getWidth());
        assertEquals(0xFFE84393, image.getRGB(128, 128));
    }

    @Test
    public void aTmsTemplateAddedInItsTabIsDrawnFromItsServer() throws Exception {
        TileServer tiles = new TileServer();
        String template = "http://127.0.0.1:" + tiles.start(0) + "/tms/{zoom}/{x}/{y}.png";
        try {
            Tms tab = FileLayers.tab(Activity_Options.TAB_INDEX_TMS);
            tab.requireView().findViewById(R.id.fabAddLayer).performClick();
            Screens.idle(300);
            Dialog sheet = ShadowDialog.getLatestDialog();
            ((EditText) sheet.findViewById(R.id.txtTileUrl)).setText(template);
            ((EditText) sheet.findViewById(R.id.txtLayerName)).setText("terrain");
            sheet.findViewById(R.id.imgTitleSave).performClick();
            Screens.idle(300);
            assertFalse(PreferencesManager.getString("KEY_TMS_ARRAY_LAYERS", "").contains("terrain"));
            AppPreferences.tmsLayerChanged = false;
            TmsAdapter adapter = Screens.field(tab, "tmsAdapter");
            assertTrue(adapter.addTmsItem(new TmsItem(template, "terrain", "", 1f, 1, 18)));
            assertTrue(AppPreferences.tmsLayerChanged);

            TileLayer layer = null;
            for (Layer l : overlaid().getLayers().getAll()) if (l instanceof TmsTileLayerCustom) layer = (TileLayer) l;
            assertNotNull(layer);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(layer.getDataSource().loadTile(new MapTile(3263, 1801, 12))));
            assertEquals(256, image.getWidth());
        } finally {
            tiles.stop();
        }
    }
}
