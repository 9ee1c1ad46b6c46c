/*
 * Drives the layer-manager sheet of Activity_Main. The points test first checks the licence gate
 * on the manager button. It then shows the sheet directly, opens the point list and follows one
 * point as it is hidden, zoomed back into view and deleted with the others, checking the store
 * counts, the layer's data source and the map's label layers at each step. The waypoints test
 * seeds two waypoints, opens their list from the same sheet and clears it through the confirmation
 * dialog. Each test opens the store itself and the shared teardown closes it.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.layers.Layer;
import com.carto.ui.MapView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoWaypoint;
import com.vn.solnotro.vtools.Database.Models.GeoPoint;
import com.vn.solnotro.vtools.Database.Models.GeoWaypoint;
import com.vn.solnotro.vtools.Layer.Point.PointLabelLayerCustom;
import com.vn.solnotro.vtools.Layer.Point.PointVectorLayerCustom;
import com.vn.solnotro.vtools.Utility.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The survey layers from the layer-manager sheet: list with counts, show/hide, labels, zoom, delete all. */
@RunWith(RobolectricTestRunner.class)
public class SurveyLayersTest {

    @After
    public void close() {
        // Screens.stopped settles background tasks before closing the store, so a reload still
        // running cannot reach the next test's screens.
        Screens.stopped();
    }

    /**
     * Saves a point with an empty form and an altitude of 5 and returns what the controller's save
     * gives back.
     */
    private static GeoPoint point(String name, double lat, double lng) {
        GeoPoint p = new GeoPoint();
        p.setPoint_name(name);
        p.setPoint_form("[]");
        p.setPoint_data(new LatLng(lat, lng, 5));
        return new ControlGeoPoint().save(p);
    }

    @Test
    public void pointsListedHiddenZoomedAndDeleted() {
        Screens.started();
        point("Well A", 21.0, 105.8);
        point("Well B", 21.1, 105.9);
        // Saved last, so it is the newest point and the first row of the list.
        point("Marker C", 10.7, 106.7);
        Activity_Main main = Screens.open(Activity_Main.class).get();

        // The gate: without a licence the manager button shows the licence dialog, not the sheet.
        BottomSheetDialog manager = Screens.field(main, "pointSheet2");
        // Without a licence this click should open the licence dialog; the short idle lets that
        // dialog appear before the checks.
        main.findViewById(R.id.imgManager).performClick();
        Screens.idle(200);
        assertFalse(manager.isShowing());
        // The helper compares the text exactly, case included, so the dialog must carry the
        // licence message string itself.
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.lic_before_check_msg)));
        // The licence dialog is closed so that later dialog lookups and the directly shown sheet
        // do not sit on top of it.
        ShadowDialog.getLatestDialog().dismiss();

        // Behind the gate: the manager sheet, then its points row.
        manager.show();
        // The points row opens the separate point-list sheet, which the test then reads from its
        // field.
        manager.findViewById(R.id.managerPoints).performClick();
        BottomSheetDialog list = Screens.field(main, "pointListSheet");
        RecyclerView rows = list.findViewById(R.id.lvPointLayers);
        assertTrue(Screens.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3));
        assertTrue(list.isShowing());
        // A fixed screen-sized measure and layout make the RecyclerView bind its rows, so the view
        // holders read below are not null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        // The badge counts all three saved points, hidden or not.
        assertEquals("3", ((TextView) Screens.field(main, "pointBadge")).getText().toString());

        // Hide the newest point (rows are newest first): stored hidden, the layer reloads with two and labels them.
        RecyclerView.ViewHolder first = rows.findViewHolderForAdapterPosition(0);
        assertEquals("Marker C", ((TextView) first.itemView.findViewById(R.id.txtPointName)).getText().toString());
        // Hiding is stored on the record, which the visible-record count two lines on confirms,
        // and the layer reloads from the store.
        first.itemView.findViewById(R.id.imgPointVisible).performClick();
        list.dismiss();
        PointVectorLayerCustom layer = Screens.field(main, "pointLayer");
        assertTrue(Screens.await(() -> layer.getPointDataSource().getAll().size() == 2));
        // Two of the three records are now visible, the hidden one being Marker C.
        assertEquals(2, new ControlGeoPoint().countVisibleRecords());
        MapView map = Screens.field(main, "mapView");
        // After the reload the map carries exactly one label layer; deleting all points later
        // brings the count to zero.
        assertTrue(Screens.await(() -> labelLayers(map) == 1));

        // Zoom to the hidden point: it is shown again and the map centres on it at zoom 20.
        list.show();
        // Showing the sheet again rebinds the rows, so the wait for the first holder comes before
        // the click on its zoom button.
        assertTrue(Screens.await(() -> rows.findViewHolderForAdapterPosition(0) != null));
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgPointZoom).performClick();
        // Leaves the looper three seconds for the map to finish moving before zoom and focus are
        // read.
        Screens.idle(3000);
        // Zooming to the hidden point made it visible again, so all three records count as
        // visible.
        assertEquals(3, new ControlGeoPoint().countVisibleRecords());
        assertEquals(20f, map.getZoom(), 0.01);
        // X of the WGS84 focus is the longitude, 106.7, of Marker C.
        assertEquals(106.7, map.getOptions().getBaseProjection().toWgs84(map.getFocusPos()).getX(), 1e-6);

        // Delete all: Accept does nothing until the confirmation is ticked.
        list.show();
        // The sheet is given time to reappear before its delete-all button is tapped.
        Screens.idle(500);
        list.findViewById(R.id.imgPointDeleteAll).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With the box unticked the positive button leaves the dialog open and the three records
        // stay in the store.
        assertTrue(confirm.isShowing());
        assertEquals(3, new ControlGeoPoint().countAllRecords());
        ((AppCompatCheckBox) confirm.findViewById(R.id.chbConfirm)).setChecked(true);
        // Once the box is ticked the same button closes the dialog and empties the store, the
        // layer's data source and the label layers.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(confirm.isShowing());
        assertEquals(0, new ControlGeoPoint().countAllRecords());
        assertEquals(0, layer.getPointDataSource().getAll().size());
        assertEquals(0, labelLayers(map));
    }

    @Test
    public void waypointsRowOpensTheWaypointList() {
        Screens.started();
        for (String name : new String[]{"Camp", "Bridge"}) {
            GeoWaypoint w = new GeoWaypoint();
            w.setWaypoint_name(name);
            w.setWaypoint_data(new LatLng(16.0, 108.2, 0));
            new ControlGeoWaypoint().save(w);
        }
        Activity_Main main = Screens.open(Activity_Main.class).get();
        BottomSheetDialog manager = Screens.field(main, "pointSheet2");
        manager.show();
        // The waypoints row opens its own sheet, read from the waypointSheet field.
        manager.findViewById(R.id.managerWaypoints).performClick();
        BottomSheetDialog list = Screens.field(main, "waypointSheet");
        RecyclerView rows = list.findViewById(R.id.lvWaypointLayers);
        assertTrue(list.isShowing());
        assertTrue(Screens.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2));

        list.findViewById(R.id.imgWaypointDeleteAll).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        ((AppCompatCheckBox) confirm.findViewById(R.id.chbConfirm)).setChecked(true);
        // Accepting only after ticking the box, as the points test showed is required, must remove
        // both waypoints.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(0, new ControlGeoWaypoint().countAllRecords());
    }

    /**
     * Counts the map layers that are PointLabelLayerCustom, which shows whether point labels were
     * added or removed.
     */
    private static int labelLayers(MapView map) {
        int n = 0;
        for (int i = 0; i < map.getLayers().count(); i++) {
            Layer l = map.getLayers().get(i);
            if (l instanceof PointLabelLayerCustom) n++;
        }
        return n;
    }

    /**
     * Walks the view tree depth first and matches the text exactly, unlike Screens.withText, which
     * ignores case.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
