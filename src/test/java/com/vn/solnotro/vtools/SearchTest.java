/*
 * Checks the search sheet of Activity_Main in two ways. The first test saves two accented survey
 * points, shows the sheet directly, and expects an empty box to list both and a plain-letter query
 * to find one, whose tap closes the sheet and centres the map on it at zoom 20. The second test
 * routes the geocoder host to a loopback server through a system property and turns the address
 * switch on. It then expects no rows for an unknown name, and one row for a known one, whose tap
 * adds a single popup to the geocoder layer and centres the map at zoom 18.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.MapPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.ui.MapView;
import com.carto.vectorelements.BalloonPopup;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Models.GeoPoint;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderVectorLayerCustom;
import com.vn.solnotro.vtools.Utility.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import loopback.HereGeocoderServer;

/** The search sheet finds saved survey features by name, and places through the geocoder. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Set only by the geocoder test, so it stays null in the other one and the teardown checks for
     * that.
     */
    private HereGeocoderServer here;

    @After
    public void close() {
        Screens.stopped();
        if (here != null) here.close();
        // The routing is a process-wide property, so it is cleared to keep later tests in the same
        // process from sending that host to a closed server.
        System.clearProperty("loopback.hosts");
    }

    /**
     * Saves through ControlGeoPoint before the screen opens, so the points are already in the
     * store when the sheet lists them; the form is an empty JSON array and the altitude is zero.
     */
    private static void point(String name, double lat, double lng) {
        GeoPoint p = new GeoPoint();
        p.setPoint_name(name);
        p.setPoint_form("[]");
        p.setPoint_data(new LatLng(lat, lng, 0));
        new ControlGeoPoint().save(p);
    }

    /** The search sheet as the search button opens it once the licence check passes. */
    private static BottomSheetDialog searchSheet(Activity_Main main) {
        // Screens.field searches the class and its superclasses for the private field; the sheet
        // exists once setup has run, and show puts it on screen without going through the button.
        BottomSheetDialog sheet = Screens.field(main, "searchDialog");
        sheet.show();
        return sheet;
    }

    private static void search(Activity_Main main, String text) {
        AppCompatEditText box = Screens.field(main, "searchBox");
        box.setText(text);
        // The box gets the search key's editor action, as the keyboard would send it after typing.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void surveyFeatureFoundByNameWithoutItsAccents() {
        Screens.started();
        // The later query is typed without accents, so finding this point shows that the search
        // matches names whatever their diacritics.
        point("Giếng Đông", 21.02, 105.85);
        point("Mốc Tây", 10.77, 106.70);
        Activity_Main main = Screens.open(Activity_Main.class).get();
        BottomSheetDialog sheet = searchSheet(main);
        RecyclerView results = Screens.field(main, "geocoderRecycler");
        // Opening with an empty box lists the recent features.
        assertTrue(Screens.await(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 2));

        search(main, "gieng dong");
        // The row count alone is not enough: findViewHolderForAdapterPosition returns null until
        // the row is bound, so the wait also covers that.
        assertTrue(Screens.await(() -> results.getAdapter().getItemCount() == 1 && results.findViewHolderForAdapterPosition(0) != null));
        TextView name = results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtObjectName);
        assertTrue(name.getText().toString().contains("Giếng Đông"));
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Gives the main looper time for the sheet to close and the map to move before focus and
        // zoom are read.
        Screens.idle(2500);
        assertFalse(sheet.isShowing());
        MapView map = Screens.field(main, "mapView");
        // The focus position is in the map's base projection; toWgs84 turns it back into longitude
        // as X and latitude as Y, here 105.85 and 21.02 as the point was saved.
        MapPos centre = map.getOptions().getBaseProjection().toWgs84(map.getFocusPos());
        assertEquals(105.85, centre.getX(), 1e-6);
        assertEquals(21.02, centre.getY(), 1e-6);
        assertEquals(20f, map.getZoom(), 0.01);
    }

    @Test
    public void placeFoundThroughTheGeocoder() throws Exception {
        here = new HereGeocoderServer(0);
        // The host mapping is set before Screens.started and before the screen opens, so the app's
        // geocoder requests reach the loopback server.
        System.setProperty("loopback.hosts", "geocoder.api.here.com=" + here.base());
        Screens.started();
        Activity_Main main = Screens.open(Activity_Main.class).get();
        searchSheet(main);
        ((androidx.appcompat.widget.SwitchCompat) Screens.field(main, "addressSwitch")).setChecked(true);
        RecyclerView results = Screens.field(main, "geocoderRecycler");

        // A name the gazetteer lacks gives an empty list.
        search(main, "Atlantis");
        // An empty list still needs an adapter, so the wait checks that a reply has arrived and
        // not just the initial state.
        assertTrue(Screens.await(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 0));

        search(main, "da nang");
        assertTrue(Screens.await(() -> results.getAdapter().getItemCount() == 1 && results.findViewHolderForAdapterPosition(0) != null));
        assertEquals("Đà Nẵng", ((TextView) results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtObjectName)).getText().toString());
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        GeocoderVectorLayerCustom places = Screens.field(main, "geocoderLayer");
        LocalVectorDataSource popups = (LocalVectorDataSource) places.getDataSource();
        // The popup is added to the layer's LocalVectorDataSource after the tap rather than at
        // once, hence the wait for exactly one element.
        assertTrue(Screens.await(() -> popups.getAll().size() == 1));
        BalloonPopup popup = (BalloonPopup) popups.getAll().get(0);
        assertEquals("Đà Nẵng", popup.getDescription());
        MapView map = Screens.field(main, "mapView");
        MapPos centre = map.getOptions().getBaseProjection().toWgs84(map.getFocusPos());
        // These coordinates and the zoom of 18 come from the reply of the loopback server, not
        // from any saved point.
        assertEquals(108.2022, centre.getX(), 1e-6);
        assertEquals(16.0544, centre.getY(), 1e-6);
        assertEquals(18f, map.getZoom(), 0.01);
    }
}
