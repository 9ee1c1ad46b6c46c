/*
 * GeoJSON-backed vector tile source for polygon labels, covering zoom 6 to 22.
 */
package com.vn.solnotro.vtools.Layer.Polygon;

import com.carto.datasources.GeoJSONVectorTileDataSource;

public class PolygonLabelSourceCustom extends GeoJSONVectorTileDataSource {
    public PolygonLabelSourceCustom() {
        super(6, 22);
    }
}
