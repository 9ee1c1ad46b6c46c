/*
 * A local vector data source backed by a k-d tree spatial index; its package-private method hands
 * a whole vector of elements to the inherited addAll in one call.
 */
package com.vn.solnotro.vtools.Layer.Kml;

import com.carto.datasources.LocalSpatialIndexType;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.projections.Projection;
import com.carto.vectorelements.VectorElementVector;

public class KmlDataSourceCustom extends LocalVectorDataSource {

    public KmlDataSourceCustom(Projection projection) {
        super(projection, LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_KDTREE);
    }

    void addListElement(VectorElementVector ms) {
        addAll(ms);
    }
}
