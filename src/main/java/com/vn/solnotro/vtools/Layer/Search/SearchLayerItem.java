/*
 * Immutable record of one search hit: a feature id, its geometry, and a key and value string, all
 * set once in the constructor and read by the search list adapter to build a row and to zoom to
 * the geometry.
 */
package com.vn.solnotro.vtools.Layer.Search;

import com.carto.geometry.Geometry;

public class SearchLayerItem {
    private final long fid;
    private final Geometry geometry;
    private final String key;
    private final String value;

    public SearchLayerItem(long fid, Geometry geometry, String key, String value) {
        this.fid = fid;
        this.geometry = geometry;
        this.key = key;
        this.value = value;
    }

    public long getFid() {
        return this.fid;
    }

    public Geometry getGeometry() {
        return this.geometry;
    }

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }
}
