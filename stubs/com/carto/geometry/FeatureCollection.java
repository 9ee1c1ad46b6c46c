// Stand-in for the Carto Mobile SDK, not the original library: a list of features.
package com.carto.geometry;

import java.util.ArrayList;
import java.util.List;

public class FeatureCollection {
    private final List<Feature> features;

    public FeatureCollection(List<? extends Feature> features) {
        this.features = new ArrayList<>(features);
    }

    public int getFeatureCount() {
        return features.size();
    }

    public Feature getFeature(int index) {
        return features.get(index);
    }
}
