package com.vn.solnotro.vtools.Utility.Simplify;

import com.carto.core.MapPos;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

/**
 * Douglas-Peucker simplification of a line of map positions. Distances are measured in X and Y,
 * in the units of the map projection.
 */
public class MapPosSimplify {

    private final ArrayList<MapPos> positions;

    public MapPosSimplify(ArrayList<MapPos> positions) {
        this.positions = positions;
    }

    /**
     * Keeps the first and the last position and, between two kept ones, the position farthest
     * from the segment joining them while that distance is greater than the tolerance. Lines of
     * fewer than three positions come back whole.
     */
    public MapPos[] getSimplify(int tolerance) {
        int count = positions.size();
        if (count < 3) {
            return positions.toArray(new MapPos[0]);
        }
        boolean[] keep = new boolean[count];
        keep[0] = true;
        keep[count - 1] = true;
        double sqTolerance = (double) tolerance * tolerance;
        Deque<int[]> ranges = new ArrayDeque<>();
        ranges.push(new int[]{0, count - 1});
        while (!ranges.isEmpty()) {
            int[] range = ranges.pop();
            double maxDistance = sqTolerance;
            int index = -1;
            for (int i = range[0] + 1; i < range[1]; i++) {
                double distance = sqSegmentDistance(positions.get(i), positions.get(range[0]), positions.get(range[1]));
                if (distance > maxDistance) {
                    maxDistance = distance;
                    index = i;
                }
            }
            if (index >= 0) {
                keep[index] = true;
                ranges.push(new int[]{range[0], index});
                ranges.push(new int[]{index, range[1]});
            }
        }
        ArrayList<MapPos> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (keep[i]) {
                result.add(positions.get(i));
            }
        }
        return result.toArray(new MapPos[0]);
    }

    // Squared distance from p to the segment a-b
    private static double sqSegmentDistance(MapPos p, MapPos a, MapPos b) {
        double x = a.getX(), y = a.getY();
        double dx = b.getX() - x, dy = b.getY() - y;
        if (dx != 0 || dy != 0) {
            double t = ((p.getX() - x) * dx + (p.getY() - y) * dy) / (dx * dx + dy * dy);
            if (t > 1) {
                x = b.getX();
                y = b.getY();
            } else if (t > 0) {
                x += dx * t;
                y += dy * t;
            }
        }
        dx = p.getX() - x;
        dy = p.getY() - y;
        return dx * dx + dy * dy;
    }
}
