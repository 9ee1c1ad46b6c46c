/*
 * Displays the elements of a TabDataSourceCustom and keeps a typed reference to it. This lets
 * callers outside the package add a batch of elements through addListElement.
 */
package com.vn.solnotro.vtools.Layer.Tab;

import com.carto.layers.VectorLayer;
import com.carto.vectorelements.VectorElementVector;

public class TabVectorLayerCustom extends VectorLayer {
    private final TabDataSourceCustom tabDataSource;

    public TabVectorLayerCustom(TabDataSourceCustom dataSource) {
        super(dataSource);
        tabDataSource = dataSource;
    }

    public void addListElement(VectorElementVector elementVector) {
        tabDataSource.addListElement(elementVector);
    }
}
