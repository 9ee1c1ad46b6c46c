/*
 * Local vector data source for segment overlays that uses the map view's base projection and a k-d
 * tree spatial index, and keeps the map view's controller so the layer can reach the map's context
 * and zoom the map.
 */
package com.vn.solnotro.vtools.Layer.Segment;

import com.carto.datasources.LocalSpatialIndexType;
import com.carto.datasources.LocalVectorDataSource;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Utility.MapViewController;

public class SegmentDataSourceCustom extends LocalVectorDataSource {
    private final MapViewController mapManager;

    public SegmentDataSourceCustom(MapViewCustom mapView) {
        super(mapView.getProjectionBase(), LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_KDTREE);
        this.mapManager = mapView.getMapManager();
    }

    public MapViewController getMapManager() {
        return this.mapManager;
    }
}
