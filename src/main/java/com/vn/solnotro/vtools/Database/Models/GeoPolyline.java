/*
 * Holds one surveyed polyline as an ObjectBox entity and turns its stored text into what the map,
 * popups and forms need. The vertices live in polyline_data as GeoJSON, form answers in
 * polyline_form (read through GeoForm), and photo paths in field_photo as a JSON array of strings.
 * Each reading method parses these strings again on every call, so nothing is cached and a value
 * set through a setter shows up on the next call. toAttributeData packs fields, form values and
 * line metrics into one carto Variant. toPropertiesData builds a labelled attribute list plus the
 * popup keys defined in GeoSurvey.
 */
package com.vn.solnotro.vtools.Database.Models;

import android.content.Context;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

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
import com.vn.solnotro.vtools.Utility.Custom.FormFieldView;
import com.vn.solnotro.vtools.Utility.Fields.FieldItemType;
import com.vn.solnotro.vtools.Utility.Geodesy.ComputerPolyline;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

@Entity
public class GeoPolyline extends GeoSurvey
{
    /**
     * ObjectBox treats an id of 0 as a new object and assigns the next id on put, and
     * GeoPolylineCursor.put writes that id back into this field.
     */
    @Id
    long gid;
    /**
     * Both dates are stored as epoch milliseconds. A null date is left out on put and shown as
     * "..." by the format getters.
     */
    Date created_date;
    Date updated_date;
    /**
     * JSON array text of photo file paths, such as ["/photos/1.jpg"]. Null is read as "[]".
     */
    String field_photo;

    String polyline_name;
    /**
     * GeoJSON geometry text. The List setter writes it with Z values, while the String setter
     * stores whatever it is given.
     */
    String polyline_data;
    /**
     * Form text that GeoForm parses into FieldItemType values and FormFieldViews.
     */
    String polyline_form;

    /**
     * New objects start visible, and the cursor stores this as 1 or 0.
     */
    boolean visible = true;

    private String getField_photo() {
        // Returning "[]" for null lets every JSONArray parse give an empty array instead of
        // throwing.
        if(this.field_photo == null) {
            return "[]";
        }
        return this.field_photo;
    }

    private void setField_photo(String field_photo) {
        this.field_photo = field_photo;
    }

    /**
     * Joins the stored paths with a separator after each one, so ["a.jpg","b.jpg"] gives "a.jpg" +
     * separator + "b.jpg" + separator. Unlike the photo list methods, it does not check that the
     * files exist.
     */
    private String toAttributePhotos() {

        StringBuilder sb = new StringBuilder();

        try {
            JSONArray array = new JSONArray(getField_photo());

            for(int i=0; i < array.length(); i++) {
                sb.append(array.getString(i));
                sb.append(System.lineSeparator());
            }

        } catch (JSONException e) {
            // On bad JSON the text gathered up to that point is returned, which is empty if the
            // array itself failed to parse.
            e.printStackTrace();
        }

        return sb.toString();
    }

    public String getCreatedDateFormat() {
        if(created_date == null) {
            return "...";
        }

        // A new GeoUtility is made on each call just to get its date-time format.
        return (new GeoUtility()).getDateTimeFormat().format(created_date);
    }

    public Date getCreated_date() {
        return created_date;
    }

    public long getGid() {
        return gid;
    }

    /**
     * A missing, blank or whitespace-only name falls back to "#" plus the id, e.g. gid 12 gives "#12".
     */
    public String getPolylineNameFormat() {
        if(polyline_name == null || polyline_name.trim().length() == 0) {
            return "#" + getGid();
        }

        return polyline_name;
    }

    public String getPolyline_data() {
        return polyline_data;
    }

    public String getPolyline_form() {
        return polyline_form;
    }

    public String getPolyline_name() {
        return polyline_name;
    }

    public String getUpdatedDateFormat() {
        if(updated_date == null) {
            return "...";
        }

        return (new GeoUtility()).getDateTimeFormat().format(updated_date);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setCreated_date(Date created_date) {
        this.created_date = created_date;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public void setPolyline_data(String polyline_data) {
        this.polyline_data = polyline_data;
    }

    public void setPolyline_form(String polyline_form) {
        this.polyline_form = polyline_form;
    }

    public void setPolyline_name(String polyline_name) {
        this.polyline_name = polyline_name;
    }

    public void setUpdated_date(Date date) {
        updated_date = date;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Builds the flat attribute object for the map: fixed fields under resource-string keys, then
     * one entry per form field, then length, average altitude and vertex count when the data is a
     * line.
     */
    public Variant toAttributeData(Context context, GeoUtility geoUtility) {
        VariantObjectBuilder variantObjectBuilder = new VariantObjectBuilder();
        variantObjectBuilder.setLong(context.getString(R.string.gs_gid_attribute), getGid());
        variantObjectBuilder.setString(context.getString(R.string.gs_created_date_attribute), getCreatedDateFormat());
        variantObjectBuilder.setString(context.getString(R.string.gs_updated_date_attribute), getUpdatedDateFormat());
        // This uses the raw name, which may be null, not the "#" + id fallback.
        variantObjectBuilder.setString(context.getString(R.string.gs_polyline_name_attribute), getPolyline_name());
        variantObjectBuilder.setString(context.getString(R.string.gs_field_photo_attribute), toAttributePhotos());

        GeoForm geoForm = new GeoForm();
        List<FieldItemType> fields = geoForm.getFieldList(getPolyline_form());

        for(FieldItemType field: fields) {
            // Form values are keyed by their field name prefixed with two underscores, so a field
            // named "depth" goes under "__depth".
            variantObjectBuilder.setString("__" +  field.getName(), field.getValue());
        }

        GeoJSONGeometryReader geoJSONGeometryReader = new GeoJSONGeometryReader();
        // No target projection is set, so the coordinates are read as stored. GeoJSON puts
        // longitude in x and latitude in y, which is why LatLng is built as (y, x).
        Geometry geometry = geoJSONGeometryReader.readGeometry(getPolyline_data());

        // A geometry that is not a line, or a null result, adds no metrics.
        if (geometry instanceof LineGeometry) {
            double zSum = 0;
            ArrayList<LatLng> latLngs = new ArrayList<>();

            MapPosVector mapPosVector = ((LineGeometry) geometry).getPoses();

            for (int i = 0; i < mapPosVector.size(); i++) {
                MapPos mapPos = mapPosVector.get(i);

                // The altitudes are summed so the average can be computed below. For example, Z
                // values 10, 20 and 30 give 60 / 3 = 20.0.
                zSum += mapPos.getZ();

                latLngs.add(new LatLng(mapPos.getY(), mapPos.getX()));
            }

            long size = mapPosVector.size();
            // The length comes from the private overload, which returns -1 if ComputerPolyline
            // throws.
            double length = toLengthData(latLngs);

            variantObjectBuilder.setDouble(context.getString(R.string.geometry_length_attribute), geoUtility.getNumberUtil().rounding(length, 1));

            variantObjectBuilder.setDouble(context.getString(R.string.geometry_avg_altitude_attribute), geoUtility.getNumberUtil().rounding(zSum / size, 1));
            variantObjectBuilder.setLong(context.getString(R.string.geometry_vertex_count_attribute), size);
        }

        return variantObjectBuilder.buildVariant();
    }

    public List<FormFieldView> toFormFieldViewList(AppCompatActivity appCompatActivity) {

        GeoForm geoForm = new GeoForm();
        return geoForm.getFormFieldViewList(appCompatActivity, getPolyline_form());
    }

    /**
     * Unlike the other readers, this one reprojects to EPSG3857 (Web Mercator) so the geometry can
     * go straight onto the map.
     */
    public Geometry toGeometryData() {
        GeoJSONGeometryReader geoJSONGeometryReader = new GeoJSONGeometryReader();
        geoJSONGeometryReader.setTargetProjection(new EPSG3857());
        return geoJSONGeometryReader.readGeometry(getPolyline_data());
    }

    /**
     * Returns -1 when there are fewer than two vertices, so a single point gives -1. The same
     * sentinel comes back from the private overload on any error.
     */
    public double toLengthData() {
        ArrayList<LatLng> latLngs = toListLatLngs();

        if(latLngs == null || latLngs.size() <=1) {
            return -1;
        }

        return toLengthData(latLngs);
    }

    /**
     * Returns an empty list, never null, unless the data is a line with at least two vertices.
     * Unlike toAttributeData, it keeps each Z value.
     */
    public ArrayList<LatLng> toListLatLngs() {
        GeoJSONGeometryReader geoJSONGeometryReader = new GeoJSONGeometryReader();
        Geometry geometry = geoJSONGeometryReader.readGeometry(getPolyline_data());


        if (geometry instanceof LineGeometry) {

            MapPosVector mapPosVector = ((LineGeometry) geometry).getPoses();
            if(mapPosVector.size() > 1) {

                ArrayList<LatLng> latLngs = new ArrayList<>();

                for (int i = 0; i < mapPosVector.size(); i++) {
                    MapPos mapPos = mapPosVector.get(i);

                    latLngs.add(new LatLng(mapPos.getY(), mapPos.getX(), mapPos.getZ()));
                }

                if(latLngs.size() > 1) {
                    return latLngs;
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Only paths whose files still exist are returned, as absolute paths. If the stored text is
     * not a JSON array, the error is printed and an empty list is returned.
     */
    public ArrayList<String> toPhotoList() {

        ArrayList<String> results = new ArrayList<>();

        try {
            JSONArray array = new JSONArray(getField_photo());

            for(int i=0; i < array.length(); i++) {
                File file = new File(array.getString(i));

                if(file.exists()) {
                    results.add(file.getAbsolutePath());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Applies the same existence filter as toPhotoList but returns file Uris.
     */
    public ArrayList<Uri> toPhotosData() {

        ArrayList<Uri> results = new ArrayList<>();

        try {
            JSONArray array = new JSONArray(getField_photo());

            for(int i=0; i < array.length(); i++) {
                File file = new File(array.getString(i));

                if(file.exists()) {
                    results.add(Uri.fromFile(file));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Builds an array of one-key objects, each labelled "<localised label> (<property name>)", in
     * a fixed order: id, created date, updated date, name, then the form fields. This array is
     * wrapped together with the popup keys.
     */
    public Variant toPropertiesData(Context context) {

        VariantArrayBuilder variantArrayBuilder = new VariantArrayBuilder();

        VariantObjectBuilder gidBuilder = new VariantObjectBuilder();
        // The label pairs the resource text with the ObjectBox property name, giving "<gs_gid
        // text> (gid)".
        gidBuilder.setLong(context.getString(R.string.gs_gid) + " (" + GeoPolyline_.gid.name + ")", getGid());
        variantArrayBuilder.addVariant(gidBuilder.buildVariant());

        VariantObjectBuilder createdDateBuilder = new VariantObjectBuilder();
        createdDateBuilder.setString(context.getString(R.string.gs_created_date) + " (" + GeoPolyline_.created_date.name + ")", getCreatedDateFormat());
        variantArrayBuilder.addVariant(createdDateBuilder.buildVariant());

        VariantObjectBuilder updatedDateBuilder = new VariantObjectBuilder();
        updatedDateBuilder.setString(context.getString(R.string.gs_updated_date) + " (" + GeoPolyline_.updated_date.name + ")", getUpdatedDateFormat());
        variantArrayBuilder.addVariant(updatedDateBuilder.buildVariant());

        VariantObjectBuilder nameBuilder = new VariantObjectBuilder();
        nameBuilder.setString(context.getString(R.string.gs_polyline_name) + " (" + GeoPolyline_.polyline_name.name + ")", getPolyline_name());
        variantArrayBuilder.addVariant(nameBuilder.buildVariant());

        GeoForm geoForm = new GeoForm();
        List<FieldItemType> fields = geoForm.getFieldList(getPolyline_form());

        for(FieldItemType field: fields) {
            VariantObjectBuilder fieldBuilder = new VariantObjectBuilder();
            // Form fields follow in the order getFieldList returns them, each labelled as alias
            // (name).
            fieldBuilder.setString(field.getAlias() + " (" + field.getName() + ")", field.getValue());
            variantArrayBuilder.addVariant(fieldBuilder.buildVariant());
        }

        VariantObjectBuilder propertiesBuilder = new VariantObjectBuilder();
        propertiesBuilder.setLong(KEY_PROPERTIES_OBJECT_GID, getGid());
        propertiesBuilder.setLong(KEY_PROPERTIES_OBJECT_TYPE, OBJECT_TYPE_POLYLINE);
        // The title uses the "#" + id fallback, so a line with no name shows "#12" for id 12.
        propertiesBuilder.setString(KEY_PROPERTIES_POPUP_TITLE, getPolylineNameFormat());
        propertiesBuilder.setString(KEY_PROPERTIES_POPUP_DESC, getUpdatedDateFormat());
        propertiesBuilder.setString(KEY_PROPERTIES_ATTRIBUTE_DESC, context.getString(R.string.manager_polylines));
        propertiesBuilder.setVariant(KEY_PROPERTIES_ATTRIBUTE_ARRAY, variantArrayBuilder.buildVariant());

        return propertiesBuilder.buildVariant();
    }

    public void setField_photo(ArrayList<Uri> uriList) {

        JSONArray array = new JSONArray();
        for (Uri uri: uriList) {
            array.put(uri.getPath());
        }

        setField_photo(array.toString());

    }

    public void setPolyline_data(List<LatLng> latLngs) {
        MapPosVector vectors = new MapPosVector();

        for (LatLng latLng: latLngs) {
            vectors.add(latLng.toMapPos());
        }

        GeoJSONGeometryWriter geoJSONGeometryWriter = new GeoJSONGeometryWriter();
        // Z output is turned on so altitude survives the round trip and toListLatLngs can read it
        // back.
        geoJSONGeometryWriter.setZ(true);

        polyline_data = geoJSONGeometryWriter.writeGeometry(new LineGeometry(vectors));
    }

    /**
     * Any exception from ComputerPolyline becomes -1, the same value the public toLengthData uses
     * when there are too few points.
     */
    private double toLengthData(ArrayList<LatLng> latLngs) {

        try {
            ComputerPolyline computerPolyline = new ComputerPolyline(latLngs);
            return computerPolyline.getLength();

        } catch (Exception err) {
            return -1;
        }
    }
}
