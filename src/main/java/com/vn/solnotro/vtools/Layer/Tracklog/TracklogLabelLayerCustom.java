/*
 * Vector tile layer for tracklog labels, drawn only from zoom 6 to 22 (the same range its GeoJSON
 * source is created with), with preloading on.
 */
package com.vn.solnotro.vtools.Layer.Tracklog;

import com.carto.core.MapRange;
import com.carto.layers.VectorTileLayer;
import com.carto.vectortiles.VectorTileDecoder;

public class TracklogLabelLayerCustom extends VectorTileLayer {

    public TracklogLabelLayerCustom(TracklogLabelSourceCustom dataSource, VectorTileDecoder vectorTileDecoder) {
        super(dataSource, vectorTileDecoder);
        this.setPreloading(true);
        this.setVisibleZoomRange(new MapRange(6, 22));
    }
}
