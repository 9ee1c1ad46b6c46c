/*
 * KML LineString geometry: a path kept as one Coordinates value, with plain get and set.
 */
package com.vn.solnotro.vtools.Utility.Kml.Model;

public class LineString extends Geometry {
    private Coordinates coordinates;

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }
}
