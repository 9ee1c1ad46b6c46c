/*
 * Generates vector tiles from GeoJSON layers for zoom levels 6 through 22 only.
 */
package com.vn.solnotro.vtools.Layer.Tab;

import com.carto.datasources.GeoJSONVectorTileDataSource;

public class TabTileLocalCustom extends GeoJSONVectorTileDataSource {
    public TabTileLocalCustom() {
        super(6, 22);
    }
}
