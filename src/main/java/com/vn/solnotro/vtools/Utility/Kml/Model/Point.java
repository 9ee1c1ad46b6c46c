/*
 * KML Point geometry with a single Coordinate value, where LineString and LinearRing hold
 * Coordinates.
 */
package com.vn.solnotro.vtools.Utility.Kml.Model;

public class Point extends Geometry {
    private Coordinate coordinates;

    public Coordinate getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(Coordinate coordinates) {
        this.coordinates = coordinates;
    }
}
