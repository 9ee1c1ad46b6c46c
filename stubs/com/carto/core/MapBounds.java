// Stand-in for the Carto Mobile SDK, not the original library: an axis-aligned box of map positions.
package com.carto.core;

public class MapBounds {
    private final MapPos min, max;

    public MapBounds(MapPos a, MapPos b) {
        min = new MapPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
        max = new MapPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }

    /** Bounds of the given positions, or null when there are none. */
    public static MapBounds of(Iterable<MapPos> poses) {
        MapBounds b = null;
        for (MapPos p : poses) b = b == null ? new MapBounds(p, p) : b.expand(new MapBounds(p, p));
        return b;
    }

    public MapBounds expand(MapBounds o) {
        return o == null ? this : new MapBounds(new MapPos(Math.min(min.getX(), o.min.getX()), Math.min(min.getY(), o.min.getY()), Math.min(min.getZ(), o.min.getZ())),
                new MapPos(Math.max(max.getX(), o.max.getX()), Math.max(max.getY(), o.max.getY()), Math.max(max.getZ(), o.max.getZ())));
    }

    public boolean intersects(MapBounds o) {
        return min.getX() <= o.max.getX() && o.min.getX() <= max.getX() && min.getY() <= o.max.getY() && o.min.getY() <= max.getY();
    }

    public MapPos getMin() {
        return min;
    }

    public MapPos getMax() {
        return max;
    }

    public MapPos getCenter() {
        return new MapPos((min.getX() + max.getX()) / 2, (min.getY() + max.getY()) / 2, (min.getZ() + max.getZ()) / 2);
    }

    public MapVec getDelta() {
        return new MapVec(max.getX() - min.getX(), max.getY() - min.getY());
    }

    @Override
    public String toString() {
        return "MapBounds [minPos=" + min + ", maxPos=" + max + "]";
    }
}
