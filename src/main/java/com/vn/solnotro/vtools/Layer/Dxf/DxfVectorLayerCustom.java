/*
 * Vector layer over the DXF local data source that keeps a typed reference to it, so element
 * batches can be added through the layer.
 */
package com.vn.solnotro.vtools.Layer.Dxf;

import com.carto.layers.VectorLayer;
import com.carto.vectorelements.VectorElementVector;

public class DxfVectorLayerCustom extends VectorLayer {
    private final DxfDataSourceCustom dxfDataSource;
    public DxfVectorLayerCustom(DxfDataSourceCustom localVectorDataSource) {
        super(localVectorDataSource);
        this.dxfDataSource = localVectorDataSource;
    }

    public void addListElement(VectorElementVector mPolyLine){
        dxfDataSource.addListElement(mPolyLine);
    }

}
