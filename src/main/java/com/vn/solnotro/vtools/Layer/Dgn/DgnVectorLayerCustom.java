/*
 * Vector layer over the DGN local data source that keeps a typed reference to it, so element
 * batches can be added through the layer.
 */
package com.vn.solnotro.vtools.Layer.Dgn;

import com.carto.layers.VectorLayer;
import com.carto.vectorelements.VectorElementVector;

public class DgnVectorLayerCustom extends VectorLayer {
    private final DgnDataSourceCustom dgnDataSource;
    public DgnVectorLayerCustom(DgnDataSourceCustom localVectorDataSource) {
        super(localVectorDataSource);
        this.dgnDataSource = localVectorDataSource;
    }

    public void addListElement(VectorElementVector mPolyLine){
        dgnDataSource.addListElement(mPolyLine);
    }

}
