// Stand-in for the Carto Mobile SDK, not the original library: reads tiles and metadata from an MBTiles (SQLite) file;
// MBTiles rows count from the bottom (TMS), tiles here from the top.
package com.carto.datasources;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapTile;
import com.carto.core.StringMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MBTilesTileDataSource extends TileDataSource {
    private final SQLiteDatabase db;

    public MBTilesTileDataSource(String path) throws IOException {
        this(open(path));
    }

    private MBTilesTileDataSource(SQLiteDatabase db) {
        super(zoom(db, "MIN"), zoom(db, "MAX"));
        this.db = db;
    }

    private static SQLiteDatabase open(String path) throws IOException {
        try {
            return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            throw new IOException("Cannot open MBTiles file " + path, e);
        }
    }

    private static int zoom(SQLiteDatabase db, String fn) {
        try (Cursor c = db.rawQuery("SELECT " + fn + "(zoom_level) FROM tiles", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public StringMap getMetaData() {
        StringMap map = new StringMap();
        try (Cursor c = db.rawQuery("SELECT name, value FROM metadata", null)) {
            while (c.moveToNext()) map.put(c.getString(0), c.getString(1));
        }
        return map;
    }

    /** The metadata bounds, or else the extent of the tiles at the highest zoom level. */
    @Override
    public MapBounds getDataExtent() {
        String bounds = getMetaData().get("bounds");
        if (bounds != null && bounds.split(",").length == 4) {
            String[] b = bounds.split(",");
            return new MapBounds(getProjection().fromWgs84(new MapPos(Double.parseDouble(b[0].trim()), Double.parseDouble(b[1].trim()))),
                    getProjection().fromWgs84(new MapPos(Double.parseDouble(b[2].trim()), Double.parseDouble(b[3].trim()))));
        }
        MapBounds extent = null;
        for (MapTile t : getTiles(getProjection().getBounds(), getMaxZoom())) {
            double size = getProjection().getBounds().getDelta().getX() / (1 << t.getZoom());
            MapPos min = getProjection().getBounds().getMin();
            MapBounds b = new MapBounds(new MapPos(min.getX() + t.getX() * size, -min.getY() - (t.getY() + 1) * size),
                    new MapPos(min.getX() + (t.getX() + 1) * size, -min.getY() - t.getY() * size));
            extent = b.expand(extent);
        }
        return extent != null ? extent : super.getDataExtent();
    }

    /**
     * This stub returns the stored blob as a byte array, or null, where the SDK's loadTile returns
     * a TileData object.
     */
    @Override
    public byte[] loadTile(MapTile tile) {
        try (Cursor c = db.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                new String[]{String.valueOf(tile.getZoom()), String.valueOf(tile.getX()), String.valueOf((1 << tile.getZoom()) - 1 - tile.getY())})) {
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }

    /** Only the tiles the file holds. */
    @Override
    public List<MapTile> getTiles(MapBounds bounds, int zoom) {
        List<MapTile> tiles = new ArrayList<>();
        int n = 1 << zoom;
        MapTile a = getTile(new MapPos(bounds.getMin().getX(), bounds.getMax().getY()), zoom);
        MapTile b = getTile(new MapPos(bounds.getMax().getX(), bounds.getMin().getY()), zoom);
        try (Cursor c = db.rawQuery("SELECT tile_column, tile_row FROM tiles WHERE zoom_level = ? AND tile_column BETWEEN ? AND ? AND tile_row BETWEEN ? AND ?",
                new String[]{String.valueOf(zoom), String.valueOf(a.getX()), String.valueOf(b.getX()), String.valueOf(n - 1 - b.getY()), String.valueOf(n - 1 - a.getY())})) {
            while (c.moveToNext()) tiles.add(new MapTile(c.getInt(0), n - 1 - c.getInt(1), zoom));
        }
        return tiles;
    }
}
