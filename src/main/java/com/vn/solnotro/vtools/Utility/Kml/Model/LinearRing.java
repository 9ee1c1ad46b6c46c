/*
 * KML LinearRing geometry: a ring kept as one Coordinates value, the same data as LineString.
 */
package com.vn.solnotro.vtools.Utility.Kml.Model;

public class LinearRing extends Geometry {
    private Coordinates coordinates;

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }
}
