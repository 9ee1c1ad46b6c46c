// Stand-in for the Carto Mobile SDK, not the original library: a line string.
package com.carto.geometry;

import com.carto.core.MapBounds;
import com.carto.core.MapPosVector;

public class LineGeometry extends Geometry {
    private final MapPosVector poses = new MapPosVector();

    public LineGeometry(MapPosVector poses) {
        this.poses.addAll(poses);
    }

    public MapPosVector getPoses() {
        MapPosVector copy = new MapPosVector();
        copy.addAll(poses);
        return copy;
    }

    @Override
    public MapBounds getBounds() {
        return MapBounds.of(poses);
    }
}
