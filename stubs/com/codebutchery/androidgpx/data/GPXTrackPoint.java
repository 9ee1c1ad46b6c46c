// Stand-in for AndroidGPX (com.codebutchery.androidgpx), not the original library.
package com.codebutchery.androidgpx.data;

public class GPXTrackPoint extends GPXBasePoint {

    public GPXTrackPoint(float latitude, float longitude) {
        super(latitude, longitude);
    }
}
