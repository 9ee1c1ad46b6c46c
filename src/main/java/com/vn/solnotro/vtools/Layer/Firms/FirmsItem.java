/*
 * Immutable record of one point, holding its latitude, longitude, acquisition date text,
 * confidence text and a numeric level, all readable through getters.
 */
package com.vn.solnotro.vtools.Layer.Firms;

public class FirmsItem {
    /**
     * The level constants take the values 0, 1 and 2, but the constructor does not check that
     * level is one of them.
     */
    public static final int LEVEL_HIGH = 2;
    public static final int LEVEL_LOW = 1;
    public static final int LEVEL_NOMINAL = 0;
    final double latitude;
    final double longitude;
    final String acqdate;
    final String confidence;
    final int level;

    public FirmsItem(double latitude, double longitude, String acqdate, String confidence, int level) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.acqdate = acqdate;
        this.confidence = confidence;
        this.level = level;
    }

    public String getAcqdate() {
        return acqdate;
    }

    public String getConfidence() {
        return confidence;
    }

    public double getLatitude() {
        return latitude;
    }

    public int getLevel() {
        return level;
    }

    public double getLongitude() {
        return longitude;
    }
}
