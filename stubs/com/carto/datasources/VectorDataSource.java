// Stand-in for the Carto Mobile SDK, not the original library: a source of vector elements.
package com.carto.datasources;

import com.carto.core.MapBounds;
import com.carto.projections.Projection;
import com.carto.vectorelements.VectorElementVector;

public abstract class VectorDataSource {
    private final Projection projection;

    VectorDataSource(Projection projection) {
        this.projection = projection;
    }

    public Projection getProjection() {
        return projection;
    }

    public abstract VectorElementVector getAll();

    public abstract MapBounds getDataExtent();
}
