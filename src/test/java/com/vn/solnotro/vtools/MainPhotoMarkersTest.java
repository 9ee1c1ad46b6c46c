/*
 * Tests the photo survey on the main screen. Three JPEGs are written before the activity opens:
 * two with EXIF GPS positions, one of them also with a direction, and one without any GPS data.
 * The layers-manager photos menu is then driven to show and hide the photos. The markers are read
 * back from the two EXIF layers and compared with the projected photo positions.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.exifinterface.media.ExifInterface;

import com.carto.core.MapPos;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.vn.solnotro.vtools.Layer.Exif.ExifVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The photo-survey menu (layers manager, behind the licence check) scans the photo folder and
 * puts a geotag marker and a thumbnail marker on Main's map at each photo's EXIF position.
 */
@RunWith(RobolectricTestRunner.class)
public class MainPhotoMarkersTest {

    private Activity_Main main;

    @Before
    public void setUp() throws Exception {
        Screens.started();
        // Only north.jpg gets a direction, given as the EXIF rational 45/1, which is 45 degrees.
        // plain.jpg has no GPS tags, so it must get no marker.
        photo("north.jpg", 21.0300, 105.8500, "45/1");
        photo("south.jpg", 21.0200, 105.8400, null);
        photo("plain.jpg", null, null, null);
        main = Screens.open(Activity_Main.class).get();
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    @Test
    public void showAllPutsAMarkerAtEachGeotaggedPhoto() {
        menu();
        Screens.sheetItem("3"); // show all
        ExifVectorLayerCustom geotags = Screens.field(main, "exifLayer");
        ExifVectorLayerCustom thumbnails = Screens.field(main, "exifLayer2");
        // Markers are added in the background. The test waits until the thumbnail layer holds one
        // marker for each of the two geotagged photos.
        assertTrue(Screens.await(() -> thumbnails.countElement() == 2));

        assertTrue(geotags.isVisible() && thumbnails.isVisible());
        // Two geotag badges and one direction arrow (only north.jpg has a direction).
        assertEquals(3, geotags.countElement());
        List<MapPos> at = positions(thumbnails);
        MapViewCustom map = Screens.field(main, "mapView");
        // Each thumbnail marker must sit near the projected EXIF position of its photo. Order is
        // not assumed.
        assertTrue(near(at, map.getProjectionBase().fromLatLong(21.0300, 105.8500)));
        assertTrue(near(at, map.getProjectionBase().fromLatLong(21.0200, 105.8400)));

        // "Hide all" is offered now and hides both layers.
        menu();
        Screens.sheetItem("9"); // hide all
        assertFalse(geotags.isVisible() || thumbnails.isVisible());
    }

    private void menu() {
        // The manager sheet is shown directly, and its photos row is clicked to open the photo
        // menu.
        BottomSheetDialog layers = Screens.field(main, "pointSheet2");
        layers.show();
        layers.findViewById(R.id.managerPhotos).performClick();
        Screens.idle(100);
    }

    private static List<MapPos> positions(ExifVectorLayerCustom layer) {
        List<MapPos> result = new ArrayList<>();
        // Only Marker elements are collected, so any other element kinds in the layer are skipped.
        VectorElementVector all = ((com.carto.datasources.LocalVectorDataSource) layer.getDataSource()).getAll();
        for (int i = 0; i < all.size(); i++) {
            VectorElement element = all.get(i);
            if (element instanceof Marker) result.add(element.getGeometry().getCenterPos());
        }
        return result;
    }

    private static boolean near(List<MapPos> positions, MapPos expected) {
        for (MapPos p : positions) {
            // A position counts as a match when both coordinates are within half a unit of the
            // base projection.
            if (Math.abs(p.getX() - expected.getX()) < 0.5 && Math.abs(p.getY() - expected.getY()) < 0.5) return true;
        }
        return false;
    }

    /** A small JPEG in the photo folder, with EXIF GPS tags when a position is given. */
    static File photo(String name, Double lat, Double lng, String direction) throws Exception {
        File file = new File(GeoUtility.tempDir, name);
        // A blank 64 by 48 RGB image is written as a JPEG so that ExifInterface has a real file to
        // add tags to.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        if (lat != null) {
            ExifInterface exif = new ExifInterface(file);
            exif.setLatLong(lat, lng);
            if (direction != null) exif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION, direction);
            exif.saveAttributes();
        }
        return file;
    }
}
