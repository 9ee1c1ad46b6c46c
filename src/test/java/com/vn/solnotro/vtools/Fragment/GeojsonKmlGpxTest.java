/*
 * Covers the GeoJSON, KML/KMZ and GPX tabs in the same way as the DXF and DGN tests. Each test
 * writes a file, hands it to its tab as the picker would, and checks the saved layer list and
 * refresh flag. It then imports that format's group into Main's map and counts the elements on the
 * format's vector layer class. Style files from FileLayers.styled change which geometry types
 * appear. The last test decodes a tile from the GeoJSON label layer to see which tile layer points
 * and lines land in.
 */
package com.vn.solnotro.vtools.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.carto.core.MapTile;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.VectorTileFeature;
import com.carto.vectortiles.VectorTileCodec;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonTileLayerCustom;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Activity_Options;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Gpx.GpxVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Kml.KmlVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Screens;
import com.vn.solnotro.vtools.Utility.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GeojsonKmlGpxTest {

    /**
     * Two features: a point named W1 and a two-vertex line named canal. An unstyled import
     * therefore draws 2 elements, and a lines-only style draws 1.
     */
    private static final String WELLS = "{\"type\":\"FeatureCollection\",\"features\":["
            + "{\"type\":\"Feature\",\"properties\":{\"name\":\"W1\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[105.8,21.0]}},"
            + "{\"type\":\"Feature\",\"properties\":{\"name\":\"canal\"},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[105.8,21.0],[105.9,21.1]]}}]}";

    @Before
    public void setUp() {
        Screens.started();
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    @Test
    public void aGeojsonFileAddedInItsTabIsDrawnOnTheMap() throws Exception {
        File file = FileLayers.write("wells.geojson", WELLS);
        Geojson tab = FileLayers.tab(Activity_Options.TAB_INDEX_GEOJSON);
        // Reset, so the assertion after picking shows that adding the file raised it.
        AppPreferences.refreshImportLayer1 = false;
        FileLayers.picked(tab, file);
        assertTrue(PreferencesManager.getString("KEY_GEOJSON_ARRAY_LAYERS").contains("wells.geojson"));
        assertTrue(AppPreferences.refreshImportLayer1);

        List<VectorElement> drawn = FileLayers.elements(FileLayers.imported(task -> task.includeImportGroup1()), GeojsonVectorLayerCustom.class);
        assertEquals(2, drawn.size());
    }

    @Test
    public void aGeojsonLayerStyledToShowLinesOnlyDrawsTheLine() throws Exception {
        File file = FileLayers.write("wells.geojson", WELLS);
        FileLayers.picked(FileLayers.tab(Activity_Options.TAB_INDEX_GEOJSON), file);
        // Labels and points off and lines on, so only the canal line is left.
        FileLayers.styled(file, false, false, true);

        List<VectorElement> drawn = FileLayers.elements(FileLayers.imported(task -> task.includeImportGroup1()), GeojsonVectorLayerCustom.class);
        assertEquals(1, drawn.size());
        assertTrue(drawn.get(0) instanceof Line);
    }

    @Test
    public void aKmlFileStartingWithTwoByteOrderMarksIsReadOnTheSecondTry() throws Exception {
        File kml = FileLayers.write("gate.kml", "");
        // The UTF-8 byte order mark, written twice ahead of the XML.
        byte[] bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
        try (FileOutputStream out = new FileOutputStream(kml)) {
            out.write(bom);
            out.write(bom);
            out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                    + "<Placemark><name>Gate</name><Point><coordinates>105.805,21.005,0</coordinates></Point></Placemark>"
                    + "</Document></kml>").getBytes(StandardCharsets.UTF_8));
        }
        FileLayers.picked(FileLayers.tab(Activity_Options.TAB_INDEX_KML), kml);

        List<VectorElement> drawn = FileLayers.elements(FileLayers.imported(task -> task.includeImportGroup2()), KmlVectorLayerCustom.class);
        // The single placemark must be drawn even though the mark appears twice.
        assertEquals(1, drawn.size());
    }

    @Test
    public void aKmzAddedInItsTabIsDrawnOnTheMap() throws Exception {
        // The KMZ goes in the same Download folder write uses; the empty plots.kml only serves to
        // locate that folder.
        File kmz = new File(FileLayers.write("plots.kml", "").getParentFile(), "plots.kmz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz))) {
            // The zip holds one KML entry with a closed polygon ring and a point, so two elements
            // are expected.
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                    + "<Placemark><name>P1</name><Polygon><outerBoundaryIs><LinearRing><coordinates>105.8,21.0,0 105.81,21.0,0 105.81,21.01,0 105.8,21.0,0</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>"
                    + "<Placemark><name>Gate</name><Point><coordinates>105.805,21.005,0</coordinates></Point></Placemark>"
                    + "</Document></kml>").getBytes(StandardCharsets.UTF_8));
        }
        Kml tab = FileLayers.tab(Activity_Options.TAB_INDEX_KML);
        AppPreferences.refreshImportLayer2 = false;
        FileLayers.picked(tab, kmz);
        assertTrue(PreferencesManager.getString("KEY_KML_ARRAY_LAYERS").contains("plots.kmz"));
        assertTrue(AppPreferences.refreshImportLayer2);

        List<VectorElement> drawn = FileLayers.elements(FileLayers.imported(task -> task.includeImportGroup2()), KmlVectorLayerCustom.class);
        assertEquals(2, drawn.size());
        // The two elements must be one polygon and one point.
        assertTrue(drawn.stream().anyMatch(e -> e instanceof Polygon) && drawn.stream().anyMatch(e -> e instanceof Point));
    }

    @Test
    public void aGpxTrackAddedInItsTabIsDrawnOnTheMap() throws Exception {
        // One waypoint and a three-point track; the track is drawn as one line and the waypoint as
        // one point, 2 elements.
        File gpx = FileLayers.write("walk.gpx", "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<wpt lat=\"21.0\" lon=\"105.8\"><name>Start</name></wpt>"
                + "<trk><name>Walk</name><trkseg><trkpt lat=\"21.0\" lon=\"105.8\"/><trkpt lat=\"21.01\" lon=\"105.81\"/><trkpt lat=\"21.02\" lon=\"105.8\"/></trkseg></trk></gpx>");
        Gpx tab = FileLayers.tab(Activity_Options.TAB_INDEX_GPX);
        AppPreferences.refreshImportLayer3 = false;
        FileLayers.picked(tab, gpx);
        assertTrue(PreferencesManager.getString("KEY_GPX_ARRAY_LAYERS").contains("walk.gpx"));
        assertTrue(AppPreferences.refreshImportLayer3);

        List<VectorElement> drawn = FileLayers.elements(FileLayers.imported(task -> task.includeImportGroup3()), GpxVectorLayerCustom.class);
        assertEquals(2, drawn.size());
        assertTrue(drawn.stream().anyMatch(e -> e instanceof Line) && drawn.stream().anyMatch(e -> e instanceof Point));
    }

    @Test
    public void theLabelLayerOfAStyledGeojsonLayerKeepsPointsAndLinesApart() throws Exception {
        File file = FileLayers.write("wells.geojson", WELLS);
        FileLayers.picked(FileLayers.tab(Activity_Options.TAB_INDEX_GEOJSON), file);
        // Labels, points and lines are all on; the lookup below needs a GeojsonTileLayerCustom on
        // the map, and get() fails the test without one.
        FileLayers.styled(file, true, true, true);

        MapViewCustom map = FileLayers.imported(task -> task.includeImportGroup1());
        GeojsonTileLayerCustom labels = (GeojsonTileLayerCustom) map.getLayers().getAll().stream()
                .filter(l -> l instanceof GeojsonTileLayerCustom).findFirst().get();
        MapTile tile = new MapTile(0, 0, 0);
        // The label layer's data source loads the raw tile, and VectorTileCodec decodes it into
        // features whose tile layer names can be read.
        List<VectorTileFeature> features = VectorTileCodec.decode(labels.getDataSource().loadTile(tile), tile);
        // The point must sit in point_layer and the line in line_layer; findFirst().get() fails
        // the test if either geometry is missing.
        assertEquals("point_layer", features.stream().filter(f -> f.getGeometry() instanceof PointGeometry).findFirst().get().getLayerName());
        assertEquals("line_layer", features.stream().filter(f -> f.getGeometry() instanceof LineGeometry).findFirst().get().getLayerName());
    }
}
