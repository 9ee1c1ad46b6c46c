// Stand-in for AndroidGPX (com.codebutchery.androidgpx), not the original library: a track of segments with
// name, description, comment and type.
package com.codebutchery.androidgpx.data;

import java.util.ArrayList;
import java.util.List;

public class GPXTrack {

    private final List<GPXSegment> segments = new ArrayList<>();
    private String name;
    private String userDescription;
    private String gpsComment;
    private String type;

    public void addSegment(GPXSegment segment) {
        segments.add(segment);
    }

    public List<GPXSegment> getSegments() {
        return segments;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public void setUserDescription(String userDescription) {
        this.userDescription = userDescription;
    }

    public String getGpsComment() {
        return gpsComment;
    }

    public void setGpsComment(String gpsComment) {
        this.gpsComment = gpsComment;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
