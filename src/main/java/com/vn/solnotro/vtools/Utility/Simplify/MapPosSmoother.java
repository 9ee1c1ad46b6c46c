package com.vn.solnotro.vtools.Utility.Simplify;

import com.carto.core.MapPos;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Smooths a line of map positions by Chaikin corner cutting: each pass replaces every segment by
 * the points at one and three quarters of it. The first and last positions stay where they are.
 */
public class MapPosSmoother {

    private static final int PASSES = 2;

    private final MapPos[] positions;

    public MapPosSmoother(MapPos[] positions) {
        this.positions = positions;
    }

    /**
     * Each pass roughly doubles the number of positions. Lines of fewer than three positions have
     * no corner and come back unchanged.
     */
    public ArrayList<MapPos> getListSmoother() {
        ArrayList<MapPos> line = new ArrayList<>(Arrays.asList(positions));
        if (line.size() < 3) {
            return line;
        }
        for (int pass = 0; pass < PASSES; pass++) {
            ArrayList<MapPos> smooth = new ArrayList<>();
            smooth.add(line.get(0));
            for (int i = 0; i < line.size() - 1; i++) {
                smooth.add(between(line.get(i), line.get(i + 1), 0.25));
                smooth.add(between(line.get(i), line.get(i + 1), 0.75));
            }
            smooth.add(line.get(line.size() - 1));
            line = smooth;
        }
        return line;
    }

    private static MapPos between(MapPos a, MapPos b, double t) {
        return new MapPos(a.getX() + (b.getX() - a.getX()) * t,
                a.getY() + (b.getY() - a.getY()) * t,
                a.getZ() + (b.getZ() - a.getZ()) * t);
    }
}
