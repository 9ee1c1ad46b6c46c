// Stand-in for the Carto Mobile SDK, not the original library: a polygon: an outer ring and holes.
package com.carto.geometry;

import com.carto.core.MapBounds;
import com.carto.core.MapPosVector;

import java.util.ArrayList;
import java.util.List;

public class PolygonGeometry extends Geometry {
    private final MapPosVector poses = new MapPosVector();
    private final List<MapPosVector> holes = new ArrayList<>();

    public PolygonGeometry(MapPosVector poses) {
        this(poses, new ArrayList<>());
    }

    public PolygonGeometry(MapPosVector poses, List<MapPosVector> holes) {
        this.poses.addAll(poses);
        this.holes.addAll(holes);
    }

    public MapPosVector getPoses() {
        MapPosVector copy = new MapPosVector();
        copy.addAll(poses);
        return copy;
    }

    /**
     * Holes come back as a List of MapPosVector here; the Carto SDK uses its MapPosVectorVector
     * type.
     */
    public List<MapPosVector> getHoles() {
        return new ArrayList<>(holes);
    }

    @Override
    public MapBounds getBounds() {
        return MapBounds.of(poses);
    }
}
