/*
 * Tests the map screen's go-to-coordinate dialog on Activity_Offline. opened presses the locate
 * button, picks sheet item "2" and returns the CoordinateConvert fragment's view. One test enters
 * VN-2000 UTM 48N X/Y made from a known latitude and longitude, then a WGS 84 position in degrees,
 * minutes and seconds. It expects the map focus at each position and the geocoder marker showing.
 * The other test leaves Y empty and expects the error text, the dialog still open and no marker.
 */
package com.vn.solnotro.vtools.Fragment.Dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.carto.core.MapPos;
import com.vn.solnotro.vtools.Activity_Offline;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderVectorLayerCustom;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Screens;
import com.vn.solnotro.vtools.Layer.MapViewCustom;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Go to a typed coordinate. The map screen's locate button offers "coordinate", the
 * CoordinateConvert dialog takes projected X/Y or latitude/longitude in degrees, minutes and seconds,
 * and the map moves there and marks it.
 */
@RunWith(RobolectricTestRunner.class)
public class CoordinateConvertTest {

    private Activity_Offline screen;

    @Before
    public void setUp() {
        Screens.started();
        screen = Screens.open(Activity_Offline.class).get();
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    @Test
    public void typedVn2000PositionMovesTheMapThere() {
        View dialog = opened();
        Screens.chooseProjection(dialog.findViewById(R.id.lpvInput), "VN-2000 / UTM Zone 48N");
        // X and Y are projected from 21.0285, 105.8542, so the focus is expected back at those
        // degrees within 1e-6.
        double[] xy = CoordinateTransformTest.vn2000Utm48(21.0285, 105.8542);
        ((EditText) dialog.findViewById(R.id.txtFindX)).setText(String.valueOf(xy[0]));
        ((EditText) dialog.findViewById(R.id.txtFindY)).setText(String.valueOf(xy[1]));
        dialog.findViewById(R.id.btnAccept).performClick();
        // Gives the map time to move to the position before the focus is read.
        Screens.idle(2500);

        MapViewCustom map = Screens.field(screen, "mapView");
        MapPos focus = map.getProjectionBase().toWgs84(map.getFocusPos());
        assertEquals(21.0285, focus.getY(), 1e-6);
        assertEquals(105.8542, focus.getX(), 1e-6);
        // Going to a coordinate also zooms in to at least level 12.
        assertTrue(map.getZoom() >= 12f);
        assertTrue(((GeocoderVectorLayerCustom) Screens.field(screen, "geocoderLayer")).isShowing());

        // Then latitude and longitude in degrees, minutes and seconds.
        dialog = opened();
        Screens.chooseProjection(dialog.findViewById(R.id.lpvInput), "WGS 84");
        // Switches the input to separate degree, minute and second fields.
        dialog.findViewById(R.id.radDMS).performClick();
        String[] dms = {"10", "46", "30", "106", "41", "45"};
        int[] fields = {R.id.txtLatD, R.id.txtLatM, R.id.txtLatS, R.id.txtLngD, R.id.txtLngM, R.id.txtLngS};
        for (int i = 0; i < 6; i++) ((EditText) dialog.findViewById(fields[i])).setText(dms[i]);
        dialog.findViewById(R.id.btnAccept).performClick();
        Screens.idle(2500);
        focus = map.getProjectionBase().toWgs84(map.getFocusPos());
        // 10° 46' 30" is 10 + 46/60 + 30/3600 = 10.775, and the longitude works out the same way
        // to 106.6958.
        assertEquals(10.775, focus.getY(), 1e-6);
        assertEquals(106 + 41 / 60.0 + 45 / 3600.0, focus.getX(), 1e-6);
    }

    @Test
    public void emptyYKeepsTheDialogOpenWithTheError() {
        View dialog = opened();
        // Decimal entry is chosen, and only X is filled, leaving Y empty.
        dialog.findViewById(R.id.radDEC).performClick();
        ((EditText) dialog.findViewById(R.id.txtFindX)).setText("21.0285");
        dialog.findViewById(R.id.btnAccept).performClick();
        Screens.idle(500);

        assertEquals(View.VISIBLE, dialog.findViewById(R.id.txtErrorMsg).getVisibility());
        // The dialog is found by the tag its class's simple name gives, and it must still be
        // showing.
        assertTrue(((CoordinateConvert) screen.getSupportFragmentManager().findFragmentByTag(CoordinateConvert.class.getSimpleName())).getDialog().isShowing());
        assertFalse(((GeocoderVectorLayerCustom) Screens.field(screen, "geocoderLayer")).isShowing());
    }

    private View opened() {
        screen.findViewById(R.id.imgBmoLocate).performClick();
        // Item "2" of the locate sheet opens the coordinate entry.
        Screens.sheetItem("2");
        Screens.idle(300);
        // The dialog fragment is found by its class's simple name used as the tag.
        return screen.getSupportFragmentManager().findFragmentByTag(CoordinateConvert.class.getSimpleName()).getView();
    }
}
