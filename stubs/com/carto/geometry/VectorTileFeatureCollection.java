// Stand-in for the Carto Mobile SDK, not the original library: features found in vector tiles.
package com.carto.geometry;

import java.util.List;

public class VectorTileFeatureCollection extends FeatureCollection {
    public VectorTileFeatureCollection(List<VectorTileFeature> features) {
        super(features);
    }

    @Override
    public VectorTileFeature getFeature(int index) {
        return (VectorTileFeature) super.getFeature(index);
    }
}
