/*
 * Robolectric tests of the fire-data screen, each run against a local server that the
 * "loopback.hosts" system property maps the FIRMS host name to. The tests drive the query, export
 * and show-on-map controls, then check the result counts in text views, the exported CSV and the
 * vector layer on Main's map. openFirms serves a chosen number of fires per day through
 * FirmsServer, while the bounded-query test serves a fixed three-row CSV from a JDK HttpServer.
 * setUp and tearDown bracket every test, and tearDown clears the property so one test's host
 * mapping cannot reach the next.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.carto.layers.Layer;
import com.carto.layers.VectorLayer;
import com.sun.net.httpserver.HttpServer;
import com.vn.solnotro.vtools.Layer.Firms.FirmsDataSourceCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import loopback.FirmsServer;

/** Active fires of a region and period from the (replaced) FIRMS CSV files, counted, exported and drawn on Main's map. */
@RunWith(RobolectricTestRunner.class)
public class Activity_FirmsTest {
    /**
     * Set only by openFirms; tests that start their own server leave it null, which is why
     * tearDown checks before stopping it.
     */
    private FirmsServer server;

    @Before
    public void setUp() {
        Screens.started();
    }

    /**
     * The server is created first because its url() is needed for the mapping; the property takes
     * the form "host=base URL".
     */
    private Activity_Firms openFirms(int firesPerDay) throws Exception {
        server = new FirmsServer(firesPerDay);
        System.setProperty("loopback.hosts", "firms.modaps.eosdis.nasa.gov=" + server.url());
        // Main's menuFirms is behind checkLicense(): begin at the screen it opens.
        return Screens.open(Activity_Firms.class).get();
    }

    @After
    public void tearDown() {
        // Cleared before stopping the server so no later screen is left pointing at a closed port.
        System.clearProperty("loopback.hosts");
        if (server != null) server.stop();
        Screens.stopped();
    }

    /**
     * Reads a TextView's current text; the result counts are shown as plain decimal strings such
     * as "10".
     */
    private static String text(Activity_Firms firms, int id) {
        return ((TextView) firms.findViewById(id)).getText().toString();
    }

    @Test
    public void firesOfTheRegionAreCountedExportedAndDrawn() throws Exception {
        // Main is opened before the fire screen so that the show-on-map step has a map to draw on;
        // firesOnMap reads its layers at the end.
        Activity_Main main = Screens.open(Activity_Main.class).get();
        // Five fires a day with the 48h period chosen below is expected to give the ten rows
        // asserted, two days of five.
        Activity_Firms firms = openFirms(5);
        ((Spinner) firms.findViewById(R.id.spnSelectTime)).setSelection(1); // 48h
        // The whole-region query (the bounded one is refused to the lite edition).
        firms.findViewById(R.id.itemProcessData).performClick();
        // The query finishes in the background, so the test waits for the count to leave "0"
        // before checking its exact value.
        assertTrue("fires counted", Screens.await(() -> !text(firms, R.id.txtResultDataCount).equals("0")));
        assertEquals("10", text(firms, R.id.txtResultDataCount));
        // Each fire falls in exactly one confidence level, so high, low and nominal must add up to
        // the total: for example 4 + 3 + 3 = 10.
        assertEquals(10, Integer.parseInt(text(firms, R.id.txtResultLevelHigh)) + Integer.parseInt(text(firms, R.id.txtResultLevelLow))
                + Integer.parseInt(text(firms, R.id.txtResultLevelNominal)));

        firms.findViewById(R.id.btnExportFirmsToCSV).performClick();
        // Exactly one export is expected, found by its name prefix in the export directory.
        File[] csv = new File(GeoUtility.exportDir).listFiles((dir, name) -> name.startsWith("vTools_Firms_"));
        assertEquals(1, csv.length);
        List<String> lines = Files.readAllLines(csv[0].toPath());
        // Eleven non-empty lines are one header line plus the ten fires.
        assertEquals(11, lines.stream().filter(line -> !line.isEmpty()).count());

        // All three level switches are turned on so that every fire, whatever its confidence, is
        // sent to the map.
        for (int id : new int[]{R.id.swtFirmsShowLevelHigh, R.id.swtFirmsShowLevelLow, R.id.swtFirmsShowLevelNominal}) {
            ((SwitchCompat) firms.findViewById(id)).setChecked(true);
        }
        firms.findViewById(R.id.btnShowFirmsToMapView).performClick();
        // Showing the fires closes this screen; the idle period that follows lets Main build its
        // fire layer.
        assertTrue(firms.isFinishing());
        Screens.idle(100);
        assertEquals(10, firesOnMap(main));
    }

    @Test
    public void boundedQueryKeepsTheFiresInsideTheVisibleMap() throws Exception {
        // The FIRMS file made here: two fires near Hanoi, one near Ho Chi Minh City.
        byte[] csv = ("latitude,longitude,acq_date,acq_time,satellite,instrument,confidence,daynight\n"
                + "21.00000,105.80000,2026-12-15,0130,N,VIIRS,high,N\n21.02000,105.83000,2026-12-15,0131,N,VIIRS,low,N\n"
                + "10.80000,106.70000,2026-12-15,0132,N,VIIRS,nominal,N\n").getBytes(StandardCharsets.UTF_8);
        // Port 0 asks the system for any free port; the real port is read back from getAddress()
        // when building the mapping.
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", exchange -> {
            // The exact body length is sent in the headers, so the client receives the whole CSV
            // and then the stream ends.
            exchange.sendResponseHeaders(200, csv.length);
            exchange.getResponseBody().write(csv);
            exchange.close();
        });
        files.start();
        try {
            System.setProperty("loopback.hosts", "firms.modaps.eosdis.nasa.gov=http://localhost:" + files.getAddress().getPort());
            Activity_Main main = Screens.open(Activity_Main.class).get();
            Activity_Firms firms = Screens.open(Activity_Firms.class).get();
            MapViewCustom map = Screens.field(firms, "mapView");
            // The map is centred between the two Hanoi fires ((21.00 + 21.02) / 2 = 21.01, (105.80
            // + 105.83) / 2 = 105.815) and zoomed to 10, so the fire at 10.8, 106.7 falls outside
            // the visible bounds.
            map.setFocusPos(map.getProjectionBase().fromLatLong(21.01, 105.815), 0);
            map.setZoom(10, 0);
            // Behind imgFirmsQuery's edition check: the query of the visible map.
            Screens.call(firms, "onQueryData", map.getMapManager().getVisibleBounds());
            // Only the two fires inside the view are expected; the third row must be filtered out
            // by the bounds.
            assertTrue("fires in view listed", Screens.await(() -> text(firms, R.id.txtResultDataCount).equals("2")));
            for (int id : new int[]{R.id.swtFirmsShowLevelHigh, R.id.swtFirmsShowLevelLow, R.id.swtFirmsShowLevelNominal}) {
                ((SwitchCompat) firms.findViewById(id)).setChecked(true);
            }
            firms.findViewById(R.id.btnShowFirmsToMapView).performClick();
            Screens.idle(100);
            assertEquals(2, firesOnMap(main));
        } finally {
            // The server is stopped even when an assertion fails, so its thread and port are
            // released.
            files.stop(0);
        }
    }

    /**
     * Requires Main to already have a fire layer; when more than one vector layer holds a
     * FirmsDataSourceCustom, the last one in the layer list is the one counted.
     */
    private static int firesOnMap(Activity_Main main) {
        MapViewCustom map = Screens.field(main, "mapView");
        assertTrue(map.getMapManager().hasFirmsLayer());
        VectorLayer fires = null;
        for (Layer layer : map.getLayers().getAll()) {
            if (layer instanceof VectorLayer && ((VectorLayer) layer).getDataSource() instanceof FirmsDataSourceCustom) fires = (VectorLayer) layer;
        }
        assertNotNull(fires);
        return ((FirmsDataSourceCustom) fires.getDataSource()).getAll().size();
    }

    @Test
    public void refusedConnectionIsAConnectionError() throws Exception {
        // Binds a free loopback port and closes the socket again, so nothing listens there and any
        // connection to it is refused.
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        System.setProperty("loopback.hosts", "firms.modaps.eosdis.nasa.gov=http://127.0.0.1:" + closed);
        Activity_Firms firms = Screens.open(Activity_Firms.class).get();
        firms.findViewById(R.id.itemProcessData).performClick();
        // The toast appears only after the failed request returns, hence the wait before its text
        // is compared.
        assertTrue("a toast shown", Screens.await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(firms.getString(R.string.earth_server_connect_error_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noFiresInThePeriodIsSaid() throws Exception {
        // A server with no fires lets the test check the empty-result message and a count left at
        // "0".
        Activity_Firms firms = openFirms(0);
        firms.findViewById(R.id.itemProcessData).performClick();
        assertTrue(Screens.await(() -> firms.getString(R.string.firms_result_data_empty_msg).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("0", text(firms, R.id.txtResultDataCount));
    }
}
