/*
 * Clustered layer over the waypoint source. Cluster markers are built by
 * WaypointClusterElementBuilder from the source's context and projection, while updates and
 * removal are passed through to the source.
 */
package com.vn.solnotro.vtools.Layer.Waypoint;

import com.carto.layers.ClusteredVectorLayer;
import com.vn.solnotro.vtools.Database.Models.GeoWaypoint;

import java.util.List;

public class WaypointVectorLayerCustom extends ClusteredVectorLayer {
    private final WaypointDataSourceCustom waypointDataSource;

    public WaypointVectorLayerCustom(WaypointDataSourceCustom dataSource) {
        super(dataSource, new WaypointClusterElementBuilder(dataSource.getContext(), dataSource.getProjection()));
        waypointDataSource = dataSource;
        // Clustering is limited to zoom 20, and changes in clusters are animated.
        this.setMaximumClusterZoom(20);
        this.setAnimatedClusters(true);
    }

    public WaypointDataSourceCustom getWaypointDataSource() {
        return waypointDataSource;
    }

    public void onUpdateFromDatabase(List<GeoWaypoint> waypoints) {
        waypointDataSource.onUpdateFromDatabase(waypoints);
    }

    public void removeAllWaypoint() {
        // Only the source is cleared; the builder's badge cache is kept.
        waypointDataSource.clear();
    }
}
