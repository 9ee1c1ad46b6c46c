// Stand-in for the Carto Mobile SDK, not the original library: a geometry in map units.
package com.carto.geometry;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;

public abstract class Geometry {
    public abstract MapBounds getBounds();

    /** The centre of the bounds. */
    public MapPos getCenterPos() {
        return getBounds().getCenter();
    }
}
