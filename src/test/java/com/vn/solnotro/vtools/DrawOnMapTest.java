/*
 * Robolectric tests that drive Activity_Main's drawing tools. A line or polygon is built by
 * touching the map, saved with the map screen's save button, named in Activity_Input, and then
 * checked in the polyline or polygon store. setUp keeps one Activity_Main controller. saveAs
 * pauses and stops that controller before it opens Activity_Input, so each test restarts it
 * afterwards to bring the map back. Positions are written as WGS84 longitude and latitude, and pos
 * converts them into the map's base projection.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.PolygonStyleBuilder;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Polygon;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;
import com.vn.solnotro.vtools.Layer.Editable.EditableVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Measure.MeasureVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Polyline.PolylineVectorLayerCustom;
import com.vn.solnotro.vtools.Utility.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** A polyline or polygon drawn by tapping the map (editable and measure layers), saved through Activity_Input. */
@RunWith(RobolectricTestRunner.class)
public class DrawOnMapTest {

    /**
     * Held so that saveAs and the tests can pause, stop and restart the same Activity_Main
     * instance rather than opening a new one.
     */
    private ActivityController<Activity_Main> controller;
    private Activity_Main main;
    private MapViewCustom map;

    @Before
    public void setUp() {
        // The start-up and form seeding both run before Activity_Main is opened, so the activity
        // starts with them already in place.
        Screens.started();
        Screens.formsSeeded();
        controller = Screens.open(Activity_Main.class);
        main = controller.get();
        map = main.findViewById(R.id.mapView);
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    @Test
    public void tappedLineIsSavedAndDrawn() {
        // The dialog is read from a private field by name, so renaming that field in Activity_Main
        // breaks this lookup.
        BottomSheetDialog sheet = Screens.field(main, "polylineDialog");
        sheet.show();
        sheet.findViewById(R.id.polylineCreateScreen).performClick();
        Surveys.assertLicenceAsked(main);

        // Behind startMeasurePolyline's checks: an empty line in the editable layer, drawn by taps.
        EditableVectorLayerCustom editable = Screens.field(main, "editableLayer");
        // An empty vector means the taps below are the only vertices, which the counts 3, 2, 3
        // depend on.
        editable.setElement(new Line(new MapPosVector(), new LineStyleBuilder().buildStyle()));
        MapPos a = pos(105.80, 21.00), b = pos(105.81, 21.00), c = pos(105.81, 21.01);
        // The same start and end position makes each touch a tap, not a drag, so each one adds a
        // vertex.
        for (MapPos p : new MapPos[]{a, b, c}) Surveys.touch(map, p, p);
        assertEquals(3, poses(editable).size());
        // Undo drops the last vertex (3 to 2) and redo puts it back (2 to 3).
        main.findViewById(R.id.imgEditableUndo).performClick();
        assertEquals(2, poses(editable).size());
        main.findViewById(R.id.imgEditableRedo).performClick();
        assertEquals(3, poses(editable).size());

        main.findViewById(R.id.imgEditableSave).performClick();
        assertNull(editable.getSelectedVectorElement());
        // Robolectric only records the started intent, so saveAs opens Activity_Input itself.
        assertEquals(Activity_Input.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        saveAs("Canal");

        // get(0) relies on the store being empty before this test, which leaves the saved line as
        // the only row.
        GeoPolyline saved = new ControlGeoPolyline().geoPolylineAllList().get(0);
        ArrayList<LatLng> line = saved.toListLatLngs();
        assertEquals(3, line.size());
        // The third vertex is c (105.81, 21.01). The 1e-4 tolerance allows for the trip through
        // the map projection and back.
        assertEquals(105.81, line.get(2).getLng(), 1e-4);
        assertEquals(21.01, line.get(2).getLat(), 1e-4);

        // saveAs left the activity stopped. Restarting it brings the map back, and the await then
        // polls until the polyline layer has loaded the saved row.
        controller.restart().resume();
        PolylineVectorLayerCustom layer = Screens.field(main, "polylineLayer");
        assertTrue(Screens.await(() -> layer.getDataSource() != null && ((com.carto.datasources.LocalVectorDataSource) layer.getDataSource()).getAll().size() > 0));
    }

    @Test
    public void lineOfOneTapIsRefusedAndTwoTapsAreSaved() {
        // Behind startMeasurePolyline's checks, as above. One tap is stored twice and is not a line.
        EditableVectorLayerCustom editable = Screens.field(main, "editableLayer");
        editable.setElement(new Line(new MapPosVector(), new LineStyleBuilder().buildStyle()));
        MapPos a = pos(105.80, 21.00), b = pos(105.81, 21.00);
        // Here the line holds two positions but both are the same point, so the save below is
        // refused with a warning and no activity is started.
        Surveys.touch(map, a, a);
        main.findViewById(R.id.imgEditableSave).performClick();
        assertEquals(main.getString(R.string.geo_editing_save_polyline_warning), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(2, poses(editable).size());

        // A second, different tap at b gives the line two distinct points, which is enough to
        // save.
        Surveys.touch(map, b, b);
        main.findViewById(R.id.imgEditableSave).performClick();
        assertEquals(Activity_Input.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        saveAs("Path");
        assertEquals(1, new ControlGeoPolyline().countAllRecords());
        // Exactly one row exists, and it holds the two points a and b.
        assertEquals(2, new ControlGeoPolyline().geoPolylineAllList().get(0).toListLatLngs().size());
    }

    @Test
    public void measuredAreaIsSavedOnceInTheFreeEdition() {
        // Behind startMeasuring's licence check: an empty polygon in the measure layer.
        MeasureVectorLayerCustom measure = Screens.field(main, "measureLayer");
        // An empty polygon, so the four taps below are its only corners.
        measure.setElement(new Polygon(new MapPosVector(), new PolygonStyleBuilder().buildStyle()));
        for (MapPos p : new MapPos[]{pos(105.80, 21.00), pos(105.81, 21.00), pos(105.81, 21.01), pos(105.80, 21.01)}) Surveys.touch(map, p, p);
        main.findViewById(R.id.imgMeasureSave).performClick();
        Surveys.dialogShowing(main, R.string.measure_dialog_save_to_polygon);
        Surveys.acceptLatest();
        saveAs("Pond");
        // The main activity is brought back from the stop done by saveAs before the store is read.
        controller.restart().resume();
        assertEquals(1, new ControlGeoPolygon().countAllRecords());
        // Four tapped corners are stored as five points, one more than were tapped.
        assertEquals(5, new ControlGeoPolygon().geoPolygonAllList().get(0).toListLatLngs().size());

        // A second area meets the free edition's limit.
        measure.setElement(new Polygon(new MapPosVector(), new PolygonStyleBuilder().buildStyle()));
        // Three taps are enough for an area, so the refusal that follows comes from the limit on
        // saved areas, not from the shape.
        for (MapPos p : new MapPos[]{pos(105.90, 21.00), pos(105.91, 21.00), pos(105.91, 21.01)}) Surveys.touch(map, p, p);
        main.findViewById(R.id.imgMeasureSave).performClick();
        Surveys.assertFreeLimitShown(main);
        // The refused save leaves the single earlier polygon as the only row.
        assertEquals(1, new ControlGeoPolygon().countAllRecords());
    }

    /** Names the feature in Activity_Input, which the save opened, and saves it. */
    private void saveAs(String name) {
        // Main is paused and stopped first so that Activity_Input is the foreground screen, as it
        // is after a real save.
        controller.pause().stop();
        ActivityController<Activity_Input> input = Screens.open(Activity_Input.class);
        Surveys.type(input.get().findViewById(R.id.txtGeoName), name);
        input.get().findViewById(R.id.imgDone).performClick();
        // Only Activity_Input is destroyed. Main stays stopped, and callers restart it when they
        // need it.
        input.pause().stop().destroy();
    }

    private MapPos pos(double lng, double lat) {
        // Arguments are longitude then latitude (x, y). The result is in base-projection units,
        // which both touch and the vector elements use.
        return map.getProjectionBase().fromWgs84(new MapPos(lng, lat));
    }

    private static MapPosVector poses(EditableVectorLayerCustom editable) {
        // The cast assumes a Line is selected. With nothing selected, getPoses is called on null
        // and throws.
        return ((Line) editable.getSelectedVectorElement()).getPoses();
    }
}
