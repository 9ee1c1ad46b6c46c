/*
 * Displays the elements of a ShpDataSourceCustom and keeps a typed reference to it. This lets
 * callers outside the package add a batch of elements through addListElement.
 */
package com.vn.solnotro.vtools.Layer.Shp;

import com.carto.layers.VectorLayer;
import com.carto.vectorelements.VectorElementVector;

public class ShpVectorLayerCustom extends VectorLayer {
    private final ShpDataSourceCustom shpDataSource;

    public ShpVectorLayerCustom(ShpDataSourceCustom dataSource) {
        super(dataSource);
        shpDataSource = dataSource;
    }

    public void addListElement(VectorElementVector elementVector) {
        shpDataSource.addListElement(elementVector);
    }
}
