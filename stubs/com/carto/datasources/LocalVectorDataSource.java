// Stand-in for the Carto Mobile SDK, not the original library: vector elements held in memory, in insertion order.
package com.carto.datasources;

import com.carto.core.MapBounds;
import com.carto.projections.Projection;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LocalVectorDataSource extends VectorDataSource {
    private final List<VectorElement> elements = new ArrayList<>();

    public LocalVectorDataSource(Projection projection) {
        super(projection);
    }

    /**
     * The index type is ignored in this stub and elements stay in a plain list, unlike the SDK
     * class, which builds the chosen spatial index for the source.
     */
    public LocalVectorDataSource(Projection projection, LocalSpatialIndexType spatialIndexType) {
        super(projection);
    }

    public synchronized void add(VectorElement element) {
        elements.add(element);
    }

    public synchronized void addAll(Collection<? extends VectorElement> elements) {
        this.elements.addAll(elements);
    }

    public synchronized boolean remove(VectorElement element) {
        return elements.remove(element);
    }

    public synchronized boolean removeAll(Collection<? extends VectorElement> elements) {
        return this.elements.removeAll(elements);
    }

    public synchronized void clear() {
        elements.clear();
    }

    @Override
    public synchronized VectorElementVector getAll() {
        VectorElementVector all = new VectorElementVector();
        all.addAll(elements);
        return all;
    }

    /** Bounds of all elements, or the projection's bounds when there are none. */
    @Override
    public synchronized MapBounds getDataExtent() {
        MapBounds b = null;
        for (VectorElement e : elements) b = b == null ? e.getBounds() : b.expand(e.getBounds());
        return b != null ? b : getProjection().getBounds();
    }
}
