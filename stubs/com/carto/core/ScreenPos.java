// Stand-in for the Carto Mobile SDK, not the original library: a position in view pixels.
package com.carto.core;

public class ScreenPos {
    private final float x, y;

    public ScreenPos(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
