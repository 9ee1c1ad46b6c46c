/*
 * A GeoJSON vector tile source fixed to zoom levels 6 through 22.
 */
package com.vn.solnotro.vtools.Layer.Kml;

import com.carto.datasources.GeoJSONVectorTileDataSource;

public class KmlTileLocalCustom extends GeoJSONVectorTileDataSource {


    public KmlTileLocalCustom() {

        super(6, 22);

    }

}
