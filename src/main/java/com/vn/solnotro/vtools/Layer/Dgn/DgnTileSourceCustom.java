/*
 * Puts a persistent tile cache stored at databasePath in front of a GeoJSON tile source. It
 * forwards layer creation and feature updates to that inner source. Callers first call
 * createLayer, then pass the returned id to setLayerFeatureCollection.
 */
package com.vn.solnotro.vtools.Layer.Dgn;

import com.carto.datasources.PersistentCacheTileDataSource;
import com.carto.geometry.FeatureCollection;
import com.carto.projections.Projection;

import java.io.File;
import java.io.IOException;

public class DgnTileSourceCustom extends PersistentCacheTileDataSource {
    private final DgnTileLocalCustom dataSource;
    private final String fileName;
    public DgnTileSourceCustom(DgnTileLocalCustom dataSource, String dgnPath, String databasePath) {
        super(dataSource, databasePath);
        this.dataSource = dataSource;
        // Only the last path part is kept, so "/maps/site.dgn" gives "site.dgn".
        this.fileName = new File(dgnPath).getName();
    }

    public int createLayer(String layerName) throws IOException {
        return dataSource.createLayer(layerName);
    }

    public String getFileName(){
        return fileName;
    }

    public void setLayerFeatureCollection(int id, Projection projection, FeatureCollection featureCollection) throws IOException {
        dataSource.setLayerFeatureCollection(id, projection, featureCollection);
    }

}
