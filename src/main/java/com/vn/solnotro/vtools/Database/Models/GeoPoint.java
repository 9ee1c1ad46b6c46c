/*
 * Stores one surveyed point as a database entity and converts it for the map and the UI. The
 * location is kept as GeoJSON text in point_data, photos as a JSON array of file paths in
 * field_photo, and form answers as a string that GeoForm parses into field items.
 * setPoint_data(LatLng) and setField_photo(ArrayList<Uri>) write these strings, and the to...
 * methods parse them back into map geometry, LatLng, photo lists, an attribute variant and a
 * properties popup variant. Dates and names fall back to placeholder text when they are absent.
 */
package com.vn.solnotro.vtools.Database.Models;

import android.content.Context;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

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
import com.vn.solnotro.vtools.Utility.Custom.FormFieldView;
import com.vn.solnotro.vtools.Utility.Fields.FieldItemType;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.Proj.ProjTransformer;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Fields stay package-private because GeoPointCursor in this package reads them directly and
 * writes the assigned id back into gid.
 */
@Entity
public class GeoPoint extends GeoSurvey {
    /**
     * Starts as 0; GeoPointCursor.put stores the id the store returns here.
     */
    @Id
    long gid;

    //Point data
    Date created_date;
    Date updated_date;

    String field_photo; //serialize photo set
    String point_name;
    /**
     * GeoJSON text written by setPoint_data(LatLng) with Z enabled; every reader in this class
     * parses it with GeoJSONGeometryReader.
     */
    String point_data; //point geometry data
    String point_form;
    /**
     * New points are visible by default; the cursor stores the flag as 1 or 0.
     */
    boolean visible = true;

    /**
     * Null becomes "[]", so the JSON parsing methods below see an empty array rather than failing
     * on null.
     */
    private String getField_photo() {
        return field_photo == null ? "[]" : field_photo;
    }

    /**
     * Private; outside callers go through setField_photo(ArrayList<Uri>), which builds this JSON
     * string.
     */
    private void setField_photo(String field_photo) {
        this.field_photo = field_photo;
    }

    /**
     * Returns "..." when no date is set; otherwise it formats with the pattern from a new
     * GeoUtility on each call.
     */
    public String getCreatedDateFormat(){
        if(created_date == null) return "...";
        return new GeoUtility().getDateTimeFormat().format(created_date);
    }

    public Date getCreated_date() {
        return created_date;
    }

    public long getGid() {
        return gid;
    }

    public String getPointNameFormat(){
        // A missing or blank name falls back to the gid, e.g. gid 42 shows as "#42".
        return point_name == null || point_name.trim().length() == 0? "#" + getGid() : point_name;
    }

    public String getPoint_data() {
        return point_data;
    }

    public String getPoint_form() {
        return point_form;
    }

    public String getPoint_name() {
        return point_name;
    }

    public String getUpdatedDateFormat(){
        if(updated_date == null) return "...";
        return new GeoUtility().getDateTimeFormat().format(updated_date);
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

    public void setPoint_data(String point_data) {
        this.point_data = point_data;
    }

    public void setPoint_form(String point_form) {
        this.point_form = point_form;
    }

    public void setPoint_name(String point_name) {
        this.point_name = point_name;
    }

    public void setUpdated_date(Date updated_date) {
        this.updated_date = updated_date;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Builds a flat attribute map for the map layer: the id, formatted dates, raw name and
     * newline-joined photo paths, then each form field, then coordinates. The geometry is read
     * without a target projection, so X is treated as longitude and Y as latitude, as in
     * toLatLngData. A non-point geometry adds no coordinate keys.
     */
    public Variant toAttributeData(Context context, GeoUtility geoUtil) {
        VariantObjectBuilder builder = new VariantObjectBuilder();
        builder.setLong(context.getString(R.string.gs_gid_attribute), getGid());
        builder.setString(context.getString(R.string.gs_created_date_attribute), getCreatedDateFormat());
        builder.setString(context.getString(R.string.gs_updated_date_attribute), getUpdatedDateFormat());
        // Uses the raw name, which can be null, not the "#gid" fallback of getPointNameFormat.
        builder.setString(context.getString(R.string.gs_point_name_attribute), getPoint_name());
        builder.setString(context.getString(R.string.gs_field_photo_attribute), toAttributePhotos());

        GeoForm pointForm = new GeoForm();
        List<FieldItemType> formFieldList = pointForm.getFieldList(getPoint_form());
        for(FieldItemType fieldItem: formFieldList){
            // Each form field is keyed by its name with a "__" prefix; for example, a field
            // "depth" becomes "__depth".
            builder.setString("__" + fieldItem.getName(), fieldItem.getValue());
        }

        GeoJSONGeometryReader reader = new GeoJSONGeometryReader();
        Geometry geometry = reader.readGeometry(getPoint_data());
        if(geometry instanceof PointGeometry) {
            PointGeometry pointGeometry = (PointGeometry)geometry;
            MapPos location = pointGeometry.getPos();
            // Precision 7 is used for latitude and longitude, and 1 for altitude.
            builder.setDouble(context.getString(R.string.geometry_latitude_attribute), geoUtil.getNumberUtil().rounding(location.getY(), 7));
            builder.setDouble(context.getString(R.string.geometry_longitude_attribute), geoUtil.getNumberUtil().rounding(location.getX(), 7));
            builder.setDouble(context.getString(R.string.geometry_altitude_attribute), geoUtil.getNumberUtil().rounding(location.getZ(), 1));
            // Reprojected values are added only when a current projection is set. The projection
            // name is still added if the transform then returns null.
            ProjItem projItem = geoUtil.getCurrentProjection();
            if(projItem != null) {
                builder.setString(context.getString(R.string.geometry_reprojection_attribute), projItem.getName());
                ProjTransformer transformer = new ProjTransformer(projItem);
                // Latitude is passed before longitude.
                ProjCoordinate coordinate = transformer.transformWgs84ToEpsg(location.getY(), location.getX());
                if(coordinate != null){
                    // Degree-based projections keep precision 7, like the WGS84 values above;
                    // other units use precision 2.
                    if(transformer.isUnitDegree()){
                        builder.setDouble(context.getString(R.string.geometry_x_coordinate_attribute), geoUtil.getNumberUtil().rounding(coordinate.x, 7));
                        builder.setDouble(context.getString(R.string.geometry_y_coordinate_attribute), geoUtil.getNumberUtil().rounding(coordinate.y, 7));
                    }
                    else{
                        builder.setDouble(context.getString(R.string.geometry_x_coordinate_attribute), geoUtil.getNumberUtil().rounding(coordinate.x, 2));
                        builder.setDouble(context.getString(R.string.geometry_y_coordinate_attribute), geoUtil.getNumberUtil().rounding(coordinate.y, 2));
                    }
                }
            }
        }

        return builder.buildVariant();
    }

    /**
     * Adds the platform line separator after each path, so ["a.jpg","b.jpg"] gives
     * "a.jpg\nb.jpg\n" on Android and an empty array gives "". On a JSON error the stack trace is
     * printed and whatever was appended so far is returned.
     */
    public String toAttributePhotos() {
        StringBuilder photoBuilder = new StringBuilder();
        try {
            JSONArray photoArray = new JSONArray(getField_photo());
            for (int index = 0; index < photoArray.length(); index++) {
                photoBuilder.append(photoArray.getString(index));
                photoBuilder.append(System.lineSeparator());
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return photoBuilder.toString();
    }

    /**
     * Delegates to GeoForm, which builds the views from the stored form string.
     */
    public List<FormFieldView> toFormFieldViewList(AppCompatActivity activity) {
        GeoForm pointForm = new GeoForm();
        return pointForm.getFormFieldViewList(activity, getPoint_form());
    }

    /**
     * Sets EPSG3857 as the target, so the result is in projected map coordinates, unlike
     * toAttributeData and toLatLngData, which read the stored coordinates unchanged.
     */
    public Geometry toGeometryData(){
        GeoJSONGeometryReader reader = new GeoJSONGeometryReader();
        reader.setTargetProjection(new EPSG3857());
        return reader.readGeometry(getPoint_data());
    }

    /**
     * Returns null when point_data holds anything but a point; Y becomes latitude, X longitude and
     * Z altitude.
     */
    public LatLng toLatLngData(){
        GeoJSONGeometryReader reader = new GeoJSONGeometryReader();
        Geometry geometry = reader.readGeometry(getPoint_data());
        if(geometry instanceof PointGeometry) {
            PointGeometry pointGeometry = (PointGeometry)geometry;
            MapPos location = pointGeometry.getPos();
            return new LatLng(location.getY(), location.getX(), location.getZ());
        }
        return null;
    }

    /**
     * Paths whose file no longer exists are skipped, so the list can be shorter than the stored
     * array; each entry is an absolute path.
     */
    public ArrayList<String> toPhotoList() {
        ArrayList<String> photoList = new ArrayList<>();
        try {
            JSONArray photoArray = new JSONArray(getField_photo());
            for (int index = 0; index < photoArray.length(); index++) {
                File photoFile = new File(photoArray.getString(index));
                if (photoFile.exists())
                    photoList.add(photoFile.getAbsolutePath());
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return  photoList;
    }

    /**
     * Applies the same existence filter as toPhotoList but returns file Uris, the form that
     * setField_photo(ArrayList<Uri>) accepts.
     */
    public ArrayList<Uri> toPhotosData() {
        ArrayList<Uri> photoList = new ArrayList<>();
        try {
            JSONArray photoArray = new JSONArray(getField_photo());
            for (int index = 0; index < photoArray.length(); index++) {
                File photoFile = new File(photoArray.getString(index));
                if (photoFile.exists())
                    photoList.add(Uri.fromFile(photoFile));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return  photoList;
    }

    /**
     * Builds the popup payload as an array of one-key objects, each labelled as display text
     * followed by the stored name in parentheses. For example, the gid row is the gs_gid string
     * plus " (gid)" taken from GeoPoint_, and each form field gives a row labelled "alias (name)".
     * The array is then wrapped with the id, a fixed object type code, the formatted name as title
     * and the update date as description.
     */
    public Variant toPropertiesData(Context context) {
        VariantArrayBuilder arrayBuilder = new VariantArrayBuilder();

        //gid property
        VariantObjectBuilder gidObject = new VariantObjectBuilder();
        gidObject.setLong(context.getString(R.string.gs_gid) + " (" + GeoPoint_.gid.name + ")", getGid());
        arrayBuilder.addVariant(gidObject.buildVariant());

        //Created_date property
        VariantObjectBuilder createObject = new VariantObjectBuilder();
        createObject.setString(context.getString(R.string.gs_created_date) + " (" + GeoPoint_.created_date.name + ")", getCreatedDateFormat());
        arrayBuilder.addVariant(createObject.buildVariant());

        //Updated_date property
        VariantObjectBuilder updateObject = new VariantObjectBuilder();
        updateObject.setString(context.getString(R.string.gs_updated_date) + " (" + GeoPoint_.updated_date.name + ")", getUpdatedDateFormat());
        arrayBuilder.addVariant(updateObject.buildVariant());

        //Point_name property
        VariantObjectBuilder nameObject = new VariantObjectBuilder();
        nameObject.setString(context.getString(R.string.gs_point_name) + " (" + GeoPoint_.point_name.name + ")", getPoint_name());
        arrayBuilder.addVariant(nameObject.buildVariant());

        //Point_form property
        GeoForm pointForm = new GeoForm();
        // Form rows follow the order of GeoForm's field list, after the four fixed rows.
        List<FieldItemType> formFieldList = pointForm.getFieldList(getPoint_form());
        for(FieldItemType fieldItem: formFieldList){
            VariantObjectBuilder formObject = new VariantObjectBuilder();
            formObject.setString(fieldItem.getAlias() + " (" + fieldItem.getName() + ")", fieldItem.getValue());
            arrayBuilder.addVariant(formObject.buildVariant());
        }

        VariantObjectBuilder objectBuilder = new VariantObjectBuilder();
        objectBuilder.setLong("KEY_PROPERTIES_OBJECT_GID", getGid());
        objectBuilder.setLong("KEY_PROPERTIES_OBJECT_TYPE", 3L);
        objectBuilder.setString("KEY_PROPERTIES_POPUP_TITLE", getPointNameFormat());
        objectBuilder.setString("KEY_PROPERTIES_POPUP_DESC", getUpdatedDateFormat());
        objectBuilder.setString("KEY_PROPERTIES_ATTRIBUTE_DESC", context.getString(R.string.manager_points));
        objectBuilder.setVariant("KEY_PROPERTIES_ATTRIBUTE_ARRAY", arrayBuilder.buildVariant());
        return objectBuilder.buildVariant();
    }

    /**
     * Stores each Uri's path, not the Uri string, so toPhotoList and toPhotosData can open the
     * entries with File later.
     */
    public void setField_photo(ArrayList<Uri> photoArray) {
        JSONArray photoPaths = new JSONArray();
        for (Uri photo: photoArray)
            photoPaths.put(photo.getPath());
        setField_photo(photoPaths.toString());
    }

    /**
     * Z is enabled so the altitude from LatLng survives in the GeoJSON and comes back through
     * toLatLngData; any previous geometry is replaced.
     */
    public void setPoint_data(LatLng latLng){
        GeoJSONGeometryWriter writer = new GeoJSONGeometryWriter();
        writer.setZ(true);
        this.point_data = writer.writeGeometry(new PointGeometry(latLng.toMapPos()));
    }
}
