// Stand-in for android-gpx-parser (io.ticofab.androidgpxparser), not the original library: a GPX
// point with position, elevation, time, name and description.
package io.ticofab.androidgpxparser.parser.domain;

import java.time.OffsetDateTime;

/**
 * Takes all six values in one public constructor, where the library builds points through a
 * Builder; any of the values may be null.
 */
public class Point {

    private final Double latitude;
    private final Double longitude;
    private final Double elevation;
    private final OffsetDateTime time;
    private final String name;
    private final String desc;

    public Point(Double latitude, Double longitude, Double elevation, OffsetDateTime time, String name, String desc) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.elevation = elevation;
        this.time = time;
        this.name = name;
        this.desc = desc;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getElevation() {
        return elevation;
    }

    public OffsetDateTime getTime() {
        return time;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }
}
