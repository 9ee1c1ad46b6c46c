// Stand-in for AndroidGPX (com.codebutchery.androidgpx), not the original library: callbacks of
// GPXParserHandler, one per element read.
package com.codebutchery.androidgpx.xml;

import com.codebutchery.androidgpx.data.GPXRoute;
import com.codebutchery.androidgpx.data.GPXRoutePoint;
import com.codebutchery.androidgpx.data.GPXSegment;
import com.codebutchery.androidgpx.data.GPXTrack;
import com.codebutchery.androidgpx.data.GPXTrackPoint;
import com.codebutchery.androidgpx.data.GPXWayPoint;

public class GPXListeners {

    public interface GPXParserProgressListener {
        void onGpxNewWayPointParsed(int index, GPXWayPoint wayPoint);

        void onGpxNewRoutePointParsed(int index, GPXRoutePoint routePoint);

        void onGpxNewRouteParsed(int index, GPXRoute route);

        void onGpxNewTrackPointParsed(int index, GPXTrackPoint trackPoint);

        void onGpxNewSegmentParsed(int index, GPXSegment segment);

        void onGpxNewTrackParsed(int index, GPXTrack track);
    }
}
