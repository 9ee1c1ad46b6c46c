/*
 * Stores a square polygon straight through ControlGeoPolygon and opens the map, then starts a
 * polygon load by calling runPolygonTask. The test reaches the polygon's feature menu with two
 * taps, the first opening its popup and the second its options sheet. It then enters geometry
 * editing, drags one corner outward and saves. Finally it reads the row back by the gid the first
 * save set, and checks that the moved vertex and a larger area were stored under the unchanged
 * name.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.carto.core.MapPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.vectorelements.Polygon;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoForm;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon;
import com.vn.solnotro.vtools.Layer.Editable.EditableVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Polygon.PolygonVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Popup.PopupVectorLayerCustom;
import com.vn.solnotro.vtools.Utility.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** A stored polygon's vertices edited on the map and its new geometry saved to its row. */
@RunWith(RobolectricTestRunner.class)
public class EditGeometryTest {

    @Before
    public void setUp() {
        Screens.started();
        Screens.formsSeeded();
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    @Test
    public void draggedVertexIsSavedToTheStoredPolygon() {
        // A square about 0.001 degrees on a side. Note that LatLng takes latitude first, while pos
        // below takes longitude first.
        GeoPolygon field = new GeoPolygon();
        field.setPolygon_name("Field");
        field.setPolygon_data(Arrays.asList(new LatLng(21.0, 105.8), new LatLng(21.0, 105.801), new LatLng(21.001, 105.801), new LatLng(21.001, 105.8)));
        // Uses the polygon form from ControlGeoForm, which setUp seeded.
        field.setPolygon_form(new ControlGeoForm().getFormPolygon().getFormData());
        new ControlGeoPolygon().save(field);
        // The area is taken as an absolute value, so the comparison at the end does not depend on
        // the sign getArea gives for the ring's direction.
        double areaBefore = Math.abs(field.toComputerPolygon().getArea());

        Activity_Main main = Screens.open(Activity_Main.class).get();
        MapViewCustom map = main.findViewById(R.id.mapView);
        PolygonVectorLayerCustom polygons = Screens.field(main, "polygonLayer");
        // The start-up load of stored features waits for a licence (DeviceInfo.rooted); behind it, the
        // polygon layer loads as after any polygon save.
        Screens.idle(3000);
        // runPolygonTask is invoked by name, standing in for the start-up load that is still
        // waiting.
        Screens.call(main, "runPolygonTask");
        // Exactly one polygon is expected: the one saved above.
        assertTrue(Screens.await(() -> polygons.getPolygonDataSource().getAll().size() == 1));
        // Each finished load clears the popup: the last one lands before the tap.
        Screens.settled();

        // Tap the field, then its popup: the feature menu opens; edit geometry, confirmed.
        MapPos inside = pos(map, 105.8005, 21.0005);
        // The map is centred and zoomed at once (duration 0) on a point inside the square, so the
        // taps land on the polygon.
        map.setFocusPos(inside, 0);
        map.setZoom(17, 0);
        PopupVectorLayerCustom popup = Screens.field(main, "popupLayer");
        // The first tap opens the popup, and the await waits until the popup source holds it.
        Surveys.touch(map, inside, inside);
        assertTrue(Screens.await(() -> ((LocalVectorDataSource) popup.getDataSource()).getAll().size() > 0));
        // A second tap on the same spot, with the popup now showing, opens the feature options
        // sheet.
        Surveys.touch(map, inside, inside);
        assertTrue(Screens.await(() -> Screens.field(main, "mapOptionsSheet") != null
                && ((BottomSheetDialog) Screens.field(main, "mapOptionsSheet")).isShowing()));
        BottomSheetDialog menu = Screens.field(main, "mapOptionsSheet");
        menu.findViewById(R.id.geoEditGeometry).performClick();
        Surveys.dialogShowing(main, R.string.gs_dialog_edit_geometry_warning);
        Surveys.acceptLatest();
        EditableVectorLayerCustom editable = Screens.field(main, "editableLayer");
        // The editable polygon holds the four corners given at save, not the five points of the
        // stored ring.
        assertEquals(4, ((Polygon) editable.getSelectedVectorElement()).getPoses().size());

        // Drag the north-east corner further north-east and save.
        MapPos corner = pos(map, 105.801, 21.001), out = pos(map, 105.8012, 21.0012);
        // Different start and end positions make this touch a drag of the vertex.
        Surveys.touch(map, corner, out);
        main.findViewById(R.id.imgEditableSave).performClick();
        assertNull(editable.getSelectedVectorElement());

        GeoPolygon saved = new ControlGeoPolygon().getById(field.getGid());
        ArrayList<LatLng> ring = saved.toListLatLngs();
        // The stored ring again has five points, and index 2 holds the dragged corner to within
        // 1e-5 degrees.
        assertEquals(5, ring.size());
        assertEquals(21.0012, ring.get(2).getLat(), 1e-5);
        assertEquals(105.8012, ring.get(2).getLng(), 1e-5);
        // Moving a corner of the square outward must enlarge the area measured before editing.
        assertTrue(Math.abs(saved.toComputerPolygon().getArea()) > areaBefore);
        assertEquals("Field", saved.getPolygon_name());
    }

    /**
     * Takes longitude then latitude and returns base-projection coordinates for touches and focus.
     */
    private static MapPos pos(MapViewCustom map, double lng, double lat) {
        return map.getProjectionBase().fromWgs84(new MapPos(lng, lat));
    }
}
