/*
 * Carries a location mode that is meant to match one of the three constants below. The constructor
 * and the setter accept any int without checking it.
 */
package com.vn.solnotro.vtools.Utility.Message;

public class LocationServiceBus {

    public static final int MODE_GPS_SATELLITE = 1;

    public static final int MODE_BATTERY_SAVING = 2;

    public static final int MODE_SETTING_OFF = 3;

    private int locationMode;

    public LocationServiceBus(int locationMode) {
        this.locationMode = locationMode;
    }

    public int getLocationMode() {
        return this.locationMode;
    }

    public void setLocationMode (int mode) {
        this.locationMode = mode;
    }

}
