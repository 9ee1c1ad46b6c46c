/*
 * Vector layer that shows and hides the geocoder popup through its GeocoderDataSourceCustom.
 * showPopup replaces any current popup, clearElementPopup removes it, and isShowing reports
 * whether the source holds any element.
 */
package com.vn.solnotro.vtools.Layer.Geocoder;

import com.carto.core.MapPos;
import com.carto.layers.VectorLayer;
import com.carto.vectorelements.VectorElementVector;

public class GeocoderVectorLayerCustom extends VectorLayer {
    private final GeocoderDataSourceCustom geocoderDataSource;

    public GeocoderVectorLayerCustom(GeocoderDataSourceCustom geocoderDataSource) {
        super(geocoderDataSource);
        this.geocoderDataSource = geocoderDataSource;
    }

    public void clearElementPopup(){
        geocoderDataSource.clear();
    }

    public boolean isShowing(){
        // Checks the source's contents rather than the layer's visibility, so a hidden layer that
        // still holds a popup returns true.
        VectorElementVector vectorElementVector = geocoderDataSource.getAll();
        return !vectorElementVector.isEmpty();
    }

    public void showPopup(MapPos pos, String title, String des){
        geocoderDataSource.notifyPopup(pos, title, des);
    }
}
