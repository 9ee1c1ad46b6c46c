/*
 * Reads point features from a user-chosen file on a background thread and turns them into
 * GeoWaypoint objects. Callers set the file path, column choices, projection, label field and
 * encoding through the setters, then execute the task, and doInBackground picks one parser by the
 * exact extension string. Text, CSV and Excel rows are reprojected through the ProjTransformer,
 * while DXF, shapefile and MapInfo geometries go through a GDAL transformation to WGS84
 * longitude/latitude. Out-of-range points are dropped, per-row errors are printed and skipped, and
 * onPostExecute hands whatever list resulted, possibly empty, to the listener on the UI thread.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.content.Context;
import android.os.AsyncTask;

import com.carto.core.VariantArrayBuilder;
import com.carto.core.VariantObjectBuilder;
import com.carto.geometry.GeoJSONGeometryReader;
import com.carto.geometry.PointGeometry;
import com.vn.solnotro.vtools.Activity_Import;
import com.vn.solnotro.vtools.Database.Models.GeoWaypoint;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.Proj.ProjTransformer;
import com.vn.solnotro.vtools.Utility.Unicode.Converter;
import com.vn.solnotro.vtools.Utility.Unicode.FileHelper;
import com.vn.solnotro.vtools.Utility.Unicode.vietnamese.ConverterFactoryImpl;
import com.vn.solnotro.vtools.Utility.Unicode.vietnamese.VietnameseEncoding;

import de.siegmar.fastcsv.reader.CsvContainer;
import de.siegmar.fastcsv.reader.CsvReader;
import de.siegmar.fastcsv.reader.CsvRow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.gdal.ogr.DataSource;
import org.gdal.ogr.Driver;
import org.gdal.ogr.Feature;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.gdal.osr.CoordinateTransformation;
import org.gdal.osr.SpatialReference;
import org.json.JSONArray;
import org.json.JSONObject;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * AsyncTask with no input, Integer progress triples (percent, items done, total) and no result
 * value; the parsed list is kept in the waypoints field and read back in onPostExecute.
 */
public class WaypointImportTask extends AsyncTask<Void,Integer,Void> {
    /**
     * Used only by the .txt, .csv, .xls and .xlsx paths; when it is null those formats produce no
     * waypoints at all.
     */
    private final ProjTransformer transformer;
    /**
     * Compared as-is against the case labels in doInBackground, dot included, so a value such as
     * ".SHP" falls to the default branch, matches no GIS case and yields nothing.
     */
    private final String extension;
    private final GeoUtility geoUtils;
    /**
     * Both converters are built once per task and reused for every string field; which one applies
     * depends on the encoding field.
     */
    private final Converter tcvn3Converter;
    private final Converter vniConverter;
    /**
     * Only the exact values "TCVN3" and "VNI" trigger conversion; the default "UNICODE" and any
     * other value decode field bytes without conversion.
     */
    private String encoding;
    /**
     * Pre-split text-file rows for the .txt path, each expected as label, two coordinates,
     * altitude and an optional description.
     */
    private ArrayList<String[]> rows;
    /**
     * Source projection read through getProj4; required for DXF, and used for shapefile and
     * MapInfo layers only when useLayerSrs is false.
     */
    private ProjItem projection;
    /**
     * Attribute keys under which altitude and description are stored for .txt rows; both must be
     * non-null or the .txt path returns nothing.
     */
    private String altitudeKey;
    private String descriptionKey;
    private String sheetName;
    /**
     * Zero-based column indices for the Excel path, -1 until setExcelConfig runs.
     */
    private int excelNameColumn;
    private int excelXColumn;
    private int excelYColumn;
    /**
     * The constructor never assigns these, so they stay 0 until setCsvColumns is called.
     */
    private int csvNameColumn;
    private int csvXColumn;
    private int csvYColumn;
    private Workbook workbook;
    /**
     * Columns copied into each Excel waypoint's attribute array; each entry supplies a key through
     * getValue and a column through getIndex.
     */
    private ArrayList<Activity_Import.SheetCell> attributeColumns;
    /**
     * When true, shapefile and MapInfo layers use their own spatial reference and the projection
     * field is ignored for them.
     */
    private boolean useLayerSrs;
    private DialogProgressView progressDialog;
    private ImportListener listener;
    /**
     * Starts as an empty list so the listener receives an empty list rather than null when no
     * parser runs or doInBackground fails early.
     */
    private List<GeoWaypoint> waypoints;
    private String filePath;
    /**
     * Field name whose value becomes the waypoint name for GeoJSON, shapefile and MapInfo; those
     * formats are skipped entirely while it is null.
     */
    private String labelField;
    /**
     * Only the transformer and extension are fixed here; every other input comes from setters and
     * has to be supplied before execute, because doInBackground reads the fields on the worker
     * thread.
     */
    public WaypointImportTask(ProjTransformer transformer, String extension) {
        this.transformer = transformer;
        this.extension = extension;
        geoUtils = new GeoUtility();
        waypoints = new ArrayList<>();
        tcvn3Converter = (new ConverterFactoryImpl()).build(VietnameseEncoding.Encoding.TCVN3);
        vniConverter = (new ConverterFactoryImpl()).build(VietnameseEncoding.Encoding.VNI);
        this.encoding = "UNICODE";
        this.rows = null;
        this.altitudeKey = null;
        this.descriptionKey = null;
        this.sheetName = null;
        this.excelNameColumn = -1;
        this.excelXColumn = -1;
        this.excelYColumn = -1;
        this.workbook = null;
        this.attributeColumns = null;
        this.filePath = null;
        this.useLayerSrs = false;
    }
    /**
     * Text cells return their text and numeric cells their double form, so 12 becomes "12.0";
     * formula, boolean, blank and error cells give an empty string. A null cell throws from the
     * switch, and each caller catches that.
     */
    private String cellToString(Cell cell) {
        switch (cell.getCellTypeEnum()) {
            case STRING:
                return cell.getStringCellValue();
            case NUMERIC:
                return String.valueOf(cell.getNumericCellValue());
            default:
                return "";
        }
    }
    /**
     * Builds a transformation from src to a target defined by a Proj4 longlat WGS84 string, used
     * by the DXF, shapefile and MapInfo readers. The caller keeps ownership of src.
     */
    private CoordinateTransformation createTransformation(SpatialReference src) {
        SpatialReference dest = new SpatialReference();
        String s = "+proj=longlat +datum=WGS84 +no_defs";
        dest.ImportFromProj4(s);
        CoordinateTransformation transformation = new CoordinateTransformation(src, dest);
        // The native target reference is released once the transformation has been constructed
        // from it.
        dest.delete();
        return transformation;
    }
    /**
     * When the transformer reports degree units the inputs are passed in swapped order, y first;
     * otherwise x first. The result's x is read as longitude and y as latitude, so a result of
     * (106.7, 10.8) becomes LatLng(10.8, 106.7). A null result, or one outside ±180 longitude or
     * ±90 latitude, returns null, and every caller treats null as skip this row.
     */
    private LatLng toLatLng(ProjTransformer transformer, double x, double y) {
        ProjCoordinate coord;
        if (transformer.isUnitDegree()) {
            coord = transformer.transformEpsgToWgs84(y, x);
        } else {
            coord = transformer.transformEpsgToWgs84(x, y);
        }
        if (coord == null || coord.y > 90.0 || coord.y < -90.0 || coord.x > 180.0 || coord.x < -180.0) {
            return null;
        }
        return new LatLng(coord.y, coord.x);
    }
    /**
     * GDAL fills the envelope as minX, maxX, minY, maxY, so both X bounds are checked against ±180
     * and both Y bounds against ±90. A point at (190, 10) fails; an exception from the native call
     * also yields false.
     */
    private boolean isValidEnvelope(Geometry g) {
        boolean result = false;
        try {
            double[] env = new double[4];
            g.GetEnvelope(env);
            double minx = env[0];
            double maxx = env[1];
            double miny = env[2];
            double maxy = env[3];
            result = !(miny > 90.0) && !(miny < -90.0) &&
                    !(maxy > 90.0) && !(maxy < -90.0) &&
                    !(minx > 180.0) && !(minx < -180.0) &&
                    !(maxx > 180.0) && !(maxx < -180.0);
        } catch (Throwable e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
    /**
     * Reads the file at filePath as UTF-8 with the first line as header, so data starts on the
     * second line and every header name becomes an attribute key. Each row with non-blank X and Y
     * is parsed as doubles and reprojected through toLatLng; rows that fail any step are skipped
     * but still counted for progress.
     */
    private List<GeoWaypoint> parseCsv(ProjTransformer transformer, int colName, int colX, int colY) {
        List<GeoWaypoint> gwl = new ArrayList<>();
        try {
            // The transformer is checked in doInBackground, the path only here; a null path gives
            // an empty list.
            if(this.filePath == null)
                return gwl;
            CsvReader csvReader = new CsvReader();
            csvReader.setContainsHeader(true);
            CsvContainer csv = csvReader.read(new File(this.filePath), StandardCharsets.UTF_8);
            List<String> headers = csv.getHeader();
            Date now = new Date();
            // Used only as the progress divisor; an empty file never enters the loop, so a zero
            // count is never divided by.
            int size = csv.getRowCount();
            int counter = 0;
            Iterator rowIterator = csv.getRows().iterator();
            while(rowIterator.hasNext()) {
                CsvRow rowData = (CsvRow) rowIterator.next();
                // These reads sit outside the per-row try, so any exception from them escapes to
                // the outer catch and ends the whole loop, keeping only the waypoints built so
                // far.
                String x = rowData.getField(colX).trim();
                String y = rowData.getField(colY).trim();
                if(x.length() > 0 && y.length() > 0) {
                    try {
                        // A value such as "12,5" fails parseDouble and drops just this row; the
                        // catch below keeps the loop going.
                        LatLng pt = toLatLng(transformer, Double.parseDouble(x), Double.parseDouble(y));
                        if(pt != null) {
                            GeoWaypoint waypoint = new GeoWaypoint();
                            waypoint.setCreated_time(now);
                            waypoint.setWaypoint_name(rowData.getField(colName).trim());
                            waypoint.setWaypoint_data(pt);
                            try {
                                JSONArray jArr = new JSONArray();
                                // Each header gives its own one-key object, so headers Name, X, Y
                                // yield [{"Name":..},{"X":..},{"Y":..}]; a failure here leaves the
                                // waypoint without attributes but it is still added.
                                for(String hd : headers) {
                                    JSONObject jo = new JSONObject();
                                    jo.put(hd, rowData.getField(hd));
                                    jArr.put(jo);
                                }
                                waypoint.setWaypointAttributeArray(jArr);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            gwl.add(waypoint);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                counter++;
                // Reports percent, rows done and total; with 250 rows, after the 50th the percent
                // is 20 by integer division.
                publishProgress((100 * counter) / size,counter,size);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return gwl;
    }
    /**
     * Opens the file with GDAL's DXF driver and treats its coordinates as being in the set
     * projection; the layer's own reference is never consulted. doInBackground calls this only
     * when projection is non-null, which the getProj4 call below relies on. The waypoint name
     * comes from the text field, not labelField.
     */
    private List<GeoWaypoint> parseDxf(String filePath) {
        List<GeoWaypoint> gwl = new ArrayList<>();
        try {
            // GDAL is set up before the driver lookup; a missing driver returns an empty list
            // before anything is opened.
            GeoUtility.initGdal();
            Driver driver = ogr.GetDriverByName("DXF");
            if(driver == null) {
                return gwl;
            }
            DataSource ds = driver.Open(filePath);
            if(ds != null) {
                try {
                int numLayers = ds.GetLayerCount();
                if (numLayers > 0) {
                    for (int layer = 0; layer < numLayers; layer++) {
                        Layer lyr = ds.GetLayerByIndex(layer);
                        if(lyr != null) {
                            // A fresh source reference and transformation are built for each layer
                            // from the same Proj4 string.
                            SpatialReference src = new SpatialReference();
                            src.ImportFromProj4(projection.getProj4());
                            CoordinateTransformation ct = createTransformation(src);
                            GeoJSONGeometryReader geoJSONReader = new GeoJSONGeometryReader();
                            Date now = new Date();
                            Feature feature = lyr.GetNextFeature();
                            while(feature != null) {
                                try {
                                    // vArr collects one single-key object per kept field; vObj is
                                    // cleared before each field so keys never carry over from the
                                    // previous field.
                                    VariantArrayBuilder vArr = new VariantArrayBuilder();
                                    VariantObjectBuilder vObj = new VariantObjectBuilder();
                                    String placemarkName = "";
                                    for(int ii = 0; ii < feature.GetFieldCount(); ii++) {
                                        vObj.clear();
                                        String keyField = "";
                                        String valueField = "";
                                        String FieldType = feature.GetFieldDefnRef(ii).GetName();
                                        // Only the text, layer and entity handle fields of a DXF entity are kept
                                        if(!FieldType.toLowerCase().equals("text") && !FieldType.toLowerCase().equals("layer") && !FieldType.toLowerCase().equals("entityhandle"))
                                            continue;
                                        keyField = FieldType;
                                        // A field type matched by none of the branches below
                                        // leaves vObj empty, and that empty object is still
                                        // appended to vArr.
                                        int iField = feature.GetFieldType(ii);
                                        if( iField == ogr.OFTInteger )
                                        {
                                            valueField = String.valueOf(feature.GetFieldAsInteger(ii));
                                            vObj.setString(keyField, valueField);
                                        }
                                        else if( iField == ogr.OFTInteger64 )
                                        {
                                            valueField = String.valueOf(feature.GetFieldAsInteger64(ii));
                                            vObj.setString(keyField, valueField);
                                        }
                                        else if( iField == ogr.OFTReal )
                                        {
                                            valueField = String.valueOf(feature.GetFieldAsDouble(ii));
                                            vObj.setString(keyField, valueField);
                                        }
                                        else if (iField == ogr.OFTDate
                                                || iField == ogr.OFTTime || iField ==
                                                ogr.OFTDateTime)
                                        {
                                            valueField = feature.GetFieldAsString(ii);
                                            vObj.setString(keyField, valueField);
                                        }
                                        else if( iField == ogr.OFTString || iField == ogr.OFTWideString )
                                        {
                                            try {
                                                // Raw bytes are decoded with the platform default
                                                // charset, then TCVN3 or VNI text is converted; if
                                                // conversion throws, the plain decoded string is
                                                // kept instead.
                                                if(this.encoding.equals("TCVN3"))
                                                    valueField = tcvn3Converter.convert(new String(
                                                            feature.GetFieldAsBinary(ii)));
                                                else if(this.encoding.equals("VNI"))
                                                    valueField = vniConverter.convert(new String(
                                                            feature.GetFieldAsBinary(ii)));
                                                else {
                                                    valueField = new String(
                                                            feature.GetFieldAsBinary(ii));
                                                }
                                            } catch (Throwable e) {
                                                valueField = new String(
                                                        feature.GetFieldAsBinary(ii));
                                            }
                                            vObj.setString(keyField, valueField);
                                        }
                                        // The last text field seen wins; a feature without one
                                        // keeps an empty-string name.
                                        if(keyField.toLowerCase().equals("text")) {
                                            placemarkName = valueField;
                                        }
                                        vArr.addVariant(vObj.buildVariant());
                                    }
                                    // A feature with no geometry, or one that fails any check
                                    // below, contributes nothing even though its fields were read.
                                    Geometry geom = feature.GetGeometryRef();
                                    boolean isValidEnvelope = true;
                                    if(geom != null) {
                                        int geomType = geom.GetGeometryType();
                                        // Only geometry types for which isPointType returns true go
                                        // further. Of those, only results that read back as a
                                        // PointGeometry become waypoints.
                                        if(geoUtils.isPointType(geomType)) {
                                            // Transform rewrites the geometry in place, so the
                                            // envelope check and the JSON export below see the
                                            // transformed coordinates rather than the file's.
                                            geom.Transform(ct);
                                            isValidEnvelope = isValidEnvelope(geom);
                                            if(isValidEnvelope) {
                                                String json = geom.ExportToJson();
                                                com.carto.geometry.Geometry geomSelection = geoJSONReader.readGeometry(json);
                                                if(geomSelection instanceof PointGeometry) {
                                                    GeoWaypoint waypoint = new GeoWaypoint();
                                                    waypoint.setWaypoint_name(placemarkName);
                                                    // Point data is stored as the GeoJSON string here,
                                                    // whereas the CSV, Excel and text paths store a
                                                    // LatLng.
                                                    waypoint.setWaypoint_data(json);
                                                    waypoint.setCreated_time(now);
                                                    try {
                                                        // The variant array's string form is parsed back
                                                        // into a JSON array; on failure the waypoint is
                                                        // still added without attributes.
                                                        JSONArray jsonArray = new JSONArray(vArr.buildVariant().toString());
                                                        waypoint.setWaypointAttributeArray(jsonArray);
                                                    } catch (Throwable ee){
                                                        ee.printStackTrace();
                                                    }
                                                    gwl.add(waypoint);
                                                }
                                            }
                                        }
                                    }
                                } catch (Throwable e) {
                                    // A feature that throws is skipped; the loop still advances to
                                    // the next feature.
                                    e.printStackTrace();
                                }
                                feature = lyr.GetNextFeature();
                            }

                        }
                    }
                }
                } finally {
                    // Releases the native data source once reading ends, whether or not it
                    // succeeded. Features and layers from it must not be used after this.
                    ds.delete();
                }
            }
            // Reached after the data source is released, or directly when Open returned null.
            driver.delete();
        } catch(Throwable e) {
            e.printStackTrace();
        }
        return gwl;
    }
    /**
     * Reads the named sheet of a workbook the caller already opened, treating its first row as a
     * header. Both X and Y must be numeric cells, so text that merely looks numeric is skipped. A
     * missing workbook, attribute list, sheet name or sheet returns an empty list.
     */
    private List<GeoWaypoint> parseExcel(ProjTransformer transformer, String sheetName,
                                         int colName, int colX, int colY) {
        if(this.workbook == null || attributeColumns == null || sheetName == null) {
            return new ArrayList<>();
        }
        Sheet sheet = workbook.getSheet(sheetName);
        if(sheet == null) {
            return new ArrayList<>();
        }
        List<GeoWaypoint> gwl = new ArrayList<>();
        Date now = new Date();
        int firstRow0 = sheet.getFirstRowNum();
        int lastRow0 = sheet.getLastRowNum();
        // Starts one past the first row to skip the header; getLastRowNum is inclusive, hence the
        // <=. A sheet with only a header row never enters the loop.
        for(int rr = firstRow0 + 1; rr <= lastRow0; rr++) {
            try {
                // POI returns null for an undefined row, so the calls below throw and the whole
                // row is skipped by the catch at the end.
                Row row = sheet.getRow(rr);
                String placemarkNameLng = cellToString(row.getCell(colName));
                Cell cellXLng = row.getCell(colX);
                Cell cellYLng = row.getCell(colY);
                if(cellXLng.getCellTypeEnum() == CellType.NUMERIC && cellYLng.getCellTypeEnum() == CellType.NUMERIC) {
                    LatLng pt = toLatLng(transformer, cellXLng.getNumericCellValue(), cellYLng.getNumericCellValue());
                    if (pt != null) {
                        GeoWaypoint waypoint = new GeoWaypoint();
                        waypoint.setCreated_time(now);
                        waypoint.setWaypoint_name(placemarkNameLng);
                        waypoint.setWaypoint_data(pt);
                        JSONArray jsonArray = new JSONArray();
                        // Each configured column adds one {key: cell text} object; a missing cell
                        // throws inside the inner try and drops only that attribute.
                        for(Activity_Import.SheetCell sc : attributeColumns) {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put(sc.getValue(), cellToString(row.getCell(sc.getIndex())));
                                jsonArray.put(jsonObject);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                        waypoint.setWaypointAttributeArray(jsonArray);
                        gwl.add(waypoint);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Progress divides the row index by the last index, so with rows 1..200 and rr = 50 it
            // reports 25%; it runs for skipped rows too.
            publishProgress((100 * rr) / lastRow0,rr,lastRow0);
        }
        return gwl;
    }
    /**
     * Reads every layer with GDAL's GeoJSON driver but applies no transformation, so coordinates
     * are taken as already longitude/latitude and points outside ±180/±90 are rejected by the
     * envelope check. Every field is kept, not just a fixed set, and the name comes from
     * labelField.
     */
    private List<GeoWaypoint> parseGeoJson(String filePath) {
        List<GeoWaypoint> gwl = new ArrayList<>();
        try {
            GeoUtility.initGdal();
            Driver driver = ogr.GetDriverByName("GeoJSON");
            if(driver == null) {
                return gwl;
            }
            DataSource ds = driver.Open(filePath);
            if(ds != null) {
                try {
                int numLayers = ds.GetLayerCount();
                if (numLayers > 0) {
                    for (int layer = 0; layer < numLayers; layer++) {
                        Layer lyr = ds.GetLayerByIndex(layer);
                        if(lyr != null) {
                            GeoJSONGeometryReader geoJSONReader = new GeoJSONGeometryReader();
                            Date now = new Date();
                            Feature feature = lyr.GetNextFeature();
                            while(feature != null) {
                                try {
                                    VariantArrayBuilder vArr = new VariantArrayBuilder();
                                    VariantObjectBuilder vObj = new VariantObjectBuilder();
                                    String placemarkName = "";
                                    for(int ii = 0; ii < feature.GetFieldCount(); ii++) {
                                        vObj.clear();
                                        String keyField = feature.GetFieldDefnRef(ii).GetName();
                                        String valueField = "";
                                        int iField = feature.GetFieldType(ii);
                                        if( iField == ogr.OFTInteger )
                                        {
                                            valueField = String.valueOf(feature.GetFieldAsInteger(ii));
                                            vObj.setString(keyField, valueField);
                                        }
                                        else if( iField == ogr.OFTInteger64 )
                                        {
                                            valueField = String.valueOf(feature.GetFieldAsInteger64(ii));
                                            vObj.setString(keyField, valueField);
                                        }
                                        else if( iField == ogr.OFTReal )
                                        {
                                            valueField = String.valueOf(feature.GetFieldAsDouble(ii));
                                            vObj.setString(keyField, valueField);
                                        }
                                        else if (iField == ogr.OFTDate
                                                || iField == ogr.OFTTime || iField ==
                                                ogr.OFTDateTime)
                                        {
                                            valueField = feature.GetFieldAsString(ii);
                                            vObj.setString(keyField, valueField);
                                        }
                                        else if( iField == ogr.OFTString || iField == ogr.OFTWideString )
                                        {
                                            try {
                                                if(this.encoding.equals("TCVN3"))
                                                    valueField = tcvn3Converter.convert(new String(
                                                            feature.GetFieldAsBinary(ii)));
                                                else if(this.encoding.equals("VNI"))
                                                    valueField = vniConverter.convert(new String(
                                                            feature.GetFieldAsBinary(ii)));
                                                else {
                                                    valueField = new String(
                                                            feature.GetFieldAsBinary(ii));
                                                }
                                            } catch (Throwable e) {
                                                valueField = new String(
                                                        feature.GetFieldAsBinary(ii));
                                            }
                                            vObj.setString(keyField, valueField);
                                        }
                                        // A field whose name equals labelField names the waypoint;
                                        // the match is case-sensitive and a value from a
                                        // non-string type is used in its string form.
                                        if(labelField != null && labelField.equals(keyField)) {
                                            placemarkName = valueField;
                                        }
                                        vArr.addVariant(vObj.buildVariant());
                                    }
                                    Geometry geom = feature.GetGeometryRef();
                                    boolean isValidEnvelope = true;
                                    if(geom != null) {
                                        int geomType = geom.GetGeometryType();
                                        if(geoUtils.isPointType(geomType)) {
                                            // No Transform call precedes this check, unlike the
                                            // DXF, shapefile and MapInfo readers.
                                            isValidEnvelope = isValidEnvelope(geom);
                                            if(isValidEnvelope) {
                                                String json = geom.ExportToJson();
                                                com.carto.geometry.Geometry geomSelection = geoJSONReader.readGeometry(json);
                                                if(geomSelection instanceof PointGeometry) {
                                                    GeoWaypoint waypoint = new GeoWaypoint();
                                                    waypoint.setWaypoint_name(placemarkName);
                                                    waypoint.setWaypoint_data(json);
                                                    waypoint.setCreated_time(now);
                                                    try {
                                                        JSONArray jsonArray = new JSONArray(vArr.buildVariant().toString());
                                                        waypoint.setWaypointAttributeArray(jsonArray);
                                                    } catch (Throwable ee){
                                                        ee.printStackTrace();
                                                    }
                                                    gwl.add(waypoint);
                                                }
                                            }
                                        }
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                feature = lyr.GetNextFeature();
                            }

                        }
                    }
                }
                } finally {
                    // Releases the native data source whether or not the layer loop finished
                    // normally.
                    ds.delete();
                }
            }
            driver.delete();
        } catch(Throwable e) {
            e.printStackTrace();
        }
        return gwl;
    }
    /**
     * Same feature walk as the GeoJSON reader, but each layer is transformed to WGS84 from a
     * source reference chosen per layer.
     */
    private List<GeoWaypoint> parseShapefile(String filePath) {
        List<GeoWaypoint> gwl = new ArrayList<>();
        try {
            GeoUtility.initGdal();
            Driver driver = ogr.GetDriverByName("ESRI Shapefile");
            if(driver == null) {
                return gwl;
            }
            DataSource ds = driver.Open(filePath);
            if(ds != null) {
                try {
                int numLayers = ds.GetLayerCount();
                if (numLayers > 0) {
                    for (int layer = 0; layer < numLayers; layer++) {
                        Layer lyr = ds.GetLayerByIndex(layer);
                        if(lyr != null) {
                            SpatialReference src = null;
                            // With useLayerSrs the layer's own reference is used, otherwise one
                            // built from the projection's Proj4 string; a layer with neither is
                            // skipped without error.
                            if(this.useLayerSrs) {
                                src = lyr.GetSpatialRef();
                            } else if(projection != null) {
                                src = new SpatialReference();
                                src.ImportFromProj4(projection.getProj4());
                            }
                            if(src == null)
                                continue;
                            CoordinateTransformation ct = createTransformation(src);
                            GeoJSONGeometryReader geoJSONReader = new GeoJSONGeometryReader();
                            Date now = new Date();
                            Feature feature = lyr.GetNextFeature();
                            while(feature != null) {
                                try {
                                    VariantArrayBuilder vArr = new VariantArrayBuilder();
                                    VariantObjectBuilder vObj = new VariantObjectBuilder();
                                    String placemarkName = "";
                                    for(int ii = 0; ii < feature.GetFieldCount(); ii++) {
                                        vObj.clear();
                                        String keyField = feature.GetFieldDefnRef(ii).GetName();
                                        String valueField = "";
                                        int iField = feature.GetFieldType(ii);
                                        if (iField == ogr.OFTInteger) {
                                            valueField = String.valueOf(feature.GetFieldAsInteger(ii));
                                            vObj.setString(keyField, valueField);
                                        } else if (iField == ogr.OFTInteger64) {
                                            valueField = String.valueOf(feature.GetFieldAsInteger64(ii));
                                            vObj.setString(keyField, valueField);
                                        } else if (iField == ogr.OFTReal) {
                                            valueField = String.valueOf(feature.GetFieldAsDouble(ii));
                                            vObj.setString(keyField, valueField);
                                        } else if (iField == ogr.OFTDate
                                                || iField == ogr.OFTTime || iField ==
                                                ogr.OFTDateTime) {
                                            valueField = feature.GetFieldAsString(ii);
                                            vObj.setString(keyField, valueField);
                                        } else if (iField == ogr.OFTString || iField == ogr.OFTWideString) {
                                            try {
                                                // For the two legacy encodings the bytes are read
                                                // with the charset FileHelper.CHARSET_WINDOW_1252
                                                // names rather than the default charset before
                                                // conversion; the default path and the fallback use
                                                // the default charset.
                                                if (this.encoding.equals("TCVN3"))
                                                    valueField = tcvn3Converter.convert(new String(
                                                            feature.GetFieldAsBinary(ii), FileHelper.CHARSET_WINDOW_1252.toString()));
                                                else if (this.encoding.equals("VNI"))
                                                    valueField = vniConverter.convert(new String(
                                                            feature.GetFieldAsBinary(ii), FileHelper.CHARSET_WINDOW_1252.toString()));
                                                else {
                                                    valueField = new String(
                                                            feature.GetFieldAsBinary(ii));
                                                }
                                            } catch (Throwable e) {
                                                valueField = new String(
                                                        feature.GetFieldAsBinary(ii));
                                            }
                                            vObj.setString(keyField, valueField);
                                        }
                                        if(labelField != null && labelField.equals(keyField)) {
                                            placemarkName = valueField;
                                        }
                                        vArr.addVariant(vObj.buildVariant());
                                    }
                                    Geometry geom = feature.GetGeometryRef();
                                    boolean isValidEnvelope = true;
                                    if (geom != null) {
                                        int geomType = geom.GetGeometryType();
                                        if (geoUtils.isPointType(geomType)) {
                                            // After this the geometry holds longitude/latitude,
                                            // which the ±180/±90 envelope check relies on;
                                            // coordinates left in a projected system would fail
                                            // it.
                                            geom.Transform(ct);
                                            isValidEnvelope = isValidEnvelope(geom);
                                            if (isValidEnvelope) {
                                                String json = geom.ExportToJson();
                                                com.carto.geometry.Geometry geomSelection = geoJSONReader.readGeometry(json);
                                                if (geomSelection instanceof PointGeometry) {
                                                    GeoWaypoint waypoint = new GeoWaypoint();
                                                    waypoint.setWaypoint_name(placemarkName);
                                                    waypoint.setWaypoint_data(json);
                                                    waypoint.setCreated_time(now);
                                                    try {
                                                        JSONArray jsonArray = new JSONArray(vArr.buildVariant().toString());
                                                        waypoint.setWaypointAttributeArray(jsonArray);
                                                    } catch (Throwable ee){
                                                        ee.printStackTrace();
                                                    }
                                                    gwl.add(waypoint);

                                                }
                                            }
                                        }
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                feature = lyr.GetNextFeature();
                            }

                        }
                    }
                }
                } finally {
                    ds.delete();
                }
            }
            driver.delete();
        } catch(Throwable e) {
            e.printStackTrace();
        }
        return gwl;
    }
    /**
     * Handles .mif and .tab files through GDAL's MapInfo driver with the same per-layer reference
     * choice as the shapefile reader; string fields are decoded with the default charset before
     * any TCVN3 or VNI conversion.
     */
    private List<GeoWaypoint> parseMapInfo(String filePath) {
        List<GeoWaypoint> gwl = new ArrayList<>();
        try {
            GeoUtility.initGdal();
            Driver driver = ogr.GetDriverByName("MapInfo File");
            if(driver == null) {
                return gwl;
            }
            DataSource ds = driver.Open(filePath);
            if(ds != null) {
                try {
                int numLayers = ds.GetLayerCount();
                if (numLayers > 0) {
                    for (int layer = 0; layer < numLayers; layer++) {
                        Layer lyr = ds.GetLayerByIndex(layer);
                        if(lyr != null) {
                            SpatialReference src = null;
                            if(this.useLayerSrs) {
                                SpatialReference sr = lyr.GetSpatialRef();
                                src = sr;
                            } else if(projection != null) {
                                src = new SpatialReference();
                                src.ImportFromProj4(projection.getProj4());
                            }
                            // Layers without a usable reference are skipped rather than imported
                            // unprojected.
                            if(src == null)
                                continue;
                            CoordinateTransformation ct = createTransformation(src);
                            GeoJSONGeometryReader geoJSONReader = new GeoJSONGeometryReader();
                            Date now = new Date();
                            Feature feature = lyr.GetNextFeature();
                            while (feature != null) {
                                try {
                                    VariantArrayBuilder vArr = new VariantArrayBuilder();
                                    VariantObjectBuilder vObj = new VariantObjectBuilder();
                                    String placemarkName = "";
                                    for (int ii = 0; ii < feature.GetFieldCount(); ii++) {
                                        vObj.clear();
                                        String keyField = feature.GetFieldDefnRef(ii).GetName();
                                        String valueField = "";
                                        int iField = feature.GetFieldType(ii);

                                        if (iField == ogr.OFTInteger) {
                                            valueField = String.valueOf(feature.GetFieldAsInteger(ii));
                                            vObj.setString(keyField, valueField);
                                        } else if (iField == ogr.OFTInteger64) {
                                            valueField = String.valueOf(feature.GetFieldAsInteger64(ii));
                                            vObj.setString(keyField, valueField);
                                        } else if (iField == ogr.OFTReal) {
                                            valueField = String.valueOf(feature.GetFieldAsDouble(ii));
                                            vObj.setString(keyField, valueField);
                                        } else if (iField == ogr.OFTDate
                                                || iField == ogr.OFTTime || iField ==
                                                ogr.OFTDateTime) {
                                            valueField = feature.GetFieldAsString(ii);
                                            vObj.setString(keyField, valueField);
                                        } else if (iField == ogr.OFTString || iField == ogr.OFTWideString) {
                                            try {
                                                if (this.encoding.equals("TCVN3"))
                                                    valueField = tcvn3Converter.convert(new String(
                                                            feature.GetFieldAsBinary(ii)));
                                                else if (this.encoding.equals("VNI"))
                                                    valueField = vniConverter.convert(new String(
                                                            feature.GetFieldAsBinary(ii)));
                                                else {
                                                    valueField = new String(
                                                            feature.GetFieldAsBinary(ii));
                                                }
                                            } catch (Throwable e) {
                                                valueField = new String(
                                                        feature.GetFieldAsBinary(ii));
                                            }
                                            vObj.setString(keyField, valueField);
                                        }
                                        if (labelField != null && labelField.equals(keyField)) {
                                            placemarkName = valueField;
                                        }
                                        vArr.addVariant(vObj.buildVariant());
                                    }
                                    Geometry geom = feature.GetGeometryRef();
                                    boolean isValidEnvelope = true;
                                    if (geom != null) {
                                        int geomType = geom.GetGeometryType();
                                        if (geoUtils.isPointType(geomType)) {
                                            geom.Transform(ct);

                                            isValidEnvelope = isValidEnvelope(geom);
                                            if (isValidEnvelope) {
                                                String json = geom.ExportToJson();
                                                com.carto.geometry.Geometry geomSelection = geoJSONReader.readGeometry(json);
                                                if (geomSelection instanceof PointGeometry) {
                                                    GeoWaypoint waypoint = new GeoWaypoint();
                                                    waypoint.setWaypoint_name(placemarkName);
                                                    waypoint.setWaypoint_data(json);
                                                    waypoint.setCreated_time(now);
                                                    try {
                                                        JSONArray jsonArray = new JSONArray(vArr.buildVariant().toString());
                                                        waypoint.setWaypointAttributeArray(jsonArray);
                                                    } catch (Throwable ee){
                                                        ee.printStackTrace();
                                                    }
                                                    gwl.add(waypoint);
                                                }
                                            }
                                        }
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                feature = lyr.GetNextFeature();
                            }

                        }
                    }
                }
                } finally {
                    ds.delete();
                }
            }
            driver.delete();
        } catch(Throwable e) {
            e.printStackTrace();
        }
        return gwl;
    }
    /**
     * Builds waypoints from pre-split text rows laid out as label, first coordinate, second
     * coordinate, altitude and optional description. rows, altitudeKey and descriptionKey must all
     * be set, otherwise an empty list is returned.
     */
    private List<GeoWaypoint> parseTabularRows(ProjTransformer transformer) {
        List<GeoWaypoint> gwl = new ArrayList<>();
        if(rows != null && altitudeKey != null && descriptionKey != null) {
            Date now = new Date();
            int total = rows.size();
            int counter = 0;
            for (String[] dt : rows) {
                try {
                    // Rows with fewer than four values are skipped but still counted in progress.
                    if (dt.length >= 4) {
                        String label = dt[0];
                        double x = Double.parseDouble(dt[1]);
                        double y = Double.parseDouble(dt[2]);
                        double alt = Double.parseDouble(dt[3]);
                        // The columns go in swapped: dt[2] is passed as toLatLng's x and dt[1] as
                        // its y. For ["P1", "10.8", "106.7", "5"] with a degree-unit transformer,
                        // toLatLng swaps again and calls transformEpsgToWgs84(10.8, 106.7).
                        LatLng pt = toLatLng(transformer, y, x);
                        if (pt != null) {
                            GeoWaypoint waypoint = new GeoWaypoint();
                            waypoint.setCreated_time(now);
                            waypoint.setWaypoint_name(label);
                            // Altitude is stored both on the LatLng and, below, in the attribute
                            // array.
                            pt.setAlt(alt);
                            waypoint.setWaypoint_data(pt);
                            JSONArray jArr = new JSONArray();
                            JSONObject jAlt = new JSONObject();
                            // One object holds both keys, for example {altitudeKey: 5.0,
                            // descriptionKey: "well"}; the description key is absent for
                            // four-value rows.
                            jAlt.put(altitudeKey, alt);
                            if (dt.length >= 5)
                                jAlt.put(descriptionKey, dt[4]);
                            jArr.put(jAlt);
                            waypoint.setWaypointAttributeArray(jArr);
                            gwl.add(waypoint);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                counter++;
                // With 40 rows, after the 10th the percent is 25.
                publishProgress((100 * counter) / total, counter, total);
            }
        }
        return gwl;
    }
    /**
     * Runs on the worker thread and picks one parser by the extension string. Text, CSV and Excel
     * need a transformer; every other format needs a file path, DXF additionally needs a
     * projection, and GeoJSON, shapefile and MapInfo need a label field. Any unmet condition or
     * unknown extension leaves waypoints as the empty list from the constructor.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // A null extension throws here; the catch below absorbs it and the listener still
            // receives the empty list.
            switch (this.extension) {
                case ".txt":
                    if(this.transformer != null) {
                        waypoints = parseTabularRows(transformer);
                    }
                    break;
                case ".csv":
                    if(this.transformer != null) {
                        waypoints = parseCsv(transformer, csvNameColumn, csvXColumn, csvYColumn);
                    }
                    break;
                case ".xls":
                case ".xlsx":
                    if(this.transformer != null) {
                        waypoints = parseExcel(transformer, sheetName, excelNameColumn, excelXColumn,
                                excelYColumn);
                    }
                    break;
                default:
                    if(this.filePath == null)
                        break;
                    // DXF is tested before the labelField check because its names come from the
                    // text field instead.
                    if(this.extension.equals(".dxf")) {
                        if(projection != null) {
                            waypoints = parseDxf(filePath);
                        }
                    } else {
                        if(labelField == null)
                            break;
                        String ext = this.extension;

                        switch (ext) {
                            case ".geojson":
                            case ".json":
                                waypoints = parseGeoJson(filePath);
                                break;
                            case ".shp":
                                waypoints = parseShapefile(filePath);
                                break;
                            case ".mif":
                            case ".tab":
                                waypoints = parseMapInfo(filePath);
                                break;
                        }
                    }
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Always null; results travel through the waypoints field.
        return null;
    }

    /**
     * Runs on the UI thread after doInBackground, dismissing the dialog before handing the list to
     * the listener; without a listener the results are dropped.
     */
    @Override
    protected void onPostExecute(Void s) {
        super.onPostExecute(s);
        if(this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        if(this.listener != null) {
            this.listener.onWaypointsLoaded(waypoints);
        }
    }
    /**
     * Expects the (percent, done, total) triples the parsers send. A positive percent shows text
     * and a determinate bar; zero switches to indeterminate, as when 1 of 500 rows gives 0. With
     * (40, 200, 500) the dialog shows 40% and 200 / 500; fewer than three values hide the detail
     * line.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if(progressDialog != null) {
            if(values != null && values.length > 0) {
                int progress = values[0];
                if(progress > 0) {
                    progressDialog.setPercentText(progress + "%");
                    progressDialog.setCpbIndeterminateMode(false);
                } else {
                    progressDialog.setCpbIndeterminateMode(true);
                }
                progressDialog.setCpbProgress(progress);
                if(values.length > 2)
                    progressDialog.setDetailText(values[1] + " / " + values[2]);
                else
                    progressDialog.setHideDetailText();
            }
        }
    }
    /**
     * Read only by the shapefile and MapInfo readers; DXF always uses the projection field.
     */
    public void setUseLayerSrs(boolean flag) {
        this.useLayerSrs = flag;
    }
    public void setLabelField(String labelField) {
        this.labelField = labelField;
    }
    /**
     * Called once from onPostExecute on the UI thread with the parsed list; every path leaves that
     * list non-null, though it may be empty.
     */
    public interface ImportListener {
        void onWaypointsLoaded(List<GeoWaypoint> gwl);
    }
    /**
     * Shows the dialog before work starts, so initProgressDialog has to run before execute for any
     * dialog to appear.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(this.progressDialog != null) {
            this.progressDialog.show();
        }
    }
    /*
        Set encoding of text string
     */
    public void setEncoding(String s) {
        // Compared case-sensitively against "TCVN3" and "VNI"; a null value makes the string-field
        // decode throw, and the per-field catch then falls back to plain decoding.
        this.encoding = s;
    }
    /*
        Set path of the file to import
     */
    public void setFilePath(String s) {
        // Needed by the CSV and GIS paths; Excel and .txt ignore it because their data are handed
        // over already loaded.
        this.filePath = s;
    }
    /*
        Set column index of Label, X, Y column
     */
    public void setCsvColumns(int colName, int colX, int colY) {
        // Zero-based indices into each CSV data row; the header line is not counted as a row.
        this.csvNameColumn = colName;
        this.csvXColumn = colX;
        this.csvYColumn = colY;
    }

    /*
       Set Excel config for import file
     */
    public void setExcelConfig(String sheetName, int colName, int colX, int colY,
                               Workbook workbook, ArrayList<Activity_Import.SheetCell> attrCols) {
        // The workbook is kept by reference and read later on the worker thread; a sheet name that
        // getSheet cannot find gives an empty result.
        this.sheetName = sheetName;
        this.excelNameColumn = colName;
        this.excelXColumn = colX;
        this.excelYColumn = colY;
        this.workbook = workbook;
        this.attributeColumns = attrCols;
    }
    /*
        Set rows read from a text file and the attribute keys for altitude and description
     */
    public void setTabularData(ArrayList<String[]> map, String altName, String descriptionName) {
        // The list is kept by reference and iterated later on the worker thread, so it should not
        // be changed while the task runs.
        this.rows = map;
        this.altitudeKey = altName;
        this.descriptionKey = descriptionName;
    }
    /*
        Set projection of GIS file
     */
    public void setProjection(ProjItem proj) {
        // Needed for DXF import, and for shapefile and MapInfo when useLayerSrs is false.
        this.projection = proj;
    }

    /*
        Init loading progress dialog for file importing
     */
    public void initProgressDialog(Context context) {
        // A null context leaves no dialog, and the lifecycle methods then skip every dialog call.
        if(context != null) {
            progressDialog = new DialogProgressView(context);
            progressDialog.setTitleText(context.getString(R.string.dialog_loading));
        }
    }
    public void setListener(ImportListener listener) {
        // Read only in onPostExecute, so a listener set after the task finishes is never called.
        this.listener = listener;
    }
}
