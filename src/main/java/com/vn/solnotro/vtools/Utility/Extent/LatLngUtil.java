package com.vn.solnotro.vtools.Utility.Extent;

/**
 * Converts between decimal degrees and degrees, minutes, seconds. The sign is carried by the
 * degrees: -21.5 is -21° 30' 0'', and minutes and seconds are always positive.
 */
public class LatLngUtil {
    private final double decimal;
    private final double degree;
    private final double minute;
    private final double second;

    public LatLngUtil(double degree, double minute, double second) {
        this.degree = degree;
        this.minute = minute;
        this.second = second;
        // The sign of the degrees, even of a typed -0, is the sign of the result.
        this.decimal = Math.copySign(Math.abs(degree) + minute / 60.0 + second / 3600.0, degree);
    }

    public LatLngUtil(double decimal) {
        this.decimal = decimal;
        double value = Math.abs(decimal);
        double deg = Math.floor(value);
        double min = Math.floor((value - deg) * 60.0);
        this.second = (value - deg - min / 60.0) * 3600.0;
        this.minute = min;
        this.degree = decimal < 0 ? -deg : deg;
    }

    public double getDecimal() {
        return decimal;
    }

    public double getDegree() {
        return degree;
    }

    public double getMinute() {
        return minute;
    }

    public double getSecond() {
        return second;
    }
}
