package com.vn.solnotro.vtools.Layer.Wms;

/**
 * A named layer of a WMS server, as listed in its capabilities.
 */
public class WmsLayer {
    private final String layerName;

    WmsLayer(String layerName) {
        this.layerName = layerName;
    }

    public String getLayerName() {
        return layerName;
    }
}
