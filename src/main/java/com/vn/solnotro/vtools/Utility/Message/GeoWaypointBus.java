/*
 * Carries a list of waypoints fixed at construction. The getter returns the same list instance, so
 * any change made through it is seen by every holder.
 */
package com.vn.solnotro.vtools.Utility.Message;

import com.vn.solnotro.vtools.Database.Models.GeoWaypoint;

import java.util.List;

public class GeoWaypointBus {

    private final List<GeoWaypoint> geoWaypointList;

    public GeoWaypointBus(List<GeoWaypoint> geoWaypointList) {
        this.geoWaypointList = geoWaypointList;
    }

    public List<GeoWaypoint> getGeoWaypointList() {
        return this.geoWaypointList;
    }

}
