/*
 * Raster tile layer over the given tile data source, with preloading turned on when it is built.
 */
package com.vn.solnotro.vtools.Layer.Mbtiles;

import com.carto.datasources.TileDataSource;
import com.carto.layers.RasterTileLayer;

class MbtilesRasterTileLayer extends RasterTileLayer {

    MbtilesRasterTileLayer(TileDataSource tileDataSource) {
        super(tileDataSource);
        setPreloading(true);
    }
}
