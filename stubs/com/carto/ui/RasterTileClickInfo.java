// Stand-in for the Carto Mobile SDK, not the original library: a click on a raster tile layer.
package com.carto.ui;

import com.carto.core.MapPos;
import com.carto.core.MapTile;
import com.carto.layers.Layer;

public class RasterTileClickInfo extends MapClickInfo {
    private final MapTile mapTile;
    private final Layer layer;

    public RasterTileClickInfo(ClickType clickType, MapPos clickPos, MapTile mapTile, Layer layer) {
        super(clickType, clickPos);
        this.mapTile = mapTile;
        this.layer = layer;
    }

    public MapTile getMapTile() {
        return mapTile;
    }

    public Layer getLayer() {
        return layer;
    }
}
