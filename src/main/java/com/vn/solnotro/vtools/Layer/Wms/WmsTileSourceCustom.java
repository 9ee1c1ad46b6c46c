/*
 * Wraps a WMS online tile source in a persistent tile cache stored in the given database file.
 * URL, layer-name and tile bounding-box lookups are forwarded to the wrapped source, while
 * getProjBounds reads this source's own projection bounds.
 */
package com.vn.solnotro.vtools.Layer.Wms;

import com.carto.core.MapBounds;
import com.carto.core.MapTile;
import com.carto.datasources.PersistentCacheTileDataSource;

public class WmsTileSourceCustom extends PersistentCacheTileDataSource {

    private final WmsTileOnlineCustom tileDatasource;

    public WmsTileSourceCustom(WmsTileOnlineCustom onlineProvider, String cacheDatabaseFile) {
        super(onlineProvider, cacheDatabaseFile);

        this.setCapacity(134217728);// 128 * 1024 * 1024 = 128MB cache
        tileDatasource = onlineProvider;
    }

    public String getBaseUrl() {
        return tileDatasource.getBaseUrl();
    }

    public String getLayerName() {
        return tileDatasource.getLayerName();
    }

    public MapBounds getProjBounds() {
        return getProjection().getBounds();
    }

    public String getTileBox(MapTile mapTile) {
        return tileDatasource.getTileBox(mapTile);
    }

}
