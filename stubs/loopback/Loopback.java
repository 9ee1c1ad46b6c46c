// Not a library stand-in: the setting that points the app's fixed service addresses (HERE, NASA FIRMS,
// Bing, the tile hosts) at the replacements on this machine. The system property loopback.hosts holds
// "host=base" pairs separated by commas, e.g. "firms.modaps.eosdis.nasa.gov=http://localhost:18083";
// a URL whose host is a listed host, or a subdomain of it, goes to that base with its path and query.
// Without the property every URL goes out unchanged. The networking and tile stand-ins route through it.
// send writes one reply for the server replacements beside it.
package loopback;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

public final class Loopback {
    private Loopback() {
    }

    public static String route(String url) {
        String hosts = System.getProperty("loopback.hosts");
        if (hosts == null || url == null) return url;
        try {
            URI uri = URI.create(url);
            String host = uri.getHost();
            if (host == null) return url;
            for (String pair : hosts.split(",")) {
                String[] parts = pair.trim().split("=", 2);
                if (parts.length == 2 && (host.equals(parts[0]) || host.endsWith("." + parts[0]))) {
                    return parts[1] + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
                }
            }
        } catch (IllegalArgumentException e) {
            return url;
        }
        return url;
    }

    /** Answers the exchange with this status, content type and body (no body when it is empty). */
    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
