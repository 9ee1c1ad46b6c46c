/*
 * GeoJSON vector tile source for waypoint labels, serving zoom levels 6 through 22.
 */
package com.vn.solnotro.vtools.Layer.Waypoint;

import com.carto.datasources.GeoJSONVectorTileDataSource;

public class WaypointLabelSourceCustom extends GeoJSONVectorTileDataSource {
    public WaypointLabelSourceCustom() {
        super(6, 22);
    }
}
