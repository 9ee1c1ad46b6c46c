// Stand-in for the Carto Mobile SDK, not the original library: a source of map tiles (EPSG3857, XYZ scheme).
package com.carto.datasources;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapTile;
import com.carto.projections.EPSG3857;
import com.carto.projections.Projection;

import java.util.ArrayList;
import java.util.List;

public abstract class TileDataSource {
    private final int minZoom, maxZoom;
    private final Projection projection = new EPSG3857();

    TileDataSource(int minZoom, int maxZoom) {
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public Projection getProjection() {
        return projection;
    }

    public MapBounds getDataExtent() {
        return projection.getBounds();
    }

    /** The tile's data, or null when there is none. */
    public abstract byte[] loadTile(MapTile tile);

    /** The tile containing a position. */
    public MapTile getTile(MapPos pos, int zoom) {
        MapBounds world = projection.getBounds();
        int n = 1 << zoom;
        double size = world.getDelta().getX() / n;
        int x = (int) Math.floor((pos.getX() - world.getMin().getX()) / size);
        int y = (int) Math.floor((world.getMax().getY() - pos.getY()) / size);
        return new MapTile(Math.max(0, Math.min(n - 1, x)), Math.max(0, Math.min(n - 1, y)), zoom);
    }

    /** The tiles of one zoom level that may hold data within the bounds. */
    public List<MapTile> getTiles(MapBounds bounds, int zoom) {
        MapTile a = getTile(new MapPos(bounds.getMin().getX(), bounds.getMax().getY()), zoom);
        MapTile b = getTile(new MapPos(bounds.getMax().getX(), bounds.getMin().getY()), zoom);
        List<MapTile> tiles = new ArrayList<>();
        for (int y = a.getY(); y <= b.getY(); y++) for (int x = a.getX(); x <= b.getX(); x++) tiles.add(new MapTile(x, y, zoom));
        return tiles;
    }
}
