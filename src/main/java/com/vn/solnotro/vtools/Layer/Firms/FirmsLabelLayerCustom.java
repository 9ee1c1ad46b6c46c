/*
 * Vector tile layer that draws labels from a FirmsLabelSourceCustom through the given decoder. It
 * preloads tiles and shows only at zoom 6 through 22.
 */
package com.vn.solnotro.vtools.Layer.Firms;

import com.carto.core.MapRange;
import com.carto.layers.VectorTileLayer;
import com.carto.vectortiles.VectorTileDecoder;

public class FirmsLabelLayerCustom extends VectorTileLayer {

    public FirmsLabelLayerCustom(FirmsLabelSourceCustom dataSource, VectorTileDecoder vectorTileDecoder) {
        super(dataSource, vectorTileDecoder);
        setPreloading(true);
        // This range matches the 6 to 22 zoom span of FirmsLabelSourceCustom.
        setVisibleZoomRange(new MapRange(6, 22));
    }
}
