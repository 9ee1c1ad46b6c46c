/*
 * Stores one surveyed polygon as a database entity and converts its stored text into what the map
 * and screens need. The shape is kept as GeoJSON text in polygon_data, the photos as a JSON array
 * of file paths in field_photo, and the form answers as text that GeoForm turns into fields. Each
 * reader parses these strings again on every call and caches nothing, so a setter takes effect on
 * the next read. toListLatLngs feeds toComputerPolygon, which supplies area and perimeter to
 * toAttributeData, while toPropertiesData builds the popup description.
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
import com.carto.geometry.PolygonGeometry;
import com.carto.projections.EPSG3857;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.FormFieldView;
import com.vn.solnotro.vtools.Utility.Fields.FieldItemType;
import com.vn.solnotro.vtools.Utility.Geodesy.ComputerPolygon;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.LatLng;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * GeoPolygonCursor and GeoPolygon_ read these package-private fields by name, so a renamed field
 * must be renamed there too.
 */
@Entity
public class GeoPolygon extends GeoSurvey {
    /**
     * Stays 0 until the first put, after which GeoPolygonCursor.put writes the key the store
     * returned back through setGid.
     */
    @Id
    long gid;
    /**
     * Either date may be null, and the Format getters then show "..." instead of a formatted time.
     */
    Date created_date, updated_date;
    /**
     * JSON array of photo file paths as text, written by the Uri-list overload of setField_photo;
     * it may be null.
     */
    String field_photo;
    String polygon_name;
    /**
     * GeoJSON polygon text, written with Z values by setPolygon_data(List).
     */
    String polygon_data;
    /**
     * Text that GeoForm parses into field items and form views each time they are needed.
     */
    String polygon_form;
    /**
     * New polygons start visible, and the cursor stores the flag as 1 or 0.
     */
    boolean visible = true;

    /**
     * Substituting "[]" for null makes every photo reader below produce an empty result for a
     * polygon that has no photos.
     */
    private String getField_photo() {
        return field_photo == null ? "[]" : field_photo;
    }

    /**
     * Code outside the class sets photos through the public Uri-list overload, which builds the
     * JSON text and then delegates here.
     */
    private void setField_photo(String field_photo) {
        this.field_photo = field_photo;
    }

    /**
     * Creates a GeoUtility on each call to get its date-time formatter.
     */
    public String getCreatedDateFormat() {
        if (created_date == null)
            return "...";

        GeoUtility geoUtility = new GeoUtility();
        return geoUtility.getDateTimeFormat().format(created_date);
    }

    public Date getCreated_date() {
        return created_date;
    }

    public long getGid() {
        return gid;
    }

    public String getPolygon_data() {
        return polygon_data;
    }

    public String getPolygon_form() {
        return polygon_form;
    }

    public String getPolygon_name() {
        return polygon_name;
    }

    /**
     * A blank or whitespace-only name falls back to the key, so gid 12 gives "#12".
     */
    public String getPolygonNameFormat() {
        if (polygon_name == null || polygon_name.trim().length() == 0)
            return "#" + getGid();

        return polygon_name;
    }

    public String getUpdatedDateFormat() {
        if (updated_date == null)
            return "...";

        GeoUtility geoUtility = new GeoUtility();
        return geoUtility.getDateTimeFormat().format(updated_date);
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

    public void setPolygon_data(String polygon_data) {
        this.polygon_data = polygon_data;
    }

    public void setPolygon_form(String polygon_form) {
        this.polygon_form = polygon_form;
    }

    public void setPolygon_name(String polygon_name) {
        this.polygon_name = polygon_name;
    }

    public void setUpdated_date(Date updated_date) {
        this.updated_date = updated_date;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Builds the flat attribute object for the map feature in three steps. First come the fixed
     * properties under resource-string keys. Then each form field is added as a string under its
     * name with a "__" prefix, so a field named depth becomes "__depth". Last come the geometry
     * statistics, added only when the stored text parses as a polygon.
     */
    public Variant toAttributeData(Context context, GeoUtility geoUtility) {
        VariantObjectBuilder result = new VariantObjectBuilder();
        result.setLong(context.getString(R.string.gs_gid_attribute), getGid());
        result.setString(context.getString(R.string.gs_created_date_attribute), getCreatedDateFormat());
        result.setString(context.getString(R.string.gs_updated_date_attribute), getUpdatedDateFormat());
        result.setString(context.getString(R.string.gs_polygon_name_attribute), getPolygon_name());
        result.setString(context.getString(R.string.gs_field_photo_attribute), toAttributePhotos());

        GeoForm geoForm = new GeoForm();
        List<FieldItemType> fields = geoForm.getFieldList(getPolygon_form());
        for (FieldItemType field : fields) {
            result.setString("__" + field.getName(), field.getValue());
        }

        // No target projection is set here, unlike toGeometryData, so positions are read as
        // stored.
        GeoJSONGeometryReader reader = new GeoJSONGeometryReader();
        Geometry geometryData = reader.readGeometry(getPolygon_data());
        if (geometryData instanceof  PolygonGeometry) {
            PolygonGeometry polygonData = (PolygonGeometry) geometryData;
            MapPosVector mapPosVector = polygonData.getPoses();

            // Averages the stored Z values, so vertices at 10, 20 and 30 give 20. The vertex count
            // below is the size of this list without the closing copy that toListLatLngs appends.
            double totalZ = 0;
            for (int i = 0; i < mapPosVector.size(); i++) {
                totalZ += mapPosVector.get(i).getZ();
            }
            double avgZ = totalZ / mapPosVector.size();

            long vertexCount = mapPosVector.size();

            // -1 stands for an unknown area and perimeter when toComputerPolygon returns null.
            double area = -1;
            double perimeter = -1;
            ComputerPolygon computerPolygon = toComputerPolygon();
            if (computerPolygon != null) {
                perimeter = computerPolygon.getPerimeter();
                area = computerPolygon.getArea();
            }

            result.setDouble(context.getString(R.string.geometry_perimeter_attribute), geoUtility.getNumberUtil().rounding(perimeter, 1));
            result.setDouble(context.getString(R.string.geometry_area_attribute), geoUtility.getNumberUtil().rounding(area, 1));
            result.setDouble(context.getString(R.string.geometry_avg_altitude_attribute), geoUtility.getNumberUtil().rounding(avgZ, 1));
            result.setLong(context.getString(R.string.geometry_vertex_count_attribute), vertexCount);
        }

        return result.buildVariant();
    }

    /**
     * Returns null instead of throwing, because any exception raised while building the points or
     * the ComputerPolygon is printed and swallowed. It needs more than 3 points, which is at least
     * three vertices plus the closing copy.
     */
    public ComputerPolygon toComputerPolygon() {
        try {
            ArrayList<LatLng> pointList = toListLatLngs();
            if (pointList != null && pointList.size() > 3){
                return new ComputerPolygon(pointList);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Adds a line separator after each path, so two paths give path1, newline, path2, newline.
     * Malformed JSON ends the loop and returns whatever was appended so far.
     */
    private String toAttributePhotos() {
        StringBuilder attributePhotos = new StringBuilder();

        try {
            JSONArray photoListPath = new JSONArray(getField_photo());
            for (int idx = 0; idx < photoListPath.length(); idx++) {
                attributePhotos.append(photoListPath.getString(idx));
                attributePhotos.append(System.lineSeparator());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return attributePhotos.toString();
    }

    public List<FormFieldView> toFormFieldViewList(AppCompatActivity context) {
        GeoForm geoForm = new GeoForm();
        return geoForm.getFormFieldViewList(context, getPolygon_form());
    }

    /**
     * Reprojects to EPSG:3857, which is Web Mercator, for map display. The other readers in this
     * class set no target projection.
     */
    public Geometry toGeometryData() {
        GeoJSONGeometryReader reader = new GeoJSONGeometryReader();
        reader.setTargetProjection(new EPSG3857());
        return reader.readGeometry(getPolygon_data());
    }

    /**
     * Closes the ring by appending a copy of the first vertex, then maps each position to a LatLng
     * with Y as latitude and X as longitude. A triangle's three positions become four points.
     * Non-polygon data, or fewer than three positions, gives an empty list and never null.
     */
    public ArrayList<LatLng> toListLatLngs() {
        GeoJSONGeometryReader reader = new GeoJSONGeometryReader();
        Geometry geometryData = reader.readGeometry(getPolygon_data());
        if (geometryData instanceof  PolygonGeometry) {
            PolygonGeometry polygonData = (PolygonGeometry) geometryData;
            MapPosVector mapPosVector = polygonData.getPoses();

            if (mapPosVector.size() > 2) {
                mapPosVector.add(new MapPos(mapPosVector.get(0).getX(), mapPosVector.get(0).getY(), mapPosVector.get(0).getZ()));

                ArrayList<LatLng> pointList = new ArrayList<>();
                for (int i = 0; i < mapPosVector.size(); i++) {
                    MapPos mapPos = mapPosVector.get(i);
                    pointList.add(new LatLng(mapPos.getY(), mapPos.getX(), mapPos.getZ()));
                }

                if (pointList.size() > 3) {
                    return pointList;
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Keeps only the paths whose file still exists and returns them as absolute paths. Bad JSON
     * ends the scan with the entries found so far.
     */
    public ArrayList<String> toPhotoList() {
        ArrayList<String> photoListPath = new ArrayList<>();

        try {
            JSONArray photoList = new JSONArray(getField_photo());
            for (int idx = 0; idx < photoList.length(); idx++) {
                File file = new File(photoList.getString(idx));
                if (file.exists())
                    photoListPath.add(file.getAbsolutePath());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return photoListPath;
    }

    /**
     * Filters the same way as toPhotoList but wraps each existing file in a file Uri.
     */
    public ArrayList<Uri> toPhotosData() {
        ArrayList<Uri> photos = new ArrayList<>();

        try {
            JSONArray photoList = new JSONArray(getField_photo());
            for (int idx = 0; idx < photoList.length(); idx++) {
                File file = new File(photoList.getString(idx));
                if (file.exists())
                    photos.add(Uri.fromFile(file));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return photos;
    }

    /**
     * Builds the popup payload as an array of single-entry objects. Each entry is keyed by a
     * localized label followed by the database property name in parentheses, so the gid entry is
     * the gs_gid string plus " (gid)". The form fields follow the fixed entries and use their own
     * alias and name. The wrapping object adds the key, object type 5, a title from
     * getPolygonNameFormat, and the updated date as the description.
     */
    public Variant toPropertiesData(Context context) {
        VariantArrayBuilder attributeDatas = new VariantArrayBuilder();
        VariantObjectBuilder phrase;

        VariantObjectBuilder gid = new VariantObjectBuilder();
        // Taking the names from GeoPolygon_ keeps these labels in step with the stored property
        // names.
        gid.setLong(context.getString(R.string.gs_gid) + " (" + GeoPolygon_.gid.name + ")", getGid());
        attributeDatas.addVariant(gid.buildVariant());

        VariantObjectBuilder created_date = new VariantObjectBuilder();
        created_date.setString(context.getString(R.string.gs_created_date) + " (" + GeoPolygon_.created_date.name + ")", getCreatedDateFormat());
        attributeDatas.addVariant(created_date.buildVariant());

        VariantObjectBuilder updated_date = new VariantObjectBuilder();
        updated_date.setString(context.getString(R.string.gs_updated_date) + " (" + GeoPolygon_.updated_date.name + ")", getUpdatedDateFormat());
        attributeDatas.addVariant(updated_date.buildVariant());

        VariantObjectBuilder polygon_name = new VariantObjectBuilder();
        polygon_name.setString(context.getString(R.string.gs_polygon_name) + " (" + GeoPolygon_.polygon_name.name + ")", getPolygon_name());
        attributeDatas.addVariant(polygon_name.buildVariant());

        GeoForm geoForm = new GeoForm();
        List<FieldItemType> fields = geoForm.getFieldList(getPolygon_form());
        for (FieldItemType field : fields) {
            phrase = new VariantObjectBuilder();
            phrase.setString(field.getAlias() + " (" + field.getName() + ")", field.getValue());
            attributeDatas.addVariant(phrase.buildVariant());
        }

        VariantObjectBuilder attributes = new VariantObjectBuilder();
        attributes.setLong("KEY_PROPERTIES_OBJECT_GID", getGid());
        attributes.setLong("KEY_PROPERTIES_OBJECT_TYPE", 5);
        attributes.setString("KEY_PROPERTIES_POPUP_TITLE", getPolygonNameFormat());
        attributes.setString("KEY_PROPERTIES_POPUP_DESC", getUpdatedDateFormat());
        attributes.setString("KEY_PROPERTIES_ATTRIBUTE_DESC", context.getString(R.string.manager_polygons));
        attributes.setVariant("KEY_PROPERTIES_ATTRIBUTE_ARRAY", attributeDatas.buildVariant());

        return attributes.buildVariant();
    }

    /**
     * Stores only the path of each Uri, so the readers above can open the entries as files; an
     * empty list is stored as "[]".
     */
    public void setField_photo(ArrayList<Uri> field_photo) {
        JSONArray jsonArray = new JSONArray();

        for (Uri photo: field_photo) {
            jsonArray.put(photo.getPath());
        }

        setField_photo(jsonArray.toString());
    }

    /**
     * Converts each LatLng through toMapPos and writes GeoJSON with Z kept. No closing point is
     * added here, unlike toListLatLngs when the shape is read back.
     */
    public void setPolygon_data(List<LatLng> pointList) {
        MapPosVector mapPosVector = new MapPosVector();
        for (LatLng pointData: pointList) {
            mapPosVector.add(pointData.toMapPos());
        }

        GeoJSONGeometryWriter writer = new GeoJSONGeometryWriter();
        writer.setZ(true);
        polygon_data = writer.writeGeometry(new PolygonGeometry(mapPosVector));
    }
}
