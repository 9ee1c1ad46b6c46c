/*
 * Shows vector tiles from the cached Tab tile source, with preloading on so tiles near the visible
 * area are fetched ahead of time.
 */
package com.vn.solnotro.vtools.Layer.Tab;

import com.carto.layers.VectorTileLayer;
import com.carto.vectortiles.VectorTileDecoder;

public class TabTileLayerCustom extends VectorTileLayer {
    public TabTileLayerCustom(TabTileSourceCustom tileSourceCustom, VectorTileDecoder decoder) {
        super(tileSourceCustom, decoder);
        this.setPreloading(true);
    }
}
