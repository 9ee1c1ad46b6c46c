// Stand-in for the Carto Mobile SDK, not the original library: a tile address in the XYZ scheme (y counted from the top).
package com.carto.core;

public class MapTile {
    private final int x, y, zoom;

    public MapTile(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZoom() {
        return zoom;
    }

    @Override
    public String toString() {
        return "MapTile [x=" + x + ", y=" + y + ", zoom=" + zoom + "]";
    }
}
