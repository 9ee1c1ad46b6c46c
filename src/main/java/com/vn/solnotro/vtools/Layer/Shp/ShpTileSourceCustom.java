/*
 * Wraps the GeoJSON tile source in a persistent tile cache stored at pathCache, and forwards layer
 * setup to it. Callers first get a layer index from createLayer and then pass that index to
 * setLayerFeatureCollection to fill the layer.
 */
package com.vn.solnotro.vtools.Layer.Shp;

import com.carto.datasources.PersistentCacheTileDataSource;
import com.carto.geometry.FeatureCollection;
import com.carto.projections.Projection;

import java.io.File;
import java.io.IOException;

public class ShpTileSourceCustom extends PersistentCacheTileDataSource {
    private final String fileName;

    /**
     * Kept with its own type so that createLayer and setLayerFeatureCollection can be forwarded to
     * it.
     */
    private final ShpTileLocalCustom dataSource;

    public ShpTileSourceCustom(ShpTileLocalCustom localCustom, String filePath, String pathCache) {
        super(localCustom, pathCache);
        dataSource = localCustom;
        // Only the last name part is kept, e.g. "/data/maps/roads.shp" gives "roads.shp".
        fileName = new File(filePath).getName();
    }

    public int createLayer(String name) throws IOException {
        return dataSource.createLayer(name);
    }

    public String getFileName() {
        return fileName;
    }

    public void setLayerFeatureCollection(int layerIndex, Projection projection, FeatureCollection collection) throws IOException {
        dataSource.setLayerFeatureCollection(layerIndex, projection, collection);
    }
}
