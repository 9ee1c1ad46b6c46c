// Stand-in for the Carto Mobile SDK, not the original library: searches the features of a vector tile source, read
// at its highest zoom level (at most 14), one feature per layer and id (or per layer and
// properties when the id is 0).
package com.carto.search;

import com.carto.core.MapTile;
import com.carto.core.Variant;
import com.carto.datasources.TileDataSource;
import com.carto.geometry.VectorTileFeature;
import com.carto.geometry.VectorTileFeatureCollection;
import com.carto.vectortiles.VectorTileDecoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class VectorTileSearchService {
    private final TileDataSource dataSource;
    private final VectorTileDecoder decoder;

    public VectorTileSearchService(TileDataSource dataSource, VectorTileDecoder decoder) {
        this.dataSource = dataSource;
        this.decoder = decoder;
    }

    public VectorTileFeatureCollection findFeatures(SearchRequest request) {
        Pattern pattern = Pattern.compile(request.getRegexFilter());
        List<VectorTileFeature> found = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        int zoom = Math.max(dataSource.getMinZoom(), Math.min(14, dataSource.getMaxZoom()));
        for (MapTile tile : dataSource.getTiles(dataSource.getDataExtent(), zoom)) {
            byte[] data = dataSource.loadTile(tile);
            if (data == null) continue;
            try {
                for (VectorTileFeature f : decoder.decodeFeatures(data, tile)) {
                    String key = f.getLayerName() + "\n" + (f.getId() != 0 ? f.getId() : f.getProperties().toString());
                    if (matches(f.getProperties(), pattern) && seen.add(key)) found.add(f);
                }
            } catch (IOException e) {
                // a tile that cannot be decoded holds no features
            }
        }
        return new VectorTileFeatureCollection(found);
    }

    private static boolean matches(Variant properties, Pattern pattern) {
        if (pattern.pattern().isEmpty()) return true;
        for (String key : properties.getObjectKeys()) {
            if (pattern.matcher(properties.getObjectElement(key).getString()).find()) return true;
        }
        return false;
    }
}
