// Stand-in for the Carto Mobile SDK, not the original library: an element of a vector data source: geometry, meta
// data and visibility.
package com.carto.vectorelements;

import com.carto.core.MapBounds;
import com.carto.core.Variant;
import com.carto.geometry.Geometry;

import java.util.HashMap;
import java.util.Map;

public class VectorElement {
    Geometry geometry;
    private final Map<String, Variant> metaData = new HashMap<>();
    private boolean visible = true;

    VectorElement(Geometry geometry) {
        this.geometry = geometry;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    /** The geometry should be of the element's kind (a PointGeometry for a Marker, ...). */
    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public MapBounds getBounds() {
        return getGeometry().getBounds();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean containsMetaDataKey(String key) {
        return metaData.containsKey(key);
    }

    public Variant getMetaDataElement(String key) {
        Variant v = metaData.get(key);
        return v != null ? v : new Variant();
    }

    public void setMetaDataElement(String key, Variant value) {
        metaData.put(key, value);
    }
}
