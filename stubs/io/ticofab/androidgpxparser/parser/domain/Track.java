// Stand-in for android-gpx-parser (io.ticofab.androidgpxparser), not the original library.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.List;

/**
 * Built by one constructor here, where the library uses a Builder; each getter returns what was
 * passed, null for a missing tag.
 */
public class Track {

    private final List<TrackSegment> trackSegments;
    private final String name, desc, cmt, src, type;

    public Track(List<TrackSegment> trackSegments, String name, String desc, String cmt, String src, String type) {
        this.trackSegments = trackSegments;
        this.name = name;
        this.desc = desc;
        this.cmt = cmt;
        this.src = src;
        this.type = type;
    }

    public List<TrackSegment> getTrackSegments() {
        return trackSegments;
    }

    public String getTrackName() {
        return name;
    }

    public String getTrackDesc() {
        return desc;
    }

    public String getTrackCmt() {
        return cmt;
    }

    public String getTrackSrc() {
        return src;
    }

    public String getTrackType() {
        return type;
    }
}
