package com.vn.solnotro.vtools.Utility.Kml.Model;

/**
 * The kml root element with its one top feature.
 */
public class Kml {
    private Feature feature;

    public Feature getFeature() {
        return feature;
    }

    public void setFeature(Feature feature) {
        this.feature = feature;
    }
}
