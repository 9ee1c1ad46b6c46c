/*
 * Vector tile layer that draws tiles from the DXF cached tile source with the given decoder, with
 * preloading switched on from construction.
 */
package com.vn.solnotro.vtools.Layer.Dxf;

import com.carto.layers.VectorTileLayer;
import com.carto.vectortiles.VectorTileDecoder;

public class DxfTileLayerCustom extends VectorTileLayer {
    public DxfTileLayerCustom(DxfTileSourceCustom dataSource, VectorTileDecoder decoder) {
        super(dataSource, decoder);
        setPreloading(true);
    }
}
