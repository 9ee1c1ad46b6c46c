/*
 * Round-trips KML through KmlSerializer. The first test builds a Document holding a point
 * Placemark with ExtendedData and a polygon Placemark with a name and description, writes it to a
 * temporary file and reads it back. It checks coordinates, text with XML special characters, and
 * that an unset name stays null. The second test reads hand-written KML with a Folder root,
 * namespaces, a Style, CDATA, SchemaData, MultiGeometry and a gx:Track, and checks which parts
 * reach the model.
 */
package com.vn.solnotro.vtools.Utility.Kml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vn.solnotro.vtools.Utility.Kml.Model.Boundary;
import com.vn.solnotro.vtools.Utility.Kml.Model.Coordinate;
import com.vn.solnotro.vtools.Utility.Kml.Model.Coordinates;
import com.vn.solnotro.vtools.Utility.Kml.Model.Data;
import com.vn.solnotro.vtools.Utility.Kml.Model.Document;
import com.vn.solnotro.vtools.Utility.Kml.Model.ExtendedData;
import com.vn.solnotro.vtools.Utility.Kml.Model.Feature;
import com.vn.solnotro.vtools.Utility.Kml.Model.Folder;
import com.vn.solnotro.vtools.Utility.Kml.Model.Geometry;
import com.vn.solnotro.vtools.Utility.Kml.Model.Kml;
import com.vn.solnotro.vtools.Utility.Kml.Model.LinearRing;
import com.vn.solnotro.vtools.Utility.Kml.Model.MultiGeometry;
import com.vn.solnotro.vtools.Utility.Kml.Model.Placemark;
import com.vn.solnotro.vtools.Utility.Kml.Model.Point;
import com.vn.solnotro.vtools.Utility.Kml.Model.Polygon;
import com.vn.solnotro.vtools.Utility.Kml.Model.SimpleData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KmlSerializerTest {

    @Test
    public void placemarksWrittenAsExportTaskBuildsThemAreReadBack() throws Exception {
        Point point = new Point();
        // The arguments are longitude, latitude and altitude in that order, as the getters checked
        // after reading show.
        point.setCoordinates(new Coordinate(105.8342, 21.0278, 12.5));
        List<Geometry> pointGeometry = new ArrayList<>();
        pointGeometry.add(point);
        Placemark pointMark = new Placemark();
        pointMark.setGeometryList(pointGeometry);
        Data data = new Data();
        data.setName("Chủ sử dụng");
        // The value contains & and <. These must be escaped on writing and restored on reading for
        // the equality below, and the Vietnamese letters must survive the file's character
        // encoding.
        data.setValue("Nguyễn Văn A & <B>");
        List<Data> dataList = new ArrayList<>();
        dataList.add(data);
        ExtendedData extendedData = new ExtendedData();
        extendedData.setDataList(dataList);
        pointMark.setExtendedData(extendedData);

        ArrayList<Coordinate> ring = new ArrayList<>();
        ring.add(new Coordinate(105.0, 21.0, 0));
        ring.add(new Coordinate(105.001, 21.0, 0));
        ring.add(new Coordinate(105.001, 21.001, 0));
        // The ring repeats its first coordinate to close, making 4 entries. The read ring is
        // expected to keep all 4, so the closing repeat must not be removed.
        ring.add(ring.get(0));
        Coordinates coordinates = new Coordinates();
        coordinates.setList(ring);
        LinearRing linearRing = new LinearRing();
        linearRing.setCoordinates(coordinates);
        Boundary boundary = new Boundary();
        boundary.setLinearRing(linearRing);
        Polygon polygon = new Polygon();
        polygon.setOuterBoundaryIs(boundary);
        List<Geometry> polygonGeometry = new ArrayList<>();
        polygonGeometry.add(polygon);
        Placemark polygonMark = new Placemark();
        polygonMark.setGeometryList(polygonGeometry);
        polygonMark.setName("Thửa 12");
        // The description carries >, another XML special character, through the round trip.
        polygonMark.setDescription("01/02/2024 -> 03/02/2024");

        List<Feature> features = new ArrayList<>();
        features.add(pointMark);
        features.add(polygonMark);
        Document document = new Document();
        document.setFeatureList(features);
        Kml kml = new Kml();
        kml.setFeature(document);

        File file = new KmlSerializer().write(kml, File.createTempFile("export", ".kml"));

        Kml read;
        try (InputStream in = new FileInputStream(file)) {
            read = new KmlSerializer().read(in);
        }
        List<Feature> readFeatures = ((Document) read.getFeature()).getFeatureList();
        assertEquals(2, readFeatures.size());

        Placemark readPoint = (Placemark) readFeatures.get(0);
        Coordinate position = ((Point) readPoint.getGeometryList().get(0)).getCoordinates();
        // The zero deltas require the doubles to come back unchanged, so the written number format
        // must not round 105.8342, 21.0278 or 12.5.
        assertEquals(105.8342, position.getLongitude(), 0);
        assertEquals(21.0278, position.getLatitude(), 0);
        assertEquals(12.5, position.getAltitude(), 0);
        Data readData = readPoint.getExtendedData().getDataList().get(0);
        assertEquals("Chủ sử dụng", readData.getName());
        assertEquals("Nguyễn Văn A & <B>", readData.getValue());
        // The point placemark was given no name, and reading must give null here, not an empty
        // string.
        assertNull(readPoint.getName());

        Placemark readPolygon = (Placemark) readFeatures.get(1);
        assertEquals("Thửa 12", readPolygon.getName());
        assertEquals("01/02/2024 -> 03/02/2024", readPolygon.getDescription());
        ArrayList<Coordinate> readRing = ((Polygon) readPolygon.getGeometryList().get(0))
                .getOuterBoundaryIs().getLinearRing().getCoordinates().getList();
        assertEquals(4, readRing.size());
        assertEquals(105.001, readRing.get(2).getLongitude(), 0);
        assertEquals(21.001, readRing.get(2).getLatitude(), 0);
    }

    @Test
    public void foreignKmlWithFoldersMultiGeometryAndSchemaDataIsRead() throws Exception {
        // The expected counts fix how the coordinates text is read. "105.5, 21.5,10" counts as one
        // position, so a space after a comma stays inside the position. The newline and space
        // before 106,22 separate positions, giving 3 in all, the second being longitude 105.5,
        // latitude 21.5 and altitude 10.
        String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">"
                + "<Folder><name>Roads</name><Style id=\"s\"><LineStyle><width>2</width></LineStyle></Style>"
                + "<Placemark><name><![CDATA[QL1A]]></name>"
                + "<ExtendedData><SchemaData schemaUrl=\"#roads\"><SimpleData name=\"lanes\">4</SimpleData></SchemaData></ExtendedData>"
                + "<MultiGeometry><LineString><coordinates>105,21 105.5, 21.5,10\n 106,22</coordinates></LineString>"
                + "<Point><coordinates>105,21</coordinates></Point></MultiGeometry>"
                + "<gx:Track><gx:coord>1 2 3</gx:coord></gx:Track></Placemark></Folder></kml>";
        Kml read = new KmlSerializer().read(new ByteArrayInputStream(kml.getBytes(StandardCharsets.UTF_8)));

        // With no Document element, the Folder itself becomes the root feature.
        Folder folder = (Folder) read.getFeature();
        assertEquals("Roads", folder.getName());
        Placemark placemark = (Placemark) folder.getFeatureList().get(0);
        // The CDATA wrapper is removed, leaving only its inner text.
        assertEquals("QL1A", placemark.getName());
        SimpleData lanes = placemark.getExtendedData().getSchemaDataList().get(0).getSimpleDataList().get(0);
        assertEquals("lanes", lanes.getName());
        assertEquals("4", lanes.getValue());
        // The MultiGeometry counts as one geometry holding both parts, and the gx:Track adds none,
        // so the list has size 1.
        assertEquals(1, placemark.getGeometryList().size());
        List<Geometry> parts = ((MultiGeometry) placemark.getGeometryList().get(0)).getGeometryList();
        assertEquals(2, parts.size());
        ArrayList<Coordinate> line = ((com.vn.solnotro.vtools.Utility.Kml.Model.LineString) parts.get(0)).getCoordinates().getList();
        assertEquals(3, line.size());
        assertEquals(21.5, line.get(1).getLatitude(), 0);
        assertEquals(10, line.get(1).getAltitude(), 0);
        assertTrue(parts.get(1) instanceof Point);
    }
}
