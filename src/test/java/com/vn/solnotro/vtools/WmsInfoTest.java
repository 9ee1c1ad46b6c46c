/*
 * Exercises WMS feature info from a map tap. A local WmsServer serves one layer, "parcels", over a
 * small box, and the app's WMS list preference points at it. A MapLayersLoadTask builds the tile
 * layer, which goes onto Main's map, and feature info is switched on in the WMS sheet. Two taps
 * then check that a tap outside the box shows nothing and a tap inside shows one popup element
 * naming the layer.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.appcompat.widget.SwitchCompat;

import com.carto.core.MapPos;
import com.carto.core.ScreenPos;
import com.carto.layers.TileLayer;
import com.carto.ui.MapView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.tapadoo.alerter.Alerter;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Wms.WmsInfoLayerCustom;
import com.vn.solnotro.vtools.Layer.Wms.WmsItem;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.task.MapLayersLoadTask;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import loopback.WmsServer;

/** A tap on a WMS layer asks its server for the feature info of that pixel and shows it. */
@RunWith(RobolectricTestRunner.class)
public class WmsInfoTest {
    /**
     * Kept as a field so close can shut the server even when the test fails midway. It stays null
     * if the failure comes before it is created.
     */
    private WmsServer wms;

    @After
    public void close() {
        Screens.stopped();
        Alerter.hide();
        if (wms != null) wms.close();
    }

    @Test
    public void tapOnTheLayerShowsTheParcelUnderIt() throws Exception {
        // The box is 0.001 degrees square, about 104 m east to west and 111 m north to south at
        // latitude 21.
        wms = new WmsServer(0).layer("parcels", 105.8000, 21.0000, 105.8010, 21.0010);
        Screens.started();
        // The list is stored before Main opens, and the load task below builds its layers from it.
        PreferencesManager.putString(AppPreferences.WMS_ARRAY_LAYERS_KEY,
                new JSONArray().put(new WmsItem(wms.url(), "parcels", "", 1f, 1, 20).toJSON()).toString());
        Activity_Main main = Screens.open(Activity_Main.class).get();
        MapViewCustom map = Screens.field(main, "mapView");

        // The WMS reload Main runs once its licence gate passes: the layers built from the list go on the map.
        AppPreferences.wmsChanged = true;
        // The load task runs here directly, with wmsChanged set, and only its WMS layers are
        // collected.
        List<TileLayer> built = new ArrayList<>();
        new MapLayersLoadTask(map.getMapManager(), new MapLayersLoadTask.MapLayersListener() {
            @Override public void onLoadStarted() { }
            @Override public void onLayersLoaded(TileLayer base, ArrayList<TileLayer> tms, ArrayList<TileLayer> wmsLayers, ArrayList<TileLayer> mbtiles) {
                built.addAll(wmsLayers);
            }
        }).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        assertTrue(Screens.await(() -> built.size() == 1));
        Screens.settled();
        // The map gets a copy of the built list.
        map.initWmsLayer(new ArrayList<>(built), Screens.field(main, "rasterListener"));

        // The user turns on feature info in the WMS sheet.
        BottomSheetDialog manager = Screens.field(main, "pointSheet2");
        manager.show();
        manager.findViewById(R.id.managerWms).performClick();
        BottomSheetDialog sheet = Screens.field(main, "wmsSheet");
        ((SwitchCompat) sheet.findViewById(R.id.swtAllowGetInfoWms)).setChecked(true);
        sheet.dismiss();

        WmsInfoLayerCustom info = Screens.field(main, "wmsInfoLayer");
        // Centring on the box's middle at zoom 16 with duration 0 applies both at once, so the
        // taps below convert to screen points against the final view.
        map.setFocusPos(map.getOptions().getBaseProjection().fromWgs84(new MapPos(105.8005, 21.0005)), 0);
        map.setZoom(16, 0);

        // A tap beside the parcel: the server finds nothing there, and nothing is shown.
        tap(map, map.getOptions().getBaseProjection().fromWgs84(new MapPos(105.8030, 21.0025)));
        // The first tap lies 0.002 degrees east and 0.0015 north of the box. No popup will come,
        // so the test idles 1500 ms before checking that none did.
        Screens.idle(1500);
        assertFalse(info.isShowing());

        // This point is inside the box, 0.0002 degrees north of its centre.
        tap(map, map.getOptions().getBaseProjection().fromWgs84(new MapPos(105.8005, 21.0008)));
        assertTrue(Screens.await(info::isShowing));
        assertEquals(1, ((com.carto.datasources.LocalVectorDataSource) info.getDataSource()).getAll().size());
        assertTrue(((com.carto.datasources.LocalVectorDataSource) info.getDataSource()).getAll().get(0)
                .getMetaDataElement("KEY_POPUP_METADATA").toString().contains("parcels"));
    }

    /**
     * A down and an up at the same screen point 50 ms apart form a tap well short of a long press.
     */
    private static void tap(MapView map, MapPos pos) {
        ScreenPos at = map.mapToScreen(pos);
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.getX(), at.getY(), 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.getX(), at.getY(), 0));
    }
}
