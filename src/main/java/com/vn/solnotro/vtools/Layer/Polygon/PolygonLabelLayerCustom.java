/*
 * Renders polygon labels from PolygonLabelSourceCustom tiles, preloading tiles and visible only at
 * zoom 6 to 22, matching the source's range.
 */
package com.vn.solnotro.vtools.Layer.Polygon;

import com.carto.core.MapRange;
import com.carto.layers.VectorTileLayer;
import com.carto.vectortiles.VectorTileDecoder;

public class PolygonLabelLayerCustom extends VectorTileLayer {
    public PolygonLabelLayerCustom(PolygonLabelSourceCustom dataSource, VectorTileDecoder vectorTileDecoder) {
        super(dataSource, vectorTileDecoder);
        setPreloading(true);
        setVisibleZoomRange(new MapRange(6, 22));
    }
}
