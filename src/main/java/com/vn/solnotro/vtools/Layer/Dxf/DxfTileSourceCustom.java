/*
 * Puts a persistent tile cache stored at databasePath in front of a GeoJSON tile source. It
 * forwards layer creation and feature updates to that inner source. Callers first call
 * createLayer, then pass the returned id to setLayerFeatureCollection.
 */
package com.vn.solnotro.vtools.Layer.Dxf;

import com.carto.datasources.PersistentCacheTileDataSource;
import com.carto.geometry.FeatureCollection;
import com.carto.projections.Projection;

import java.io.IOException;

public class DxfTileSourceCustom extends PersistentCacheTileDataSource {
    private final DxfTileLocalCustom dataSource;
    public DxfTileSourceCustom(DxfTileLocalCustom dataSource, String databasePath) {
        super(dataSource, databasePath);
        this.dataSource = dataSource;
    }

    public int createLayer(String layerName) throws IOException {
        return dataSource.createLayer(layerName);
    }


    public void setLayerFeatureCollection(int id, Projection projection, FeatureCollection featureCollection) throws IOException {
        dataSource.setLayerFeatureCollection(id, projection, featureCollection);
    }

}
