/*
 * Vector tile layer that draws tiles from the DGN cached tile source with the given decoder, with
 * preloading switched on from construction.
 */
package com.vn.solnotro.vtools.Layer.Dgn;

import com.carto.layers.VectorTileLayer;
import com.carto.vectortiles.VectorTileDecoder;

public class DgnTileLayerCustom extends VectorTileLayer {
    public DgnTileLayerCustom(DgnTileSourceCustom dataSource, VectorTileDecoder decoder) {
        super(dataSource, decoder);
        setPreloading(true);
    }
}
