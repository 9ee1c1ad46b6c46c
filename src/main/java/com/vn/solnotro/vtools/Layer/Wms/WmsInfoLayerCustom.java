/*
 * Vector layer that draws WMS feature-info results held in its WmsInfoSourceCustom, and offers
 * clearing, a showing check and a data setter that also makes the layer visible.
 */
package com.vn.solnotro.vtools.Layer.Wms;

import com.carto.geometry.FeatureCollection;
import com.carto.layers.VectorLayer;

public class WmsInfoLayerCustom extends VectorLayer {

    private final WmsInfoSourceCustom wmsInfoSource;

    public WmsInfoLayerCustom(WmsInfoSourceCustom source) {
        super(source);

        this.wmsInfoSource = source;
    }

    public void clearElementData() {
        wmsInfoSource.clear();
    }

    public boolean isShowing() {
        return wmsInfoSource.getAll().size() > 0;
    }

    public void setInfoData(String wmsTitle, String wmsDesc, FeatureCollection features) {

        // A null collection is ignored, leaving earlier results and the visibility untouched.
        if(features != null) {
            if(!isVisible()) {
                this.setVisible(true);
            }
            wmsInfoSource.setInfoData(wmsTitle, wmsDesc, features);
        }
    }

}
