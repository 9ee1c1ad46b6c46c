/*
 * Vector tile layer for waypoint labels that preloads tiles and shows only from zoom 6 to 22,
 * matching its source's range.
 */
package com.vn.solnotro.vtools.Layer.Waypoint;

import com.carto.core.MapRange;
import com.carto.layers.VectorTileLayer;
import com.carto.vectortiles.VectorTileDecoder;

public class WaypointLabelLayerCustom extends VectorTileLayer {
    public WaypointLabelLayerCustom(WaypointLabelSourceCustom source, VectorTileDecoder decoder) {
        super(source, decoder);
        this.setPreloading(true);
        this.setVisibleZoomRange(new MapRange(6.0f, 22.0f));
    }
}
