/*
 * GeoJSON vector tile source whose tiles cover zoom levels 6 to 22.
 */
package com.vn.solnotro.vtools.Layer.Dgn;

import com.carto.datasources.GeoJSONVectorTileDataSource;

public class DgnTileLocalCustom extends GeoJSONVectorTileDataSource {
    public DgnTileLocalCustom() {
        super(6, 22);
    }
}
