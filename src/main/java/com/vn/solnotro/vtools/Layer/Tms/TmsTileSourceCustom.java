/*
 * Wraps an HTTP tile source in a persistent tile cache kept in the file whose name the caller
 * passes.
 */
package com.vn.solnotro.vtools.Layer.Tms;

import com.carto.datasources.HTTPTileDataSource;
import com.carto.datasources.PersistentCacheTileDataSource;

public class TmsTileSourceCustom extends PersistentCacheTileDataSource {

    public TmsTileSourceCustom(HTTPTileDataSource dataSource, String tmpFileName) {
        super(dataSource, tmpFileName);
        // 128 * 1024 * 1024 = 134,217,728 bytes, a 128 MiB cache limit.
        setCapacity(128 * 1024 * 1024);
    }

}
