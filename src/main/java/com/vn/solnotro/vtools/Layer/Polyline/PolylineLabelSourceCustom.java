/*
 * GeoJSON-backed vector tile source for polyline labels, covering zoom levels 6 to 22.
 */
package com.vn.solnotro.vtools.Layer.Polyline;

import com.carto.datasources.GeoJSONVectorTileDataSource;

public class PolylineLabelSourceCustom extends GeoJSONVectorTileDataSource {
    public PolylineLabelSourceCustom() {
        super(6, 22);
    }
}
