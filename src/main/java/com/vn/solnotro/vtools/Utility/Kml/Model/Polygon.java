package com.vn.solnotro.vtools.Utility.Kml.Model;

/**
 * A polygon by its outer boundary. Inner boundaries (holes) are not kept.
 */
public class Polygon extends Geometry {
    private Boundary outerBoundaryIs;

    public Boundary getOuterBoundaryIs() {
        return outerBoundaryIs;
    }

    public void setOuterBoundaryIs(Boundary outerBoundaryIs) {
        this.outerBoundaryIs = outerBoundaryIs;
    }
}
