/*
 * Holds a label layer and a vector layer for fires as one object. Both references start null and
 * are filled only through the setters, which do not check that both are set.
 */
package com.vn.solnotro.vtools.Utility.Message;

import com.vn.solnotro.vtools.Layer.Firms.FirmsLabelLayerCustom;
import com.vn.solnotro.vtools.Layer.Firms.FirmsVectorLayerCustom;

public class FirmsBus {

    private FirmsLabelLayerCustom firmsLabelLayer;
    private FirmsVectorLayerCustom firmsVectorLayer;

    public FirmsLabelLayerCustom getFirmsLabelLayer() {
        return firmsLabelLayer;
    }

    public FirmsVectorLayerCustom getFirmsVectorLayer() {
        return firmsVectorLayer;
    }

    public void setFirmsLabelLayer(FirmsLabelLayerCustom firmsLabelLayer) {
        this.firmsLabelLayer = firmsLabelLayer;
    }

    public void setFirmsVectorLayer(FirmsVectorLayerCustom firmsVectorLayer) {
        this.firmsVectorLayer = firmsVectorLayer;
    }

}
