/*
 * GeoJSON vector tile source whose tiles cover zoom levels 6 through 22 only.
 */
package com.vn.solnotro.vtools.Layer.Geojson;

import com.carto.datasources.GeoJSONVectorTileDataSource;

public class GeojsonTileLocalCustom extends GeoJSONVectorTileDataSource {
    public GeojsonTileLocalCustom() {
        super(6, 22);
    }
}
