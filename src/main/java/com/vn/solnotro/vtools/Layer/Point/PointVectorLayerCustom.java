/*
 * Wraps a point data source in a clustered map layer whose clusters are drawn by
 * PointClusterElementBuilder, and passes database refreshes and clearing through to that source.
 * Lookup by id scans each element's popup metadata for a GID and returns a new Marker rebuilt from
 * the match, so callers get an object separate from the one the layer shows.
 */
package com.vn.solnotro.vtools.Layer.Point;

import com.carto.layers.ClusteredVectorLayer;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.vn.solnotro.vtools.Database.Models.GeoPoint;

import java.util.List;

public class PointVectorLayerCustom extends ClusteredVectorLayer {
    private final PointDataSourceCustom pointDataSource;

    public PointVectorLayerCustom(PointDataSourceCustom dataSource) {
        super(dataSource, new PointClusterElementBuilder(dataSource.getContext(), dataSource.getProjection()));
        this.pointDataSource = dataSource;
        // Clusters form only up to zoom 20; beyond it markers are drawn individually, and cluster
        // changes animate.
        setMaximumClusterZoom(20);
        setAnimatedClusters(true);
    }

    /**
     * The scan runs in order, and the first element whose GID equals id decides the result, so a
     * matching element that is not a Marker returns null without checking later ones.
     */
    private Marker findPointElementById(long id) {
        VectorElementVector elementVector = pointDataSource.getAll();
        for (int i = 0; i < elementVector.size(); i++) {
            VectorElement element = elementVector.get(i);
            if (element.getMetaDataElement("KEY_POPUP_METADATA").getObjectElement("KEY_PROPERTIES_OBJECT_GID").getLong() == id) {
                if (element instanceof Marker) {
                    return (Marker) element;
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    public Marker findAndClonePointById(long id) {
        Marker element = findPointElementById(id);
        if (element == null) return null;
        Marker clone = new Marker(element.getGeometry(), element.getStyle());
        clone.setMetaDataElement("KEY_POPUP_METADATA", element.getMetaDataElement("KEY_POPUP_METADATA"));
        return clone;
    }

    public PointDataSourceCustom getPointDataSource() {
        return pointDataSource;
    }

    public void onUpdateFromDatabase(List<GeoPoint> points) {
        pointDataSource.onUpdateFromDatabase(points);
    }

    public void removeAllPoint() {
        pointDataSource.clear();
    }


}
