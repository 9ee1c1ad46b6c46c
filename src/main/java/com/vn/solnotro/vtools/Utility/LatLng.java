/*
 * Holds a WGS 84 coordinate whose latitude and longitude pass through NumberUtil.rounding with 7
 * digits and altitude with 1. It can be built from plain numbers, from a Carto MapPos in any
 * projection (converted to WGS 84 first), or from a JSON string with LAT, LNG and ALT. toString
 * writes that same JSON back, toMapPos gives x = longitude, y = latitude, and toFormatPopup gives
 * a 6-digit display text.
 */
package com.vn.solnotro.vtools.Utility;

import androidx.annotation.NonNull;

import com.carto.core.MapPos;
import com.carto.projections.Projection;
import com.vn.solnotro.vtools.Utility.Extent.NumberUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LatLng {
    private NumberUtil numberUtil;
    private double lat;// From -90 to 90
    private double lng;// From -180 to 180
    private double alt;
    /**
     * The string constructor and toJSON share these names, so toString output can be parsed back
     * by the string constructor.
     */
    private final String LAT_FIELD = "LAT", LNG_FIELD  = "LNG", ALT_FIELD  = "ALT";

    public LatLng(double lat, double lng) {
        this.numberUtil = new NumberUtil();
        this.lat = this.numberUtil.rounding(lat, 7);
        this.lng = this.numberUtil.rounding(lng, 7);
        // The two-argument form always sets altitude to zero.
        this.alt = 0;

    }

    public LatLng(double lat, double lng, double alt) {
        this.numberUtil = new NumberUtil();
        this.lat = this.numberUtil.rounding(lat, 7);
        this.lng = this.numberUtil.rounding(lng, 7);
        this.alt = this.numberUtil.rounding(alt, 1);
    }

    public LatLng(Projection proj, MapPos mapPos) {
        // The position is converted to WGS 84 first; its X becomes longitude, Y latitude and Z
        // altitude.
        mapPos = proj.toWgs84(mapPos);
        this.numberUtil = new NumberUtil();
        this.lat = this.numberUtil.rounding(mapPos.getY(), 7);
        this.lng = this.numberUtil.rounding(mapPos.getX(), 7);
        this.alt = this.numberUtil.rounding(mapPos.getZ(), 1);
    }

    /**
     * All three fields are required; a string missing ALT or not valid JSON throws JSONException.
     */
    public LatLng(String latlng_string) throws JSONException {
        JSONObject jsonLatLng = new JSONObject(latlng_string);
        this.numberUtil = new NumberUtil();
        this.lat = this.numberUtil.rounding(jsonLatLng.getDouble(LAT_FIELD), 7);
        this.lng = this.numberUtil.rounding(jsonLatLng.getDouble(LNG_FIELD), 7);
        this.alt = this.numberUtil.rounding(jsonLatLng.getDouble(ALT_FIELD), 1);
    }

    private JSONObject toJSON() {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put(LAT_FIELD, this.getLat());
            jsonData.put(LNG_FIELD, this.getLng());
            jsonData.put(ALT_FIELD, this.getAlt());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonData;
    }

    public double getAlt() {
        return alt;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public void setAlt(double alt) {
        // Unlike the constructors, this stores the altitude without rounding.
        this.alt = alt;
    }

    public MapPos toMapPos() {
        // MapPos takes longitude first (x) and latitude second (y), the reverse of the field
        // order, and stays in WGS 84.
        return new MapPos(this.getLng(), this.getLat(), this.getAlt());
    }

    @NonNull
    @Override
    public String toString() {
        return this.toJSON().toString();
    }

    public String toFormatPopup() {
        // Gives "lat, lng" with 6 digits each, then a new line naming the WGS 84 reference system.
        return numberUtil.rounding(lat, 6) + ", " +
                numberUtil.rounding(lng, 6) + "\nWGS 84 (EPSG:4326)";
    }
}
