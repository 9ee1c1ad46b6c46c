// Stand-in for AndroidGPX (com.codebutchery.androidgpx), not the original library.
package com.codebutchery.androidgpx.data;

public class GPXRoutePoint extends GPXBasePoint {

    public GPXRoutePoint(float latitude, float longitude) {
        super(latitude, longitude);
    }
}
