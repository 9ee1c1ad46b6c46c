/*
 * An immutable position that parseCoordinates creates and format writes back as a
 * longitude,latitude,altitude tuple in that order; changing a position needs a new instance.
 */
package com.vn.solnotro.vtools.Utility.Kml.Model;

/**
 * A KML position: longitude and latitude in degrees, altitude in metres.
 */
public class Coordinate {
    private final double longitude;
    private final double latitude;
    private final double altitude;

    public Coordinate(double longitude, double latitude, double altitude) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getAltitude() {
        return altitude;
    }
}
