/*
 * Wraps a tile source in a disk-backed cache capped at one gibibyte, and reports where that cache
 * file lives and how many bytes it currently takes up on disk.
 */
package com.vn.solnotro.vtools.Layer.Basemap;

import com.carto.datasources.PersistentCacheTileDataSource;
import com.carto.datasources.TileDataSource;

import java.io.File;

public class BaseTileSourceCustom extends PersistentCacheTileDataSource {

    private final String databasePath;
    BaseTileSourceCustom(TileDataSource elementTileDataSource, String databasePath) {
        super(elementTileDataSource, databasePath);
        // 1024 × 1024 × 1024 = 1,073,741,824 bytes.
        setCapacity(1024L * 1024 * 1024);
        this.databasePath = databasePath;
    }

    public long getFileDataByteSize() {
        File file = new File(databasePath);
        // A cache file that has not been written yet reports 0.
        if (file.exists()) {
            return file.length();
        } else {
            return 0;
        }
    }

    public String getFullDatabasePath() {
        return this.databasePath;
    }
}
