/*
 * Holds vector elements in memory under a k-d tree spatial index, and lets the layer wrapper in
 * this package add a whole batch of elements in one call.
 */
package com.vn.solnotro.vtools.Layer.Tab;

import com.carto.datasources.LocalSpatialIndexType;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.projections.Projection;
import com.carto.vectorelements.VectorElementVector;

public class TabDataSourceCustom extends LocalVectorDataSource {
    public TabDataSourceCustom(Projection projection) {
        super(projection, LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_KDTREE);
    }

    /**
     * Package-private, so code outside the package adds batches only through
     * TabVectorLayerCustom.addListElement.
     */
    void addListElement(VectorElementVector elementVector) {
        this.addAll(elementVector);
    }
}
