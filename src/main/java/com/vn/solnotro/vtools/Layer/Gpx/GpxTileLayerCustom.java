/*
 * Vector tile layer over a GpxTileSourceCustom that decodes its tiles with the given decoder, with
 * preloading switched on at creation.
 */
package com.vn.solnotro.vtools.Layer.Gpx;

import com.carto.layers.VectorTileLayer;
import com.carto.vectortiles.VectorTileDecoder;

public class GpxTileLayerCustom extends VectorTileLayer {
    public GpxTileLayerCustom(GpxTileSourceCustom gpxTileSource, VectorTileDecoder vectorTileDecoder) {
        super(gpxTileSource, vectorTileDecoder);
        this.setPreloading(true);
    }
}
