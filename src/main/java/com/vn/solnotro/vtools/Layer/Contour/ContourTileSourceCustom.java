/*
 * Caches contour vector tiles, fetched over HTTP for zoom levels 9 to 14, in ContourLines.db under
 * GeoUtility.dataDir with a one-gibibyte cap, and reports that file's path and current size.
 */
package com.vn.solnotro.vtools.Layer.Contour;

import com.carto.datasources.HTTPTileDataSource;
import com.carto.datasources.PersistentCacheTileDataSource;
import com.carto.datasources.TileDataSource;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.io.File;

public class ContourTileSourceCustom extends PersistentCacheTileDataSource {
    private final String databasePath;

    public ContourTileSourceCustom() {
        this(new HTTPTileDataSource(9, 14, "https://api.maptiler.com/tiles/contours/{zoom}/{x}/{y}.pbf?key=YOUR_MAPTILER_KEY"), GeoUtility.dataDir + File.separator + "ContourLines.db");
    }

    private ContourTileSourceCustom(TileDataSource elementTileDataSource, String databasePath) {
        super(elementTileDataSource, databasePath);
        // 1024 × 1024 × 1024 bytes, the same cap that BaseTileSourceCustom uses.
        setCapacity(1024L * 1024 * 1024);
        this.databasePath = databasePath;
    }

    public long getFileDataByteSize() {
        File file = new File(databasePath);
        // Returns 0 until the cache file has been created.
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
