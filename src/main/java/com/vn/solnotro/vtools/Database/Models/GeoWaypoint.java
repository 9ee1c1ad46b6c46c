/*
 * Stores one surveyed point as GeoJSON point text with a Z value in waypoint_data, together with a
 * name, a creation time, free-form attributes kept as JSONArray text, and a visibility flag;
 * ObjectBox persists it through GeoWaypointCursor. The geometry and attribute texts are parsed
 * again on every call to the readers. toAttributeData flattens fixed fields, custom attributes,
 * rounded coordinates and a reprojected position into one Variant. toPropertiesData builds a list
 * of rows for display and tags it with object type 2.
 */
package com.vn.solnotro.vtools.Database.Models;

import android.content.Context;

import com.carto.core.MapPos;
import com.carto.core.Variant;
import com.carto.core.VariantArrayBuilder;
import com.carto.core.VariantObjectBuilder;
import com.carto.geometry.GeoJSONGeometryReader;
import com.carto.geometry.GeoJSONGeometryWriter;
import com.carto.geometry.Geometry;
import com.carto.geometry.PointGeometry;
import com.carto.projections.EPSG3857;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Items.HashItem;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.Proj.ProjTransformer;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.locationtech.proj4j.ProjCoordinate;

@Entity
public class GeoWaypoint extends GeoSurvey
{
    /**
     * Zero until first stored; GeoWaypointCursor.put writes the assigned id back here.
     */
    @Id
    long gid;
    String waypoint_name;
    String waypoint_data;
    /**
     * JSONArray text set by setWaypointAttributeArray and parsed into HashItem key/value pairs by
     * GeoUtility.
     */
    String waypoint_attribute;
    Date created_time;
    boolean visible = true;

    public long getGid() {
        return gid;
    }

    public String getCreatedTimeFormat() {
        if (created_time == null)
            return "...";
        return new GeoUtility().getDateTimeFormat().format(created_time);
    }

    public String getWaypoint_name() {
        // Returns an empty string for a missing name, so the Variant builders below always receive
        // a non-null name.
        return waypoint_name == null ? "" : waypoint_name;
    }

    public Date getCreated_time() {
        return created_time;
    }

    /**
     * A null or whitespace-only name falls back to "#" plus the id, e.g. gid 5 gives "#5".
     */
    public String getWaypointNameFormat()
    {
        if (waypoint_name == null)
            return "#" + getGid();
        else if (waypoint_name.trim().length() == 0)
            return "#" + getGid();
        return waypoint_name;
    }

    public String getWaypoint_data() {
        return waypoint_data;
    }

    public String getWaypoint_attribute() {
        return waypoint_attribute;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setCreated_time(Date created_time) {
        this.created_time = created_time;
    }

    public void setWaypoint_name(String waypoint_name) {
        this.waypoint_name = waypoint_name;
    }

    /**
     * Stores the text unchecked; the readers expect GeoJSON for a point and return reduced or null
     * results otherwise.
     */
    public void setWaypoint_data(String waypoint_data) {
        this.waypoint_data = waypoint_data;
    }

    /**
     * create Point Geometry
     */
    public void setWaypoint_data(LatLng latLng)
    {
        // Writes the point with its Z value so that altitude survives and can be read back by
        // toLatLngData and toAttributeData.
        GeoJSONGeometryWriter geometryWriter = new GeoJSONGeometryWriter();
        geometryWriter.setZ(true); // point with Z-value
        this.waypoint_data = geometryWriter.writeGeometry(new PointGeometry(latLng.toMapPos()));
    }

    public void setWaypointAttributeArray(JSONArray array) {
        this.waypoint_attribute = array.toString();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Convert Attribute data to list object
     */
    public Variant toAttributeData(Context context, GeoUtility geoUtility)
    {
        VariantObjectBuilder object = new VariantObjectBuilder();
        object.setLong(context.getString(R.string.gs_gid_attribute), getGid());
        object.setString(context.getString(R.string.gs_created_date_attribute), getCreatedTimeFormat());
        object.setString(context.getString(R.string.gs_waypoint_name_attribute), getWaypoint_name());

        // Custom attributes are optional; a JSONException is only printed, so pairs added before
        // the failure stay and the geometry fields are still added.
        if (waypoint_attribute != null)
        {
            try
            {
                JSONArray jsonArray = new JSONArray(waypoint_attribute);
                List<HashItem> array = geoUtility.parseHashItemArray(jsonArray);
                for (HashItem item : array)
                {
                    // Each key is title-cased, passed through normalizeAlphanumeric and prefixed
                    // with "__", which keeps these keys apart from the fixed resource-named ones.
                    String attribute_name = "__" + geoUtility.normalizeAlphanumeric(geoUtility.toTitleCase(item.getKey()));
                    String attribute_value = item.getValue();

                    object.setString(attribute_name, attribute_value);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        GeoJSONGeometryReader geoJSONGeometryReader = new GeoJSONGeometryReader();
        Geometry geometry = geoJSONGeometryReader.readGeometry(getWaypoint_data());
        if (geometry instanceof PointGeometry)
        {
            MapPos mapPos = ((PointGeometry)geometry).getPos();
            // Latitude and longitude are rounded to 7 decimal places and altitude to 1.
            object.setDouble(context.getString(R.string.geometry_latitude_attribute), geoUtility.getNumberUtil().rounding(mapPos.getY(), 7));
            object.setDouble(context.getString(R.string.geometry_longitude_attribute), geoUtility.getNumberUtil().rounding(mapPos.getX(), 7));
            object.setDouble(context.getString(R.string.geometry_altitude_attribute), geoUtility.getNumberUtil().rounding(mapPos.getZ(), 1));
            // A null current projection leaves out every reprojection field; the projection name
            // is added only when there is one.
            ProjItem item = geoUtility.getCurrentProjection();
            if (item != null)
            {
                object.setString(context.getString(R.string.geometry_reprojection_attribute), item.getName());
                ProjTransformer transformer = new ProjTransformer(item);
                // The transform takes latitude first, then longitude, and a null result leaves out
                // the X and Y fields.
                ProjCoordinate projCoordinate = transformer.transformWgs84ToEpsg(mapPos.getY(), mapPos.getX());
                if (projCoordinate != null)
                {
                    // Degree-based projections keep 7 decimal places, while other units are
                    // rounded to 2.
                    if (transformer.isUnitDegree())
                    {
                        object.setDouble(context.getString(R.string.geometry_x_coordinate_attribute), geoUtility.getNumberUtil().rounding(projCoordinate.x, 7));
                        object.setDouble(context.getString(R.string.geometry_y_coordinate_attribute), geoUtility.getNumberUtil().rounding(projCoordinate.y, 7));
                    }
                    else
                    {
                        object.setDouble(context.getString(R.string.geometry_x_coordinate_attribute), geoUtility.getNumberUtil().rounding(projCoordinate.x, 2));
                        object.setDouble(context.getString(R.string.geometry_y_coordinate_attribute), geoUtility.getNumberUtil().rounding(projCoordinate.y, 2));
                    }
                }
            }
        }

        return object.buildVariant();
    }

    /**
     * Convert Geometry, type EPSG 3857, new EPSG3857()
     */
    public Geometry toGeometryData()
    {
        GeoJSONGeometryReader geoJSONGeometryReader = new GeoJSONGeometryReader();
        // Converts to EPSG3857 for map display, while toLatLngData keeps longitude and latitude.
        geoJSONGeometryReader.setTargetProjection(new EPSG3857());
        return geoJSONGeometryReader.readGeometry(getWaypoint_data());
    }

    /**
     * Get mapPos
     * @return null if failed
     */
    public LatLng toLatLngData()
    {
        GeoJSONGeometryReader geoJSONGeometryReader = new GeoJSONGeometryReader();
        Geometry geometry = geoJSONGeometryReader.readGeometry(getWaypoint_data());
        if (geometry instanceof PointGeometry)
        {
            MapPos mapPos = ((PointGeometry) geometry).getPos();
            // Returns latitude, longitude and altitude in that order; non-point data yields null
            // rather than an empty value.
            return new LatLng(mapPos.getY(), mapPos.getX(), mapPos.getZ());
        }

        return null;
    }

    /**
     * Convert Properties data to list object
     */
    public Variant toPropertiesData(Context context)
    {
        // attribute items list
        VariantArrayBuilder attribute_array = new VariantArrayBuilder();
        {
            VariantObjectBuilder item = new VariantObjectBuilder();
            item.setLong(context.getString(R.string.gs_gid) + " (" + GeoWaypoint_.gid.name + ")", getGid());
            attribute_array.addVariant(item.buildVariant());
        }

        {
            VariantObjectBuilder item = new VariantObjectBuilder();
            item.setString(context.getString(R.string.gs_created_date) + " (" + GeoWaypoint_.created_time.name + ")", getCreatedTimeFormat());
            attribute_array.addVariant(item.buildVariant());
        }

        {
            VariantObjectBuilder item = new VariantObjectBuilder();
            item.setString(context.getString(R.string.gs_waypoint_name) + " (" + GeoWaypoint_.waypoint_name.name + ")", getWaypoint_name());
            attribute_array.addVariant(item.buildVariant());
        }

        // Custom attributes are appended after the three fixed rows, each under its raw key with
        // no renaming, unlike toAttributeData.
        if (waypoint_attribute != null)
        {
            try
            {
                JSONArray jsonArray = new JSONArray(waypoint_attribute);
                // A new GeoUtility is created because this method, unlike toAttributeData,
                // receives none.
                GeoUtility geoUtility = new GeoUtility();
                List<HashItem> array = geoUtility.parseHashItemArray(jsonArray);
                for (HashItem item : array)
                {
                    VariantObjectBuilder subItem = new VariantObjectBuilder();
                    subItem.setString(item.getKey(), item.getValue());
                    attribute_array.addVariant(subItem.buildVariant());
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // menu object + attribute items to collect
        VariantObjectBuilder menu_object = new VariantObjectBuilder();
        menu_object.setLong("KEY_PROPERTIES_OBJECT_GID", getGid());
        // Object type 2 marks the entry as a waypoint for whatever reads these menu keys.
        menu_object.setLong("KEY_PROPERTIES_OBJECT_TYPE", 2L);
        menu_object.setString("KEY_PROPERTIES_POPUP_TITLE", getWaypointNameFormat());
        menu_object.setString("KEY_PROPERTIES_POPUP_DESC", getCreatedTimeFormat());
        menu_object.setString("KEY_PROPERTIES_ATTRIBUTE_DESC", context.getString(R.string.manager_waypoints));
        menu_object.setVariant("KEY_PROPERTIES_ATTRIBUTE_ARRAY", attribute_array.buildVariant());
        return menu_object.buildVariant();
    }
}
