/*
 * Stores one recorded track as GeoJSON line text with Z values in track_data, together with start
 * and end times, a name and a visibility flag, and is persisted by ObjectBox through
 * GeoTracklogCursor and the GeoTracklog_ metadata. setTrack_data is the only method here that
 * builds track_data from points. toGeometryData, toListLatLngs, toLengthData and toAttributeData
 * each parse that text again on every call; no parsed geometry is kept. toAttributeData and
 * toPropertiesData turn the stored fields into Carto Variant objects whose keys come from string
 * resources, and toPropertiesData tags its result with object type 1.
 */
package com.vn.solnotro.vtools.Database.Models;

import android.content.Context;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.Variant;
import com.carto.core.VariantArrayBuilder;
import com.carto.core.VariantObjectBuilder;
import com.carto.geometry.GeoJSONGeometryReader;
import com.carto.geometry.GeoJSONGeometryWriter;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.projections.EPSG3857;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Geodesy.ComputerPolyline;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Entity
public class GeoTracklog extends GeoSurvey
{
    /**
     * Zero until the entity is first stored; GeoTracklogCursor.put writes the id it gets back into
     * this field.
     */
    @Id
    long gid;
    Date start_time;
    Date end_time;
    String track_name;
    /**
     * GeoJSON geometry text; the readers below expect a LineGeometry and fall back to reduced
     * output or an empty result when it is not one.
     */
    String track_data;
    /**
     * The initializer makes this true for objects built by the no-argument constructor as well.
     */
    boolean visible = true;

    public GeoTracklog() {
        super();
    }

    /**
     * Stores track_data exactly as given, so the caller must pass GeoJSON text; gid stays 0 until
     * the cursor assigns one.
     */
    public GeoTracklog(Date start_time, Date end_time, String track_name, String track_data)
    {
        this.start_time = start_time;
        this.end_time = end_time;
        this.track_name = track_name;
        this.track_data = track_data;
        this.visible = true;
    }

    public long getGid() {
        return gid;
    }

    /**
     * Returns the placeholder "..." when no start time is set; otherwise it formats with the
     * date-time format of a new GeoUtility.
     */
    public String getStartTimeFormat() {
        if (start_time == null)
            return "...";
        return new GeoUtility().getDateTimeFormat().format(start_time);
    }

    public String getEndTimeFormat() {
        if (end_time == null)
            return "...";
        return new GeoUtility().getDateTimeFormat().format(end_time);
    }

    public Date getStart_time() {
        return start_time;
    }

    public String getTrack_name() {
        return track_name;
    }

    /**
     * A null, empty or whitespace-only name falls back to "#" plus the id, e.g. gid 12 gives "#12"
     * and an unsaved track gives "#0".
     */
    public String getTrackNameFormat()
    {
        if (track_name == null || track_name.trim().length() == 0)
            return "#" + getGid();
        return track_name;
    }

    public String getTrack_data() {
        return track_data;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setStart_time(Date start_time) {
        this.start_time = start_time;
    }

    public void setEnd_time(Date end_time) {
        this.end_time = end_time;
    }

    public void setTrack_name(String track_name) {
        this.track_name = track_name;
    }

    /**
     * Replaces track_data, keeping the list order as the vertex order of the line.
     */
    public void setTrack_data(List<LatLng> latLngs)
    {
        MapPosVector positions = new MapPosVector();
        for (LatLng latLng : latLngs)
            positions.add(latLng.toMapPos());

        GeoJSONGeometryWriter geometryWriter = new GeoJSONGeometryWriter();
        // Keeping Z lets toAttributeData average altitude and lets toListLatLngs restore it as the
        // third LatLng value.
        geometryWriter.setZ(true); // line string with Z-value
        this.track_data = geometryWriter.writeGeometry(new LineGeometry(positions));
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
        // Attribute keys are resource strings, so changing those strings changes the keys that
        // consumers of this Variant see.
        object.setLong(context.getString(R.string.gs_gid_attribute), getGid());
        object.setString(context.getString(R.string.gs_start_time_attribute), getStartTimeFormat());
        object.setString(context.getString(R.string.gs_end_time_attribute), getEndTimeFormat());
        object.setString(context.getString(R.string.gs_tracklog_name_attribute), getTrack_name());

        GeoJSONGeometryReader geoJSONGeometryReader = new GeoJSONGeometryReader();
        // No target projection is set, so X and Y come back as the stored longitude and latitude,
        // as the LatLng built below expects.
        Geometry geometry = geoJSONGeometryReader.readGeometry(getTrack_data());
        // When the text does not parse to a line, the result holds only the id, times and name.
        if (geometry instanceof LineGeometry)
        {
            double avgAltitude = 0;
            ArrayList<LatLng> latLngs = new ArrayList<>();
            MapPosVector mapPoses = ((LineGeometry) geometry).getPoses();
            for (int i = 0; i < mapPoses.size(); i++)
            {
                MapPos mapPos = mapPoses.get(i);
                // Altitudes are summed here and divided by the vertex count below, e.g. Z values
                // 10, 12 and 14 sum to 36 and average 12.0.
                avgAltitude += mapPos.getZ();
                latLngs.add(new LatLng(mapPos.getY(), mapPos.getX()));
            }

            long vertex_count = mapPoses.size();
            // Calls the private helper directly, so the length is -1 when ComputerPolyline throws,
            // and that -1 is still stored after rounding.
            double line_length = toLengthData(latLngs);
            double avg_altitude = avgAltitude / vertex_count;

            // Length and average altitude are rounded to one decimal place by NumberUtil.
            object.setDouble(context.getString(R.string.geometry_length_attribute), geoUtility.getNumberUtil().rounding(line_length, 1));
            object.setDouble(context.getString(R.string.geometry_avg_altitude_attribute), geoUtility.getNumberUtil().rounding(avg_altitude, 1));
            object.setLong(context.getString(R.string.geometry_vertex_count_attribute), vertex_count);
        }

        return object.buildVariant();
    }

    /**
     * Convert Geometry, type EPSG 3857, new EPSG3857()
     */
    public Geometry toGeometryData()
    {
        GeoJSONGeometryReader geoJSONGeometryReader = new GeoJSONGeometryReader();
        // Projecting to EPSG3857 yields map-ready coordinates, unlike the other readers in this
        // class, which keep longitude and latitude.
        geoJSONGeometryReader.setTargetProjection(new EPSG3857());
        return geoJSONGeometryReader.readGeometry(getTrack_data());
    }

    /**
     * Get length of the object
     * @return -1 if failed
     */
    public double toLengthData()
    {
        ArrayList<LatLng> latLngs = toListLatLngs();
        if (latLngs != null)
        {
            // A track with fewer than two points yields -1, matching the documented failure value.
            if (latLngs.size() > 1) // polyline
                return toLengthData(latLngs);
        }

        return -1;
    }

    /**
     * Get latlng list
     * @return Empty array list if failed
     */
    public ArrayList<LatLng> toListLatLngs()
    {
        GeoJSONGeometryReader geoJSONGeometryReader = new GeoJSONGeometryReader();
        Geometry geometry = geoJSONGeometryReader.readGeometry(getTrack_data());
        if (geometry instanceof LineGeometry)
        {
            MapPosVector mapPoses = ((LineGeometry) geometry).getPoses();
            // A line with a single vertex, or a parse that is not a line, gives an empty list
            // rather than null.
            if (mapPoses.size() > 1)
            {
                ArrayList<LatLng> latLngs = new ArrayList<>();
                for (int i = 0; i < mapPoses.size(); i++)
                {
                    MapPos mapPos = mapPoses.get(i);
                    // Unlike toAttributeData, the altitude is carried into each LatLng as its
                    // third argument.
                    latLngs.add(new LatLng(mapPos.getY(), mapPos.getX(), mapPos.getZ()));
                }

                if (latLngs.size() > 1) // polyline
                    return latLngs;

                return new ArrayList<>();
            }
        }

        return new ArrayList<>();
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
            // Each row is its own one-key object, labelled as a localized caption followed by the
            // ObjectBox property name in brackets, e.g. caption plus " (gid)"; array order fixes
            // display order.
            item.setLong(context.getString(R.string.gs_gid) + " (" + GeoTracklog_.gid.name + ")", getGid());
            attribute_array.addVariant(item.buildVariant());
        }

        {
            VariantObjectBuilder item = new VariantObjectBuilder();
            item.setString(context.getString(R.string.gs_start_time) + " (" + GeoTracklog_.start_time.name + ")", getStartTimeFormat());
            attribute_array.addVariant(item.buildVariant());
        }

        {
            VariantObjectBuilder item = new VariantObjectBuilder();
            item.setString(context.getString(R.string.gs_end_time) + " (" + GeoTracklog_.end_time.name + ")", getEndTimeFormat());
            attribute_array.addVariant(item.buildVariant());
        }

        {
            VariantObjectBuilder item = new VariantObjectBuilder();
            item.setString(context.getString(R.string.gs_tracklog_name) + " (" + GeoTracklog_.track_name.name + ")", getTrack_name());
            attribute_array.addVariant(item.buildVariant());
        }

        // menu object + attribute items to collect
        VariantObjectBuilder menu_object = new VariantObjectBuilder();
        menu_object.setLong("KEY_PROPERTIES_OBJECT_GID", getGid());
        // Object type 1 marks the entry as a tracklog for whatever reads these menu keys.
        menu_object.setLong("KEY_PROPERTIES_OBJECT_TYPE", 1L);
        menu_object.setString("KEY_PROPERTIES_POPUP_TITLE", getTrackNameFormat());
        // The popup description shows the end time, or "..." when it is unset.
        menu_object.setString("KEY_PROPERTIES_POPUP_DESC", getEndTimeFormat());
        menu_object.setString("KEY_PROPERTIES_ATTRIBUTE_DESC", context.getString(R.string.manager_tracklogs));
        menu_object.setVariant("KEY_PROPERTIES_ATTRIBUTE_ARRAY", attribute_array.buildVariant());
        return menu_object.buildVariant();
    }

    /**
     * Any exception from ComputerPolyline becomes -1, so callers must treat a negative length as
     * failure.
     */
    private double toLengthData(ArrayList<LatLng> latLngs)
    {
        try {
            ComputerPolyline polyline = new ComputerPolyline(latLngs);
            return polyline.getLength();
        } catch (Exception e) {
            return -1;
        }
    }
}
