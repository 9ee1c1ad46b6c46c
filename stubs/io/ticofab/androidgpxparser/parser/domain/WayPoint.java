// Stand-in for android-gpx-parser (io.ticofab.androidgpxparser), not the original library.
package io.ticofab.androidgpxparser.parser.domain;

import java.time.OffsetDateTime;

public class WayPoint extends Point {

    public WayPoint(Double latitude, Double longitude, Double elevation, OffsetDateTime time, String name, String desc) {
        super(latitude, longitude, elevation, time, name, desc);
    }
}
