/*
 * Wraps a GeojsonTileLocalCustom in a persistent tile cache at cachePath and forwards layer
 * creation and feature updates to that inner source. Call createLayer first, then pass the id it
 * returns to setLayerFeatureCollection.
 */
package com.vn.solnotro.vtools.Layer.Geojson;

import com.carto.datasources.PersistentCacheTileDataSource;
import com.carto.geometry.FeatureCollection;
import com.carto.projections.Projection;

import java.io.File;
import java.io.IOException;

public class GeojsonTileSourceCustom extends PersistentCacheTileDataSource {
    private final String fileName;
    private final GeojsonTileLocalCustom dataSource;

    public GeojsonTileSourceCustom(GeojsonTileLocalCustom dataSource, String filePath, String cachePath) {
        super(dataSource, cachePath);
        this.dataSource = dataSource;
        File file = new File(filePath);
        // Only the name is kept, so /a/b/roads.geojson gives roads.geojson; the file itself is not
        // opened here.
        this.fileName = file.getName();
    }

    public int createLayer(String layerName) throws IOException {
        return dataSource.createLayer(layerName);
    }

    public String getFileName() {
        return fileName;
    }

    public void setLayerFeatureCollection(int localLayerID, Projection geoJSONvtProjection, FeatureCollection featureCollection) throws IOException {
        // The projection argument describes the coordinates inside featureCollection; the call
        // goes straight to the inner source.
        dataSource.setLayerFeatureCollection(localLayerID, geoJSONvtProjection, featureCollection);
    }
}
