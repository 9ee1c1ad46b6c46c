/*
 * Vector tile layer that draws tiles from the given data source with the given decoder, and turns
 * on preloading when it is built.
 */
package com.vn.solnotro.vtools.Layer.Mbtiles;

import com.carto.datasources.TileDataSource;
import com.carto.layers.VectorTileLayer;
import com.carto.vectortiles.VectorTileDecoder;

class MbtilesVectorTileLayer extends VectorTileLayer {

    MbtilesVectorTileLayer(TileDataSource dataSource, VectorTileDecoder vectorTileDecoder) {
        super(dataSource, vectorTileDecoder);
        setPreloading(true);
    }

}
