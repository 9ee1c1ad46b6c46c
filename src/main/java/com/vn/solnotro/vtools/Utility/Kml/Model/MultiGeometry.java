/*
 * Groups several geometries under one Geometry; the list can hold any Geometry subclass, nested
 * MultiGeometry values included.
 */
package com.vn.solnotro.vtools.Utility.Kml.Model;

import java.util.List;

public class MultiGeometry extends Geometry {
    private List<Geometry> geometryList;

    public List<Geometry> getGeometryList() {
        return geometryList;
    }

    public void setGeometryList(List<Geometry> geometryList) {
        this.geometryList = geometryList;
    }
}
