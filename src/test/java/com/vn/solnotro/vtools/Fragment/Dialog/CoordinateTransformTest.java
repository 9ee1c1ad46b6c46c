/*
 * Tests the transform dialog two ways. The menu entry alone only raises the licence message. A
 * dialog shown directly through opened() converts typed input, and its result is compared with a
 * reference computed in this file. vn2000Utm48 turns WGS 84 latitude and longitude into geocentric
 * XYZ, undoes the seven-parameter Helmert shift to reach VN-2000 and recovers latitude by
 * iteration. It then projects to UTM zone 48N with a fourth-order Krüger series, and the dialog
 * may differ from the result by up to 0.02 in each axis.
 */
package com.vn.solnotro.vtools.Fragment.Dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vn.solnotro.vtools.Activity_Main;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The coordinate transform dialog (menuTransform, behind the licence check) converts a typed
 * WGS 84 position into VN-2000 / UTM zone 48N.
 */
@RunWith(RobolectricTestRunner.class)
public class CoordinateTransformTest {

    /**
     * A fresh main activity is opened before every test, and the dialogs attach to its fragment
     * manager.
     */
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
    public void menuTransformAsksForTheLicence() {
        // menuTransform is looked up inside slideViewRoot, the view that holds it.
        main.findViewById(R.id.slideViewRoot).findViewById(R.id.menuTransform).performClick();
        Screens.idle(500);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertTrue(Screens.withText(shown.getWindow().getDecorView(), main.getString(R.string.lic_before_check_msg)) != null);
        // The transform dialog must not be added under its class's simple name while only the
        // licence message is showing.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(CoordinateTransform.class.getSimpleName()));
    }

    @Test
    public void wgs84PositionToVn2000Utm48() {
        View dialog = opened();
        Screens.chooseProjection(dialog.findViewById(R.id.lpvOutput), "VN-2000 / UTM Zone 48N");

        // radDEC selects decimal-degree input. X then takes latitude 21.0285 and Y longitude
        // 105.8542, the same order vn2000Utm48 takes its arguments.
        dialog.findViewById(R.id.radDEC).performClick();
        ((EditText) dialog.findViewById(R.id.txtInputX)).setText("21.0285");
        ((EditText) dialog.findViewById(R.id.txtInputY)).setText("105.8542");
        dialog.findViewById(R.id.btnTransformer).performClick();

        double[] expected = vn2000Utm48(21.0285, 105.8542);
        // Output X is compared with the easting, expected[0], and output Y with the northing, each
        // within 0.02.
        assertEquals(expected[0], Double.parseDouble(text(dialog, R.id.txtOutputX)), 0.02);
        assertEquals(expected[1], Double.parseDouble(text(dialog, R.id.txtOutputY)), 0.02);
        // A successful conversion makes btnLocate visible; after the failed input in the next test
        // it stays GONE.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnLocate).getVisibility());
    }

    @Test
    public void emptyInputShowsTheErrorAndNoResult() {
        View dialog = opened();
        dialog.findViewById(R.id.radDEC).performClick();
        ((EditText) dialog.findViewById(R.id.txtInputX)).setText("21.0285");
        // Only X is filled, so the empty Y must show txtErrorMsg and leave the output empty.
        dialog.findViewById(R.id.btnTransformer).performClick();

        assertEquals(View.VISIBLE, dialog.findViewById(R.id.txtErrorMsg).getVisibility());
        assertEquals("", text(dialog, R.id.txtOutputY));
        assertEquals(View.GONE, dialog.findViewById(R.id.btnLocate).getVisibility());
    }

    /** The dialog as the licence check hands on to it. */
    private View opened() {
        // Showing the fragment directly skips the licence step. getView is read only after idling,
        // once the view has been created.
        CoordinateTransform transform = new CoordinateTransform();
        transform.show(main.getSupportFragmentManager(), CoordinateTransform.class.getSimpleName());
        Screens.idle(200);
        return transform.getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // Expected value computed here from the published VN-2000 parameters (Helmert, position-vector
    // rotations in arc seconds, scale in ppm: VN-2000 -> WGS 84) and the Krueger series of the
    // transverse Mercator (UTM zone 48N: central meridian 105 E, k0 0.9996, false easting 500 km).
    private static final double A = 6378137, F = 1 / 298.257223563, E2 = F * (2 - F);
    /**
     * Translation from VN-2000 to WGS 84 geocentric coordinates, in metres.
     */
    private static final double[] T = {-191.90441429, -39.30318279, -111.45032835};
    /**
     * Rotations about X, Y and Z in arc seconds; each becomes radians below through /3600 and
     * toRadians.
     */
    private static final double[] ROT = {-0.00928836, 0.01975479, -0.00427372};
    /**
     * Scale difference of 0.252906278 ppm, applied as the factor 1 + S.
     */
    private static final double S = 0.252906278e-6;

    static double[] vn2000Utm48(double latDeg, double lonDeg) {
        double lat = Math.toRadians(latDeg), lon = Math.toRadians(lonDeg);
        // Prime-vertical radius at the latitude. The height is taken as zero, so XYZ follows from
        // this radius alone. The same A and E2 serve both datums.
        double n = A / Math.sqrt(1 - E2 * Math.sin(lat) * Math.sin(lat));
        double[] w = {n * Math.cos(lat) * Math.cos(lon), n * Math.cos(lat) * Math.sin(lon), n * (1 - E2) * Math.sin(lat)};
        double rx = Math.toRadians(ROT[0] / 3600), ry = Math.toRadians(ROT[1] / 3600), rz = Math.toRadians(ROT[2] / 3600);
        // WGS 84 = T + (1 + S) M * VN-2000, M = [[1,-rz,ry],[rz,1,-rx],[-ry,rx,1]]; inverted with M's transpose.
        double dx = (w[0] - T[0]) / (1 + S), dy = (w[1] - T[1]) / (1 + S), dz = (w[2] - T[2]) / (1 + S);
        // Multiplies by the transpose of M. For rotations of a few hundredths of an arc second, M
        // is orthogonal to first order, so its transpose serves as its inverse.
        double x = dx + rz * dy - ry * dz, y = -rz * dx + dy + rx * dz, z = ry * dx - rx * dy + dz;
        // Starts latitude from atan2(z, p(1 - E2)); the loop below refines it ten times with the
        // radius at the current estimate.
        double p = Math.hypot(x, y), phi = Math.atan2(z, p * (1 - E2));
        for (int i = 0; i < 10; i++) {
            double nn = A / Math.sqrt(1 - E2 * Math.sin(phi) * Math.sin(phi));
            phi = Math.atan2(z + E2 * nn * Math.sin(phi), p);
        }
        // Longitude from the central meridian at 105°E; for 105.8542 this is about 0.854° east.
        double lam = Math.atan2(y, x) - Math.toRadians(105);
        // nf is the third flattening f / (2 - f), the variable of the series below.
        double e = Math.sqrt(E2), f = F, nf = f / (2 - f);
        // Rectifying radius A1, expanded to the fourth power of nf.
        double a1 = A / (1 + nf) * (1 + nf * nf / 4 + Math.pow(nf, 4) / 64);
        // Krüger coefficients alpha1 to alpha4 as series in nf; the loop below pairs index j with
        // al[j - 1].
        double[] al = {nf / 2 - 2 * nf * nf / 3 + 5 * Math.pow(nf, 3) / 16 + 41 * Math.pow(nf, 4) / 180,
                13 * nf * nf / 48 - 3 * Math.pow(nf, 3) / 5 + 557 * Math.pow(nf, 4) / 1440,
                61 * Math.pow(nf, 3) / 240 - 103 * Math.pow(nf, 4) / 140,
                49561 * Math.pow(nf, 4) / 161280};
        // t is the tangent of the conformal latitude, built from the isometric latitude in its
        // atanh form.
        double t = Math.sinh(atanh(Math.sin(phi)) - e * atanh(e * Math.sin(phi)));
        // xi and eta are the Gauss-Schreiber coordinates on the conformal sphere; the series then
        // corrects them to the ellipsoid.
        double xi = Math.atan(t / Math.cos(lam)), eta = atanh(Math.sin(lam) / Math.sqrt(1 + t * t));
        double east = eta, north = xi;
        for (int j = 1; j <= 4; j++) {
            east += al[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
            north += al[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
        }
        // Scaled by k0 0.9996 and A1. Easting gets the 500 km false easting, and northing has no
        // offset in the northern hemisphere.
        return new double[]{500000 + 0.9996 * a1 * east, 0.9996 * a1 * north};
    }

    private static double atanh(double v) {
        // Inverse hyperbolic tangent in its logarithmic form, defined for |v| < 1; the sines
        // passed here satisfy that.
        return 0.5 * Math.log((1 + v) / (1 - v));
    }
}
