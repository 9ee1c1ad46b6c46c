// Stand-in for AndroidGPX (com.codebutchery.androidgpx), not the original library: a route of points with
// name, description, comment and type.
package com.codebutchery.androidgpx.data;

import java.util.ArrayList;
import java.util.List;

public class GPXRoute {

    private final List<GPXRoutePoint> routePoints = new ArrayList<>();
    private String name;
    private String userDescription;
    private String gpsComment;
    private String type;

    public void addPoint(GPXRoutePoint point) {
        routePoints.add(point);
    }

    public List<GPXRoutePoint> getRoutePoints() {
        return routePoints;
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
