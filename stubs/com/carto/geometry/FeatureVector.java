// Stand-in for the Carto Mobile SDK, not the original library: a list of features.
package com.carto.geometry;

import java.util.ArrayList;

public class FeatureVector extends ArrayList<Feature> {
}
