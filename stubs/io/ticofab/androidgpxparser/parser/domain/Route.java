// Stand-in for android-gpx-parser (io.ticofab.androidgpxparser), not the original library.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.List;

/**
 * Built by one constructor here, where the library uses a Builder; each getter returns what was
 * passed, null for a missing tag.
 */
public class Route {

    private final List<RoutePoint> routePoints;
    private final String name, desc, cmt, src, type;

    public Route(List<RoutePoint> routePoints, String name, String desc, String cmt, String src, String type) {
        this.routePoints = routePoints;
        this.name = name;
        this.desc = desc;
        this.cmt = cmt;
        this.src = src;
        this.type = type;
    }

    public List<RoutePoint> getRoutePoints() {
        return routePoints;
    }

    public String getRouteName() {
        return name;
    }

    public String getRouteDesc() {
        return desc;
    }

    public String getRouteCmt() {
        return cmt;
    }

    public String getRouteSrc() {
        return src;
    }

    public String getRouteType() {
        return type;
    }
}
