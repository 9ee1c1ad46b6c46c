/*
 * A vector tile layer over the cached tile source with preloading turned on, so tiles just outside
 * the view are loaded ahead of panning.
 */
package com.vn.solnotro.vtools.Layer.Kml;

import com.carto.layers.VectorTileLayer;
import com.carto.vectortiles.VectorTileDecoder;

public class KmlTileLayerCustom extends VectorTileLayer {

    public KmlTileLayerCustom(KmlTileSourceCustom kmlTileDataSource, VectorTileDecoder vectorTileDecoder) {

        super(kmlTileDataSource, vectorTileDecoder);

        setPreloading(true);

    }

}
