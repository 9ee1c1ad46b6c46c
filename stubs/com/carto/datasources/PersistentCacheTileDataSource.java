// Stand-in for the Carto Mobile SDK, not the original library: keeps the tiles of another source in an SQLite
// file, up to a capacity in bytes (oldest dropped first), and downloads areas into it.
package com.carto.datasources;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.carto.core.MapBounds;
import com.carto.core.MapTile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PersistentCacheTileDataSource extends TileDataSource {
    private final TileDataSource dataSource;
    private final String databasePath;
    private SQLiteDatabase db;
    private long capacity = 50L * 1024 * 1024;
    private volatile boolean stopped;

    public PersistentCacheTileDataSource(TileDataSource dataSource, String databasePath) {
        super(dataSource.getMinZoom(), dataSource.getMaxZoom());
        this.dataSource = dataSource;
        this.databasePath = databasePath;
    }

    public TileDataSource getDataSource() {
        return dataSource;
    }

    public long getCapacity() {
        return capacity;
    }

    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }

    /** The cache database (opened anew when its file was deleted), or null when it cannot be opened. */
    private synchronized SQLiteDatabase db() {
        if (db != null && !new File(databasePath).exists()) {
            db.close();
            db = null;
        }
        if (db == null) {
            try {
                db = SQLiteDatabase.openOrCreateDatabase(databasePath, null);
                db.execSQL("CREATE TABLE IF NOT EXISTS tiles (zoom INTEGER, x INTEGER, y INTEGER, data BLOB, time INTEGER, PRIMARY KEY (zoom, x, y))");
            } catch (SQLiteException e) {
                db = null;
            }
        }
        return db;
    }

    private synchronized byte[] cached(MapTile tile) {
        SQLiteDatabase db = db();
        if (db == null) return null;
        try (android.database.Cursor c = db.rawQuery("SELECT data FROM tiles WHERE zoom = ? AND x = ? AND y = ?",
                new String[]{String.valueOf(tile.getZoom()), String.valueOf(tile.getX()), String.valueOf(tile.getY())})) {
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }

    private synchronized void store(MapTile tile, byte[] data) {
        SQLiteDatabase db = db();
        if (db == null) return;
        db.execSQL("INSERT OR REPLACE INTO tiles (zoom, x, y, data, time) VALUES (?, ?, ?, ?, ?)",
                new Object[]{tile.getZoom(), tile.getX(), tile.getY(), data, System.currentTimeMillis()});
        while (android.database.DatabaseUtils.longForQuery(db, "SELECT IFNULL(SUM(LENGTH(data)), 0) FROM tiles", null) > capacity) {
            db.execSQL("DELETE FROM tiles WHERE rowid = (SELECT rowid FROM tiles ORDER BY time LIMIT 1)");
        }
    }

    /**
     * This stub gives the tile as a byte array, or null, unlike the SDK, whose loadTile returns a
     * TileData object.
     */
    @Override
    public byte[] loadTile(MapTile tile) {
        byte[] data = cached(tile);
        if (data == null && (data = dataSource.loadTile(tile)) != null) store(tile, data);
        return data;
    }

    /** Fetches every missing tile of the bounds and zoom levels on a background thread. */
    public void startDownloadArea(MapBounds bounds, int minZoom, int maxZoom, TileDownloadListener listener) {
        stopped = false;
        new Thread(() -> {
            List<MapTile> tiles = new ArrayList<>();
            for (int z = Math.max(minZoom, getMinZoom()); z <= Math.min(maxZoom, getMaxZoom()); z++) tiles.addAll(getTiles(bounds, z));
            if (listener != null) listener.onDownloadStarting(tiles.size());
            for (int i = 0; i < tiles.size() && !stopped; i++) {
                MapTile tile = tiles.get(i);
                if (cached(tile) == null) {
                    byte[] data = dataSource.loadTile(tile);
                    if (data != null) store(tile, data);
                    else if (listener != null) listener.onDownloadFailed(tile);
                }
                if (listener != null) listener.onDownloadProgress(100f * (i + 1) / tiles.size());
            }
            if (listener != null && !stopped) listener.onDownloadCompleted();
        }).start();
    }

    public void stopAllDownloads() {
        stopped = true;
    }
}
