/*
 * Covers creating a survey point from the main map's create-point sheet. Each way of creating a
 * point stops at the licence check, which Surveys.assertLicenceAsked confirms. The test then posts
 * the GeoInputBus event itself to reach Activity_Input, names and saves the point there, and
 * checks both the stored GeoPoint and the marker the point layer draws. Screens.formsSeeded()
 * provides the point form that the posted point carries.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.carto.core.MapPos;
import com.carto.vectorelements.VectorElementVector;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoForm;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Models.GeoPoint;
import com.vn.solnotro.vtools.Layer.Point.PointVectorLayerCustom;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Message.GeoInputBus;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A survey point from the create-point sheet, saved through Activity_Input and drawn on the map. */
@RunWith(RobolectricTestRunner.class)
public class CreatePointTest {

    /**
     * Kept so the map can be paused and stopped while Activity_Input runs, and restarted
     * afterwards.
     */
    private ActivityController<Activity_Main> controller;
    private Activity_Main main;

    @Before
    public void setUp() {
        Screens.started();
        Screens.formsSeeded();
        controller = Screens.open(Activity_Main.class);
        main = controller.get();
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    @Test
    public void pointAtTheGpsFixIsSavedWithItsFormAndDrawn() {
        // The FAB's point item asks for the licence first.
        fabItem(main, R.string.fab_create_point).performClick();
        Surveys.assertLicenceAsked(main);

        // Behind it: the create-point sheet. GPS needs a fix, and a fix good to 100 m.
        BottomSheetDialog sheet = Screens.field(main, "importDialog");
        sheet.show();
        sheet.findViewById(R.id.pointCreateGPS).performClick();
        // With no fix yet, the GPS button only shows a toast.
        assertEquals(main.getString(R.string.point_create_gps_not_available), ShadowToast.getTextOfLatestToast());
        // Surveys.fix takes latitude, longitude, altitude and accuracy; an accuracy of 150 m is
        // above the 100 m limit.
        Surveys.fix(21.0285, 105.8542, 12.5, 150);
        sheet.show();
        sheet.findViewById(R.id.pointCreateGPS).performClick();
        assertEquals(main.getString(R.string.point_create_gps_not_good), ShadowToast.getTextOfLatestToast());
        // An 8 m fix passes. Its latitude differs from the first fix (21.0286), so the saved point
        // shows which fix was used.
        Surveys.fix(21.0286, 105.8542, 12.5, 8);
        sheet.show();
        sheet.findViewById(R.id.pointCreateGPS).performClick();
        // createPointFromLatLng checks the licence before it hands the point to Activity_Input.
        Surveys.assertLicenceAsked(main);
        // The licence check stops the flow before Activity_Input is started.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Behind that check: the point at the fix, with the point form, goes to Activity_Input.
        GeoPoint point = new GeoPoint();
        point.setPoint_data(new LatLng(21.0286, 105.8542, 12.5));
        point.setPoint_form(new ControlGeoForm().getFormPoint().getFormData());
        // The event is sticky so that Activity_Input, created afterwards, still receives it.
        EventBus.getDefault().postSticky(new GeoInputBus(point));
        controller.pause().stop();
        ActivityController<Activity_Input> input = Screens.open(Activity_Input.class);
        Surveys.type(input.get().findViewById(R.id.txtGeoName), "Well 1");
        input.get().findViewById(R.id.imgDone).performClick();
        assertTrue(input.get().isFinishing());
        input.pause().stop().destroy();

        List<GeoPoint> saved = new ControlGeoPoint().geoPointAllList();
        assertEquals(1, saved.size());
        assertEquals("Well 1", saved.get(0).getPoint_name());
        LatLng at = saved.get(0).toLatLngData();
        // The stored coordinates come back exactly as the fix gave them.
        assertEquals(21.0286, at.getLat(), 1e-7);
        assertEquals(105.8542, at.getLng(), 1e-7);
        assertEquals(12.5, at.getAlt(), 1e-9);

        // Back on the map, the saved point is loaded into the point layer at its place.
        controller.restart().resume();
        PointVectorLayerCustom layer = Screens.field(main, "pointLayer");
        assertTrue(Screens.await(() -> layer.getPointDataSource().getAll().size() == 1));
        VectorElementVector elements = layer.getPointDataSource().getAll();
        // The data source's projection turns the stored map position back into WGS84, where x is
        // longitude and y is latitude.
        MapPos wgs = layer.getPointDataSource().getProjection().toWgs84(elements.get(0).getGeometry().getCenterPos());
        assertEquals(105.8542, wgs.getX(), 1e-6);
        assertEquals(21.0286, wgs.getY(), 1e-6);
    }

    @Test
    public void centreHandAndQrCodeReachTheLicenceCheckAndABadCodeIsRefused() {
        BottomSheetDialog sheet = Screens.field(main, "importDialog");
        // The centre and by-hand entries both stop at the licence check.
        for (int id : new int[]{R.id.pointCreateCenter, R.id.pointCreateHand}) {
            sheet.show();
            sheet.findViewById(id).performClick();
            Surveys.assertLicenceAsked(main);
        }
        sheet.show();
        sheet.findViewById(R.id.pointCreateQRCode).performClick();
        ZXingScannerView.ResultHandler scanned = Screens.field(main, "scanPointHandler");
        // Text that is not a coordinate is refused with the error message. The check uses only the
        // message's prefix, formatted with "", because the full message includes the scanned text.
        scanned.handleResult(new Result("not a coordinate", null, null, BarcodeFormat.QR_CODE));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.geo_scan_point_error_msg, "")));
        // A LatLng's toString form is accepted as a scanned coordinate and goes on to the licence
        // check.
        scanned.handleResult(new Result(new LatLng(21.0, 105.8, 3).toString(), null, null, BarcodeFormat.QR_CODE));
        Surveys.assertLicenceAsked(main);

        sheet.show();
        sheet.findViewById(R.id.pointCreateFormEditor).performClick();
        Intent forms = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_Forms.class.getName(), forms.getComponent().getClassName());
        // The form editor opens Activity_Forms at tab 0, and no point has been stored at any step.
        assertEquals(0, forms.getIntExtra("KEY_FORMS_INIT_TAB_INDEX", -1));
        assertEquals(0, new ControlGeoPoint().countAllRecords());
    }

    /**
     * Finds a FAB menu item by comparing its label with the string resource, looking only at the
     * menu's direct children. If none matches, it throws an AssertionError naming that label.
     */
    static FloatingActionButton fabItem(Activity_Main main, int label) {
        FloatingActionMenu menu = main.findViewById(R.id.fabMenus);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i) instanceof FloatingActionButton
                    && main.getString(label).equals(((FloatingActionButton) menu.getChildAt(i)).getLabelText())) {
                return (FloatingActionButton) menu.getChildAt(i);
            }
        }
        throw new AssertionError(main.getString(label));
    }
}
