// Stand-in for the Carto Mobile SDK, not the original library: how a local source indexes its elements.
package com.carto.datasources;

public enum LocalSpatialIndexType {
    LOCAL_SPATIAL_INDEX_TYPE_KDTREE
}
