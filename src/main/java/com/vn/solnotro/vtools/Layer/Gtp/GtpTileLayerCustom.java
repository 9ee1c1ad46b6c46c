/*
 * Vector tile layer over a GtpTileSourceCustom that decodes its tiles with the given decoder, with
 * preloading switched on at creation.
 */
package com.vn.solnotro.vtools.Layer.Gtp;

import com.carto.layers.VectorTileLayer;
import com.carto.vectortiles.VectorTileDecoder;

public class GtpTileLayerCustom extends VectorTileLayer {
    public GtpTileLayerCustom(GtpTileSourceCustom gtpTileSource, VectorTileDecoder vectorTileDecoder) {
        super(gtpTileSource, vectorTileDecoder);
        this.setPreloading(true);
    }
}
