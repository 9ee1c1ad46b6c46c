/*
 * Wraps the ordered tuples of a LineString or LinearRing; reading always sets a list, possibly
 * empty.
 */
package com.vn.solnotro.vtools.Utility.Kml.Model;

import java.util.ArrayList;

public class Coordinates {
    private ArrayList<Coordinate> list;

    public ArrayList<Coordinate> getList() {
        return list;
    }

    public void setList(ArrayList<Coordinate> list) {
        this.list = list;
    }
}
