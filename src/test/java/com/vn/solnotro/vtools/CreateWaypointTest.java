/*
 * Covers creating waypoints from the main map's create-waypoint sheet and from an import. GPS, map
 * centre and QR code each stop at the licence check, while entry by hand and imports meet the free
 * edition's limit. The import is simulated by posting a sticky GeoWaypointBus, and the test checks
 * the stored GeoWaypoint rows and the waypoint layer. In these tests the free edition keeps
 * exactly one stored waypoint.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.carto.core.MapPos;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoWaypoint;
import com.vn.solnotro.vtools.Database.Models.GeoWaypoint;
import com.vn.solnotro.vtools.Fragment.Dialog.CoordinateConvert;
import com.vn.solnotro.vtools.Layer.Waypoint.WaypointVectorLayerCustom;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Message.GeoWaypointBus;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;

/** A waypoint from the create-waypoint sheet, kept as a GeoWaypoint row and drawn in the waypoint layer. */
@RunWith(RobolectricTestRunner.class)
public class CreateWaypointTest {

    private Activity_Main main;

    @Before
    public void setUp() {
        Screens.started();
        main = Screens.open(Activity_Main.class).get();
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    @Test
    public void gpsCentreAndQrCodeAskTheLicenceAndHandEntryMeetsTheFreeLimit() {
        // The private waypointDialog sheet, shown directly for each way of creating a waypoint.
        BottomSheetDialog sheet = Screens.field(main, "waypointDialog");
        sheet.show();
        sheet.findViewById(R.id.waypointCreateGPS).performClick();
        assertEquals(main.getString(R.string.point_create_gps_not_available), ShadowToast.getTextOfLatestToast());
        // A 4 m fix is well inside the accuracy limit, so GPS goes on to the licence check.
        Surveys.fix(10.7769, 106.7009, 5, 4);
        sheet.show();
        sheet.findViewById(R.id.waypointCreateGPS).performClick();
        Surveys.assertLicenceAsked(main);
        sheet.show();
        sheet.findViewById(R.id.waypointCreateCenter).performClick();
        Surveys.assertLicenceAsked(main);
        sheet.show();
        sheet.findViewById(R.id.waypointCreateQRCode).performClick();
        // The waypoint sheet's QR result handler is the field named scanLineHandler.
        ZXingScannerView.ResultHandler scanned = Screens.field(main, "scanLineHandler");
        scanned.handleResult(new Result(new LatLng(10.7, 106.7, 2).toString(), null, null, BarcodeFormat.QR_CODE));
        Surveys.assertLicenceAsked(main);

        // By hand: the coordinate dialog opens at the fix; accepting it meets the free edition's limit.
        sheet.show();
        sheet.findViewById(R.id.waypointCreateHand).performClick();
        // Idling lets the CoordinateConvert dialog fragment attach, so it can be found by its tag,
        // the class's simple name.
        Screens.idle(200);
        CoordinateConvert convert = (CoordinateConvert) main.getSupportFragmentManager().findFragmentByTag(CoordinateConvert.class.getSimpleName());
        convert.getDialog().findViewById(R.id.radDEC).performClick();
        convert.getDialog().findViewById(R.id.btnAccept).performClick();
        Surveys.assertFreeLimitShown(main);
        // Meeting the free limit stores nothing.
        assertEquals(0, new ControlGeoWaypoint().countAllRecords());
    }

    @Test
    public void importedWaypointsKeepOneInTheFreeEditionAndItIsDrawn() {
        // Behind the import button's licence check, Activity_Import hands its waypoints to the map.
        EventBus.getDefault().postSticky(new GeoWaypointBus(Arrays.asList(waypoint("Gate", 10.7769, 106.7009), waypoint("Tower", 10.78, 106.71))));
        Screens.idle(100);
        Surveys.assertFreeLimitShown(main);
        assertEquals(1, new ControlGeoWaypoint().countAllRecords());
        assertEquals("Gate", new ControlGeoWaypoint().geoWaypointAllList().get(0).getWaypoint_name());
        WaypointVectorLayerCustom layer = Screens.field(main, "waypointLayer");
        assertTrue(Screens.await(() -> layer.getWaypointDataSource().getAll().size() == 1));
        // The waypoint's map position, converted back to WGS84, matches Gate's longitude and
        // latitude.
        MapPos wgs = layer.getWaypointDataSource().getProjection().toWgs84(layer.getWaypointDataSource().getAll().get(0).getGeometry().getCenterPos());
        assertEquals(106.7009, wgs.getX(), 1e-6);
        assertEquals(10.7769, wgs.getY(), 1e-6);

        // With one stored, the next import saves nothing.
        EventBus.getDefault().postSticky(new GeoWaypointBus(Arrays.asList(waypoint("Bridge", 10.79, 106.72))));
        Screens.idle(100);
        Surveys.assertFreeLimitShown(main);
        assertEquals(1, new ControlGeoWaypoint().countAllRecords());
    }

    /**
     * Builds an unsaved, visible waypoint at altitude 3 with the current time.
     */
    private static GeoWaypoint waypoint(String name, double lat, double lng) {
        GeoWaypoint waypoint = new GeoWaypoint();
        waypoint.setCreated_time(new Date());
        waypoint.setWaypoint_name(name);
        waypoint.setWaypoint_data(new LatLng(lat, lng, 3));
        waypoint.setVisible(true);
        return waypoint;
    }
}
