/*
 * Holds the one LinearRing of a polygon's outer boundary; after reading, the ring may be null when
 * the file had none.
 */
package com.vn.solnotro.vtools.Utility.Kml.Model;

public class Boundary {
    private LinearRing linearRing;

    public LinearRing getLinearRing() {
        return linearRing;
    }

    public void setLinearRing(LinearRing linearRing) {
        this.linearRing = linearRing;
    }
}
