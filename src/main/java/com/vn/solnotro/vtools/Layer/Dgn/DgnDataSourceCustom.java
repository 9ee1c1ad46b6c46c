/*
 * Keeps vector elements in memory in a CARTO local vector source with a k-d tree spatial index,
 * for use by the DGN vector layer.
 */
package com.vn.solnotro.vtools.Layer.Dgn;

import com.carto.datasources.LocalSpatialIndexType;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.projections.Projection;
import com.carto.vectorelements.VectorElementVector;

public class DgnDataSourceCustom extends LocalVectorDataSource {
    public DgnDataSourceCustom(Projection projection) {
        super(projection, LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_KDTREE);
    }

    /**
     * Package-private, so it is reached through the layer wrapper in this package.
     */
    void addListElement(VectorElementVector mPolyLine) {
        this.addAll(mPolyLine);
    }


}
