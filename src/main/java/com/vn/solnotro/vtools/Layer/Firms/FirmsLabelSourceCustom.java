/*
 * GeoJSON-backed vector tile source that builds tiles only for zoom levels 6 through 22.
 */
package com.vn.solnotro.vtools.Layer.Firms;

import com.carto.datasources.GeoJSONVectorTileDataSource;

public class FirmsLabelSourceCustom extends GeoJSONVectorTileDataSource {
    public FirmsLabelSourceCustom() {
        super(6, 22);
    }
}
