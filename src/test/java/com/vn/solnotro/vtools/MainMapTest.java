/*
 * Tests the main map screen against a local tile server. Each test opens Activity_Main through
 * openMain or directly, then drives it with clicks, simulated location and GNSS updates from the
 * shadow LocationManager, and raw touch events. The tests cover the layers loaded at start, the
 * options sheet (follow, rotate, hide location, opacity, other screens), the GNSS command sheet,
 * the locate button, the satellite radar, element navigation, and contour tiles with their tap
 * popup. Private state such as mapView, the sheets and the layers is read through Screens.field by
 * name.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.MapTile;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.VectorTileFeature;
import com.carto.layers.Layer;
import com.carto.layers.RasterTileLayer;
import com.carto.layers.TileLayer;
import com.carto.styles.BalloonPopupStyleBuilder;
import com.carto.vectorelements.BalloonPopup;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.rm.rmswitch.RMSwitch;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Layer.Contour.ContourTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Location.LocationVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Point.PointVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Polygon.PolygonVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Polyline.PolylineVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Tracklog.TracklogVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Waypoint.WaypointVectorLayerCustom;
import com.vn.solnotro.vtools.Utility.Custom.FabProgressView;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import loopback.TileServer;

/** The map screen: basemap and overlays at start, the map options sheet, GNSS commands, my location, contours. */
@RunWith(RobolectricTestRunner.class)
public class MainMapTest {
    /**
     * The loopback tile server is started on port 0 before each test and stopped after it, so
     * every test gets a fresh server.
     */
    private final TileServer tiles = new TileServer();
    private Activity_Main main;
    private MapViewCustom map;

    /** The tile a raster base layer shows at the map's focus, decoded as the renderer would. */
    public static Bitmap baseTileAtFocus(MapViewCustom map) {
        TileLayer base = (TileLayer) map.getLayers().get(0);
        // Asks the base layer's own data source for the zoom-5 tile under the map focus and loads
        // its bytes. The helper returns null when no data comes back, and BitmapFactory also
        // returns null for bytes it cannot decode.
        byte[] data = base.getDataSource().loadTile(base.getDataSource().getTile(map.getFocusPos(), 5));
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    @Before
    public void setUp() throws Exception {
        // Tile requests are routed to the server's chosen port before the app starts, so the first
        // layer load already goes to it.
        Screens.routeTiles(tiles.start(0));
        Screens.started();
    }

    @After
    public void tearDown() {
        Screens.stopped();
        // Clears the loopback.hosts property after the test so the routing does not carry over to
        // the next test.
        System.clearProperty("loopback.hosts");
        tiles.stop();
    }

    private void openMain() {
        main = Screens.open(Activity_Main.class).get();
        map = Screens.field(main, "mapView");
        // Layers are added asynchronously after the activity opens, so the test waits until at
        // least one layer exists before using the map.
        assertTrue("layers loaded", Screens.await(() -> map.getLayers().count() > 0));
    }

    /**
     * Builds a fix with 6 m accuracy and the current wall-clock and elapsed-realtime times.
     * Location.isComplete() needs both times and an accuracy, and the current times keep the fix
     * from looking stale.
     */
    private static Location fix(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(6);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private LocationManager locations() {
        return (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Sends a down event and an up event 50 ms later at the same centre point. This is a short tap
     * with no movement, so it hits whatever sits under the map focus.
     */
    private void tapMapCentre() {
        long t = SystemClock.uptimeMillis();
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void mapStartsWithTheChosenEsriBasemapAndItsOverlays() {
        // The base-map type is stored before the activity opens, so the map is built with it on
        // start.
        PreferencesManager.putInt("KEY_MAP_BASE_TYPE", 5);
        openMain();

        Layer base = map.getLayers().get(0);
        assertTrue(base instanceof RasterTileLayer && base.isVisible());
        Bitmap tile = baseTileAtFocus(map);
        assertNotNull("base tile drawn by the tile server", tile);
        assertEquals(256, tile.getWidth());
        // Loading the tile must also write it to the Esri cache database in GeoUtility.dataDir.
        assertTrue("tile kept in the Esri cache", new File(GeoUtility.dataDir, "EsriSatellite.db").length() > 0);

        List<Class<?>> kinds = new ArrayList<>();
        for (Layer layer : map.getLayers().getAll()) kinds.add(layer.getClass());
        // Each of the seven overlay classes must appear at least once among the map's layers.
        // Their order and count are not checked.
        for (Class<?> kind : new Class<?>[]{LocationVectorLayerCustom.class, ContourTileLayerCustom.class, PointVectorLayerCustom.class,
                PolylineVectorLayerCustom.class, PolygonVectorLayerCustom.class, TracklogVectorLayerCustom.class, WaypointVectorLayerCustom.class}) {
            assertTrue(kind.getSimpleName() + " on the map", kinds.contains(kind));
        }
    }

    @Test
    public void optionsSheetSetsFollowRotationAndOpensTheRightScreens() {
        openMain();
        main.findViewById(R.id.imgAction).performClick();
        Screens.idle(100);
        BottomSheetDialog sheet = Screens.field(main, "pointSheet");
        assertTrue(sheet.isShowing());
        // Each option row is a toggle. The first click on the move and rotate rows turns them on,
        // and closing the sheet applies them.
        sheet.findViewById(R.id.actionAutoMove).performClick();
        sheet.findViewById(R.id.actionAutoRotate).performClick();
        sheet.findViewById(R.id.imgActionClose).performClick();
        Screens.idle(100);
        assertFalse(sheet.isShowing());
        assertTrue(map.isAutoMove());
        assertTrue("compass runs, so auto-rotate is on", map.isAutoRotate());

        // With auto-move on, a GPS fix must move the focus to the fix. The X coordinate is
        // compared in base-projection units with a tolerance of 1.
        shadowOf(locations()).simulateLocation(fix(LocationManager.GPS_PROVIDER, 21.03, 105.85));
        Screens.idle(100);
        MapPos here = map.getOptions().getBaseProjection().fromLatLong(21.03, 105.85);
        assertEquals("auto-move follows the fix", here.getX(), map.getFocusPos().getX(), 1);

        sheet.findViewById(R.id.actionHideLocation).performClick();
        Layer location = Screens.field(main, "locationLayer");
        assertTrue(map.isHideLocation());
        // Hiding the location both sets the map's flag and makes the location layer invisible.
        assertFalse(location.isVisible());

        sheet.findViewById(R.id.actionSetOpacity).performClick();
        // The opacity row expands the overlay panel in place rather than starting a screen.
        assertTrue(map.getOverlayController().isExpanded());

        sheet.findViewById(R.id.actionOpenCompass).performClick();
        assertEquals(Activity_Compass.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        sheet.findViewById(R.id.actionSettingConfig).performClick();
        assertEquals(Activity_Preference.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // Auto-rotate needs a rotatable map; with rotation locked it stays off
    @Test
    public void autoRotateStaysOffWhileRotationIsLocked() {
        PreferencesManager.putBoolean("KEY_PREFERENCES_ENABLE_LOCK_ROTATION_MODE", true);
        openMain();
        assertFalse(map.isMapRotatable());
        main.findViewById(R.id.imgAction).performClick();
        Screens.idle(100);
        BottomSheetDialog sheet = Screens.field(main, "pointSheet");
        sheet.findViewById(R.id.actionAutoRotate).performClick();
        sheet.findViewById(R.id.imgActionClose).performClick();
        Screens.idle(100);
        assertFalse(map.isAutoRotate());
    }

    @Test
    public void gnssCommandsGoToTheReceiverAndReportInAToast() {
        openMain();
        main.findViewById(R.id.imgAction).performClick();
        BottomSheetDialog options = Screens.field(main, "pointSheet");
        options.findViewById(R.id.actionLocationProcess).performClick();
        BottomSheetDialog commands = Screens.field(main, "layerSheet");
        assertTrue(commands.isShowing());

        // The rows and their expected toasts are kept in matching order. The loop clicks row i and
        // compares the latest toast with the string at toasts[i].
        int[] rows = {R.id.cmdDeleteAidingData, R.id.cmdForceRestart, R.id.cmdForceTimeInjection, R.id.cmdForceXtraInjection};
        int[] toasts = {R.string.cmd_delete_aiding_data_success, R.string.cmd_force_restart_success,
                R.string.cmd_force_time_injection_success, R.string.cmd_force_xtra_injection_success};
        for (int i = 0; i < rows.length; i++) {
            commands.findViewById(rows[i]).performClick();
            Screens.idle(50);
            assertEquals(main.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        assertFalse("a command closes the sheet", commands.isShowing());
        // After the restart command, exactly one location listener is registered, so restarting
        // does not leave a duplicate listener behind.
        assertEquals("restart registered the receiver again", 1, shadowOf(locations()).getLocationUpdateListeners().size());
    }

    @Test
    public void fixesAndSatellitesShowMyLocationSkyPlotAndNavigation() {
        openMain();
        FabProgressView locate = Screens.field(main, "locationFab");
        // The locate button starts disabled because no fix has arrived yet.
        assertFalse(locate.isEnabledFab());

        shadowOf(locations()).simulateLocation(fix(LocationManager.GPS_PROVIDER, 21.03, 105.85));
        Screens.idle(100);
        LocationVectorLayerCustom location = Screens.field(main, "locationLayer");
        assertTrue(location.isVisible());
        assertTrue("a GPS fix enables the locate button", locate.isEnabledFab());
        ((View) Screens.field(locate, "mFab")).performClick();
        MapPos here = map.getOptions().getBaseProjection().fromLatLong(21.03, 105.85);
        assertEquals(here.getX(), map.getFocusPos().getX(), 1);
        // Tapping the inner fab centres the map on the fix and zooms to 18.
        assertEquals(18f, map.getZoom(), 0.01);

        View radar = main.findViewById(R.id.viewRadarLayout);
        main.findViewById(R.id.fabSatellite).performClick();
        assertEquals(View.VISIBLE, radar.getVisibility());
        // The builder's arguments are constellation, satellite id, C/N0, elevation, azimuth, then
        // the ephemeris, almanac and used-in-fix flags. Both GPS satellites are used in the fix
        // and the GLONASS one is not. So the used count is 2, GLONASS shows 1, and the satellite
        // button badge shows 2 used of 3 plotted.
        GnssStatus status = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 30, 40, 120, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 30, 65, 300, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 70, 30, 20, 45, true, true, false, false, 0, false, 0).build();
        shadowOf(locations()).simulateGnssStatus(status);
        Screens.idle(100);
        assertEquals(main.getString(R.string.satellite_use_formatted, "(2)"), ((TextView) radar.findViewById(R.id.txtSatelliteUse)).getText().toString());
        assertEquals(main.getString(R.string.GLONASS_formatted, "(1)"), ((TextView) radar.findViewById(R.id.GLONASS)).getText().toString());
        assertEquals("used/plotted on the satellite button", "2/3", ((TextView) Screens.field(map.getRadarController(), "badgerSatellite")).getText().toString());

        // The geo-object menu's navigation row: a target 0.01 degree north of the fix.
        MapPos target = map.getOptions().getBaseProjection().fromLatLong(21.04, 105.85);
        // The navigation method is invoked directly with a balloon popup placed at the target,
        // bypassing the geo-object menu that would normally call it.
        Screens.call(main, "showElementNavigation", new BalloonPopup(target, new BalloonPopupStyleBuilder().buildStyle(), "target", ""));
        View arrow = main.findViewById(R.id.imgNavigationRunning);
        assertEquals(View.VISIBLE, arrow.getVisibility());
        // The test waits a second before the next fix so the navigation display has time to react
        // to that fix.
        Screens.idle(1000);
        shadowOf(locations()).simulateLocation(fix(LocationManager.GPS_PROVIDER, 21.035, 105.85));
        Screens.idle(100);
        // The new fix is 0.005 degree south of the target on the same meridian. Near 21 N one
        // degree of latitude is about 110.7 km, so the distance is about 553.6 m, shown with two
        // decimals.
        assertEquals("553.59 (m)", ((TextView) main.findViewById(R.id.txtNavigation)).getText().toString());
        arrow.performClick();
        // Clicking the running-navigation arrow stops navigation and hides the arrow.
        assertEquals(View.GONE, arrow.getVisibility());
    }

    // Only a GPS fix enables the locate button; a network fix still moves the location layer
    @Test
    public void networkFixMovesTheLocationButLeavesTheLocateButtonOff() {
        openMain();
        shadowOf(locations()).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 21.03, 105.85));
        Screens.idle(100);
        LocationVectorLayerCustom location = Screens.field(main, "locationLayer");
        assertTrue(location.isVisible());
        // The same coordinates as a GPS fix, but from the network provider. The layer is shown
        // while the locate button stays disabled.
        assertFalse(((FabProgressView) Screens.field(main, "locationFab")).isEnabledFab());
    }

    @Test
    public void contourLinesComeFromTheTileServerAndATapShowsTheirHeight() throws Exception {
        openMain();
        // The layer manager is licence-gated: in this install the licence dialog shows instead.
        main.findViewById(R.id.imgManager).performClick();
        // The latest dialog is the licence notice, not the manager sheet, which stays hidden. It
        // is dismissed before the manager's rows are clicked directly.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        BottomSheetDialog manager = Screens.field(main, "pointSheet2");
        assertFalse(manager.isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // Behind the gate: the manager's contour row opens the contour panel.
        manager.findViewById(R.id.managerContour).performClick();
        assertTrue(map.getContourController().isExpanded());
        ContourTileLayerCustom contours = Screens.field(main, "contourLayer");
        // Lite edition: the switch is refused (free-limit notice) and the layer stays hidden.
        RMSwitch onOff = main.findViewById(R.id.swtContourLayerOnOff);
        // Checking the switch programmatically goes through the same listener as a user tap, which
        // turns it back off.
        onOff.setChecked(true);
        assertFalse(contours.isVisible());
        assertFalse(onOff.isChecked());

        // What the switch does once the edition allows it.
        contours.setVisible(true);
        // Focus and zoom are set with 0-second durations, so they take effect at once. The contour
        // tile at zoom 12 under this focus is then fetched from the tile server.
        map.setFocusPos(map.getOptions().getBaseProjection().fromLatLong(21.2, 105.6), 0);
        map.setZoom(12, 0);
        MapTile tile = contours.getDataSource().getTile(map.getFocusPos(), 12);
        // The raw tile is decoded with the layer's own decoder. This proves the server's data
        // parses as contour lines and was cached in ContourLines.db.
        List<VectorTileFeature> lines = contours.getTileDecoder().decodeFeatures(contours.getDataSource().loadTile(tile), tile);
        assertFalse("contour lines in the tile", lines.isEmpty());
        assertTrue("tile kept in ContourLines.db", new File(GeoUtility.dataDir, "ContourLines.db").length() > 0);
        MapPosVector line = ((LineGeometry) lines.get(0).getGeometry()).getPoses();
        // Centring on the middle vertex of the first decoded line puts the line under the tap
        // point, so the tap hits a contour.
        map.setFocusPos(line.get(line.size() / 2), 0);
        tapMapCentre();

        // The popup is read from the popup layer's data source, which holds the last balloon
        // opened by a tap.
        BalloonPopup popup = Screens.field(Screens.field(Screens.field(main, "popupLayer"), "popupDataSource"), "balloonPopup");
        assertNotNull("a tap on a contour line opens its popup", popup);
        assertEquals(main.getString(R.string.manager_contour).toUpperCase(), popup.getTitle());
        String attributes = popup.getMetaDataElement("KEY_POPUP_METADATA").toString();
        // The popup's metadata must hold a height attribute whose value ends in 0, for example
        // "height":"120".
        assertTrue(attributes, attributes.matches(".*\"height\":\"\\d+0\".*"));
    }
}
