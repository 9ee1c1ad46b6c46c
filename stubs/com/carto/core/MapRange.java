// Stand-in for the Carto Mobile SDK, not the original library: a closed range of floats (zoom, tilt).
package com.carto.core;

public class MapRange {
    private final float min, max;

    public MapRange(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }

    public boolean inRange(float v) {
        return v >= min && v <= max;
    }

    public float clamp(float v) {
        return Math.max(min, Math.min(max, v));
    }
}
