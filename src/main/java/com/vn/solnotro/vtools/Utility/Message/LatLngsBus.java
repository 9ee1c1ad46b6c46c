/*
 * Carries a list of LatLng points. The getter hands back the stored list itself, not a copy.
 */
package com.vn.solnotro.vtools.Utility.Message;

import com.vn.solnotro.vtools.Utility.LatLng;

import java.util.List;

public class LatLngsBus {

    private final List<LatLng> latLngList;

    public LatLngsBus(List<LatLng> latLngList) {
        this.latLngList = latLngList;
    }

    public List<LatLng> getLatLngList() {
        return this.latLngList;
    }

}
