/*
 * Vector layer that appends element lists to its GeojsonDataSourceCustom; because nothing is
 * cleared first, the same list added twice appears twice.
 */
package com.vn.solnotro.vtools.Layer.Geojson;

import com.carto.layers.VectorLayer;
import com.carto.vectorelements.VectorElementVector;

public class GeojsonVectorLayerCustom extends VectorLayer {
    private final GeojsonDataSourceCustom geojsonDataSource;
    public GeojsonVectorLayerCustom(GeojsonDataSourceCustom dataSourceCustom) {
        super(dataSourceCustom);
        geojsonDataSource = dataSourceCustom;
    }

    public void addListElement(VectorElementVector listElement){
        geojsonDataSource.addListElement(listElement);
    }
}
