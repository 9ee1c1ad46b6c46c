// Replaces the map tile servers (Google, Bing, Esri, OpenStreetMap, MapTiler contours, a user's TMS) on this
// machine's loopback. It reads the tile address from the request as those URLs give it (x=&y=&z= in the path or
// query, a Bing quadkey "a0123", ArcGIS ".../tile/z/y/x", or ".../z/x/y") and draws that tile of a terrain it
// computes: .pbf/.mvt gives a Mapbox vector tile with layer "contour" (lines with height and nth_line), .jpg/.jpeg
// a JPEG, anything else a PNG (tinted and shaded by height). Unknown addresses get 404.
package loopback;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.MapTile;
import com.carto.core.VariantObjectBuilder;
import com.carto.geometry.Feature;
import com.carto.geometry.LineGeometry;
import com.carto.vectortiles.VectorTileCodec;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class TileServer {
    private static final double WORLD = 2 * Math.PI * 6378137.0;
    private static final int SIZE = 256, GRID = 64;
    private static final Pattern QUADKEY = Pattern.compile("[a-z]([0-3]*)");
    private HttpServer server;

    /** Serves on 127.0.0.1 at the port (0: any free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /**
     * API keys in the request are not read, so a MapTiler URL with a missing or wrong key still
     * gets a tile here, while MapTiler refuses it.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try (OutputStream out = exchange.getResponseBody()) {
            URI uri = exchange.getRequestURI();
            String path = uri.getRawPath(), format = path.substring(path.lastIndexOf('/') + 1).replaceAll("^[^.]*\\.?", "").toLowerCase();
            int[] zxy = address(path, uri.getRawQuery());
            // Any zoom from 0 to 24 is served, while OpenStreetMap's standard tiles stop at zoom
            // 19.
            if (zxy == null || zxy[0] < 0 || zxy[0] > 24 || zxy[1] < 0 || zxy[2] < 0 || zxy[1] >= 1 << zxy[0] || zxy[2] >= 1 << zxy[0]) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            MapTile tile = new MapTile(zxy[1], zxy[2], zxy[0]);
            byte[] body;
            if (format.equals("pbf") || format.equals("mvt")) {
                exchange.getResponseHeaders().set("Content-Type", "application/x-protobuf");
                body = VectorTileCodec.encode(Collections.singletonMap("contour", contours(tile)), tile);
            } else {
                boolean jpeg = format.equals("jpg") || format.equals("jpeg");
                exchange.getResponseHeaders().set("Content-Type", jpeg ? "image/jpeg" : "image/png");
                ByteArrayOutputStream image = new ByteArrayOutputStream();
                ImageIO.write(draw(tile), jpeg ? "jpeg" : "png", image);
                body = image.toByteArray();
            }
            exchange.sendResponseHeaders(200, body.length);
            out.write(body);
        }
    }

    /** {zoom, x, y} as the request gives them, or null. */
    static int[] address(String path, String query) {
        Map<String, String> params = new HashMap<>();
        for (String part : (path.substring(path.lastIndexOf('/') + 1) + "&" + (query == null ? "" : query)).split("&")) {
            String[] kv = part.split("=", 2);
            if (kv.length == 2) params.put(kv[0], kv[1]);
        }
        try {
            if (params.containsKey("x") && params.containsKey("y") && params.containsKey("z")) {
                return new int[]{Integer.parseInt(params.get("z")), Integer.parseInt(params.get("x")), Integer.parseInt(params.get("y"))};
            }
            String[] seg = path.split("/");
            int n = seg.length;
            if (n == 0) return null;
            Matcher quadkey = QUADKEY.matcher(seg[n - 1].replaceAll("\\..*", ""));
            if (quadkey.matches()) {
                String key = quadkey.group(1);
                int x = 0, y = 0;
                for (char c : key.toCharArray()) {
                    x = x << 1 | (c - '0') & 1;
                    y = y << 1 | (c - '0') >> 1;
                }
                return new int[]{key.length(), x, y};
            }
            if (n < 3) return null;
            int z = Integer.parseInt(seg[n - 3]), a = Integer.parseInt(seg[n - 2]), b = Integer.parseInt(seg[n - 1].replaceAll("\\..*", ""));
            return n > 3 && seg[n - 4].equals("tile") ? new int[]{z, b, a} : new int[]{z, a, b};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Height in metres of the computed terrain at an EPSG3857 position: hills and valleys, below 0 water. */
    static double height(double mx, double my) {
        return 500 + 450 * Math.sin(mx / 23000) * Math.cos(my / 31000) + 220 * Math.sin((mx + my) / 9000) + 90 * Math.cos((mx - 2 * my) / 3700);
    }

    private static BufferedImage draw(MapTile tile) {
        double size = WORLD / (1 << tile.getZoom()), px = size / SIZE;
        double left = -WORLD / 2 + tile.getX() * size, top = WORLD / 2 - tile.getY() * size;
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        for (int j = 0; j < SIZE; j++) {
            for (int i = 0; i < SIZE; i++) {
                double mx = left + (i + 0.5) * px, my = top - (j + 0.5) * px, h = height(mx, my);
                double shade = 0.75 + 0.25 * Math.max(-1, Math.min(1, (height(mx - px, my + px) - height(mx + px, my - px)) / (0.4 * px)));
                double t = Math.max(0, Math.min(1, h / 1200));
                int r = h < 0 ? 70 : (int) ((90 + 140 * t) * shade), g = h < 0 ? 130 : (int) ((150 + 40 * t - 60 * t * t) * shade), bl = h < 0 ? 200 : (int) ((80 + 60 * t) * shade);
                // The first row and first column of every tile are drawn grey to show tile edges,
                // which real imagery tiles do not have.
                image.setRGB(i, j, i == 0 || j == 0 ? 0x808080 : r << 16 | g << 8 | bl);
            }
        }
        return image;
    }

    /** Contour lines of the terrain in the tile (marching squares on a GRID x GRID net), one feature a line. */
    private static List<Feature> contours(MapTile tile) {
        int z = tile.getZoom();
        double interval = z <= 9 ? 100 : z <= 11 ? 50 : z <= 13 ? 20 : 10;
        double size = WORLD / (1 << z), step = size / GRID;
        double left = -WORLD / 2 + tile.getX() * size, top = WORLD / 2 - tile.getY() * size;
        double[][] v = new double[GRID + 1][GRID + 1];
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int i = 0; i <= GRID; i++) {
            for (int j = 0; j <= GRID; j++) {
                v[i][j] = height(left + i * step, top - j * step);
                min = Math.min(min, v[i][j]);
                max = Math.max(max, v[i][j]);
            }
        }
        List<Feature> features = new ArrayList<>();
        for (double level = Math.max(interval, Math.ceil(min / interval) * interval); level <= max; level += interval) {
            // Each crossing lies on a grid edge: horizontal edge (i,j)-(i+1,j) is 2*(j*(GRID+1)+i), vertical (i,j)-(i,j+1) that plus 1.
            Map<Integer, List<Integer>> links = new HashMap<>();
            Map<Integer, MapPos> points = new HashMap<>();
            for (int i = 0; i < GRID; i++) {
                for (int j = 0; j < GRID; j++) {
                    int top0 = 2 * (j * (GRID + 1) + i), bottom = top0 + 2 * (GRID + 1), leftE = top0 + 1, right = top0 + 3;
                    List<Integer> cut = new ArrayList<>();
                    for (int e : new int[]{top0, right, bottom, leftE}) if (crossing(e, level, v, left, top, step, points)) cut.add(e);
                    if (cut.size() == 2) link(links, cut.get(0), cut.get(1));
                    else if (cut.size() == 4) {
                        boolean centreWithA = (v[i][j] + v[i + 1][j] + v[i + 1][j + 1] + v[i][j + 1]) / 4 >= level == v[i][j] >= level;
                        link(links, top0, centreWithA ? right : leftE);
                        link(links, bottom, centreWithA ? leftE : right);
                    }
                }
            }
            long k = Math.round(level / interval);
            VariantObjectBuilder props = new VariantObjectBuilder();
            props.setLong("height", Math.round(level));
            props.setLong("nth_line", k % 10 == 0 ? 10 : k % 5 == 0 ? 5 : 1);
            for (int pass = 0; pass < 2; pass++) {
                for (Integer start : new ArrayList<>(links.keySet())) {
                    if (!links.containsKey(start) || pass == 0 && links.get(start).size() != 1) continue;
                    MapPosVector line = new MapPosVector();
                    Integer at = start, from = null;
                    while (at != null) {
                        line.add(points.get(at));
                        List<Integer> next = links.remove(at);
                        Integer to = null;
                        for (Integer e : next) if (!e.equals(from) && (links.containsKey(e) || e.equals(start) && line.size() > 2)) to = e;
                        from = at;
                        at = to != null && to.equals(start) ? null : to;
                        if (to != null && to.equals(start)) line.add(points.get(start));
                    }
                    if (line.size() > 1) features.add(new Feature(new LineGeometry(line), props.buildVariant()));
                }
            }
        }
        return features;
    }

    /** Whether the level crosses grid edge e; if so keeps the crossing point. */
    private static boolean crossing(int e, double level, double[][] v, double left, double top, double step, Map<Integer, MapPos> points) {
        int i = e / 2 % (GRID + 1), j = e / 2 / (GRID + 1), i2 = i + (e % 2 == 0 ? 1 : 0), j2 = j + e % 2;
        double a = v[i][j], b = v[i2][j2];
        if (a >= level == b >= level) return false;
        double t = (level - a) / (b - a);
        points.put(e, new MapPos(left + (i + t * (i2 - i)) * step, top - (j + t * (j2 - j)) * step));
        return true;
    }

    private static void link(Map<Integer, List<Integer>> links, int a, int b) {
        links.computeIfAbsent(a, key -> new ArrayList<>()).add(b);
        links.computeIfAbsent(b, key -> new ArrayList<>()).add(a);
    }
}
