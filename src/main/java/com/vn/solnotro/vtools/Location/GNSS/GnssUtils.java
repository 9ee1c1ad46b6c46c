/*
 * Sorts satellite ids and platform constellation constants into the GnssType values and reports
 * whether the newer satellite-status callback API exists on the running device.
 */
package com.vn.solnotro.vtools.Location.GNSS;

import android.location.GnssStatus;
import android.os.Build;

public class GnssUtils {

    /**
     * Maps a raw satellite id by fixed ranges; the ranges don't overlap, so the order of the tests
     * doesn't change the result. For example, 70 gives GLONASS, 210 gives BEIDOU, and 50 or 0 fall
     * in no range and give UNKNOWN.
     */
    public static GnssType getGnssType(int id) {
        if (id >= 65 && id <= 96) return GnssType.GLONASS;
        else if (id >= 193 && id <= 200) return GnssType.QZSS;
        else if (id >= 201 && id <= 235) return GnssType.BEIDOU;
        else if (id >= 301 && id <= 330) return GnssType.GALILEO;
        else if (id >= 1 && id <= 32) return GnssType.NAVSTAR;
        else return GnssType.UNKNOWN;
    }

    public static GnssType getGnssConstellationType(int id) {
        // CONSTELLATION_UNKNOWN and any unlisted constant, such as SBAS, share the default branch
        // and give UNKNOWN.
        switch (id) {
            case GnssStatus.CONSTELLATION_GALILEO:
                return GnssType.GALILEO;
            case GnssStatus.CONSTELLATION_QZSS:
                return GnssType.QZSS;
            case GnssStatus.CONSTELLATION_BEIDOU:
                return GnssType.BEIDOU;
            case GnssStatus.CONSTELLATION_GLONASS:
                return GnssType.GLONASS;
            case GnssStatus.CONSTELLATION_GPS:
                return GnssType.NAVSTAR;
            case GnssStatus.CONSTELLATION_UNKNOWN:
            default:
                return GnssType.UNKNOWN;
        }
    }

    public static boolean isGnssStatusListenerSupported() {
        // GeoLocationManager uses this test in both start and stop to pick between
        // GnssStatus.Callback and the older GpsStatus.Listener.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
