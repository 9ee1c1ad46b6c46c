// Replacement for the vendor's satellite-scene server (R.string.server_url + link_earth), serving on
// 127.0.0.1 only: takes the POSTed {"DATA_PACKAGE": order encrypted with the shared password},
// lists the Sentinel-2 (5-day revisit) or Landsat 8 (16-day) scenes of the asked period whose cloud
// cover, derived from scene and place, is within the asked limit, and answers {"INFO_PACKAGE":
// {process, image_size, image_list} encrypted the same way}; more than 50 scenes are only counted.
// Each scene's thumbnail is a PNG drawn on request.
package loopback;

import static loopback.Loopback.send;

import com.github.mervick.aes_everywhere.Aes256;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EarthServer {
    private static final int MAX_SCENES = 50;
    private final HttpServer server;
    private final String password;

    public EarthServer(int port, String password) throws IOException {
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/earth", this::handle);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/earth";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/earth/thumb/")) {
                send(exchange, 200, "image/png", thumbnail(path.substring(13)));
            } else if (exchange.getRequestMethod().equals("POST")) {
                JSONObject order = new JSONObject(Aes256.decrypt(new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)).getString("DATA_PACKAGE"), password));
                String answer = Aes256.encrypt(scenes(order).toString(), password);
                send(exchange, 200, "application/json", new JSONObject().put("INFO_PACKAGE", answer).toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject scenes(JSONObject order) throws JSONException {
        String type = order.getString("image_type");
        int revisit = type.equals("sentinel2") ? 5 : type.equals("landsat8") ? 16 : 0;
        if (revisit == 0) throw new IllegalArgumentException("unknown image_type " + type);
        JSONArray ring = order.getJSONArray("bounding").getJSONArray(0);
        double[] min = {180, 90}, max = {-180, -90};
        for (int i = 0; i < ring.length(); i++) {
            for (int k = 0; k < 2; k++) {
                min[k] = Math.min(min[k], ring.getJSONArray(i).getDouble(k));
                max[k] = Math.max(max[k], ring.getJSONArray(i).getDouble(k));
            }
        }
        // The scene footprint: the one-degree cell holding the asked area's centre.
        double lon = (min[0] + max[0]) / 2, lat = (min[1] + max[1]) / 2;
        String cell = String.format("%s%02d%s%03d", lat < 0 ? "S" : "N", (int) Math.abs(Math.floor(lat)), lon < 0 ? "W" : "E", (int) Math.abs(Math.floor(lon)));
        LocalDate from = LocalDate.parse(order.getString("from_time"));
        LocalDate to = LocalDate.parse(order.getString("to_time"));
        int cloudy = order.getInt("cloudy");
        JSONArray list = new JSONArray();
        // Passes fall on the days whose number since the epoch is a multiple of the revisit period.
        for (LocalDate day = from.plusDays(Math.floorMod(-from.toEpochDay(), revisit)); !day.isAfter(to); day = day.plusDays(revisit)) {
            String id = type.toUpperCase() + "_" + day.format(DateTimeFormatter.BASIC_ISO_DATE) + "_" + cell;
            if (Math.floorMod(id.hashCode(), 101) <= cloudy) {
                list.put(new JSONObject().put("image_id", id).put("image_date", day.toString())
                        .put("image_thumb", url() + "/thumb/" + id + ".png")
                        .put("image_tile", url() + "/tiles/" + id + "/{zoom}/{x}/{y}"));
            }
        }
        JSONObject result = new JSONObject().put("process", list.length() > 0 && list.length() <= MAX_SCENES).put("image_size", list.length());
        return list.length() <= MAX_SCENES ? result.put("image_list", list) : result;
    }

    // A square in a colour of its own for each scene.
    private static byte[] thumbnail(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(name.hashCode() & 0xFFFFFF).getRGB();
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
