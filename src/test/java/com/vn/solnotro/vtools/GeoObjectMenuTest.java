/*
 * Robolectric tests that save geo features straight into the app's database, open the main map
 * screen, load one vector layer and tap a feature twice at the screen centre to reach the
 * geo-object bottom sheet, then check what each sheet row does. The helpers share per-test state:
 * openMain fills main and map, openMenu fills menu, and choose acts on menu, so openMain must run
 * before openMenu and openMenu before choose. Screens starts and stops the app around every test,
 * and the static helpers can be called from other classes in this package. Licence-gated rows are
 * followed up to the licence prompt, and the step behind the gate is then driven directly through
 * the activity's own methods and fields.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.geometry.GeoJSONGeometryReader;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.layers.VectorLayer;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.PolygonStyleBuilder;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.Text;
import com.carto.vectorelements.VectorElement;
import com.evvilio.msdialog.SheetItem;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Models.GeoPoint;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Utility.Custom.TextInputView;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Photo.PhotoGridAdapter;
import com.vn.solnotro.vtools.Utility.Unicode.vietnamese.ConverterFactoryImpl;
import com.vn.solnotro.vtools.Utility.Unicode.vietnamese.VietnameseEncoding;
import com.vn.solnotro.vtools.Utility.task.ExportTask;
import com.vn.solnotro.vtools.Utility.task.GeometryBufferTask;
import com.vn.solnotro.vtools.Utility.task.QrCodeTask;

import loopback.BingElevationServer;
import loopback.HereGeocoderServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.proj4j.BasicCoordinateTransform;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The geo-object menu: a stored feature tapped on the map, then its popup, and the menu's actions. */
@RunWith(RobolectricTestRunner.class)
public class GeoObjectMenuTest {
    /**
     * Set by openMain; JUnit 4 creates a fresh test instance for each test method, so these fields
     * never carry over from one test to the next.
     */
    private Activity_Main main;
    private MapViewCustom map;
    /**
     * The activity's mapOptionsSheet field, read by openMenu only after the second tap; choose
     * clicks rows inside it.
     */
    private BottomSheetDialog menu;

    @Before
    public void setUp() {
        // Paired with Screens.stopped in tearDown, so every test starts and ends with the app
        // state Screens sets up.
        Screens.started();
    }

    @After
    public void tearDown() {
        Screens.stopped();
        // Only the location-details test sets this property, pointing service hosts at local
        // servers; clearing it keeps later tests in the same JVM from being routed to servers that
        // are already closed.
        System.clearProperty("loopback.hosts");
    }

    /**
     * Saves a point with an empty form, altitude 12 and both dates set to now; callers use the
     * returned object's gid, and the KML check expects the 12 back as the third coordinate.
     */
    static GeoPoint savePoint(String name, double lat, double lng) {
        GeoPoint point = new GeoPoint();
        point.setPoint_name(name);
        point.setPoint_form("[]");
        point.setCreated_date(new Date());
        point.setUpdated_date(new Date());
        point.setPoint_data(new LatLng(lat, lng, 12));
        return new ControlGeoPoint().save(point);
    }

    /** A square with sides of about 100 m whose south-west corner is at lat, lng. */
    static GeoPolygon savePolygon(String name, double lat, double lng) {
        // 0.0009 degree per side; the centre is 0.00045 degree in from the corner, which is why
        // the tests tap lat + 0.00045, lng + 0.00045.
        double d = 0.0009;
        GeoPolygon polygon = new GeoPolygon();
        polygon.setPolygon_name(name);
        polygon.setPolygon_form("[]");
        polygon.setCreated_date(new Date());
        polygon.setUpdated_date(new Date());
        // Corners run south-west, north-west, north-east, south-east with altitudes 10, 20, 30,
        // 40, whose mean of 25 is the average altitude the geometry test expects.
        polygon.setPolygon_data(Arrays.asList(new LatLng(lat, lng, 10), new LatLng(lat + d, lng, 20),
                new LatLng(lat + d, lng + d, 30), new LatLng(lat, lng + d, 40)));
        return new ControlGeoPolygon().save(polygon);
    }

    /**
     * Opens the map screen and loads the named layer as the start-up load does once the licence
     * check has passed (this install's licence check refuses, so the stored features stay off the map).
     */
    private void openMain(String layer, String load, int count) {
        main = Screens.open(Activity_Main.class).get();
        map = Screens.field(main, "mapView");
        // The wait only checks that the map has at least one layer before the named layer field is
        // read and the loader is called.
        assertTrue("map layers set up", Screens.await(() -> map.getLayers().count() > 0));
        load(layer, load, count);
    }

    private void load(String layer, String load, int count) {
        // The layer is read before the loader is called, so the wait below watches this same
        // object's data source.
        VectorLayer vectors = Screens.field(main, layer);
        Screens.call(main, load);
        // Waits for an exact element count, so a missing or extra feature fails here with the
        // layer name in the message.
        assertTrue(layer + " loaded", Screens.await(() -> vectors.getDataSource().getAll().size() == count));
        Screens.settled();
    }

    private void tap(MapPos pos) {
        // Moves the target position to the focus point with zero duration; the touch pair below
        // goes to the view's centre pixel, so the tap lands on the target.
        map.setFocusPos(pos, 0);
        long t = SystemClock.uptimeMillis();
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        // A down and an up at the same pixel 50 ms apart, both with meta state 0; the idle
        // afterwards lets the click be handled before the next step.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Screens.idle(100);
    }

    /** Taps the feature at lat, lng (its popup opens), then the popup: the geo-object menu. */
    private void openMenu(double lat, double lng) {
        // Fixed zoom with zero duration, so every test taps at the same scale without waiting for
        // an animation.
        map.setZoom(17, 0);
        // Converts latitude and longitude into the map's base projection, the coordinates
        // setFocusPos takes.
        MapPos pos = map.getOptions().getBaseProjection().fromLatLong(lat, lng);
        tap(pos);
        tap(pos);
        // The sheet is read only after both taps; if either tap missed, the field is null or
        // hidden and the assertion fails with this message.
        menu = Screens.field(main, "mapOptionsSheet");
        assertTrue("geo-object menu shown", menu != null && menu.isShowing());
    }

    private void choose(int row) {
        // Each action row is expected to dismiss the sheet; the assertion below fails if a row
        // leaves it open.
        menu.findViewById(row).performClick();
        Screens.idle(100);
        assertFalse(menu.isShowing());
    }

    /** Taps the row of the action sheet on screen that shows this text. */
    static void pick(String text) {
        // Searches the latest dialog's whole view tree and takes the first ListView found
        // depth-first; if there is none, find returns null and the next line throws.
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The row's show name must match exactly; the first matching row is clicked, with
            // position and id both i.
            if (((SheetItem) adapter.getItem(i)).getShowName().equals(text)) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                Screens.idle(100);
                return;
            }
        }
        // Reached only when no row matched, so a renamed or missing sheet row fails with its text.
        throw new AssertionError("no sheet row " + text);
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Pre-order search: the view itself is checked before its children, so a matching
        // container wins over matching descendants.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static AlertDialog latestAlert() {
        // Throws ClassCastException if the latest dialog is not an appcompat AlertDialog, for
        // example a bottom sheet.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void attributesOfATappedPointAreListedSearchedAndShownAsTcvn3() {
        String unicode = "Giếng số 1";
        // The name is stored in its TCVN3 form, so the attribute list first shows the converted
        // string, and only the TCVN3 display option turns it back into the original text.
        String tcvn3 = new ConverterFactoryImpl().build(VietnameseEncoding.Encoding.UNICODE_TO_TCVN3).convert(unicode);
        GeoPoint point = savePoint(tcvn3, 21.02, 105.85);
        openMain("pointLayer", "runPointTask", 1);
        openMenu(21.02, 105.85);
        choose(R.id.geoViewAttribute);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_Attribute.class.getName(), intent.getComponent().getClassName());
        // The menu passes the point to the attribute screen by its gid extra; the same intent is
        // then used to open that screen below.
        assertEquals(point.getGid(), intent.getLongExtra("KEY_OBJECT_GID", 0));
        Activity_Attribute attributes = Screens.open(Activity_Attribute.class, intent).get();
        ListView rows = attributes.findViewById(R.id.lvAttributes);
        // Keeps the index of the last row whose value equals the stored string; -1 means no row
        // matched.
        int name = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (text(rows, i, R.id.txtVal).equals(tcvn3)) name = i;
        }
        assertTrue("name row listed as stored", name >= 0);
        // Only a lower bound on the row count is checked: the name row plus the other rows the
        // screen lists.
        assertTrue(rows.getAdapter().getCount() >= 4);

        // Search finds the row through its TCVN3 reading, without diacritics.
        attributes.findViewById(R.id.fabSearchAttribute).performClick();
        ((EditText) attributes.findViewById(R.id.txtSearchBox)).setText("gieng so");
        // Idle lets the filtering run before the row count is read.
        Screens.idle(100);
        // Exactly one row: the diacritic-free query matches only the name row.
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(tcvn3, text(rows, 0, R.id.txtVal));
        ((EditText) attributes.findViewById(R.id.txtSearchBox)).setText("");
        // Clearing the box brings the full list back, so the count returns to at least four.
        Screens.idle(100);
        assertTrue(rows.getAdapter().getCount() >= 4);

        attributes.findViewById(R.id.imgMenuAttributeInfo).performClick();
        // Switches display so the stored TCVN3 text is shown as the original string; the row index
        // found earlier is reused because the order of the list stays the same.
        pick(attributes.getString(R.string.font_display_as_source_tcvn3));
        assertEquals(unicode, text(rows, name, R.id.txtVal));
        assertEquals("POINTS", ((TextView) attributes.findViewById(R.id.txtSubtitle)).getText().toString());
    }

    @Test
    public void geometryOfATappedPolygonAndItsCoordinatesAsCsv() throws Exception {
        GeoPolygon polygon = savePolygon("Plot 7", 21.02, 105.85);
        openMain("polygonLayer", "runPolygonTask", 1);
        // The square's centre, so the tap falls inside the polygon rather than on its edge.
        openMenu(21.02045, 105.85045);
        choose(R.id.geoViewGeometry);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_Geometry.class.getName(), intent.getComponent().getClassName());
        Activity_Geometry geometry = Screens.open(Activity_Geometry.class, intent).get();
        ListView rows = geometry.findViewById(R.id.lvAttributes);
        Map<String, String> shown = new HashMap<>();
        // Maps each row's key to its value, reading every row through the adapter's getView, so
        // rows count even if the ListView has not laid them out.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) shown.put(text(rows, i, R.id.txtKey), text(rows, i, R.id.txtVal));
        assertEquals(String.valueOf(polygon.getGid()), shown.get(geometry.getString(R.string.gs_gid) + " (gid)"));
        // Four stored vertices; the closing repeat is not counted here.
        assertEquals("4", shown.get(geometry.getString(R.string.geometry_vertex_count)));
        // 0.0009 degree is 99.6 m north-south and 93.5 m east-west at 21 degrees north.
        assertEquals(386.3, number(shown.get(geometry.getString(R.string.geometry_perimeter))), 1);
        // 99.6 m × 93.5 m ≈ 9313 m², shown to two decimals as 0.93 ha; altitudes 10, 20, 30, 40
        // average to 25.00 m.
        assertEquals("0.93 (ha)", shown.get(geometry.getString(R.string.geometry_area)));
        assertEquals("25.00 (m)", shown.get(geometry.getString(R.string.geometry_avg_altitude)));

        geometry.findViewById(R.id.imgMenuGeometryInfo).performClick();
        // Opens the coordinate list fragment, found below by its CoordinateList tag.
        pick(geometry.getString(R.string.fnd_input_list_hind_label));
        Fragment list = geometry.getSupportFragmentManager().findFragmentByTag("CoordinateList");
        String[] lines = ((TextView) list.getView().findViewById(R.id.txtListCoordinate)).getText().toString().split("\n");
        // Five lines for four vertices: the ring is listed closed, with the first vertex repeated
        // at the end.
        assertEquals("closed ring", 5, lines.length);
        assertEquals(lines[0], lines[4]);

        list.getView().findViewById(R.id.imgCoordinateMenu).performClick();
        pick(geometry.getString(R.string.fnd_coodinate_menu_export_to_csv));
        Intent chooser = shadowOf(geometry).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        List<String> written = read(share.getParcelableExtra(Intent.EXTRA_STREAM));
        // read drops blank lines, leaving one header line and the same five vertex rows.
        assertEquals("header and five rows", 6, written.size());
        // The header starts with a byte order mark and then the localised latitude label.
        assertTrue(written.get(0), written.get(0).startsWith("\uFEFF" + geometry.getString(R.string.geometry_latitude)));
        assertEquals(lines[1].replace(", ", ","), written.get(2));
    }

    private static double number(String shown) {
        // Takes the number before the first space, for example "386.30 (m)" gives 386.3; throws if
        // the text has no space.
        return Double.parseDouble(shown.substring(0, shown.indexOf(' ')));
    }

    /** The name of the file a shared content URI stands for, as the app's FileProvider gives it, and checks its size. */
    static String shared(Uri uri, long size) {
        // Queries the FileProvider for the URI; try-with-resources closes the cursor even when an
        // assertion fails.
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue("FileProvider knows " + uri, row.moveToFirst());
            // The size the provider reports must equal the size of the file on disk that the
            // caller passes in.
            assertEquals(size, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
            return row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        }
    }

    /** The lines of an exported file shared through the FileProvider. */
    static List<String> read(Uri uri) throws IOException {
        // The file is rebuilt from the URI's last path segment under the export folder, so this
        // works only for files shared straight from that folder.
        File file = new File(GeoUtility.exportDir, uri.getLastPathSegment());
        assertEquals(file.getName(), shared(uri, file.length()));
        List<String> lines = new ArrayList<>();
        // Blank lines are skipped, so counts ignore a trailing empty line.
        for (String line : Files.readAllLines(file.toPath())) if (!line.isEmpty()) lines.add(line);
        return lines;
    }

    @Test
    public void renameHideAndDeleteATappedPoint() {
        GeoPoint point = savePoint("Well 1", 21.02, 105.85);
        // A second point, so one can be hidden and the other deleted.
        savePoint("Well 2", 21.03, 105.86);
        openMain("pointLayer", "runPointTask", 2);
        VectorLayer points = Screens.field(main, "pointLayer");

        openMenu(21.02, 105.85);
        choose(R.id.geoRenameObject);
        // The rename dialog is expected to open with the current name already filled in.
        AlertDialog rename = latestAlert();
        EditText name = rename.findViewById(R.id.txtNameInput);
        assertEquals("Well 1", name.getText().toString());
        // Whitespace only: the positive button leaves the dialog open and nothing is saved.
        name.setText("  ");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("a blank name is refused", rename.isShowing());
        name.setText("Spring A");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(rename.isShowing());
        // Read back from the database, not the layer, to prove the rename was stored.
        assertEquals("Spring A", new ControlGeoPoint().getById(point.getGid()).getPoint_name());

        openMenu(21.02, 105.85);
        choose(R.id.geoHideObject);
        // Hiding takes Well 1 off the layer, leaving Well 2; the database row is kept with its
        // visible flag false.
        assertTrue(Screens.await(() -> points.getDataSource().getAll().size() == 1));
        Screens.settled();
        assertFalse(new ControlGeoPoint().getById(point.getGid()).isVisible());

        openMenu(21.03, 105.86);
        choose(R.id.geoDeleteObject);
        AlertDialog delete = latestAlert();
        // Without the confirm box ticked, the positive button keeps the dialog open and both
        // points stay in the database.
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("not deleted until confirmed", delete.isShowing());
        assertEquals(2, new ControlGeoPoint().countAllRecords());
        ((AppCompatCheckBox) delete.findViewById(R.id.chbConfirm)).setChecked(true);
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1, new ControlGeoPoint().countAllRecords());
        // The layer ends up empty because Well 1 was hidden and Well 2 deleted.
        assertTrue(Screens.await(() -> points.getDataSource().getAll().isEmpty()));
    }

    /** A small photo file under the app's photo folder. */
    static Uri photo(String name) throws IOException {
        // Writes four bytes under the Photos folder of the default database directory; the share
        // test later expects the FileProvider to report a size of 4.
        File file = new File(GeoUtility.defaultDbDir, "Photos/" + name);
        // The result of mkdirs is not checked; the folder may already exist from an earlier call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        return Uri.fromFile(file);
    }

    private View onScreen(int text) {
        // Looks in the main window for a view showing the string resource; callers compare the
        // result with null.
        return Screens.withText(main.getWindow().getDecorView(), main.getString(text));
    }

    private void assertLicenceAsked() {
        // The licence prompt is expected to be the latest dialog; it is dismissed so later lookups
        // of the latest dialog do not find it.
        Dialog gate = ShadowDialog.getLatestDialog();
        assertTrue(gate.isShowing());
        assertNotNull(Screens.withText(gate.getWindow().getDecorView(), main.getString(R.string.lic_before_check_msg)));
        gate.dismiss();
    }

    // Sharing is refused in the free edition; the KML export it hands on to writes the file
    // that the share intent sends through the FileProvider, with the photos beside it.
    @Test
    public void shareAsGeojsonIsRefusedInTheFreeEditionAndTheKmlBehindItIsSharedThroughTheFileProvider() throws Exception {
        GeoPoint point = savePoint("Well 1", 21.02, 105.85);
        // The photo list is set after the first save and the point is saved again, so the stored
        // point carries the file URI.
        point.setField_photo(new ArrayList<>(Arrays.asList(photo("well1.jpg"))));
        new ControlGeoPoint().save(point);
        openMain("pointLayer", "runPointTask", 1);
        openMenu(21.02, 105.85);
        choose(R.id.geoShareToGeoJSON);
        // pick acts on the action sheet the share row opens; choosing to attach photos leads to
        // the free-edition message.
        pick(main.getString(R.string.geo_share_option_attach_photo));
        assertNotNull("free-edition limit shown", onScreen(R.string.lic_has_plan_free_limited));
        // No share intent was started, and the check below finds no exported file either.
        assertNull(shadowOf(main).getNextStartedActivity());
        String[] exported = new File(GeoUtility.exportDir).list();
        // File.list returns null when the folder does not exist, so both null and an empty array
        // mean nothing was exported.
        assertTrue(exported == null || exported.length == 0);

        File kml = new File(GeoUtility.exportDir, "vTools_Share_test.kml");
        kml.getParentFile().mkdirs();
        // Calls the KML export directly, to a named file in the export folder, then reads the
        // stored point back so its photo list comes from the database.
        assertTrue(new ExportTask((Apps) main.getApplication(), GeoUtility.exportDir, null)
                .exportSinglePointKml(new ControlGeoPoint().getById(point.getGid()), kml.getPath()));
        String written = new String(Files.readAllBytes(kml.toPath()), "UTF-8");
        // KML coordinates run longitude, latitude, altitude, so the saved 21.02, 105.85 and
        // altitude 12 appear as 105.85,21.02,12.
        assertTrue(written, written.contains("105.85,21.02,12"));
        assertTrue(written, written.contains("Well 1"));
        assertEquals(kml.getName(), shared(GeoUtility.getFileUri(main, kml), kml.length()));
        File jpg = new File(point.toPhotoList().get(0));
        // The four-byte photo written by photo() is served through the FileProvider too.
        assertEquals(jpg.getName(), shared(GeoUtility.getFileUri(main, jpg), 4));
    }

    @Test
    public void aTappedPointIsSharedAsAQrCodeAndOpensInGoogleMapsOrEarth() throws Exception {
        savePoint("Well 1", 21.02, 105.85);
        openMain("pointLayer", "runPointTask", 1);
        openMenu(21.02, 105.85);
        choose(R.id.geoShareToQRCode);
        BottomSheetDialog qr = Screens.field(main, "qrCodeSheet");
        // The QR sheet is read from the activity's qrCodeSheet field and may show after a delay,
        // hence the wait.
        assertTrue("QR sheet shown", Screens.await(qr::isShowing));
        LatLng shown = new LatLng(21.02, 105.85);
        TextView info = qr.findViewById(R.id.txtSharePointInfo);
        // The info text begins with the latitude; only its prefix is checked.
        assertTrue(info.getText().toString(), info.getText().toString().startsWith("Lat: 21.02"));
        ImageView image = qr.findViewById(R.id.imgQRCode);
        assertTrue("QR image loaded", Screens.await(() -> image.getDrawable() != null));
        // The code QrCodeTask draws for that position reads back as the position.
        Bitmap[] drawn = new Bitmap[1];
        // Size 300 is passed; the bitmap is kept in a one-element array because an anonymous class
        // can only capture effectively final locals.
        new QrCodeTask(shown.toString(), 300, new QrCodeTask.QrCodeListener() {
            @Override public void onFormExportStarted() { }
            @Override public void onFormExportFinished(Bitmap bitmap) { drawn[0] = bitmap; }
        }).execute();
        assertTrue(Screens.await(() -> drawn[0] != null));
        int w = drawn[0].getWidth(), h = drawn[0].getHeight();
        int[] pixels = new int[w * h];
        // Copies the pixels row by row, with stride w, into the int array that RGBLuminanceSource
        // takes.
        drawn[0].getPixels(pixels, 0, w, 0, 0, w, h);
        // HybridBinarizer turns luminance into black and white before QRCodeReader decodes; decode
        // throws if no code is found, which fails the test.
        String payload = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
        assertEquals(shown.toString(), payload);
        // LatLng's String constructor parses the toString form back; both parts must match to
        // 1e-9.
        LatLng read = new LatLng(payload);
        assertEquals(21.02, read.getLat(), 1e-9);
        assertEquals(105.85, read.getLng(), 1e-9);

        openMenu(21.02, 105.85);
        choose(R.id.geoShareToGoogleMaps);
        // The maps row stops at the licence prompt.
        assertLicenceAsked();

        // Behind the licence check: the map-app rows.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "MapsActivity");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        // The shadow package manager starts with no handler for geo URIs; registering an activity
        // with a VIEW and DEFAULT filter on the geo scheme gives openInGoogleMaps something to
        // resolve.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(maps, geo);
        Screens.call(main, "openInGoogleMaps", shown);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Expected URI: geo:lat,lng, then a query that repeats the position with the point label
        // from the string resource in parentheses.
        assertEquals("geo:21.02,105.85?q=21.02,105.85(" + main.getString(R.string.geo_google_maps_point_label) + ")", view.getData().toString());

        Screens.call(main, "openInGoogleEarth", shown);
        // No package for the Earth app is registered, so no activity starts and the not-installed
        // message shows instead.
        assertNull("Google Earth is not installed", shadowOf(main).getNextStartedActivity());
        assertNotNull(onScreen(R.string.geo_google_earth_not_installed));
        Screens.withText(main.getWindow().getDecorView(), main.getString(R.string.btn_install)).performClick();
        // The install button opens an action sheet; its download row starts a VIEW intent for a
        // download page.
        pick(main.getString(R.string.geo_menu_download_earth_from_apkmirror));
        assertEquals("https://www.apkmirror.com/apk/google-inc/earth/", shadowOf(main).getNextStartedActivity().getData().toString());
    }

    @Test
    public void navigationToATappedPointShowsTheDistanceAsTheFixesCome() {
        savePoint("Well 1", 21.02, 105.85);
        openMain("pointLayer", "runPointTask", 1);
        openMenu(21.02, 105.85);
        choose(R.id.geoNavigationMode);
        // Navigation mode shows its running indicator at once, before any fix arrives.
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgNavigationRunning).getVisibility());
        assertEquals(main.getString(R.string.navigation_start), ShadowToast.getTextOfLatestToast());
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        TextView distance = main.findViewById(R.id.txtNavigation);
        // Two fixes due north of the target: 21.03 is 0.01 degree away and 21.021 is 0.001 degree
        // away.
        for (double[] at : new double[][]{{21.03, 105.85}, {21.021, 105.85}}) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(at[0]);
            fix.setLongitude(at[1]);
            // Each fix gets 5 m accuracy, the current wall time and the current elapsed-realtime
            // nanos, so it is a fresh GPS fix.
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            // Lets a little over a second of looper time pass before the distance label is read.
            Screens.idle(1100);
            // 0.01 and 0.001 degree of latitude
            assertEquals(at[0] > 21.025 ? "1.11 (km)" : "110.72 (m)", distance.getText().toString());
        }
    }

    /**
     * PROJ.4 definition: UTM zone 48 on the WGS84 ellipsoid with a seven-parameter towgs84 datum
     * shift, in metres; the stored preference and the expected transform use this same string.
     */
    private static final String VN2000_48N = "+proj=utm +zone=48 +ellps=WGS84 +towgs84=-191.90441429,-39.30318279,-111.45032835,"
            + "-0.00928836,0.01975479,-0.00427372,0.252906278 +units=m +no_defs";

    // The menu row is licence-gated (the check shown in the QR code and Earth test); behind it,
    // the location sheet with the position in the working projection, its elevation (Bing) and
    // its address (HERE).
    @Test
    public void locationDetailsShowTheWorkingProjectionElevationAndAddress() throws Exception {
        // Stored as JSON with epsg -1001, the proj4 string and a display name; the sheet later
        // shows this name in upper case.
        PreferencesManager.putString("KEY_PROJECTION_SET_DEFAULT", "{\"epsg\":-1001,\"proj4\":\"" + VN2000_48N + "\",\"name\":\"VN-2000 / UTM Zone 48N\"}");
        // The static currentProjection is nulled after the preference is written, before the
        // screen opens.
        GeoUtility.currentProjection = null;
        savePoint("Well 1", 21.02, 105.85);
        openMain("pointLayer", "runPointTask", 1);
        openMenu(21.02, 105.85);
        choose(R.id.geoGetLocationDetail);
        // The row is licence-gated, so no location sheet is added; the latest dialog, the prompt,
        // is then dismissed.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("CoordinateGeocoder"));
        ShadowDialog.getLatestDialog().dismiss();

        try (BingElevationServer bing = new BingElevationServer(0); HereGeocoderServer here = new HereGeocoderServer(0)) {
            // Comma-separated host=base pairs send each service host to its local server; tearDown
            // clears the property.
            System.setProperty("loopback.hosts", "dev.virtualearth.net=" + bing.base() + ",geocoder.api.here.com=" + here.base());
            View sheet = locationSheet(new LatLng(21.02, 105.85));
            // Info lines: 0 is the WGS 84 name, 1 the latitude, 4 the working projection's name,
            // and 5 and 6 its x and y after a three-character prefix.
            String[] info = ((TextView) sheet.findViewById(R.id.txtCoordinateInfo)).getText().toString().split("\n");
            assertEquals("WGS 84 (EPSG:4326)", info[0]);
            assertEquals(main.getString(R.string.geometry_latitude) + ": 21.02", info[1]);
            assertEquals("VN-2000 / UTM ZONE 48N", info[4]);
            // proj4j computes the expected easting and northing from longitude 105.85 and latitude
            // 21.02 (x before y); the shown values must match to 0.01 m.
            ProjCoordinate expected = new BasicCoordinateTransform(new CRSFactory().createFromName("EPSG:4326"),
                    new CRSFactory().createFromParameters("VN-2000", VN2000_48N)).transform(new ProjCoordinate(105.85, 21.02), new ProjCoordinate());
            assertEquals(expected.x, Double.parseDouble(info[5].substring(3)), 0.01);
            assertEquals(expected.y, Double.parseDouble(info[6].substring(3)), 0.01);

            sheet.findViewById(R.id.btnGetElevation).performClick();
            TextView elevation = sheet.findViewById(R.id.txtElevationValue);
            assertTrue(Screens.await(() -> elevation.getVisibility() == View.VISIBLE));
            // The expected text is the local server's elevation for this position, formatted by
            // the same formatDistanceUnit call.
            assertEquals(new GeoUtility().formatDistanceUnit(BingElevationServer.elevation(21.02, 105.85)), elevation.getText().toString());
            // On success the button is hidden, so the elevation is fetched only once.
            assertEquals(View.GONE, sheet.findViewById(R.id.btnGetElevation).getVisibility());

            sheet.findViewById(R.id.btnGetAddress).performClick();
            TextView address = sheet.findViewById(R.id.txtAddressValue);
            assertTrue(Screens.await(() -> address.getVisibility() == View.VISIBLE));
            // The address comes from the local geocoder server.
            assertEquals("Hà Nội", address.getText().toString());
        }
        // With the elevation service gone the sheet says so and keeps its button for another try.
        View sheet = locationSheet(new LatLng(16.05, 108.2));
        // The servers were closed when the try block ended, so this request fails.
        sheet.findViewById(R.id.btnGetElevation).performClick();
        assertTrue(Screens.await(() -> main.getString(R.string.fm_location_get_elevation_error_msg).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, sheet.findViewById(R.id.txtElevationValue).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.btnGetElevation).getVisibility());
    }

    /** The location sheet the menu row opens once the licence check passes. */
    private View locationSheet(LatLng position) {
        // Builds the sheet the row would show once the licence passes, adding it under the tag the
        // earlier check looked for; the idle gives the fragment time to create its view.
        new GeoUtility().createGeocoder(position, map).show(main.getSupportFragmentManager(), "CoordinateGeocoder");
        Screens.idle(200);
        return main.getSupportFragmentManager().findFragmentByTag("CoordinateGeocoder").getView();
    }

    // The buffer dialog checks its distance and the JTS task buffers the point; drawing the
    // buffer is licence-gated; behind the gate the buffer polygon is saved through the measure panel.
    @Test
    public void bufferOfATappedPointIsComputedAndSavedAsAPolygon() {
        GeoPoint point = savePoint("Well 1", 21.02, 105.85);
        openMain("pointLayer", "runPointTask", 1);
        openMenu(21.02, 105.85);
        choose(R.id.geoBufferGeometry);
        AlertDialog dialog = latestAlert();
        EditText distance = dialog.findViewById(R.id.txtBufferInput);
        // An empty distance is refused and the dialog stays open.
        distance.setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("an empty distance is refused", dialog.isShowing());
        // Zero is refused too, and the field is rewritten as 0.0.
        distance.setText("0");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("a zero distance is refused", dialog.isShowing());
        assertEquals("0.0", distance.getText().toString());
        // 0.1 in kilometres, that is 100 m, the radius the task is run with below.
        distance.setText("0.1");
        ((RadioGroup) dialog.findViewById(R.id.radGroupBufferUnits)).check(R.id.radUnitKilometre);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // The buffer reaches the drawing step after a delay, so the test waits for the licence
        // prompt to appear.
        assertTrue("the buffer is handed to the licence-gated drawing", Screens.await(() -> Screens.withText(
                ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.lic_before_check_msg)) != null));
        assertLicenceAsked();
        Object measure = Screens.field(main, "measureLayer");
        // With the gate refused, nothing is placed in the measure layer.
        assertNull(Screens.call(measure, "getSelectedVectorElement"));
        // The chosen unit is stored as 3 for kilometre; 0 is only the default for a missing key.
        assertEquals("kilometre kept for the next buffer", 3, PreferencesManager.getInt("KEY_BUFFER_LAST_UNIT", 0));

        // The task's buffer: 100 m (in map units) around the point, 72 vertices.
        Geometry[] buffered = new Geometry[1];
        // Runs the task directly with 100, the dialog's 0.1 km in metres, around the stored point.
        GeometryBufferTask task = new GeometryBufferTask(map.getProjectionBase(), point.getPoint_data(), 100);
        task.setListener(geometry -> buffered[0] = geometry);
        task.execute();
        assertTrue(Screens.await(() -> buffered[0] != null));
        MapPosVector ring = ((PolygonGeometry) buffered[0]).getPoses();
        assertEquals(72, ring.size());
        MapPos centre = map.getProjectionBase().fromLatLong(21.02, 105.85);
        // Every vertex lies 100 ± 0.5 base-projection units from the centre, so the ring is a
        // circle drawn with 72 vertices.
        for (MapPos pos : ring) assertEquals(100, Math.hypot(pos.getX() - centre.getX(), pos.getY() - centre.getY()), 0.5);

        // What startBufferCreate does once the licence check passes, then the measure panel's save
        // into the polygon form the splash seeds.
        Screens.formsSeeded();
        // Places the buffer polygon in the measure layer, as the licence-passed path would; save
        // and then confirm open the input form.
        Screens.call(measure, "setElement", new Polygon((PolygonGeometry) buffered[0], new PolygonStyleBuilder().buildStyle()));
        main.findViewById(R.id.imgMeasureSave).performClick();
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent input = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_Input.class.getName(), input.getComponent().getClassName());
        Activity_Input form = Screens.open(Activity_Input.class, input).get();
        ((TextInputView) form.findViewById(R.id.txtGeoName)).setFieldValue("Buffer 100 m");
        form.findViewById(R.id.imgDone).performClick();
        // Exactly one polygon is stored: the buffer saved through the form.
        assertEquals(1, new ControlGeoPolygon().countAllRecords());
        GeoPolygon saved = new ControlGeoPolygon().geoPolygonAllList().get(0);
        assertEquals("Buffer 100 m", saved.getPolygon_name());
        // The stored GeoJSON, read back, keeps all 72 vertices.
        assertEquals(72, ((PolygonGeometry) new GeoJSONGeometryReader().readGeometry(saved.getPolygon_data())).getPoses().size());
        VectorLayer polygons = Screens.field(main, "polygonLayer");
        // The new polygon is drawn on the map layer, not only stored.
        assertTrue("the saved buffer is drawn on the map", Screens.await(() -> polygons.getDataSource().getAll().size() == 1));
    }

    // Converting is licence-gated; behind the gate the polygon's outline goes to the measure
    // panel and is saved as a polyline, and the free edition keeps one polyline.
    @Test
    public void aTappedPolygonBecomesAPolylineAndTheFreeEditionKeepsOne() {
        GeoPolygon polygon = savePolygon("Plot 7", 21.02, 105.85);
        openMain("polygonLayer", "runPolygonTask", 1);
        openMenu(21.02045, 105.85045);
        choose(R.id.geoMakePolyline);
        // Converting stops at the licence prompt, which is then dismissed.
        assertNotNull("licence asked", Screens.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.lic_before_check_msg)));
        ShadowDialog.getLatestDialog().dismiss();
        Object measure = Screens.field(main, "measureLayer");
        // With the gate refused, the measure layer holds nothing.
        assertNull(Screens.call(measure, "getSelectedVectorElement"));

        // What showPolylineCreateAlert does once the licence check passes, then the measure panel's save.
        Screens.formsSeeded();
        // The outline is the polygon's four poses as a line, with no closing vertex, which is why
        // four vertices come back.
        LineGeometry outline = new LineGeometry(((PolygonGeometry) polygon.toGeometryData()).getPoses());
        Screens.call(measure, "setElement", new Line(outline, new LineStyleBuilder().buildStyle()));
        main.findViewById(R.id.imgMeasureSave).performClick();
        // Confirming the save opens the input form; its intent is opened directly in the next
        // lines.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity_Input form = Screens.open(Activity_Input.class, shadowOf(main).getNextStartedActivity()).get();
        ((TextInputView) form.findViewById(R.id.txtGeoName)).setFieldValue("Plot 7 edge");
        form.findViewById(R.id.imgDone).performClick();
        List<GeoPolyline> lines = new ControlGeoPolyline().geoPolylineAllList();
        assertEquals(1, lines.size());
        List<LatLng> vertices = lines.get(0).toListLatLngs();
        assertEquals(4, vertices.size());
        // Vertex 1 is the north-west corner: 21.02 + 0.0009 = 21.0209, with longitude unchanged.
        assertEquals(21.0209, vertices.get(1).getLat(), 1e-7);
        assertEquals(105.85, vertices.get(1).getLng(), 1e-7);
        VectorLayer polylines = Screens.field(main, "polylineLayer");
        assertTrue("the saved polyline is drawn on the map", Screens.await(() -> polylines.getDataSource().getAll().size() == 1));

        // A second save of the same outline.
        Screens.call(measure, "setElement", new Line(outline, new LineStyleBuilder().buildStyle()));
        main.findViewById(R.id.imgMeasureSave).performClick();
        // The second save hits the free-edition limit, so the stored count stays at one.
        assertNotNull("free-edition limit shown", onScreen(R.string.lic_has_plan_free_limited));
        assertEquals(1, new ControlGeoPolyline().countAllRecords());
    }

    @Test
    public void photosOfATappedPointAndTheShapeOfATappedPolygonAreShown() throws Exception {
        GeoPoint point = savePoint("Well 1", 21.02, 105.85);
        // Two photos are stored for Well 1; Well 2 is saved with none.
        point.setField_photo(new ArrayList<>(Arrays.asList(photo("well1.jpg"), photo("well1b.jpg"))));
        new ControlGeoPoint().save(point);
        savePoint("Well 2", 21.03, 105.86);
        savePolygon("Plot 7", 21.05, 105.85);
        openMain("pointLayer", "runPointTask", 2);
        // The polygon layer is loaded as well, so both kinds of feature are on the map.
        load("polygonLayer", "runPolygonTask", 1);

        openMenu(21.02, 105.85);
        choose(R.id.geoViewPhoto);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_Photo.class.getName(), intent.getComponent().getClassName());
        Activity_Photo photos = Screens.open(Activity_Photo.class, intent).get();
        // The photo screen's adapter holds both stored photos.
        assertEquals(2, ((PhotoGridAdapter) Screens.field(photos, "photoGridAdapter")).getItemCount());

        openMenu(21.03, 105.86);
        choose(R.id.geoViewPhoto);
        // A point with no photos shows a message and starts no activity.
        assertEquals(main.getString(R.string.geo_msg_no_photo), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Centre of the square whose south-west corner is at 21.05, 105.85.
        openMenu(21.05045, 105.85045);
        choose(R.id.geoViewShape);
        List<String> sides = new ArrayList<>();
        int vertices = 0;
        // The shape view puts Point markers at the vertices and Text labels for the side lengths
        // into segmentLayer.
        for (VectorElement e : ((VectorLayer) Screens.field(main, "segmentLayer")).getDataSource().getAll()) {
            if (e instanceof Text) sides.add(((Text) e).getText());
            if (e instanceof Point) vertices++;
        }
        // Five vertex markers: the ring is drawn closed, with the first corner repeated.
        assertEquals("the closed ring's corners", 5, vertices);
        assertEquals(4, sides.size());
        // Sides are about 99.6 m north-south and 93.5 m east-west, so each label reads 99.xx m or
        // 93.xx m.
        for (String side : sides) assertTrue(side, side.matches("(99\\.\\d\\d|93\\.\\d\\d) m"));
    }

    private static String text(ListView rows, int position, int id) {
        // Gets a fresh row view from the adapter with no convertView, so a row can be read without
        // layout.
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(id)).getText().toString();
    }
}
