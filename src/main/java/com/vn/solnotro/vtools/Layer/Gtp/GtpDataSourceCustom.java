/*
 * Local vector data source indexed by a KD-tree, letting the layer in this package add a whole
 * batch of vector elements at once.
 */
package com.vn.solnotro.vtools.Layer.Gtp;

import com.carto.datasources.LocalSpatialIndexType;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.projections.Projection;
import com.carto.vectorelements.VectorElementVector;

public class GtpDataSourceCustom extends LocalVectorDataSource {

    public GtpDataSourceCustom(Projection projection) {
        super(projection, LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_KDTREE);
    }

    /**
     * Package-private, so it is reached through GtpVectorLayerCustom.addListElement.
     */
    void addListElement(VectorElementVector vElementVector) {
        addAll(vElementVector);
    }
}
