package com.vn.solnotro.vtools.Utility.Message;

import android.location.Location;

/**
 * A location fix posted by a survey service. The type names the service that sent it: 1 for
 * Service_Polygon, 2 for Service_Polyline.
 */
public class LocationTrackBus {

    private Location location;
    private final int type;

    public LocationTrackBus(Location location, int type) {
        this.location = location;
        this.type = type;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public int getType() {
        return type;
    }
}
