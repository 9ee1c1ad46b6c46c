// Stand-in for AndroidGPX (com.codebutchery.androidgpx), not the original library: a track segment.
package com.codebutchery.androidgpx.data;

import java.util.ArrayList;
import java.util.List;

public class GPXSegment {

    private final List<GPXTrackPoint> trackPoints = new ArrayList<>();

    public void addPoint(GPXTrackPoint point) {
        trackPoints.add(point);
    }

    public List<GPXTrackPoint> getTrackPoints() {
        return trackPoints;
    }
}
