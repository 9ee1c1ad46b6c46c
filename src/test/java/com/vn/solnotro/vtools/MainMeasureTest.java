/*
 * Tests area measuring on the main screen. Taps at known coordinates are turned into screen
 * touches, the perimeter and area shown in the panel are checked against an ellipsoid formula, and
 * the measured shape is saved as a polygon through Activity_Input. Other checks cover the limit of
 * one saved polygon, refusing to save two vertices, and redo after undo. started() arranges the
 * measure layer and the view that tap() needs, so each test calls it before tapping.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.ScreenPos;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.PolygonStyleBuilder;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Polygon;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Measure.MeasureVectorLayerCustom;
import com.vn.solnotro.vtools.Utility.Custom.TextInputView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Measuring an area on Main (measureCreateArea, behind the licence check), the live perimeter
 * and area, saving it as a polygon through Activity_Input, and the lite edition's one-polygon limit.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMeasureTest {

    private Activity_Main main;
    private MapViewCustom map;

    /**
     * Forms are seeded before the activity opens. Every test shares the same freshly opened main
     * screen and map.
     */
    @Before
    public void setUp() {
        Screens.started();
        Screens.formsSeeded();
        main = Screens.open(Activity_Main.class).get();
        map = Screens.field(main, "mapView");
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    @Test
    public void measuredAreaIsShownAndSavedOnceInLite() {
        measureSquare();
        View panel = main.findViewById(R.id.viewMeasureLayout);
        // The figures panel opens with its info button.
        panel.findViewById(R.id.imgMeasureInfo).performClick();
        TextView area = panel.findViewById(R.id.txtMeasureInfo_2);
        // The figures are filled in asynchronously, so the test waits for the area text before
        // reading it.
        assertTrue(Screens.await(() -> area.getText().length() > 0));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // 0.01 degree square at 21 N: meridian radius x prime-vertical radius x cos(lat) x dlat x dlon.
        double lat = Math.toRadians(21.005), e2 = 0.00669437999014, w = 1 - e2 * Math.sin(lat) * Math.sin(lat);
        double m = 6378137 * (1 - e2) / Math.pow(w, 1.5), n = 6378137 / Math.sqrt(w), d = Math.toRadians(0.01);
        // A 0.01 degree square centred at 21.005 N measures about 1107 m north-south and about
        // 1040 m east-west. That gives about 115.1 ha, with the /10000 converting to hectares. The
        // perimeter is about 4.29 km, with the /1000 converting to kilometres. The tolerances are
        // 0.02 ha and 0.01 km.
        assertEquals(m * n * Math.cos(lat) * d * d / 10000, number(panel, R.id.txtMeasureInfo_2), 0.02);
        assertEquals(2 * (m + n * Math.cos(lat)) * d / 1000, number(panel, R.id.txtMeasureInfo_1), 0.01);

        main.findViewById(R.id.imgMeasureSave).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent input = shadowOf(main).getNextStartedActivity();
        Activity_Input form = Screens.open(Activity_Input.class, input).get();
        ((TextInputView) form.findViewById(R.id.txtGeoName)).setFieldValue("Lot 7");
        form.findViewById(R.id.imgDone).performClick();

        assertEquals(1, new ControlGeoPolygon().countAllRecords());
        GeoPolygon saved = new ControlGeoPolygon().geoPolygonAllList().get(0);
        assertEquals("Lot 7", saved.getPolygon_name());
        // The stored polygon data holds the WGS84 corners, so the 105.01 longitude of two corners
        // appears in the text.
        assertTrue(saved.getPolygon_data(), saved.getPolygon_data().contains("105.01"));

        // A second measured polygon meets the lite limit: no save dialog, no form, no row. (The limit
        // banner itself is not drawn on Main, which its licence check has already finished.)
        measureSquare();
        // The latest dialog is kept by identity. If the same object is still latest after the
        // click, no new dialog was shown.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.imgMeasureSave).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(before == ShadowDialog.getLatestDialog());
        assertEquals(1, new ControlGeoPolygon().countAllRecords());
    }

    @Test
    public void twoVerticesAreNoPolygonToSave() {
        // Only two vertices are tapped. Saving shows no dialog, keeps the element selected and
        // writes no row.
        MeasureVectorLayerCustom measure = started();
        tap(21.0, 105.0);
        tap(21.0, 105.01);
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.imgMeasureSave).performClick();
        assertTrue(before == ShadowDialog.getLatestDialog());
        assertNotNull(measure.getSelectedVectorElement());
        assertEquals(0, new ControlGeoPolygon().countAllRecords());
    }

    @Test
    public void redoAfterUndoAndANewPointKeepsTheNewPoint() {
        MeasureVectorLayerCustom measure = started();
        // Swaps the polygon for an empty line so the undo and redo history can be checked on a
        // simple vertex list.
        measure.setElement(new Line(new MapPosVector(), new LineStyleBuilder().buildStyle()));
        tap(21.0, 105.0);
        tap(21.0, 105.01);
        tap(21.01, 105.01);
        main.findViewById(R.id.imgMeasureUndo).performClick();
        tap(21.01, 105.0);
        // The undone vertex was dropped once a new point was added, so redo has nothing to
        // restore. The line keeps three vertices, and the last one is the new point at 21.01,
        // 105.0.
        main.findViewById(R.id.imgMeasureRedo).performClick();
        MapPosVector line = ((Line) measure.getSelectedVectorElement()).getPoses();
        assertEquals(3, line.size());
        MapPos last = map.getProjectionBase().toWgs84(line.get(2));
        assertEquals(21.01, last.getY(), 1e-4);
        assertEquals(105.0, last.getX(), 1e-4);
    }

    /** What startMeasuring does for measureCreateArea once the licence check passes. */
    private MeasureVectorLayerCustom started() {
        MeasureVectorLayerCustom measure = Screens.field(main, "measureLayer");
        measure.setElement(new Polygon(new MapPosVector(), new PolygonStyleBuilder().buildStyle()));
        // The view is centred at 21.005, 105.005 at zoom 14, so all four square corners project
        // inside it, and the idle lets the view settle before the taps.
        map.setFocusPos(map.getProjectionBase().fromLatLong(21.005, 105.005), 0);
        map.setZoom(14, 0);
        Screens.idle(100);
        return measure;
    }

    private void measureSquare() {
        started();
        tap(21.0, 105.0);
        tap(21.0, 105.01);
        tap(21.01, 105.01);
        tap(21.01, 105.0);
        Screens.idle(100);
    }

    private void tap(double lat, double lng) {
        // The coordinates are projected to the map and then to screen pixels, so a tap lands
        // exactly on the requested point at the current view.
        MapPos pos = map.getProjectionBase().fromLatLong(lat, lng);
        ScreenPos at = map.mapToScreen(pos);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.getX(), at.getY(), 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.getX(), at.getY(), 0));
    }

    /** The number in a figure such as "Area: 115.27 (ha)". */
    private static double number(View root, int id) {
        String text = ((TextView) root.findViewById(id)).getText().toString();
        // Strips everything before the first digit and after the number, then drops thousands
        // commas. For example, "Area: 1,151.13 (ha)" becomes "1,151.13" and then 1151.13.
        return Double.parseDouble(text.replaceAll("^[^0-9]*([0-9.,]+).*$", "$1").replace(",", ""));
    }
}
