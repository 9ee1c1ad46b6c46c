/*
 * GeoJSON vector tile source whose tiles cover zoom levels 6 to 22.
 */
package com.vn.solnotro.vtools.Layer.Dxf;

import com.carto.datasources.GeoJSONVectorTileDataSource;

public class DxfTileLocalCustom extends GeoJSONVectorTileDataSource {
    public DxfTileLocalCustom() {
        super(6, 22);
    }
}
