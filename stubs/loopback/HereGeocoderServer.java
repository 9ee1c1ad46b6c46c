// Replaces the HERE geocoder 6.2 services (autocomplete suggest.json, geocode.json, reversegeocode.json) on
// this machine's loopback: answers from the small gazetteer it holds and the query it gets (names matching
// the query, the place with a location id, the place nearest a position). Point loopback.hosts at it with
// "geocoder.api.here.com=" + base().
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class HereGeocoderServer implements AutoCloseable {
    private final List<String> names = new ArrayList<>();
    private final List<double[]> positions = new ArrayList<>();
    private final HttpServer server;

    /** Serves on 127.0.0.1 (port 0: any free port) with a gazetteer of a few Vietnamese cities. */
    public HereGeocoderServer(int port) throws IOException {
        add("Hà Nội", 21.0285, 105.8542);
        add("Hải Phòng", 20.8449, 106.6881);
        add("Huế", 16.4637, 107.5909);
        add("Đà Nẵng", 16.0544, 108.2022);
        add("Nha Trang", 12.2388, 109.1967);
        add("Đà Lạt", 11.9404, 108.4583);
        add("Hồ Chí Minh", 10.7769, 106.7009);
        add("Cần Thơ", 10.0452, 105.7469);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public synchronized void add(String name, double lat, double lng) {
        names.add(name);
        positions.add(new double[]{lat, lng});
    }

    public String base() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Credentials such as app_id and app_code are never checked here, while the HERE service
     * refuses requests without valid ones, and any parse failure gets status 400 with only the
     * exception's class name as its body.
     */
    private synchronized void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String path = exchange.getRequestURI().getPath();
        int max = query.containsKey("maxresults") ? Integer.parseInt(query.get("maxresults")) : 10;
        JSONObject body;
        try {
            if (path.endsWith("/suggest.json")) {
                JSONArray suggestions = new JSONArray();
                for (int i : matches(query.get("query"), max)) {
                    suggestions.put(new JSONObject().put("label", names.get(i)).put("locationId", "loc" + i));
                }
                body = new JSONObject().put("suggestions", suggestions);
            } else if (path.endsWith("/geocode.json")) {
                List<Integer> found = new ArrayList<>();
                String id = query.get("locationid");
                if (id != null) {
                    if (id.matches("loc\\d+") && Integer.parseInt(id.substring(3)) < names.size()) found.add(Integer.parseInt(id.substring(3)));
                } else {
                    found = matches(query.get("searchtext"), max);
                }
                body = response(found);
            } else if (path.endsWith("/reversegeocode.json")) {
                String[] pos = String.valueOf(query.get("pos")).split(",");
                double lat = Double.parseDouble(pos[0]), lng = Double.parseDouble(pos[1]);
                int nearest = -1;
                for (int i = 0; i < names.size(); i++) {
                    if (nearest < 0 || distance(i, lat, lng) < distance(nearest, lat, lng)) nearest = i;
                }
                body = response(nearest < 0 ? new ArrayList<>() : List.of(nearest));
            } else {
                send(exchange, 404, "{}");
                return;
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
            return;
        }
        send(exchange, 200, body.toString());
    }

    private List<Integer> matches(String text, int max) {
        List<Integer> found = new ArrayList<>();
        String wanted = plain(text == null ? "" : text.trim());
        for (int i = 0; i < names.size() && found.size() < max; i++) {
            if (!wanted.isEmpty() && plain(names.get(i)).contains(wanted)) found.add(i);
        }
        return found;
    }

    /**
     * Each result holds only LocationId, Address.Label and DisplayPosition, and Response has no
     * MetaInfo, while HERE also returns relevance, match level, the full address fields and more.
     */
    private JSONObject response(List<Integer> found) throws JSONException {
        JSONArray results = new JSONArray();
        for (int i : found) {
            results.put(new JSONObject().put("Location", new JSONObject()
                    .put("LocationId", "loc" + i)
                    .put("Address", new JSONObject().put("Label", names.get(i)))
                    .put("DisplayPosition", new JSONObject().put("Latitude", positions.get(i)[0]).put("Longitude", positions.get(i)[1]))));
        }
        JSONArray view = new JSONArray();
        if (results.length() > 0) view.put(new JSONObject().put("Result", results));
        return new JSONObject().put("Response", new JSONObject().put("View", view));
    }

    private double distance(int i, double lat, double lng) {
        double dLat = Math.toRadians(positions.get(i)[0] - lat), dLng = Math.toRadians(positions.get(i)[1] - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(positions.get(i)[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * Math.asin(Math.sqrt(a));
    }

    /** Lower case without diacritics, so "da nang" finds "Đà Nẵng". */
    private static String plain(String s) {
        return Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "").replace('đ', 'd');
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        Loopback.send(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
