/*
 * Generates vector tiles from GeoJSON layers for zoom levels 6 through 22 only.
 */
package com.vn.solnotro.vtools.Layer.Shp;

import com.carto.datasources.GeoJSONVectorTileDataSource;

public class ShpTileLocalCustom extends GeoJSONVectorTileDataSource {
    public ShpTileLocalCustom() {
        super(6, 22);
    }
}
