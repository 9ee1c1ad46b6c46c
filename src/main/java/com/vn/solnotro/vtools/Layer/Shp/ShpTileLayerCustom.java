/*
 * Shows vector tiles from the cached shapefile tile source, with preloading on so tiles near the
 * visible area are fetched ahead of time.
 */
package com.vn.solnotro.vtools.Layer.Shp;

import com.carto.layers.VectorTileLayer;
import com.carto.vectortiles.VectorTileDecoder;

public class ShpTileLayerCustom extends VectorTileLayer {
    public ShpTileLayerCustom(ShpTileSourceCustom tileSourceCustom, VectorTileDecoder decoder) {
        super(tileSourceCustom, decoder);
        this.setPreloading(true);
    }
}
