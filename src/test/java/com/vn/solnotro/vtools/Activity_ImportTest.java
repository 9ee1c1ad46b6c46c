/*
 * Robolectric tests of waypoint import: each test writes a file of one format into the "In"
 * folder, opens Activity_Import, picks the format in the browser sheet and returns the file from
 * the picker. Format-specific setup such as columns, label field or projection is then applied,
 * and importFile reads the waypoints that the done button posts as a sticky GeoWaypointBus event.
 * Projected files are built with GDAL from GeoJSON, and their expected coordinates are computed
 * with proj4j. Other tests check the free-limit save on Main, the licence check in front of the
 * import menu, and that bad files are reported without posting waypoints.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.vn.solnotro.vtools.Database.Controllers.ControlGeoWaypoint;
import com.vn.solnotro.vtools.Database.Models.GeoWaypoint;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Message.GeoWaypointBus;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Waypoints imported from files through Activity_Import. */
@RunWith(RobolectricTestRunner.class)
public class Activity_ImportTest {
    /**
     * The folder the test files are written into, under the default database folder.
     */
    private File dir;

    @Before
    public void setUp() {
        Screens.started();
        dir = new File(GeoUtility.defaultDbDir, "In");
        dir.mkdirs();
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    @Test
    public void textAndTableFilesGiveWaypoints() throws Exception {
        // Text lines are "name;x;y;z;attributes", with x as longitude and y as latitude, so P1
        // lands at 21.02, 105.80. The "bad;line" row is dropped, which leaves two points.
        List<GeoWaypoint> txt = importFile(write("pts.txt", "P1;105.80;21.02;12.5;well\nP2;105.81;21.03;13\nbad;line\n"), "1", Activity_ImportTest::linesRead);
        assertEquals(2, txt.size());
        assertPoint(txt.get(0), "P1", 21.02, 105.80);
        assertTrue(txt.get(0).getWaypoint_attribute().contains("well"));

        // C2 has an empty coordinate and is skipped, so the second waypoint is C3.
        List<GeoWaypoint> csv = importFile(write("pts.csv", "name,lat,lon,note\nC1,21.1,105.9,a\nC2,,105.9,b\nC3,21.2,106.0,c\n"), "2",
                s -> columns(s, R.id.spnCsvColumnName, 0, R.id.spnCsvColumnX, 1, R.id.spnCsvColumnY, 2));
        assertEquals(2, csv.size());
        assertPoint(csv.get(1), "C3", 21.2, 106.0);
        // Columns other than name and coordinates are kept as JSON attributes, as in "note":"c".
        assertTrue(csv.get(1).getWaypoint_attribute().contains("\"note\":\"c\""));

        // Both spreadsheet formats are built with the same rows; E2 has the text "x" as a
        // coordinate and is skipped, leaving E1 and E3.
        for (String ext : new String[]{"xls", "xlsx"}) {
            org.apache.poi.ss.usermodel.Workbook book = ext.equals("xls") ? new org.apache.poi.hssf.usermodel.HSSFWorkbook() : new org.apache.poi.xssf.usermodel.XSSFWorkbook();
            org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet("Points");
            Object[][] rows = {{"Name", "Lat", "Lon"}, {"E1", 20.5, 105.5}, {"E2", "x", 105.6}, {"E3", 20.7, 105.7}};
            for (int r = 0; r < rows.length; r++) {
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(r);
                for (int c = 0; c < 3; c++) {
                    // Strings and doubles are written as different cell types, so the numeric
                    // coordinates are real number cells.
                    if (rows[r][c] instanceof String) row.createCell(c).setCellValue((String) rows[r][c]);
                    else row.createCell(c).setCellValue((Double) rows[r][c]);
                }
            }
            File f = new File(dir, "pts." + ext);
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
                book.write(out);
            }
            List<GeoWaypoint> excel = importFile(f, "3", s -> columns(s, R.id.spnColumnName, 0, R.id.spnColumnX, 1, R.id.spnColumnY, 2));
            assertEquals(ext, 2, excel.size());
            assertPoint(excel.get(1), "E3", 20.7, 105.7);
        }
    }

    @Test
    public void gisFilesGiveWaypointsInTheChosenProjection() throws Exception {
        // Of the three features only the two points are expected to become waypoints; the
        // LineString is skipped.
        String points = "{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"properties\":{\"id\":1,\"name\":\"G1\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[105.85,21.03]}},"
                + "{\"type\":\"Feature\",\"properties\":{\"id\":2,\"name\":\"Road\"},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[105.8,21.0],[105.9,21.1]]}},"
                + "{\"type\":\"Feature\",\"properties\":{\"id\":3,\"name\":\"G3\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[106.1,20.9]}}]}";
        List<GeoWaypoint> json = importFile(write("pts.geojson", points), "4", s -> label(s, "name"));
        assertEquals(2, json.size());
        assertPoint(json.get(0), "G1", 21.03, 105.85);
        assertPoint(json.get(1), "G3", 20.9, 106.1);

        // Shapefile and MapInfo files in VN-2000 / UTM 48N metres, read with that projection chosen.
        double[][] utm = {{585000, 2324000}, {590000, 2330000}};
        StringBuilder projected = new StringBuilder("{\"type\":\"FeatureCollection\",\"features\":[");
        for (int i = 0; i < utm.length; i++) {
            projected.append(i > 0 ? "," : "").append("{\"type\":\"Feature\",\"properties\":{\"name\":\"S").append(i + 1)
                    .append("\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[").append(utm[i][0]).append(',').append(utm[i][1]).append("]}}");
        }
        // The shapefile is made from the GeoJSON, and the MapInfo files from the shapefile; the
        // driver picks TAB or MIF from the file extension.
        File shp = convert(write("utm.geojson", projected + "]}"), "ESRI Shapefile", new File(dir, "utm.shp"));
        File tab = convert(shp, "MapInfo File", new File(dir, "utm.tab"));
        File mif = convert(shp, "MapInfo File", new File(dir, "utm.mif"));
        for (File f : new File[]{shp, tab, mif}) {
            // Format item "5" is used for the shapefile and "6" for both MapInfo files.
            List<GeoWaypoint> got = importFile(f, f == shp ? "5" : "6", s -> {
                Screens.chooseProjection(s.findViewById(R.id.lpvInput), VN2000_48N);
                label(s, "name");
            });
            assertEquals(f.getName(), 2, got.size());
            // The expected latitude and longitude come from proj4j, which returns x as longitude
            // and y as latitude.
            org.locationtech.proj4j.ProjCoordinate p = utmToWgs84(utm[1]);
            assertPoint(got.get(1), "S2", p.y, p.x);
        }

        // DXF group codes: 8 is the layer, 10/20/30 the coordinates and 1 the text. Only the TEXT
        // entity is expected to give a waypoint, named D1; the LINE gives none.
        String dxf = "0\nSECTION\n2\nENTITIES\n"
                + "0\nTEXT\n5\n1A\n8\nMarks\n10\n585000\n20\n2324000\n30\n7.5\n1\nD1\n"
                + "0\nLINE\n5\n1B\n8\nMarks\n10\n585000\n20\n2324000\n11\n590000\n21\n2330000\n"
                + "0\nENDSEC\n0\nEOF\n";
        List<GeoWaypoint> cad = importFile(write("marks.dxf", dxf), "7", s -> Screens.chooseProjection(s.findViewById(R.id.lpvInput), VN2000_48N));
        assertEquals(1, cad.size());
        org.locationtech.proj4j.ProjCoordinate p = utmToWgs84(utm[0]);
        assertPoint(cad.get(0), "D1", p.y, p.x);
        // The entity's layer name is kept in the waypoint's attributes.
        assertTrue(cad.get(0).getWaypoint_attribute().contains("Marks"));
    }

    @Test
    public void theMapSavesTheImportedWaypointsWithinTheFreeLimit() throws Exception {
        // Two waypoints are posted, but only one, P1, is expected to be stored once Main handles
        // them.
        importFile(write("pts.txt", "P1;105.80;21.02;12.5\nP2;105.81;21.03;13\n"), "1", Activity_ImportTest::linesRead);
        Activity_Main main = Screens.open(Activity_Main.class).get();
        ControlGeoWaypoint table = new ControlGeoWaypoint();
        assertEquals(1, table.countAllRecords());
        assertEquals("P1", table.geoWaypointAllList().get(0).getWaypoint_name());
        // Main removes the sticky event once it has handled it, so the same import is not saved
        // again.
        assertNull("the import is handled once", EventBus.getDefault().getStickyEvent(GeoWaypointBus.class));

        // Import itself is behind the licence check: the licence dialog shows instead.
        main.findViewById(R.id.menuImport).performClick();
        // Opening the import menu shows the licence dialog instead of starting the import screen.
        assertNotNull(Screens.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.lic_before_check_msg)));
        Screens.idle(400);
        // Every started activity is drained, and none of them may be Activity_Import.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNotEquals(Activity_Import.class.getName(), next.getComponent() == null ? null : next.getComponent().getClassName());
        }
    }

    @Test
    public void mistakesAreReportedAndNothingIsImported() throws Exception {
        // A file that is gone by the time the picker returns.
        Activity_Import screen = pick(new File(dir, "gone.csv"), "2");
        assertEquals(screen.getString(R.string.import_read_file_error), ShadowToast.getTextOfLatestToast());
        // After a failed read the done button stays hidden, so nothing can be imported.
        assertEquals(View.GONE, screen.findViewById(R.id.imgDone).getVisibility());

        // The same column for X and Y.
        screen = pick(write("pts.csv", "name,lat,lon\nC1,21.1,105.9\n"), "2");
        // Using position 1 for both X and Y must be refused with the column warning.
        columns(screen, R.id.spnCsvColumnX, 1, R.id.spnCsvColumnY, 1);
        screen.findViewById(R.id.imgDone).performClick();
        Screens.idle(500);
        assertEquals(screen.getString(R.string.import_column_warning), ShadowToast.getTextOfLatestToast());

        // A GeoJSON file without points: nothing to import, the screen stays for another file.
        screen = pick(write("lines.geojson", "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"name\":\"L\"},"
                + "\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[105.8,21.0],[105.9,21.1]]}}]}"), "4");
        label(screen, "name");
        screen.findViewById(R.id.imgDone).performClick();
        // An effectively final copy, because the lambda cannot capture the reassigned screen
        // variable.
        Activity_Import open = screen;
        assertTrue(Screens.await(() -> Screens.withText(open.getWindow().getDecorView(), open.getString(R.string.import_import_zezo_warning)) != null));
        // With no points to import the screen stays open and posts nothing.
        assertFalse(screen.isFinishing());
        assertNull(EventBus.getDefault().getStickyEvent(GeoWaypointBus.class));
    }

    @Test
    public void aSpreadsheetThatCannotBeReadDoesNotImportTheOneBefore() throws Exception {
        org.apache.poi.ss.usermodel.Workbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
        org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet("Points");
        sheet.createRow(0).createCell(0).setCellValue("Name");
        sheet.getRow(0).createCell(1).setCellValue("Lat");
        sheet.getRow(0).createCell(2).setCellValue("Lon");
        sheet.createRow(1).createCell(0).setCellValue("E1");
        sheet.getRow(1).createCell(1).setCellValue(20.5);
        sheet.getRow(1).createCell(2).setCellValue(105.5);
        File good = new File(dir, "pts.xlsx");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(good)) {
            book.write(out);
        }
        Activity_Import screen = pick(good, "3");
        columns(screen, R.id.spnColumnName, 0, R.id.spnColumnX, 1, R.id.spnColumnY, 2);

        // Then a second file, picked on the same screen, that is not a workbook.
        screen.findViewById(R.id.btnBrowser).performClick();
        Screens.sheetItem("3");
        ArrayList<String> picked = new ArrayList<>();
        picked.add(write("bad.xlsx", "not a workbook").getAbsolutePath());
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), 1208, new Intent().putStringArrayListExtra("REQUEST_KEY_FILES_OUTPUT", picked));
        Screens.idle(500);
        // The event and toasts are cleared so the assertions see only what the done click
        // produces.
        EventBus.getDefault().removeStickyEvent(GeoWaypointBus.class);
        ShadowToast.reset();
        screen.findViewById(R.id.imgDone).performClick();
        Screens.idle(500);
        assertEquals(screen.getString(R.string.import_read_file_error), ShadowToast.getTextOfLatestToast());
        assertNull("nothing is imported from the earlier file", EventBus.getDefault().getStickyEvent(GeoWaypointBus.class));
        assertFalse(screen.isFinishing());
    }

    private static final String VN2000_48N = "VN-2000 / UTM Zone 48N";

    /**
     * Maps UTM zone 48 metres with the given datum parameters to EPSG:4326 degrees; the result
     * holds x as longitude and y as latitude.
     */
    private static org.locationtech.proj4j.ProjCoordinate utmToWgs84(double[] xy) {
        org.locationtech.proj4j.CRSFactory f = new org.locationtech.proj4j.CRSFactory();
        return new org.locationtech.proj4j.CoordinateTransformFactory().createTransform(
                f.createFromParameters(null, "+proj=utm +zone=48 +ellps=WGS84 +towgs84=-191.90441429,-39.30318279,-111.45032835,-0.00928836,0.01975479,-0.00427372,0.252906278 +units=m +no_defs"),
                f.createFromName("EPSG:4326")).transform(new org.locationtech.proj4j.ProjCoordinate(xy[0], xy[1]), new org.locationtech.proj4j.ProjCoordinate());
    }

    /** Copies the features of a GeoJSON, shapefile or MIF file into a new file of the given driver. */
    private static File convert(File from, String driver, File to) {
        org.gdal.ogr.ogr.RegisterAll();
        // Only a .shp name is read as a shapefile; anything else is opened as GeoJSON.
        String reader = from.getName().endsWith(".shp") ? "ESRI Shapefile" : "GeoJSON";
        org.gdal.ogr.Layer in = org.gdal.ogr.ogr.GetDriverByName(reader).Open(from.getAbsolutePath()).GetLayerByIndex(0);
        org.gdal.ogr.DataSource ds = org.gdal.ogr.ogr.GetDriverByName(driver).CreateDataSource(to.getAbsolutePath(), null);
        org.gdal.osr.SpatialReference srs = new org.gdal.osr.SpatialReference();
        // The output layer gets a plain UTM zone 48 reference, the one the file is then read with
        // under the VN-2000 choice.
        srs.ImportFromProj4("+proj=utm +zone=48 +ellps=WGS84 +units=m +no_defs");
        org.gdal.ogr.Layer out = ds.CreateLayer("pts", srs, 1, null);
        // All input field definitions are copied, but each feature below sets only "name", taken
        // from input field 0.
        for (int i = 0; i < in.GetLayerDefn().GetFieldCount(); i++) out.CreateField(in.GetLayerDefn().GetFieldDefn(i), 1);
        for (org.gdal.ogr.Feature f = in.GetNextFeature(); f != null; f = in.GetNextFeature()) {
            org.gdal.ogr.Feature copy = new org.gdal.ogr.Feature(out.GetLayerDefn());
            copy.SetField("name", f.GetFieldAsString(0));
            copy.SetGeometry(f.GetGeometryRef());
            out.CreateFeature(copy);
        }
        // Releasing the data source writes the output files, so the result is complete before it
        // is read.
        ds.delete();
        return to;
    }

    /** A text file is read in the background; its lines show when it is done. */
    private static void linesRead(Activity_Import screen) {
        // Waits until the file's content view is shown, which is when the background read has
        // finished.
        assertTrue(Screens.await(() -> screen.findViewById(R.id.layoutContent).getVisibility() == View.VISIBLE));
    }

    /**
     * Waits for the label spinner to get its adapter, then selects the item equal to the field
     * name; if several match, the last one is selected.
     */
    private static void label(Activity_Import screen, String field) {
        Spinner spinner = screen.findViewById(R.id.spnColumnNameSetup);
        Screens.await(() -> spinner.getAdapter() != null);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (field.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
    }

    /**
     * Takes spinner id and position pairs, so the array must have an even length; it idles after
     * the selections.
     */
    private static void columns(Activity_Import screen, int... idAndPosition) {
        for (int i = 0; i < idAndPosition.length; i += 2) {
            ((Spinner) screen.findViewById(idAndPosition[i])).setSelection(idAndPosition[i + 1]);
        }
        Screens.idle(100);
    }

    private File write(String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Coordinates are compared within 1e-6 degrees.
     */
    private static void assertPoint(GeoWaypoint w, String name, double lat, double lon) {
        assertEquals(name, w.getWaypoint_name());
        LatLng ll = w.toLatLngData();
        assertEquals(lat, ll.getLat(), 1e-6);
        assertEquals(lon, ll.getLng(), 1e-6);
    }

    /** Opens the screen, picks the format in the browser sheet and returns the file from the picker. */
    private Activity_Import pick(File file, String format) {
        Activity_Import screen = Screens.open(Activity_Import.class).get();
        screen.findViewById(R.id.btnBrowser).performClick();
        Screens.sheetItem(format);
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity_Picker.class.getName(), picker.getComponent().getClassName());
        ArrayList<String> picked = new ArrayList<>();
        picked.add(file.getAbsolutePath());
        shadowOf(screen).receiveResult(picker, 1208, new Intent().putStringArrayListExtra("REQUEST_KEY_FILES_OUTPUT", picked));
        Screens.idle(500);
        return screen;
    }

    /** Imports the file as the user does and returns the waypoints the screen posts. */
    private List<GeoWaypoint> importFile(File file, String format, java.util.function.Consumer<Activity_Import> setup) {
        Activity_Import screen = pick(file, format);
        if (setup != null) setup.accept(screen);
        // The old sticky event is removed first, so the event read after finishing can only come
        // from this import.
        EventBus.getDefault().removeStickyEvent(GeoWaypointBus.class);
        screen.findViewById(R.id.imgDone).performClick();
        Screens.await(screen::isFinishing);
        GeoWaypointBus bus = EventBus.getDefault().getStickyEvent(GeoWaypointBus.class);
        assertNotNull("waypoints posted", bus);
        return bus.getGeoWaypointList();
    }
}
