// Stand-in for the Carto Mobile SDK, not the original library: a click on a feature of a vector tile layer.
package com.carto.ui;

import com.carto.core.MapPos;
import com.carto.geometry.VectorTileFeature;
import com.carto.layers.Layer;

public class VectorTileClickInfo extends MapClickInfo {
    private final VectorTileFeature feature;
    private final Layer layer;

    public VectorTileClickInfo(ClickType clickType, MapPos clickPos, VectorTileFeature feature, Layer layer) {
        super(clickType, clickPos);
        this.feature = feature;
        this.layer = layer;
    }

    /** The click position, on the feature when it is a point. */
    public MapPos getFeatureClickPos() {
        return feature.getGeometry() instanceof com.carto.geometry.PointGeometry ? feature.getGeometry().getCenterPos() : getClickPos();
    }

    public VectorTileFeature getFeature() {
        return feature;
    }

    public String getFeatureLayerName() {
        return feature.getLayerName();
    }

    public Layer getLayer() {
        return layer;
    }
}
