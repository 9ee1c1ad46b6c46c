/*
 * GeoJSON-backed vector tile source for tracklog labels, created with minimum zoom 6 and maximum
 * zoom 22.
 */
package com.vn.solnotro.vtools.Layer.Tracklog;

import com.carto.datasources.GeoJSONVectorTileDataSource;

public class TracklogLabelSourceCustom extends GeoJSONVectorTileDataSource {

    public TracklogLabelSourceCustom() {
        super(6, 22);
    }

}
