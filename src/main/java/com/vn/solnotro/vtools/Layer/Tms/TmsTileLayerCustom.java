/*
 * Raster layer over a cached TMS tile source, with preloading turned on so nearby tiles load
 * before they are needed.
 */
package com.vn.solnotro.vtools.Layer.Tms;

import com.carto.layers.RasterTileLayer;

public class TmsTileLayerCustom extends RasterTileLayer {

    public TmsTileLayerCustom(TmsTileSourceCustom tmsTileDataSource) {
        super(tmsTileDataSource);
        this.setPreloading(true);
    }
}
