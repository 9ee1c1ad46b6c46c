/*
 * GeoJSON-backed vector tile source covering zoom levels 6 through 22.
 */
package com.vn.solnotro.vtools.Layer.Gtp;

import com.carto.datasources.GeoJSONVectorTileDataSource;

public class GtpTileLocalCustom extends GeoJSONVectorTileDataSource {
    public GtpTileLocalCustom() {
        super(6, 22);
    }
}
