/*
 * Wraps the GeoJSON tile source in a persistent tile cache stored at the given database path. It
 * keeps its own reference to that inner source so layer creation and feature-collection updates
 * can be forwarded to it, letting callers use one object for both caching and editing.
 */
package com.vn.solnotro.vtools.Layer.Kml;

import com.carto.datasources.PersistentCacheTileDataSource;
import com.carto.geometry.FeatureCollection;
import com.carto.projections.Projection;

import java.io.IOException;

public class KmlTileSourceCustom extends PersistentCacheTileDataSource {

    private final KmlTileLocalCustom dataSource;

    public KmlTileSourceCustom(KmlTileLocalCustom dataSource, String databasePath) {

        super(dataSource, databasePath);

        this.dataSource = dataSource;

    }

    public int createLayer(String layerName) throws IOException {

        return dataSource.createLayer(layerName);

    }

    public void setLayerFeatureCollection(int layer, Projection projection, FeatureCollection featureCollection) throws IOException {

        dataSource.setLayerFeatureCollection(layer, projection, featureCollection);

    }

}
