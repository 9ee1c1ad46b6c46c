// Stand-in for the Carto Mobile SDK, not the original library: fetches tiles over HTTP (OkHttp) from a URL template
// with {x}, {y}, {zoom}, {s} (a subdomain) and {quadkey}.
package com.carto.datasources;

import com.carto.core.MapTile;
import com.carto.core.StringVector;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HTTPTileDataSource extends TileDataSource {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private String baseURL;
    private List<String> subdomains = Arrays.asList("a", "b", "c");

    public HTTPTileDataSource(int minZoom, int maxZoom, String baseURL) {
        super(minZoom, maxZoom);
        this.baseURL = baseURL;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }

    public void setSubdomains(StringVector subdomains) {
        this.subdomains = subdomains;
    }

    protected String buildTileURL(String urlTemplate, MapTile tile) {
        StringBuilder quadkey = new StringBuilder();
        for (int i = tile.getZoom(); i > 0; i--) {
            quadkey.append((char) ('0' + ((tile.getX() >> (i - 1)) & 1) + 2 * ((tile.getY() >> (i - 1)) & 1)));
        }
        String s = subdomains.isEmpty() ? "" : subdomains.get((tile.getX() + tile.getY()) % subdomains.size());
        return urlTemplate.replace("{x}", String.valueOf(tile.getX())).replace("{y}", String.valueOf(tile.getY()))
                .replace("{zoom}", String.valueOf(tile.getZoom())).replace("{s}", s).replace("{quadkey}", quadkey);
    }

    /**
     * This stub returns the response bytes, or null, rather than the TileData object that loadTile
     * returns in the SDK; the built URL is also passed through loopback.Loopback.route before the
     * request.
     */
    @Override
    public byte[] loadTile(MapTile tile) {
        try (Response response = CLIENT.newCall(new Request.Builder().url(loopback.Loopback.route(buildTileURL(baseURL, tile))).build()).execute()) {
            return response.isSuccessful() && response.body() != null ? response.body().bytes() : null;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
