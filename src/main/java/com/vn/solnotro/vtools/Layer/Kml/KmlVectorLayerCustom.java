/*
 * A vector layer that keeps its own reference to its data source, so elements can be added in bulk
 * through the layer rather than the source.
 */
package com.vn.solnotro.vtools.Layer.Kml;

import com.carto.layers.VectorLayer;
import com.carto.vectorelements.VectorElementVector;

public class KmlVectorLayerCustom extends VectorLayer {

    private final KmlDataSourceCustom kmlDataSource;

    public KmlVectorLayerCustom(KmlDataSourceCustom kmlDataSource) {

        super(kmlDataSource);

        this.kmlDataSource = kmlDataSource;

    }

    public void addListElement(VectorElementVector ms) {

        kmlDataSource.addListElement(ms);

    }

}
