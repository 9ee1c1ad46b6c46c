/*
 * Runs Activity_Export against a small survey that survey() stores: two waypoints, a point, a
 * polyline, a polygon and a tracklog. For each format, export() clears the export folder, opens
 * the screen, checks the format's radio button and applies any extra setup, then confirms. It
 * waits for the finished alert and returns the produced files by name, unzipping archives into a
 * subfolder of Out. The main test parses each format with a matching reader: JSON, Apache POI, the
 * DOM parser, and GDAL's DXF, shapefile and MapInfo drivers. Projected coordinates are compared
 * with a UTM transform computed separately by proj4j. The second test checks that export is
 * refused when no layer the format can write is selected.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.CompoundButton;

import com.tapadoo.alerter.Alerter;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoTracklog;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoWaypoint;
import com.vn.solnotro.vtools.Database.Models.GeoPoint;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;
import com.vn.solnotro.vtools.Database.Models.GeoTracklog;
import com.vn.solnotro.vtools.Database.Models.GeoWaypoint;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.LatLng;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.gdal.ogr.Feature;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

/** The survey layers exported from Activity_Export in every format, and each file read back. */
@RunWith(RobolectricTestRunner.class)
public class Activity_ExportTest {
    private File out;

    @Before
    public void setUp() {
        Screens.started();
        // Zip entries are unpacked under defaultDbDir/Out, in one subfolder per format id, so one
        // format's files never overwrite another's.
        out = new File(GeoUtility.defaultDbDir, "Out");
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    @Test
    public void everyFormatIsWrittenAndReadsBack() throws Exception {
        survey();

        TreeMap<String, File> geojson = export(R.id.radFormatGeoJSON, null);
        // GeoJSON writes one file per layer, so the five layers give five files.
        assertEquals(5, geojson.size());
        JSONArray features = new JSONObject(text(entry(geojson, "Waypoints"))).getJSONArray("features");
        assertEquals(2, features.length());
        // Longitude 105.9 belongs to W2, so W2, saved after W1, is the first feature.
        assertEquals(105.9, features.getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates").getDouble(0), 1e-9);
        JSONObject area = new JSONObject(text(entry(geojson, "Polygons"))).getJSONArray("features").getJSONObject(0);
        assertEquals("Polygon", area.getJSONObject("geometry").getString("type"));
        // The form field named owner comes out as the property __owner and carries the form's
        // preset value.
        assertEquals("Lan", area.getJSONObject("properties").getString("__owner"));

        // Excel holds the point layers only, with WGS 84 and the chosen projection's coordinates.
        TreeMap<String, File> excel = export(R.id.radFormatExcel, null);
        // Excel holds point layers only, so only the waypoint and point files are written.
        assertEquals(2, excel.size());
        try (InputStream in = new FileInputStream(entry(excel, "Waypoints"))) {
            Sheet sheet = new XSSFWorkbook(in).getSheetAt(0);
            // getLastRowNum is zero-based, so 2 means a header row plus the two waypoint rows.
            assertEquals(2, sheet.getLastRowNum());
            // Row 1, cells 4 and 5, hold W2's WGS 84 latitude and longitude.
            assertEquals(21.1, sheet.getRow(1).getCell(4).getNumericCellValue(), 1e-9);
            assertEquals(105.9, sheet.getRow(1).getCell(5).getNumericCellValue(), 1e-9);
        }

        TreeMap<String, File> kml = export(R.id.radFormatKml, null);
        assertEquals(5, kml.size());
        Document doc = xml(entry(kml, "Polylines"));
        assertEquals(1, doc.getElementsByTagName("Placemark").getLength());
        // KML coordinates are longitude,latitude, and the line's first vertex is 105.8,21.0.
        assertTrue(doc.getElementsByTagName("coordinates").item(0).getTextContent().trim().startsWith("105.8,21.0"));

        TreeMap<String, File> gpx = export(R.id.radFormatGpx, null);
        assertEquals(5, gpx.size());
        assertEquals(2, xml(entry(gpx, "Waypoints")).getElementsByTagName("wpt").getLength());
        // Tracklog T1 has two vertices, so it gives two trkpt elements.
        assertEquals(2, xml(entry(gpx, "Tracklogs")).getElementsByTagName("trkpt").getLength());

        // DXF and shapefile in VN-2000 / UTM 48N, read back through the GDAL readers.
        Consumer<Activity_Export> vn2000 = s -> Screens.chooseProjection(s.findViewById(R.id.lpvOutput), "VN-2000 / UTM Zone 48N");
        TreeMap<String, File> dxf = export(R.id.radFormatDxf, vn2000);
        assertEquals(5, dxf.size());
        // utm(21.1, 105.9) is W2's easting and northing computed with proj4j, which the GDAL
        // readings must match.
        double[] utm = utm(21.1, 105.9);
        Layer marks = read("DXF", entry(dxf, "Waypoints"));
        assertEquals(2, marks.GetFeatureCount());
        // DXF coordinates are held to 0.1 m; the shapefile below is held to 0.01 m.
        assertXY(utm, marks.GetNextFeature(), 0.1);

        TreeMap<String, File> shp = export(R.id.radFormatShp, vn2000);
        // A shapefile spans several files per layer, so five layers give at least 15. The list of
        // names is printed if the check fails.
        assertTrue(shp.keySet().toString(), shp.size() >= 15);
        // The pattern expects the layer name, then _Data_ and two numbers, and entry() insists on
        // exactly one match.
        Layer waypoints = read("ESRI Shapefile", entry(shp, "Waypoints_Data_\\d+_\\d+\\.shp"));
        assertEquals(2, waypoints.GetFeatureCount());
        Feature w2 = waypoints.GetNextFeature();
        assertXY(utm, w2, 0.01);
        // The attribute name is read from a string resource, so the check follows whichever
        // language the app resolves.
        assertEquals("W2", field(w2, RuntimeEnvironment.getApplication().getString(R.string.gs_waypoint_name_attribute)));
        // Transverse_Mercator in the .prj shows that the file carries the UTM projection and not
        // plain WGS 84.
        assertTrue(text(entry(shp, "Waypoints_Data_\\d+_\\d+\\.prj")).contains("Transverse_Mercator"));

        TreeMap<String, File> tab = export(R.id.radFormatTab, null);
        // MapInfo TAB also spans several files per layer, so at least 20 are expected for five
        // layers.
        assertTrue(tab.keySet().toString(), tab.size() >= 20);
        Layer areas = read("MapInfo File", entry(tab, "Polygons_Data_\\d+_\\d+\\.tab"));
        assertEquals(1, areas.GetFeatureCount());
        // GDAL's JSON output of the polygon must include the vertex 105.9,21.1 in longitude,
        // latitude order.
        assertTrue(areas.GetNextFeature().GetGeometryRef().ExportToJson().contains("[105.9,21.1]"));

        TreeMap<String, File> web = export(R.id.radFormatWeb, null);
        String js = text(entry(web, "geodata.js"));
        // geodata.js declares one variable per layer, and the waypoints come first.
        assertTrue(js.startsWith("var vTools_Waypoints = {"));
        assertTrue(js.contains("var vTools_Tracklogs = {"));
        assertTrue(web.size() > 1);
    }

    @Test
    public void exportNeedsALayerItCanWrite() {
        survey();
        Activity_Export screen = Screens.open(Activity_Export.class).get();
        for (int id : new int[]{R.id.swtLayerWaypoint, R.id.swtLayerPoint, R.id.swtLayerPolyline, R.id.swtLayerPolygon, R.id.swtLayerTracklog}) {
            ((CompoundButton) screen.findViewById(id)).setChecked(false);
        }
        screen.findViewById(R.id.btnExport).performClick();
        assertEquals(screen.getString(R.string.export_not_selected_layer_msg), ShadowToast.getTextOfLatestToast());

        // Excel writes point layers only: lines alone are refused too.
        ((CompoundButton) screen.findViewById(R.id.radFormatExcel)).setChecked(true);
        ((CompoundButton) screen.findViewById(R.id.swtLayerPolyline)).setChecked(true);
        ShadowToast.reset();
        screen.findViewById(R.id.btnExport).performClick();
        assertEquals(screen.getString(R.string.export_not_selected_layer_msg), ShadowToast.getTextOfLatestToast());
        // Neither refused attempt leaves any file in the export folder.
        assertFalse(new File(GeoUtility.exportDir).list().length > 0);
    }

    /** Two waypoints (listed newest first), a point, a polyline, a polygon and a tracklog in the store. */
    private static void survey() {
        Date now = new Date();
        // The form JSON defines a single text field named owner with a preset value, and the
        // point, polyline and polygon all share it.
        String form = "[{\"NAME\":\"owner\",\"ALIAS\":\"Owner\",\"VIEW\":\"TextInputView\",\"NUMBER\":false,\"REQUIRED\":false,\"VALUE\":\"Lan\"}]";
        GeoWaypoint w1 = new GeoWaypoint(), w2 = new GeoWaypoint();
        w1.setWaypoint_name("W1");
        // LatLng takes latitude, longitude and altitude in that order, as the expected coordinates
        // in the test show.
        w1.setWaypoint_data(new LatLng(21.0, 105.8, 10));
        w2.setWaypoint_name("W2");
        w2.setWaypoint_data(new LatLng(21.1, 105.9, 11));
        w1.setCreated_time(now);
        w2.setCreated_time(now);
        new ControlGeoWaypoint().saveAll(Arrays.asList(w1, w2));
        GeoPoint p = new GeoPoint();
        p.setPoint_name("P1");
        p.setPoint_data(new LatLng(20.9, 105.7, 5));
        p.setPoint_form(form);
        p.setCreated_date(now);
        p.setUpdated_date(now);
        new ControlGeoPoint().saveAll(Arrays.asList(p));
        List<LatLng> line = Arrays.asList(new LatLng(21.0, 105.8, 0), new LatLng(21.05, 105.85, 0), new LatLng(21.1, 105.9, 0));
        GeoPolyline l = new GeoPolyline();
        l.setPolyline_name("L1");
        l.setPolyline_data(line);
        l.setPolyline_form(form);
        l.setCreated_date(now);
        l.setUpdated_date(now);
        new ControlGeoPolyline().saveAll(Arrays.asList(l));
        GeoPolygon a = new GeoPolygon();
        a.setPolygon_name("A1");
        a.setPolygon_data(Arrays.asList(new LatLng(21.0, 105.8, 0), new LatLng(21.0, 105.9, 0), new LatLng(21.1, 105.9, 0)));
        a.setPolygon_form(form);
        a.setCreated_date(now);
        a.setUpdated_date(now);
        new ControlGeoPolygon().saveAll(Arrays.asList(a));
        GeoTracklog t = new GeoTracklog(now, now, "T1", null);
        t.setTrack_data(Arrays.asList(new LatLng(21.0, 105.8, 0), new LatLng(21.01, 105.81, 0)));
        new ControlGeoTracklog().save(t);
    }

    /**
     * Chooses the format (and what setup adds), confirms the export and returns the files it made,
     * unpacked when they come as a zip.
     */
    private TreeMap<String, File> export(int format, Consumer<Activity_Export> setup) throws Exception {
        // Emptying exportDir first is what makes the check for exactly one new file hold for every
        // format.
        for (File f : new File(GeoUtility.exportDir).listFiles()) f.delete();
        // The previous export's alert is hidden, so the wait below only succeeds on this export's
        // alert.
        Alerter.hide();
        Activity_Export screen = Screens.open(Activity_Export.class).get();
        ((CompoundButton) screen.findViewById(format)).setChecked(true);
        if (setup != null) setup.accept(screen);
        screen.findViewById(R.id.btnExport).performClick();
        // The positive button of the confirmation dialog starts the export.
        Screens.alertButton(DialogInterface.BUTTON_POSITIVE);
        // The alert showing is the sign that the export has finished.
        assertTrue("export finished", Screens.await(Alerter::isShowing));
        File[] made = new File(GeoUtility.exportDir).listFiles();
        assertEquals(Arrays.toString(made), 1, made.length);
        TreeMap<String, File> files = new TreeMap<>();
        // A single non-zip file is returned as it is.
        if (!made[0].getName().endsWith(".zip")) {
            files.put(made[0].getName(), made[0]);
            return files;
        }
        File dir = new File(out, String.valueOf(format));
        dir.mkdirs();
        try (ZipFile zip = new ZipFile(made[0])) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                if (entry.isDirectory()) continue;
                // Only the base name is kept, so nested zip paths flatten into dir. A repeated
                // base name would make Files.copy throw, because the file would already exist.
                File f = new File(dir, new File(entry.getName()).getName());
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, f.toPath());
                }
                files.put(f.getName(), f);
            }
        }
        return files;
    }

    /** The one file whose name matches the pattern somewhere. */
    private static File entry(TreeMap<String, File> files, String pattern) {
        File found = null;
        for (String name : files.keySet()) {
            // find() lets the pattern match anywhere in the name. A second match fails the first
            // assertTrue, and no match at all fails the one after the loop.
            if (java.util.regex.Pattern.compile(pattern).matcher(name).find()) {
                assertTrue(pattern + " in " + files.keySet(), found == null);
                found = files.get(name);
            }
        }
        assertTrue(pattern + " in " + files.keySet(), found != null);
        return found;
    }

    private static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static Document xml(File f) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
    }

    private static Layer read(String driver, File f) {
        // RegisterAll loads GDAL's drivers before one is looked up by name, and only the file's
        // first layer is returned.
        ogr.RegisterAll();
        return ogr.GetDriverByName(driver).Open(f.getAbsolutePath()).GetLayerByIndex(0);
    }

    private static String field(Feature f, String name) {
        for (int i = 0; i < f.GetFieldCount(); i++) {
            if (f.GetFieldDefnRef(i).GetName().equals(name)) return f.GetFieldAsString(i);
        }
        // A missing field gives null, which then fails the caller's assertEquals.
        return null;
    }

    private static void assertXY(double[] expected, Feature f, double delta) throws Exception {
        // The feature's geometry is read through its GeoJSON form, with x first and then y.
        JSONArray xy = new JSONObject(f.GetGeometryRef().ExportToJson()).getJSONArray("coordinates");
        assertEquals(expected[0], xy.getDouble(0), delta);
        assertEquals(expected[1], xy.getDouble(1), delta);
    }

    private static double[] utm(double lat, double lon) {
        org.locationtech.proj4j.CRSFactory f = new org.locationtech.proj4j.CRSFactory();
        // ProjCoordinate takes x then y, so longitude is passed first. The target is UTM zone 48
        // on the WGS84 ellipsoid with the given seven-parameter towgs84 shift.
        org.locationtech.proj4j.ProjCoordinate p = new org.locationtech.proj4j.CoordinateTransformFactory().createTransform(f.createFromName("EPSG:4326"),
                f.createFromParameters(null, "+proj=utm +zone=48 +ellps=WGS84 +towgs84=-191.90441429,-39.30318279,-111.45032835,-0.00928836,0.01975479,-0.00427372,0.252906278 +units=m +no_defs"))
                .transform(new org.locationtech.proj4j.ProjCoordinate(lon, lat), new org.locationtech.proj4j.ProjCoordinate());
        // p.x is the easting and p.y the northing, both in metres.
        return new double[]{p.x, p.y};
    }
}
