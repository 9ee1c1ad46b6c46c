/*
 * GeoJSON-backed vector tile source covering zoom levels 6 through 22.
 */
package com.vn.solnotro.vtools.Layer.Gpx;

import com.carto.datasources.GeoJSONVectorTileDataSource;

public class GpxTileLocalCustom extends GeoJSONVectorTileDataSource {
    public GpxTileLocalCustom() {
        super(6, 22);
    }
}
