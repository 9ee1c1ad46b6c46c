// Replacement for the vendor's licence server (R.string.server_url + server_port + server_path),
// serving on 127.0.0.1 only. It grants nothing: whatever it is sent it refuses, answering
// {"blocked": true} to a JSON request carrying a DATA_PACKAGE and {"decode": false} to anything else.
package loopback;

import static loopback.Loopback.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class LicenceServer {
    private final HttpServer server;

    public LicenceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", LicenceServer::refuse);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static void refuse(HttpExchange exchange) throws IOException {
        String answer;
        try {
            new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("DATA_PACKAGE");
            answer = "{\"blocked\":true}";
        } catch (JSONException e) {
            answer = "{\"decode\":false}";
        }
        send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }
}
