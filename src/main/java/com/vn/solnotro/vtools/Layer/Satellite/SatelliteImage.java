/*
 * Holds one satellite imagery entry read from a JSON object, plus an optional GeoJSON bounding
 * string. It also holds a mutable order value that SatelliteImageAdapter uses to mark the image as
 * the first (1) or second (2) scene, with 0 meaning neither.
 */
package com.vn.solnotro.vtools.Layer.Satellite;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.carto.core.MapBounds;
import com.carto.geometry.GeoJSONGeometryReader;
import com.carto.geometry.Geometry;
import com.carto.projections.Projection;

import org.json.JSONException;
import org.json.JSONObject;

public class SatelliteImage
{
    private String image_id;
    private String image_date;
    private String image_thumb;
    private String image_tile;
    private String bounding;
    /**
     * Selection slot: 0 means unselected; 1 and 2 are the two scene slots set by the adapter.
     */
    private int order;

    /**
     * JSONObject.getString throws JSONException if any of the four keys is missing, so a partial
     * entry is never built. Every image starts unselected.
     */
    public SatelliteImage(JSONObject jsonObject, String bounding) throws JSONException
    {
        this.image_id = jsonObject.getString("image_id");
        this.image_date = jsonObject.getString("image_date");
        this.image_thumb = jsonObject.getString("image_thumb");
        this.image_tile = jsonObject.getString("image_tile");
        this.bounding = bounding;
        this.order = 0;
    }

    /**
     * Parses the bounding GeoJSON geometry into the target projection and returns the geometry's
     * bounding box. It returns null when no bounding string was given.
     */
    @Nullable
    public MapBounds getImageMapBounds(Projection targetProjection)
    {
        if (this.bounding == null)
        {
            return null;
        }

        //Create geometry converter
        GeoJSONGeometryReader converter = new GeoJSONGeometryReader();

        //Set target projection
        converter.setTargetProjection(targetProjection);

        //Parse geometry
        Geometry geometry = converter.readGeometry(this.bounding);
        return geometry.getBounds();
    }

    public String getImage_date()
    {
        return image_date;
    }

    String getImage_id()
    {
        return image_id;
    }

    public String getImage_tile()
    {
        return image_tile;
    }

    int getOrder()
    {
        return order;
    }

    /**
     * The thumbnail string is parsed into a Uri on every call rather than stored.
     */
    Uri getUriImageThumb()
    {
        return Uri.parse(image_thumb);
    }

    void setOrder(int order)
    {
        this.order = order;
    }
}
