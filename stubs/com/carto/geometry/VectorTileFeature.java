// Stand-in for the Carto Mobile SDK, not the original library: a feature decoded from a vector tile.
package com.carto.geometry;

import com.carto.core.MapTile;
import com.carto.core.Variant;

public class VectorTileFeature extends Feature {
    private final long id;
    private final MapTile mapTile;
    private final String layerName;

    public VectorTileFeature(long id, MapTile mapTile, String layerName, Geometry geometry, Variant properties) {
        super(geometry, properties);
        this.id = id;
        this.mapTile = mapTile;
        this.layerName = layerName;
    }

    public long getId() {
        return id;
    }

    public MapTile getMapTile() {
        return mapTile;
    }

    public String getLayerName() {
        return layerName;
    }
}
