package com.vn.solnotro.vtools.Utility.Kml.Model;

import java.util.List;

/**
 * A placemark with its geometries. KML allows one geometry per placemark, so several are
 * written inside a MultiGeometry.
 */
public class Placemark extends Feature {
    private List<Geometry> geometryList;

    public List<Geometry> getGeometryList() {
        return geometryList;
    }

    public void setGeometryList(List<Geometry> geometryList) {
        this.geometryList = geometryList;
    }
}
