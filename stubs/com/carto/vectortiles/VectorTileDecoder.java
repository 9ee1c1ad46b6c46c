// Stand-in for the Carto Mobile SDK, not the original library: turns tile data into features.
package com.carto.vectortiles;

import com.carto.core.MapTile;
import com.carto.geometry.VectorTileFeature;

import java.io.IOException;
import java.util.List;

public abstract class VectorTileDecoder {
    public abstract List<VectorTileFeature> decodeFeatures(byte[] tileData, MapTile tile) throws IOException;
}
