// Stand-in for the Carto Mobile SDK, not the original library: a vector between two map positions.
package com.carto.core;

public class MapVec {
    private final double x, y;

    public MapVec(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
