/*
 * Vector layer over a FirmsDataSourceCustom that keeps its own reference to that source, so
 * callers can empty it or replace all of its contents.
 */
package com.vn.solnotro.vtools.Layer.Firms;

import com.carto.layers.VectorLayer;
import com.carto.vectorelements.VectorElementVector;

public class FirmsVectorLayerCustom extends VectorLayer {
    private final FirmsDataSourceCustom firmsDataSource;

    public FirmsVectorLayerCustom(FirmsDataSourceCustom dataSourceCustom) {
        super(dataSourceCustom);
        this.firmsDataSource = dataSourceCustom;
    }

    public void clearElement() {
        firmsDataSource.clear();
    }

    public void setElementVector(VectorElementVector vectorElementVector) {
        // Clearing first makes this a replace rather than an append, so calling it twice with the
        // same vector does not duplicate elements.
        clearElement();
        firmsDataSource.addAll(vectorElementVector);
    }
}
