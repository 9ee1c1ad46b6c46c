/*
 * Keeps a longitude/latitude bounding box taken from a map's projected bounds, writes it as one
 * four-number JSON array and rebuilds projected bounds from it. Either setMapBounds or the JSON
 * constructor fills the four fields; toJSON and toMapBounds only read them, so calling either
 * before the fields are filled yields zeros.
 */
package com.vn.solnotro.vtools.Layer;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.projections.Projection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayerBoundIndex {
    private static final String MAP_BOUNDS = "MAP_BOUNDS";
    private double lngMin, lngMax;
    private double latMin, latMax;

    public LayerBoundIndex() {
    }

    public void setMapBounds(Projection projection, MapBounds bounds) {
        MapPos minLL = projection.toWgs84(bounds.getMin());
        MapPos maxLL = projection.toWgs84(bounds.getMax());
        this.lngMin = minLL.getX();
        this.latMin = minLL.getY();
        this.lngMax = maxLL.getX();
        this.latMax = maxLL.getY();
    }

    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray boundsArray = new JSONArray();
            // The array order is lngMin, lngMax, latMin, latMax, not min/max point pairs; the JSON
            // constructor reads indexes 0 to 3 in this same order, so both must change together.
            boundsArray.put(lngMin);
            boundsArray.put(lngMax);
            boundsArray.put(latMin);
            boundsArray.put(latMax);
            jsonObject.put(MAP_BOUNDS, boundsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public MapBounds toMapBounds(Projection projection) {
        // fromLatLong takes latitude first, so each corner is passed as (lat, lng).
        MapPos minCustom = projection.fromLatLong(this.latMin, this.lngMin);
        MapPos maxCustom = projection.fromLatLong(this.latMax, this.lngMax);
        return new MapBounds(minCustom, maxCustom);
    }

    /**
     * Throws JSONException when the MAP_BOUNDS key is absent, an entry is not numeric or the array
     * has fewer than four entries.
     */
    public LayerBoundIndex(JSONObject jsonObject) throws JSONException {
        JSONArray boundsArray = jsonObject.getJSONArray(MAP_BOUNDS);
        this.lngMin = boundsArray.getDouble(0);
        this.lngMax = boundsArray.getDouble(1);
        this.latMin = boundsArray.getDouble(2);
        this.latMax = boundsArray.getDouble(3);
    }
}
