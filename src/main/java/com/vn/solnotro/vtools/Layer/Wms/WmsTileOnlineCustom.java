package com.vn.solnotro.vtools.Layer.Wms;

import android.net.Uri;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapTile;
import com.carto.datasources.HTTPTileDataSource;

public class WmsTileOnlineCustom extends HTTPTileDataSource {

    private final double            bWx;
    private final double            bWy;
    private final MapPos            projPosMax;
    private final MapPos            projPosMin;
    private final String            baseUrl;
    private final String            layerName;

    /**
     * Creates the WMS tile data source for the specified minimum and maximum zoom level,
     * base URL and WMS layer names.
     * @param minZoom The minimum zoom level supported by the data source.
     * @param maxZoom The maximum zoom level supported by the data source.
     * @param baseUrl The base URL for the tiles.
     * @param layerName layers.
     */
    public WmsTileOnlineCustom(int minZoom, int maxZoom, String baseUrl, String layerName) {
        super(minZoom, maxZoom, baseUrl);

        this.baseUrl = baseUrl;
        this.layerName = layerName;

        // Compute bounding box width/height. Projection might not be square,
        // thus we may have to fiddle with the bounds to create a square tiling scheme
        this.projPosMax = getProjection().getBounds().getMax();
        this.projPosMin = getProjection().getBounds().getMin();
        double bminx = projPosMin.getX();
        double bmaxx = projPosMax.getX();
        double bminy = projPosMin.getY();
        double bmaxy = projPosMax.getY();

        double bw = bmaxx - bminx;
        double bh = bmaxy - bminy;
        // Example: bounds 40 wide and 20 tall give postfactorX 2 and postfactorY 1. Then bWx = bWy
        // = 20, and the zoom 0 tile is square.
        int postfactorX = Math.max(1, (int) Math.round(bw / bh));
        int postfactorY = Math.max(1, (int) Math.round(bh / bw));

        bWx = bw / postfactorX;
        bWy = bh / postfactorY;
    }

    /**
     * The URL template passed to the super constructor is not used. Every tile URL is built from
     * baseUrl with WMS 1.1.1 GetMap parameters.
     */
    private String createRequestTileUri(MapTile mapTile) {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();

        builder.appendQueryParameter("LAYERS", this.layerName);
        builder.appendQueryParameter("FORMAT", "image/png");
        builder.appendQueryParameter("STYLES","");
        builder.appendQueryParameter("SERVICE","WMS");
        builder.appendQueryParameter("VERSION","1.1.1");
        builder.appendQueryParameter("REQUEST","GetMap");
        builder.appendQueryParameter("TRANSPARENT","true");
        // This size must match the 256 used in getTileBounds.
        builder.appendQueryParameter("WIDTH","256");
        builder.appendQueryParameter("HEIGHT","256");
        builder.appendQueryParameter("SRS","EPSG:3857");
        builder.appendQueryParameter("BBOX", getTileBox(mapTile));

        return builder.build().toString();
    }

    /**
     * Tile y counts down from the top edge, projPosMax y. At zoom z a tile spans bWx / 2^z units.
     * Example: zoom 1, x 1, y 0 covers X from min + bWx/2 to min + bWx, and Y from max - bWy/2 to
     * max.
     */
    private MapBounds getTileBounds(int x, int y, int zoom) {
        double scaleW = bWx / (1 << zoom) / 256;
        double scaleH = bWy / (1 << zoom) / 256;

        double tileX0 = projPosMin.getX() + (double) x * 256 * scaleW;
        double tileX1 = projPosMin.getX() + ((double) x + 1) * 256 * scaleW;
        double tileY0 = projPosMax.getY() - ((double) y + 1) * 256 * scaleH;
        double tileY1 = projPosMax.getY() - (double) y * 256 * scaleH;

        MapBounds box = new MapBounds(
                new MapPos(tileX0, tileY0),
                new MapPos(tileX1, tileY1)
        );
        return box;
    }

    @Override
    protected String buildTileURL(String urlTemplate, MapTile mapTile) {
        return createRequestTileUri(mapTile);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getLayerName() {
        return layerName;
    }

    String getTileBox(MapTile mapTile) {

        MapBounds mapBounds = getTileBounds(mapTile.getX(), mapTile.getY(), mapTile.getZoom());

        // BBOX order is minx,miny,maxx,maxy, using Java's default double-to-string form.
        return mapBounds.getMin().getX() + "," + mapBounds.getMin().getY() + "," + mapBounds.getMax().getX() + "," + mapBounds.getMax().getY();
    }
}
