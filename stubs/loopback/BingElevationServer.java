// Replaces the Bing Maps REST Elevations service (GET /REST/v1/Elevation/List?points=lat1,lng1,lat2,lng2,...&key=...)
// on this machine's loopback: for each point it asks about it answers a terrain height computed from the
// latitude and longitude (a smooth surface, whole metres), in Bing's resourceSets/resources/elevations
// form; no key, or points it can't read, get Bing's 401/400. Point loopback.hosts at it with
// "dev.virtualearth.net=" + base().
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
import java.util.HashMap;
import java.util.Map;

public final class BingElevationServer implements AutoCloseable {
    private final HttpServer server;

    /** Serves on 127.0.0.1 (port 0: any free port). */
    public BingElevationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/REST/v1/Elevation/List", this::answer);
        server.start();
    }

    public String base() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** The height, in metres, this server gives for a position. */
    public static int elevation(double lat, double lng) {
        return (int) Math.round(400 + 250 * Math.sin(Math.toRadians(lat * 20)) * Math.cos(Math.toRadians(lng * 20)) + 2 * lat);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        try {
            if (query.getOrDefault("key", "").isEmpty()) {
                send(exchange, 401, "{\"statusCode\":401,\"errorDetails\":[\"Access was denied.\"]}");
                return;
            }
            String[] values = query.getOrDefault("points", "").split(",");
            if (values.length < 2 || values.length % 2 != 0) throw new NumberFormatException("points");
            JSONArray elevations = new JSONArray();
            for (int i = 0; i < values.length; i += 2) {
                double lat = Double.parseDouble(values[i].trim()), lng = Double.parseDouble(values[i + 1].trim());
                if (Math.abs(lat) > 90 || Math.abs(lng) > 180) throw new NumberFormatException("points");
                elevations.put(elevation(lat, lng));
            }
            JSONObject resource = new JSONObject().put("elevations", elevations).put("zoomLevel", 14);
            JSONObject set = new JSONObject().put("estimatedTotal", 1).put("resources", new JSONArray().put(resource));
            send(exchange, 200, new JSONObject().put("statusCode", 200).put("resourceSets", new JSONArray().put(set)).toString());
        } catch (NumberFormatException | JSONException e) {
            send(exchange, 400, "{\"statusCode\":400,\"errorDetails\":[\"One or more parameters are not valid.\"]}");
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        Loopback.send(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
