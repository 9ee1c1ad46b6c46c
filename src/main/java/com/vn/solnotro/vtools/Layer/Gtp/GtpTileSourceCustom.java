/*
 * Wraps a GtpTileLocalCustom in a persistent tile cache stored under cacheFileName. It keeps a
 * reference to the wrapped source so callers can create layers and load feature collections into
 * it through this object. It also records the base name of the given file path for display or
 * lookup.
 */
package com.vn.solnotro.vtools.Layer.Gtp;

import com.carto.datasources.PersistentCacheTileDataSource;
import com.carto.geometry.FeatureCollection;
import com.carto.projections.Projection;

import java.io.File;
import java.io.IOException;

public class GtpTileSourceCustom extends PersistentCacheTileDataSource {
    private final GtpTileLocalCustom dataSource;
    private final String fileName;

    /**
     * Only the last segment of filePath is kept, so dir/area.gtp gives area.gtp. The file itself
     * is not opened or checked.
     */
    public GtpTileSourceCustom(GtpTileLocalCustom geoJSONDataSource, String filePath, String cacheFileName) {
        super(geoJSONDataSource, cacheFileName);
        this.dataSource = geoJSONDataSource;
        // get file name
        this.fileName = new File(filePath).getName();
    }

    /**
     * The returned index is the layerIdx that setLayerFeatureCollection expects.
     */
    public int createLayer(String layerId) throws IOException {
        return dataSource.createLayer(layerId);
    }

    public String getFileName(){
        return fileName;
    }

    public void setLayerFeatureCollection(int layerIdx, Projection projection, FeatureCollection featureCollection) throws IOException {
        dataSource.setLayerFeatureCollection(layerIdx, projection, featureCollection);
    }
}
