// Replaces the user's own WMS server (OGC WMS 1.1.1) for runs on this machine, on 127.0.0.1 only. Each layer it
// holds is one area (a lon/lat box): GetCapabilities lists them, GetMap draws the boxes of the asked layers into a
// PNG or JPEG of the asked size for the asked BBOX (EPSG:3857 or EPSG:4326), GetFeatureInfo answers GeoJSON with
// the area of each asked layer that holds the pixel X,Y (counted from the image's top left) of that image.
package loopback;

import static loopback.Loopback.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public final class WmsServer implements Closeable {
    private final HttpServer server;
    private final Map<String, double[]> layers = new LinkedHashMap<>();

    /** Serves on 127.0.0.1 at the port (0: any free one). */
    public WmsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/wms", this::handle);
        server.start();
    }

    /** Holds a layer: one area from west/south to east/north in degrees. */
    public WmsServer layer(String name, double west, double south, double east, double north) {
        layers.put(name, new double[]{west, south, east, north});
        return this;
    }

    /** The base URL a user enters. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/wms";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], "UTF-8").toUpperCase(Locale.ROOT), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String request = q.getOrDefault("REQUEST", "");
        try {
            if (request.equalsIgnoreCase("GetCapabilities")) {
                send(exchange, 200, "application/vnd.ogc.wms_xml", capabilities().getBytes(StandardCharsets.UTF_8));
            } else if (request.equalsIgnoreCase("GetMap")) {
                getMap(exchange, q);
            } else if (request.equalsIgnoreCase("GetFeatureInfo")) {
                send(exchange, 200, "application/json", featureInfo(q).getBytes(StandardCharsets.UTF_8));
            } else {
                error(exchange, "OperationNotSupported", "Request " + request + " is not supported");
            }
        } catch (IllegalArgumentException e) {
            error(exchange, "InvalidParameterValue", e.getMessage());
        }
    }

    private String capabilities() {
        String online = "<OnlineResource xmlns:xlink=\"http://www.w3.org/1999/xlink\" xlink:href=\"" + url() + "?\"/>";
        String http = "<DCPType><HTTP><Get>" + online + "</Get></HTTP></DCPType>";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<WMT_MS_Capabilities version=\"1.1.1\">")
                .append("<Service><Name>OGC:WMS</Name><Title>Loopback WMS</Title>").append(online).append("</Service><Capability><Request>")
                .append("<GetCapabilities><Format>application/vnd.ogc.wms_xml</Format>").append(http).append("</GetCapabilities>")
                .append("<GetMap><Format>image/png</Format><Format>image/jpeg</Format>").append(http).append("</GetMap>")
                .append("<GetFeatureInfo><Format>application/json</Format>").append(http).append("</GetFeatureInfo>")
                .append("</Request><Exception><Format>application/vnd.ogc.se_xml</Format></Exception>")
                .append("<Layer><Title>Loopback WMS</Title><SRS>EPSG:3857</SRS><SRS>EPSG:4326</SRS>");
        for (Map.Entry<String, double[]> layer : layers.entrySet()) {
            double[] b = layer.getValue();
            xml.append("<Layer queryable=\"1\"><Name>").append(layer.getKey()).append("</Name><Title>").append(layer.getKey())
                    .append("</Title><LatLonBoundingBox minx=\"").append(b[0]).append("\" miny=\"").append(b[1])
                    .append("\" maxx=\"").append(b[2]).append("\" maxy=\"").append(b[3]).append("\"/></Layer>");
        }
        return xml.append("</Layer></Capability></WMT_MS_Capabilities>").toString();
    }

    private void getMap(HttpExchange exchange, Map<String, String> q) throws IOException {
        // A missing WIDTH, HEIGHT, X or Y becomes 256 here, while WMS treats these as mandatory
        // parameters and answers a missing one with an exception.
        int width = integer(q, "WIDTH"), height = integer(q, "HEIGHT");
        double[] bbox = bbox(q);
        // Any FORMAT other than image/jpeg gives a PNG, while a WMS server answers an unsupported
        // format with InvalidFormat; STYLES, VERSION and SERVICE are never read.
        String format = q.getOrDefault("FORMAT", "image/png");
        boolean jpeg = format.equalsIgnoreCase("image/jpeg");
        BufferedImage image = new BufferedImage(width, height, jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        if (jpeg || "false".equalsIgnoreCase(q.get("TRANSPARENT"))) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
        }
        g.setColor(new Color(0xE8, 0x43, 0x93));
        for (String name : asked(q, "LAYERS")) {
            double[] box = projected(layers.get(name), q);
            int x0 = (int) Math.round((box[0] - bbox[0]) / (bbox[2] - bbox[0]) * width);
            int x1 = (int) Math.round((box[2] - bbox[0]) / (bbox[2] - bbox[0]) * width);
            int y0 = (int) Math.round((bbox[3] - box[3]) / (bbox[3] - bbox[1]) * height);
            int y1 = (int) Math.round((bbox[3] - box[1]) / (bbox[3] - bbox[1]) * height);
            g.fillRect(x0, y0, x1 - x0, y1 - y0);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, jpeg ? "jpeg" : "png", out);
        send(exchange, 200, jpeg ? "image/jpeg" : "image/png", out.toByteArray());
    }

    private String featureInfo(Map<String, String> q) {
        double[] bbox = bbox(q);
        double x = bbox[0] + (integer(q, "X") + 0.5) / integer(q, "WIDTH") * (bbox[2] - bbox[0]);
        double y = bbox[3] - (integer(q, "Y") + 0.5) / integer(q, "HEIGHT") * (bbox[3] - bbox[1]);
        StringBuilder json = new StringBuilder("{\"type\":\"FeatureCollection\",\"features\":[");
        String comma = "";
        for (String name : asked(q, "QUERY_LAYERS")) {
            double[] b = layers.get(name), box = projected(b, q);
            if (x < box[0] || x > box[2] || y < box[1] || y > box[3]) continue;
            json.append(comma).append("{\"type\":\"Feature\",\"id\":\"").append(name).append(".1\",\"properties\":{\"layer\":\"")
                    .append(name).append("\"},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[").append(b[0]).append(',').append(b[1])
                    .append("],[").append(b[2]).append(',').append(b[1]).append("],[").append(b[2]).append(',').append(b[3])
                    .append("],[").append(b[0]).append(',').append(b[3]).append("],[").append(b[0]).append(',').append(b[1]).append("]]]}}");
            comma = ",";
        }
        return json.append("]}").toString();
    }

    private String[] asked(Map<String, String> q, String key) {
        String[] names = q.getOrDefault(key, "").split(",");
        // An unknown layer gives the code InvalidParameterValue, while WMS 1.1.1 uses
        // LayerNotDefined for it, and an unknown SRS likewise does not get InvalidSRS.
        for (String name : names) if (!layers.containsKey(name)) throw new IllegalArgumentException("Layer " + name + " is not held");
        return names;
    }

    /** The box in the request's SRS (1.1.1) or CRS: EPSG:4326 as is, otherwise spherical Mercator metres. */
    private static double[] projected(double[] box, Map<String, String> q) {
        // EPSG:4326 is always taken in longitude, latitude order, which matches the SRS of 1.1.1;
        // under the CRS parameter of WMS 1.3.0, EPSG:4326 boxes are given in latitude, longitude
        // order.
        String srs = q.getOrDefault("SRS", q.getOrDefault("CRS", "EPSG:4326"));
        if (srs.equalsIgnoreCase("EPSG:4326")) return box;
        if (!srs.equalsIgnoreCase("EPSG:3857") && !srs.equalsIgnoreCase("EPSG:900913")) throw new IllegalArgumentException("SRS " + srs);
        double r = 6378137;
        return new double[]{Math.toRadians(box[0]) * r, Math.log(Math.tan(Math.PI / 4 + Math.toRadians(box[1]) / 2)) * r,
                Math.toRadians(box[2]) * r, Math.log(Math.tan(Math.PI / 4 + Math.toRadians(box[3]) / 2)) * r};
    }

    private static double[] bbox(Map<String, String> q) {
        String[] parts = q.getOrDefault("BBOX", "").split(",");
        if (parts.length != 4) throw new IllegalArgumentException("BBOX " + q.get("BBOX"));
        double[] b = new double[4];
        for (int i = 0; i < 4; i++) b[i] = Double.parseDouble(parts[i]);
        return b;
    }

    private static int integer(Map<String, String> q, String key) {
        return Integer.parseInt(q.getOrDefault(key, "256"));
    }

    private static void error(HttpExchange exchange, String code, String message) throws IOException {
        send(exchange, 200, "application/vnd.ogc.se_xml", ("<?xml version=\"1.0\"?><ServiceExceptionReport version=\"1.1.1\"><ServiceException code=\""
                + code + "\">" + message + "</ServiceException></ServiceExceptionReport>").getBytes(StandardCharsets.UTF_8));
    }
}
