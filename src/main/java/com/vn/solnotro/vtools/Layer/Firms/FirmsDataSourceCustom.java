/*
 * Holds FIRMS vector elements in memory for a given projection, indexed by a k-d tree so that
 * spatial queries do not scan every element.
 */
package com.vn.solnotro.vtools.Layer.Firms;

import com.carto.datasources.LocalSpatialIndexType;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.projections.Projection;

public class FirmsDataSourceCustom extends LocalVectorDataSource {
    public FirmsDataSourceCustom(Projection proj) {
        super(proj, LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_KDTREE);
    }
}
