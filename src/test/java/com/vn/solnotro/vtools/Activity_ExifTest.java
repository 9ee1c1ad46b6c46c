/*
 * Covers the geotagged-photo map using three photos that setUp prepares through
 * MainPhotoMarkersTest.photo: two with positions and one without. The first test goes through
 * Main's layer sheet to the photo manager and opens Activity_Exif with the intent it started. It
 * counts grid items and map markers, then exports CSV and GeoJSON and parses both files. The other
 * two tests skip Main by posting a sticky PhotoOutputBus holding a single photo URI before opening
 * Activity_Exif. One taps a photo that has no position; the other deletes a mapped photo and
 * clicks its marker from a thread with no looper. export() drives the options sheet and waits for
 * the written file.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.carto.datasources.LocalVectorDataSource;
import com.carto.ui.ClickType;
import com.carto.ui.VectorElementClickInfo;
import com.carto.vectorelements.VectorElement;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.vn.solnotro.vtools.Layer.Exif.ExifVectorLayerCustom;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Message.PhotoOutputBus;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The geotagged-photo map. Main's photo menu "manager" scans the photo folder and opens
 * Activity_Exif, which shows the photos in its grid and as markers on its map, and exports their
 * positions to CSV and GeoJSON in the export folder.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_ExifTest {

    @Before
    public void setUp() throws Exception {
        Screens.started();
        MainPhotoMarkersTest.photo("north.jpg", 21.0300, 105.8500, "45/1");
        MainPhotoMarkersTest.photo("south.jpg", 21.0200, 105.8400, null);
        // plain.jpg gets null for every value, so it stays off the thumbnail layer and out of both
        // exports.
        MainPhotoMarkersTest.photo("plain.jpg", null, null, null);
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    @Test
    public void photoFolderIsMappedAndExported() throws Exception {
        Activity_Main main = Screens.open(Activity_Main.class).get();
        BottomSheetDialog layers = Screens.field(main, "pointSheet2");
        layers.show();
        layers.findViewById(R.id.managerPhotos).performClick();
        Screens.idle(100);
        // Sheet item "2" is the photo manager, and the activity it starts is opened below with
        // that same intent.
        Screens.sheetItem("2"); // photo manager
        // peekNextStartedActivity leaves the intent in place so the next line can take it with
        // getNextStartedActivity.
        assertTrue(Screens.await(() -> shadowOf(main).peekNextStartedActivity() != null));
        Activity_Exif exif = Screens.open(Activity_Exif.class, shadowOf(main).getNextStartedActivity()).get();

        assertEquals(3, ((RecyclerView) exif.findViewById(R.id.photoExifViewFull)).getAdapter().getItemCount());
        ExifVectorLayerCustom thumbnails = Screens.field(exif, "thumbnailLayer");
        // The grid lists all three photos but the thumbnail layer holds only the two located ones.
        // This count is awaited rather than read at once, since markers may still be arriving
        // after the screen opens.
        assertTrue(Screens.await(() -> thumbnails.countElement() == 2));
        assertEquals(3, ((ExifVectorLayerCustom) Screens.field(exif, "exifLayer")).countElement());

        List<String> csv = Files.readAllLines(export(exif, "7", ".csv").toPath(), StandardCharsets.UTF_8);
        // The header must name the X column with the WGS 84 datum, and the header itself is the
        // failure message.
        assertTrue(csv.get(0), csv.get(0).contains("X_WGS 84"));
        // Header, two rows and the empty line the export's closing endLine() leaves.
        assertEquals(Arrays.asList(3, ""), Arrays.asList(csv.size() - 1, csv.get(3)));
        // Row order is not fixed, so the north row is picked out by its file name.
        String[] north = (csv.get(1).contains("north.jpg") ? csv.get(1) : csv.get(2)).split(",");
        assertEquals("north.jpg", north[6]);
        double[] expected = {21.03, 105.85, 105.85, 21.03};
        // Columns 2 to 5 hold latitude, longitude and then the same point as X and Y. For
        // north.jpg that is 21.03, 105.85, 105.85 and 21.03, and column 6 holds the file name.
        for (int i = 0; i < 4; i++) assertEquals(expected[i], Double.parseDouble(north[2 + i]), 1e-6);

        JSONObject geojson = new JSONObject(new String(Files.readAllBytes(export(exif, "8", ".geojson").toPath()), StandardCharsets.UTF_8));
        JSONArray features = geojson.getJSONArray("features");
        // Only the two located photos become features.
        assertEquals(2, features.length());
        for (int i = 0; i < 2; i++) {
            JSONObject feature = features.getJSONObject(i);
            JSONArray xy = feature.getJSONObject("geometry").getJSONArray("coordinates");
            boolean isNorth = feature.getJSONObject("properties").toString().contains("north.jpg");
            // GeoJSON coordinates put longitude first, so index 0 is 105.85 or 105.84 and index 1
            // is the latitude.
            assertEquals(isNorth ? 105.85 : 105.84, xy.getDouble(0), 1e-6);
            assertEquals(isNorth ? 21.03 : 21.02, xy.getDouble(1), 1e-6);
        }
    }

    @Test
    public void photoWithoutAPositionIsReportedNotMapped() {
        ArrayList<Uri> list = new ArrayList<>();
        list.add(Uri.fromFile(new File(GeoUtility.tempDir, "plain.jpg")));
        // A sticky post stays on the bus after it is sent, so the activity opened next can still
        // receive the list.
        EventBus.getDefault().postSticky(new PhotoOutputBus(list));
        Activity_Exif exif = Screens.open(Activity_Exif.class).get();
        RecyclerView grid = exif.findViewById(R.id.photoExifViewFull);
        Screens.idle(500);
        // Without a layout pass the grid creates no view holders, so it is measured and laid out
        // at 480 x 800 before item 0 is clicked.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgViewItem).performClick();

        assertEquals(exif.getString(R.string.exif_photo_is_not_geotag_msg), ShadowToast.getTextOfLatestToast());
        // A photo without a position only raises a toast and adds nothing to exifLayer.
        assertEquals(0, ((ExifVectorLayerCustom) Screens.field(exif, "exifLayer")).countElement());
    }

    @Test
    public void aTapOnAMarkerWhosePhotoIsGoneWarnsFromTheMapThread() throws Exception {
        ArrayList<Uri> list = new ArrayList<>();
        list.add(Uri.fromFile(new File(GeoUtility.tempDir, "north.jpg")));
        EventBus.getDefault().postSticky(new PhotoOutputBus(list));
        Activity_Exif exif = Screens.open(Activity_Exif.class).get();
        ExifVectorLayerCustom markers = Screens.field(exif, "thumbnailLayer");
        assertTrue(Screens.await(() -> markers.countElement() == 1));
        // The file is deleted after its marker exists, so the click below reaches the missing-file
        // case.
        assertTrue(new File(GeoUtility.tempDir, "north.jpg").delete());

        // The map delivers element clicks on its own thread, which has no looper.
        VectorElement marker = ((LocalVectorDataSource) markers.getDataSource()).getAll().get(0);
        Throwable[] thrown = {null};
        // A plain Thread has no Looper. Anything the click throws is kept in thrown[0] and checked
        // after join, because an exception on another thread would not fail the test by itself.
        Thread mapThread = new Thread(() -> {
            try {
                markers.getVectorElementEventListener().onVectorElementClicked(
                        new VectorElementClickInfo(ClickType.CLICK_TYPE_SINGLE, marker.getGeometry().getCenterPos(), marker, markers));
            } catch (Throwable e) {
                thrown[0] = e;
            }
        });
        mapThread.start();
        mapThread.join();
        // Idling the main looper lets the toast posted from the map thread appear before it is
        // read.
        Screens.idle(100);
        assertNull(thrown[0]);
        assertEquals(exif.getString(R.string.exif_photo_file_not_exists_msg), ShadowToast.getTextOfLatestToast());
    }

    /** Options, then the export item (7 CSV, 8 GeoJSON); waits for the file it writes in the export folder. */
    private static File export(Activity_Exif exif, String item, String extension) {
        exif.findViewById(R.id.imgOptions).performClick();
        Screens.sheetItem(item);
        File[] found = new File[1];
        assertTrue(Screens.await(() -> {
            File[] files = new File(GeoUtility.exportDir).listFiles((dir, name) -> name.endsWith(extension));
            // The condition needs exactly one file with the extension and a non-zero length.
            // found[0] is assigned inside the check, so the file returned is the one that passed.
            return files != null && files.length == 1 && (found[0] = files[0]).length() > 0;
        }));
        Screens.idle(200);
        assertNotNull(found[0]);
        return found[0];
    }
}
