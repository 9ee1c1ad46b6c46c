/*
 * Immutable pair of a display label and a location id for one geocoder result; the adapter shows
 * only the label.
 */
package com.vn.solnotro.vtools.Layer.Geocoder;

public class GeocoderAddressItem {
    private final String label;
    private final String locationId;

    public GeocoderAddressItem(String label, String locationId) {
        this.label = label;
        this.locationId = locationId;
    }

    public String getLabel() {
        return label;
    }

    public String getLocationId() {
        return locationId;
    }
}
