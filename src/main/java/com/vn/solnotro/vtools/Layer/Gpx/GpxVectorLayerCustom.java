/*
 * Vector layer bound to a GpxDataSourceCustom, kept so that addListElement can pass element
 * batches to that source's package-private adder.
 */
package com.vn.solnotro.vtools.Layer.Gpx;

import com.carto.layers.VectorLayer;
import com.carto.vectorelements.VectorElementVector;

public class GpxVectorLayerCustom extends VectorLayer {
    private final GpxDataSourceCustom gpxDataSource;

    public GpxVectorLayerCustom(GpxDataSourceCustom aDataSource) {
        super(aDataSource);
        this.gpxDataSource = aDataSource;
    }

    public void addListElement(VectorElementVector vElementVector) {
        gpxDataSource.addListElement(vElementVector);
    }
}
