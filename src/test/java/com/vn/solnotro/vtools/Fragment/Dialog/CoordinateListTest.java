/*
 * Opens the geometry screen for a stored polyline, goes to its coordinate list sheet, and checks
 * four outputs: the list text, the clipboard copy, the plain-text share and the CSV export. Each
 * test runs between Screens.started and Screens.stopped. geometry() opens the screen for a gid and
 * taps the info menu, and Screens.sheetItem("1") then chooses from the sheet that tap raised. The
 * first test saves a three-point line through ControlGeoPolyline so the screen has a record to
 * read. The second opens a gid it never saves and expects that choice to be missing.
 */
package com.vn.solnotro.vtools.Fragment.Dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.vn.solnotro.vtools.Activity_Geometry;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Screens;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** A stored line's coordinate list, opened from its geometry screen, is copied, shared as text and exported as CSV. */
@RunWith(RobolectricTestRunner.class)
public class CoordinateListTest {

    @Before
    public void setUp() {
        Screens.started();
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    /**
     * Puts the gid and the object type 4 into the launch intent, opens Activity_Geometry through
     * Screens and taps imgMenuGeometryInfo. The tap has to come before any Screens.sheetItem call,
     * because that call chooses from the sheet the tap shows.
     */
    private static Activity_Geometry geometry(long gid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Geometry.class)
                .putExtra(Activity_Geometry.KEY_OBJECT_GID, gid).putExtra(Activity_Geometry.KEY_OBJECT_TYPE, 4L);
        Activity_Geometry screen = Screens.open(Activity_Geometry.class, intent).get();
        screen.findViewById(R.id.imgMenuGeometryInfo).performClick();
        return screen;
    }

    @Test
    public void aLinesCoordinatesAreCopiedSharedAndExportedAsCsv() throws Exception {
        GeoPolyline line = new GeoPolyline();
        // The three points carry altitudes 12.5, 14.0 and 9.0, which stay hidden until the
        // altitude switch is turned on further down.
        line.setPolyline_data(Arrays.asList(new LatLng(21.0, 105.8, 12.5), new LatLng(21.01, 105.81, 14.0), new LatLng(21.02, 105.8, 9.0)));
        // The screen is opened with the gid assigned on save, so the line must be saved before
        // geometry() runs.
        long gid = new ControlGeoPolyline().save(line).getGid();

        Activity_Geometry screen = geometry(gid);
        Screens.sheetItem("1");
        // The chosen entry adds a CoordinateList fragment under the tag "CoordinateList", and its
        // view holds the list and the icons used below.
        CoordinateList sheet = (CoordinateList) screen.getSupportFragmentManager().findFragmentByTag("CoordinateList");
        TextView list = sheet.getView().findViewById(R.id.txtListCoordinate);
        // In the default format each point is latitude then longitude with eight decimals, joined
        // by a comma and a space, so 21.0 becomes 21.00000000. Each point ends with a newline,
        // including the last, and there is no serial number or altitude.
        String coordinates = "21.00000000, 105.80000000\n21.01000000, 105.81000000\n21.02000000, 105.80000000\n";
        assertEquals(coordinates, list.getText().toString());

        sheet.getView().findViewById(R.id.imgCoordinateCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy icon must put exactly the list text on the clipboard, which is read back as the
        // first item of the primary clip.
        assertEquals(coordinates, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        sheet.getView().findViewById(R.id.imgTitleShare).performClick();
        // The started intent wraps the send intent in EXTRA_INTENT. Its text is the datum name, a
        // blank line, the list and a closing signature line.
        Intent text = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("WGS 84\n\n" + coordinates + "\n(vTools for Survey)", text.getStringExtra(Intent.EXTRA_TEXT));

        // Numbered rows with the altitude.
        ((SwitchCompat) sheet.getView().findViewById(R.id.swtCoordinateFormat)).setChecked(true);
        ((SwitchCompat) sheet.getView().findViewById(R.id.swtFormatShowSerial)).setChecked(true);
        ((SwitchCompat) sheet.getView().findViewById(R.id.swtFormatShowAlt)).setChecked(true);
        // With all three switches on, each row reads serial, latitude, longitude, altitude. The
        // first point gives "1, 21.00000000, 105.80000000, 12.5", and only the start of the text
        // is checked.
        assertTrue(list.getText().toString().startsWith("1, 21.00000000, 105.80000000, 12.5\n2, "));

        sheet.getView().findViewById(R.id.imgCoordinateMenu).performClick();
        // The second entry of the coordinate menu writes the CSV and shares it as EXTRA_STREAM.
        // The count of 1 holds only if GeoUtility.exportDir had no other file before this export.
        Screens.sheetItem("2");
        Intent shared = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri csv = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        File[] exported = new File(GeoUtility.exportDir).listFiles();
        assertEquals(1, exported.length);
        assertEquals(exported[0].getName(), csv.getLastPathSegment());
        List<String> rows = Files.readAllLines(exported[0].toPath(), StandardCharsets.UTF_8);
        // The header starts with a byte order mark and names the WGS 84 columns. Rows drop the
        // spaces the on-screen list uses, and rows.get(3) is the third point because row 0 is the
        // header.
        assertEquals("\uFEFF#,Latitude (WGS 84),Longitude (WGS 84),Altitude", rows.get(0));
        assertEquals("1,21.00000000,105.80000000,12.5", rows.get(1));
        assertEquals("3,21.02000000,105.80000000,9.0", rows.get(3));
    }

    @Test
    public void aLineNoLongerStoredOffersNoCoordinateList() {
        // No line is saved under 4242 in this test, so the screen opens with nothing to list.
        geometry(4242L);
        try {
            // Choosing "1" here must throw IllegalArgumentException, which shows the sheet lacks
            // that entry; reaching the next line fails the test.
            Screens.sheetItem("1");
            throw new AssertionError("coordinate list offered");
        } catch (IllegalArgumentException expected) {
            // only the attribute copies are offered
        }
    }
}
