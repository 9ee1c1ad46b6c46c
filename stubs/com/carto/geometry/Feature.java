// Stand-in for the Carto Mobile SDK, not the original library: a geometry with its properties.
package com.carto.geometry;

import com.carto.core.Variant;

public class Feature {
    private final Geometry geometry;
    private final Variant properties;

    public Feature(Geometry geometry, Variant properties) {
        this.geometry = geometry;
        this.properties = properties;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public Variant getProperties() {
        return properties;
    }
}
