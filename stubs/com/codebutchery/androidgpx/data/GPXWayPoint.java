// Stand-in for AndroidGPX (com.codebutchery.androidgpx), not the original library.
package com.codebutchery.androidgpx.data;

public class GPXWayPoint extends GPXBasePoint {

    public GPXWayPoint(float latitude, float longitude) {
        super(latitude, longitude);
    }
}
