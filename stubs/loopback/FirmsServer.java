// Replacement for NASA FIRMS active-fire CSV files (firms.modaps.eosdis.nasa.gov), serving on
// 127.0.0.1 only: /data/active_fire/<folder>/csv/<SATELLITE>_<Region>_<24h|48h|7d>.csv gets the
// given number of detections a day for each day of the period, spread over the region's box from a
// seed made of the file name, dated back from today; VIIRS files give the confidence as
// low/nominal/high, MODIS as a percentage.
package loopback;

import static loopback.Loopback.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FirmsServer {
    /**
     * Real FIRMS files carry further columns that this header lacks, among them brightness, scan,
     * track, version and frp, and the MODIS rows here always name Terra, while real MODIS files
     * also hold Aqua detections.
     */
    private static final Pattern FILE = Pattern.compile("/data/active_fire/(suomi-npp-viirs-c2|noaa-20-viirs-c2|c6)/csv/(SUOMI_VIIRS_C2|J1_VIIRS_C2|MODIS_C6)_(\\w+)_(24h|48h|7d)\\.csv");
    private static final Map<String, String> FOLDERS = Map.of("SUOMI_VIIRS_C2", "suomi-npp-viirs-c2", "J1_VIIRS_C2", "noaa-20-viirs-c2", "MODIS_C6", "c6");
    private static final String[] LEVELS = {"low", "nominal", "high"};
    // Region boxes: south, north, west, east (degrees).
    private static final Map<String, double[]> REGIONS = Map.ofEntries(
            Map.entry("SouthEast_Asia", new double[]{-11, 28, 92, 141}),
            Map.entry("South_Asia", new double[]{5, 37, 60, 98}),
            Map.entry("Russia_Asia", new double[]{35, 78, 26, 180}),
            Map.entry("Australia_NewZealand", new double[]{-48, -10, 112, 179}),
            Map.entry("Southern_Africa", new double[]{-35, -5, 11, 51}),
            Map.entry("Northern_and_Central_Africa", new double[]{-5, 37, -18, 52}),
            Map.entry("Europe", new double[]{35, 71, -25, 45}),
            Map.entry("South_America", new double[]{-56, 13, -82, -34}),
            Map.entry("Central_America", new double[]{7, 33, -118, -59}),
            Map.entry("USA_contiguous_and_Hawaii", new double[]{18, 50, -160, -66}),
            Map.entry("Alaska", new double[]{51, 72, -170, -129}),
            Map.entry("Canada", new double[]{41, 84, -141, -52}));
    private final HttpServer server;
    private final int perDay;

    public FirmsServer(int perDay) throws IOException {
        this.perDay = perDay;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data/active_fire/", this::handle);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher m = FILE.matcher(exchange.getRequestURI().getPath());
        byte[] body = m.matches() && FOLDERS.get(m.group(2)).equals(m.group(1)) && REGIONS.containsKey(m.group(3))
                ? csv(m.group(2), REGIONS.get(m.group(3)), m.group(4), exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8) : null;
        send(exchange, body != null ? 200 : 404, "text/csv", body != null ? body : new byte[0]);
    }

    private String csv(String satellite, double[] box, String period, String seed) {
        boolean modis = satellite.startsWith("MODIS");
        int days = period.equals("24h") ? 1 : period.equals("48h") ? 2 : 7;
        Random random = new Random(seed.hashCode());
        StringBuilder out = new StringBuilder("latitude,longitude,acq_date,acq_time,satellite,instrument,confidence,daynight\n");
        for (int d = 0; d < days; d++) {
            for (int i = 0; i < perDay; i++) {
                int time = random.nextInt(24) * 100 + random.nextInt(60);
                out.append(String.format(Locale.ROOT, "%.5f,%.5f,%s,%04d,%s,%s,%s,%s\n",
                        box[0] + random.nextDouble() * (box[1] - box[0]), box[2] + random.nextDouble() * (box[3] - box[2]),
                        LocalDate.now().minusDays(d), time, modis ? "Terra" : satellite.startsWith("J1") ? "N20" : "N",
                        modis ? "MODIS" : "VIIRS", modis ? String.valueOf(random.nextInt(101)) : LEVELS[random.nextInt(3)],
                        time >= 600 && time < 1800 ? "D" : "N"));
            }
        }
        return out.toString();
    }
}
