/*
 * KML Folder feature: besides the name, description and ExtendedData from Feature, it holds a list
 * of nested features.
 */
package com.vn.solnotro.vtools.Utility.Kml.Model;

import java.util.List;

public class Folder extends Feature {
    private List<Feature> featureList;

    public List<Feature> getFeatureList() {
        return featureList;
    }

    public void setFeatureList(List<Feature> featureList) {
        this.featureList = featureList;
    }
}
