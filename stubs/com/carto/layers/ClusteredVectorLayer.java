// Stand-in for the Carto Mobile SDK, not the original library: a vector layer that, up to its maximum cluster zoom,
// shows its elements grouped: each element joins the first cluster whose first member lies
// within the minimum cluster distance (in pixels), and the builder makes the element shown for
// each cluster, at the centre of its members.
package com.carto.layers;

import com.carto.core.MapPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;

import java.util.ArrayList;
import java.util.List;

public class ClusteredVectorLayer extends VectorLayer {
    private final ClusterElementBuilder builder;
    private float maximumClusterZoom = 18, minimumClusterDistance = 100;
    private boolean animatedClusters = true;

    public ClusteredVectorLayer(LocalVectorDataSource dataSource, ClusterElementBuilder builder) {
        super(dataSource);
        this.builder = builder;
    }

    public float getMaximumClusterZoom() {
        return maximumClusterZoom;
    }

    public void setMaximumClusterZoom(float maximumClusterZoom) {
        this.maximumClusterZoom = maximumClusterZoom;
    }

    public float getMinimumClusterDistance() {
        return minimumClusterDistance;
    }

    public void setMinimumClusterDistance(float minimumClusterDistance) {
        this.minimumClusterDistance = minimumClusterDistance;
    }

    /** Clusters are built anew each time the elements are shown, so there is nothing to recompute. */
    public void refresh() {
    }

    public boolean isAnimatedClusters() {
        return animatedClusters;
    }

    public void setAnimatedClusters(boolean animatedClusters) {
        this.animatedClusters = animatedClusters;
    }

    @Override
    List<VectorElement> shownElements(float zoom, double unitsPerPixel) {
        List<VectorElement> all = super.shownElements(zoom, unitsPerPixel);
        if (zoom > maximumClusterZoom) return all;
        List<VectorElementVector> clusters = new ArrayList<>();
        for (VectorElement e : all) {
            if (!e.isVisible() || e.getGeometry() == null) continue;
            VectorElementVector cluster = null;
            for (VectorElementVector c : clusters) {
                if (dist(c.get(0).getBounds().getCenter(), e.getBounds().getCenter(), e.getBounds().getCenter()) <= minimumClusterDistance * unitsPerPixel) {
                    cluster = c;
                    break;
                }
            }
            if (cluster == null) clusters.add(cluster = new VectorElementVector());
            cluster.add(e);
        }
        List<VectorElement> shown = new ArrayList<>();
        for (VectorElementVector c : clusters) {
            double x = 0, y = 0;
            for (VectorElement e : c) {
                x += e.getBounds().getCenter().getX() / c.size();
                y += e.getBounds().getCenter().getY() / c.size();
            }
            VectorElement element = builder.buildClusterElement(new MapPos(x, y), c);
            if (element != null) shown.add(element);
        }
        return shown;
    }
}
