/*
 * Vector tile layer over a GeojsonTileSourceCustom with the given decoder, set to preload tiles
 * around the visible area.
 */
package com.vn.solnotro.vtools.Layer.Geojson;

import com.carto.layers.VectorTileLayer;
import com.carto.vectortiles.VectorTileDecoder;

public class GeojsonTileLayerCustom extends VectorTileLayer {

    public GeojsonTileLayerCustom(GeojsonTileSourceCustom dataSource, VectorTileDecoder vectorTileDecoder) {
        super(dataSource, vectorTileDecoder);
        setPreloading(true);
    }
}
