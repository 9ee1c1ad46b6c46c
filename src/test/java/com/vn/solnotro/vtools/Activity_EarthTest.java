package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Satellite.SatelliteImage;
import com.vn.solnotro.vtools.Layer.Satellite.SatelliteImageAdapter;
import com.vn.solnotro.vtools.Layer.Satellite.SatelliteTileLayerCustom;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

import loopback.EarthServer;

/** Satellite scenes found for the map's area on the (replaced) Earth server; the chosen one reaches Main's map. */
@RunWith(RobolectricTestRunner.class)
public class Activity_EarthTest {
    private EarthServer server;

    @Before
    public void setUp() {
        Screens.started();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        Screens.stopped();
    }

    private Activity_Earth openEarthAt(float zoom) throws Exception {
        // Main's menuEarth is behind checkLicense(): begin at the screen it opens.
        Activity_Earth earth = Screens.open(Activity_Earth.class).get();
        server = new EarthServer(18082, Screens.field(earth, "ENCRYPT_PASSWORD"));
        MapViewCustom map = Screens.field(earth, "mapView");
        map.setFocusPos(map.getProjectionBase().fromLatLong(21.03, 105.85), 0);
        map.setZoom(zoom, 0);
        return earth;
    }

    @Test
    public void scenesFoundAndTheChosenOneReachesTheMap() throws Exception {
        ActivityController<Activity_Main> main = Screens.open(Activity_Main.class);
        Activity_Earth earth = openEarthAt(13);
        earth.findViewById(R.id.itemSelectBound).performClick();

        // The lite edition refuses the query button with the free-limit banner...
        earth.findViewById(R.id.imgSatQuery).performClick();
        assertNotNull(Screens.withText(earth.getWindow().getDecorView(), earth.getString(R.string.lic_has_plan_free_limited)));
        // ...so begin at the query it hands on to.
        Screens.call(earth, "queryImages");
        SatelliteImageAdapter adapter = Screens.field(earth, "imageAdapter");
        assertTrue("scenes listed", Screens.await(() -> adapter.getItemCount() > 0));
        // Sentinel-2 passes every 5 days: 6 or 7 in the default 30 days, all within any cloud cover.
        assertTrue(adapter.getItemCount() >= 6 && adapter.getItemCount() <= 7);
        assertEquals(String.valueOf(adapter.getItemCount()), ((TextView) earth.findViewById(R.id.badgerSatelliteSceneCount)).getText().toString());
        for (SatelliteImage image : adapter.getSatelliteImageArrayList()) {
            assertFalse(LocalDate.parse(image.getImage_date()).isBefore(LocalDate.now().minusDays(30)));
        }
        SatelliteImage first = adapter.getSatelliteImageArrayList().get(0);

        earth.findViewById(R.id.imgDone).performClick();
        assertTrue(earth.isFinishing());

        // Back in Main (its change banner is behind the licence): the layer manager's satellite
        // entry lists the scenes, the first slot takes one.
        main.pause().resume();
        ((Dialog) Screens.field(main.get(), "pointSheet2")).findViewById(R.id.managerSatellite).performClick();
        Screens.idle(500);
        RecyclerView list = Screens.field(main.get(), "satelliteRecycler");
        assertEquals(adapter.getItemCount(), list.getAdapter().getItemCount());
        laidOut(list).getChildAt(0).performClick();
        Dialog slots = ShadowDialog.getLatestDialog();
        View item = Screens.withText(laidOut(slots.getWindow().getDecorView()), main.get().getString(R.string.earth_set_scene_first));
        while (!(item.getParent() instanceof ListView)) item = (View) item.getParent();
        ListView items = (ListView) item.getParent();
        items.performItemClick(item, items.indexOfChild(item), 0);

        SatelliteTileLayerCustom layer = Screens.field(main.get(), "satelliteLayer");
        assertEquals(first.getImage_tile(), layer.getTileUrl());
        assertTrue(layer.isVisible());
        assertTrue(((MapViewCustom) Screens.field(main.get(), "mapView")).getLayers().getAll().contains(layer));
    }

    // Dialog windows get no layout pass here: lay the view out on a phone-sized screen.
    private static <T extends View> T laidOut(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view;
    }

    @Test
    public void aTooLargeAreaIsRefusedBeforeAsking() throws Exception {
        Activity_Earth earth = openEarthAt(11);
        Screens.call(earth, "queryImages");
        assertEquals(earth.getString(R.string.bmo_area_too_large), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((SatelliteImageAdapter) Screens.field(earth, "imageAdapter")).getItemCount());
    }
}
