/*
 * Raster tile layer over a cached WMS tile source, with tile preloading switched on.
 */
package com.vn.solnotro.vtools.Layer.Wms;

import com.carto.layers.RasterTileLayer;

public class WmsTileLayerCustom extends RasterTileLayer {

    public WmsTileLayerCustom(WmsTileSourceCustom tileDataSource) {
        super(tileDataSource);
        this.setPreloading(true);
    }
}
