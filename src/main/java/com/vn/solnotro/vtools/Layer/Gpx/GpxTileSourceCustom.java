/*
 * Wraps a GpxTileLocalCustom in a persistent tile cache stored under cacheFileName. It keeps a
 * reference to the wrapped source so callers can create layers and load feature collections into
 * it through this object.
 */
package com.vn.solnotro.vtools.Layer.Gpx;

import com.carto.datasources.PersistentCacheTileDataSource;
import com.carto.geometry.FeatureCollection;
import com.carto.projections.Projection;

import java.io.IOException;

public class GpxTileSourceCustom extends PersistentCacheTileDataSource {
    private final GpxTileLocalCustom dataSource;

    public GpxTileSourceCustom(GpxTileLocalCustom geoJSONDataSource, String cacheFileName) {
        super(geoJSONDataSource, cacheFileName);
        this.dataSource = geoJSONDataSource;
    }

    /**
     * The returned index is the layerIdx that setLayerFeatureCollection expects.
     */
    public int createLayer(String layerId) throws IOException {
        return dataSource.createLayer(layerId);
    }

    public void setLayerFeatureCollection(int layerIdx, Projection projection, FeatureCollection featureCollection) throws IOException {
        dataSource.setLayerFeatureCollection(layerIdx, projection, featureCollection);
    }
}
