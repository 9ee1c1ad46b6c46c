/*
 * Vector layer bound to a GtpDataSourceCustom, kept so that addListElement can pass element
 * batches to that source's package-private adder.
 */
package com.vn.solnotro.vtools.Layer.Gtp;

import com.carto.layers.VectorLayer;
import com.carto.vectorelements.VectorElementVector;

public class GtpVectorLayerCustom extends VectorLayer {
    private final GtpDataSourceCustom gtpDataSource;

    public GtpVectorLayerCustom(GtpDataSourceCustom aDataSource) {
        super(aDataSource);
        this.gtpDataSource = aDataSource;
    }

    public void addListElement(VectorElementVector vElementVector) {
        gtpDataSource.addListElement(vElementVector);
    }
}
