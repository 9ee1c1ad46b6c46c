/*
 * Loads the saved map layers of eight file kinds on an AsyncTask worker thread and hands the
 * resulting layers to the MapViewController taken from the map view. Each kind runs only if its
 * includeImportGroup switch was set before execute, and doInBackground handles them in a fixed
 * order: GeoJSON, KML/KMZ, GPX, DXF, DGN, Shapefile, MapInfo TAB, then SQLite GTP parcels. For
 * each visible item it reads geometries through GDAL/OGR, a KML model serializer, two GPX parsers
 * or SQLite, brings coordinates to WGS84 and then into the map projection, and styles them from
 * the file's LayerStyleIndex or from preference-based defaults. When the style asks for labels it
 * also builds a CartoCSS tile layer over a separate feature source. Every layer is added hidden
 * and recorded in layers, and onPostExecute or onCancelled makes them all visible together; read
 * errors never propagate but set per-format flags reported once through FlagsCallback.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.app.Application;
import android.os.AsyncTask;
import com.carto.core.MapRange;
import com.carto.core.Variant;
import com.carto.core.VariantArrayBuilder;
import com.carto.core.VariantObjectBuilder;
import com.carto.geometry.GeoJSONGeometryReader;
import com.carto.geometry.GeoJSONGeometryWriter;
import com.carto.layers.Layer;
import com.carto.layers.VectorElementEventListener;
import com.carto.layers.VectorTileEventListener;
import com.carto.projections.Projection;
import com.carto.styles.GeometryCollectionStyle;
import com.carto.styles.LineStyle;
import com.carto.styles.PointStyle;
import com.carto.styles.PolygonStyle;
import com.carto.utils.AssetUtils;
import com.carto.utils.ZippedAssetPackage;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.codebutchery.androidgpx.data.GPXWayPoint;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.Layer.Dgn.DgnItem;
import com.vn.solnotro.vtools.Layer.Dxf.DxfItem;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonItem;
import com.vn.solnotro.vtools.Layer.Gpx.GpxItem;
import com.vn.solnotro.vtools.Layer.Gtp.GtpDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Gtp.GtpItem;
import com.vn.solnotro.vtools.Layer.Gtp.GtpVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Kml.KmlItem;
import com.vn.solnotro.vtools.Layer.LayerStyleIndex;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Shp.ShpDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Shp.ShpItem;
import com.vn.solnotro.vtools.Layer.Shp.ShpVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Tab.TabItem;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.Unicode.Converter;
import com.vn.solnotro.vtools.Utility.Unicode.vietnamese.ConverterFactoryImpl;
import com.vn.solnotro.vtools.Utility.Unicode.vietnamese.VietnameseEncoding;
import java.io.File;
import java.util.ArrayList;
import java.util.Vector;
import org.gdal.ogr.DataSource;
import org.gdal.ogr.Driver;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.ogr;
import org.gdal.osr.CoordinateTransformation;
import org.gdal.osr.SpatialReference;
import org.json.JSONArray;
import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.graphics.Color;
import com.carto.styles.GeometryCollectionStyleBuilder;
import com.carto.styles.LineJoinType;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.PointStyleBuilder;
import com.carto.styles.PolygonStyleBuilder;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.Attribute.AttributeItem;
import com.vn.solnotro.vtools.Utility.Kml.Model.Boundary;
import com.vn.solnotro.vtools.Utility.Kml.Model.Coordinate;
import com.vn.solnotro.vtools.Utility.Kml.Model.Coordinates;
import com.vn.solnotro.vtools.Utility.Kml.Model.Data;
import com.vn.solnotro.vtools.Utility.Kml.Model.Document;
import com.vn.solnotro.vtools.Utility.Kml.Model.ExtendedData;
import com.vn.solnotro.vtools.Utility.Kml.Model.Folder;
import com.vn.solnotro.vtools.Utility.Kml.Model.LineString;
import com.vn.solnotro.vtools.Utility.Kml.Model.LinearRing;
import com.vn.solnotro.vtools.Utility.Kml.Model.Placemark;
import com.vn.solnotro.vtools.Utility.Kml.Model.SchemaData;
import com.vn.solnotro.vtools.Utility.Kml.Model.SimpleData;
import com.vn.solnotro.vtools.Utility.LatLng;
import java.util.List;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import com.carto.core.VariantType;
import com.carto.geometry.FeatureCollection;
import com.carto.geometry.FeatureVector;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.MultiGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PolygonGeometry;
import com.vn.solnotro.vtools.Layer.Dgn.DgnDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Dgn.DgnTileLocalCustom;
import com.vn.solnotro.vtools.Layer.Dgn.DgnTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Dgn.DgnVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Dxf.DxfDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Dxf.DxfVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Gpx.GpxDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Gpx.GpxVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Kml.KmlDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Kml.KmlVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Tab.TabDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Tab.TabVectorLayerCustom;
import com.vn.solnotro.vtools.Utility.MapViewController;
import com.vn.solnotro.vtools.Utility.Proj.ProjTransformer;
import com.vn.solnotro.vtools.Utility.Unicode.FileHelper;
import java.util.Scanner;
import org.gdal.ogr.FieldDefn;
import org.locationtech.proj4j.ProjCoordinate;
import com.carto.geometry.Feature;
import com.vn.solnotro.vtools.Layer.Dxf.DxfTileLocalCustom;
import com.vn.solnotro.vtools.Layer.Dxf.DxfTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonTileLocalCustom;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Gpx.GpxTileLocalCustom;
import com.vn.solnotro.vtools.Layer.Gpx.GpxTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Kml.KmlTileLocalCustom;
import com.vn.solnotro.vtools.Layer.Kml.KmlTileSourceCustom;
import com.carto.vectorelements.GeometryCollection;
import com.vn.solnotro.vtools.Layer.Shp.ShpTileLocalCustom;
import com.vn.solnotro.vtools.Layer.Shp.ShpTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Tab.TabTileLocalCustom;
import com.vn.solnotro.vtools.Layer.Tab.TabTileSourceCustom;
import com.carto.vectorelements.Polygon;
import com.codebutchery.androidgpx.data.GPXBasePoint;
import com.codebutchery.androidgpx.data.GPXRoute;
import com.vn.solnotro.vtools.Utility.Kml.KmlSerializer;
import com.vn.solnotro.vtools.Utility.Kml.Model.Kml;
import com.vn.solnotro.vtools.Utility.Unicode.UnicodeInputStreamBOM;
import io.ticofab.androidgpxparser.parser.domain.Route;
import io.ticofab.androidgpxparser.parser.domain.RoutePoint;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.TrackPoint;
import io.ticofab.androidgpxparser.parser.domain.TrackSegment;
import io.ticofab.androidgpxparser.parser.domain.WayPoint;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.codebutchery.androidgpx.data.GPXSegment;
import com.codebutchery.androidgpx.data.GPXTrack;
import com.codebutchery.androidgpx.data.GPXTrackPoint;
import java.util.HashMap;
import java.util.Map;
import mil.nga.sf.MultiPolygon;
import mil.nga.sf.geojson.FeatureConverter;
import mil.nga.sf.proj.ProjectionFactory;
import mil.nga.sf.proj.ProjectionTransform;
import mil.nga.sf.wkb.GeometryReader;
import com.carto.styles.CartoCSSStyleSet;
import com.carto.vectortiles.MBVectorTileDecoder;
import com.vn.solnotro.vtools.Layer.Dgn.DgnTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Dxf.DxfTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Gpx.GpxTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Gtp.GtpTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Gtp.GtpTileLocalCustom;
import com.vn.solnotro.vtools.Layer.Gtp.GtpTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Kml.KmlTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Shp.ShpTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Tab.TabTileLayerCustom;
import com.codebutchery.androidgpx.xml.GPXParserHandler;
import io.ticofab.androidgpxparser.parser.GPXParser;
import io.ticofab.androidgpxparser.parser.domain.Gpx;
import java.io.FileInputStream;
import javax.xml.parsers.SAXParserFactory;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import com.codebutchery.androidgpx.data.GPXRoutePoint;
import com.codebutchery.androidgpx.xml.GPXListeners;

/**
 * Runs the import in the background. Each progress update carries the percent done, the count
 * processed so far, and the total.
 *
 * Background task that imports vector layers and converts KML features into map elements.
 *
 * Background task with no input, Integer progress and no result. Its helpers turn GDAL features
 * and vector elements into Carto layers and tile sources. isCancelled() is checked only while
 * reading CSV rows.
 *
 * Background import that turns parsed DXF, GeoJSON, GPX and KML data into tile sources. Failures
 * are not thrown to the caller; they are recorded in per-format flags (dxfError, geojsonFailed,
 * gpxFailed for GPX, kmlFailed for KML). Progress is published as three integers: percent, features
 * processed and total features.
 *
 * Background task that reads Shapefile and MapInfo layers through GDAL/OGR and turns their
 * geometries into Carto features or vector elements. Progress is published as three integers:
 * percent done, features read so far, and the layer's feature count. Load errors are recorded in
 * tabFailed and shpFailed instead of being thrown.
 *
 * Background task that turns layer files into vector elements. Progress is published as percent,
 * index and total. Read failures set an error flag instead of throwing. Cancelling hides the item
 * and returns an empty result.
 *
 * Background loader that reads GPX, GTP (SQLite), GeoJSON and shapefile sources into map vector
 * elements. Progress is published either as a single 0 or as (percent, done, total).
 *
 * Background task that reads the saved layer items of each file type, builds their map
 * sources and label layers, and adds them to the map.
 *
 * Loads GeoJSON, GPX, KML and DGN layers in the background and reports which formats failed.
 */
public class LayerImportTask extends AsyncTask<Void, Integer, Void> {

    /**
     * Receives the failure flags after a completed run. onPostExecute calls it once; a cancelled
     * run never calls it, because AsyncTask then delivers onCancelled instead of onPostExecute.
     */
    public interface FlagsCallback {
        /**
         * Arguments arrive in the same order as the flag fields. dxfError is raised by the DXF
         * reader and the DXF label source, while the value passed as dxfFailed is raised only by
         * the GTP group and loadGtpFeatures.
         */
        void onFlagsChanged(boolean geojsonFailed, boolean kmlFailed, boolean gpxFailed, boolean dxfError, boolean dgnFailed,
                            boolean shpFailed, boolean tabFailed, boolean dxfFailed);
    }

    // ==================== MEMBER VARIABLES ====================
    private final Application application;
    /**
     * Map manager of the MapViewCustom. Every layer this task creates is handed to one of its add,
     * attach, insert, place, stack, include or register methods, and its getProjection() is what
     * each vector data source is built with.
     */
    private final MapViewController layerHost;
    /**
     * Base projection of the map view. It is used for all conversions between WGS84 and map
     * coordinates (fromWgs84, toWgs84, fromLatLong) and for writing feature collections into the
     * label tile sources.
     */
    private final Projection projection;
    /**
     * Storage helper built on the Application. geoUtils uses it to find each file's stored
     * ProjItem and LayerStyleIndex, and the GeoJSON fallback reader uses it to read the raw file
     * text.
     */
    private final Storage storage;
    /**
     * With the base projection as target, geometries parsed from GeoJSON text, whose coordinates
     * are WGS84, come out already in map coordinates, so OGR exports can be turned straight into
     * vector elements.
     */
    private final GeoJSONGeometryReader geoJsonReader;
    /**
     * The inverse of the reader: with the base projection as source it writes WGS84 GeoJSON, and
     * setZ(false) makes it drop altitude. toVectorElements relies on this to strip Z when 3D
     * objects are disabled.
     */
    private final GeoJSONGeometryWriter geoJsonWriter;
    /**
     * Shared helper for geometry-family tests on OGR type codes, cache and companion file paths,
     * per-file projection and style lookups, and the DGN level and CSV helpers.
     */
    private final GeoUtility geoUtils;
    /**
     * Options passed to every OGR ExportToJson call in this class, so each exported coordinate is
     * written with eleven decimal places before the Carto reader parses it.
     */
    private final Vector<String> exportOptions;
    /**
     * Pattern archive loaded once from the app assets and shared by every CartoCSSStyleSet built
     * for label or polygon tile layers.
     */
    private final ZippedAssetPackage assetPackage;
    /**
     * Converter for the TCVN3 legacy encoding. Besides styles that name TCVN3, it is the fixed
     * choice for DGN text fields and CSV label rows, and the fallback in decodeText when no
     * encoding is named.
     */
    private final Converter tcvn3Converter;
    /**
     * Converter used only when a style names VNI as its font encoding.
     */
    private final Converter vniConverter;
    private Converter converter;
    /**
     * Read once at construction from the 3D-object preference. When false, coordinates built from
     * KML and GPX get altitude 0 and toVectorElements strips Z from GDAL and GeoJSON geometries by
     * a write/read round trip.
     */
    private final boolean useAltitude;
    /**
     * Every vector layer the add*Layer helpers create is appended here, in creation order.
     * Collects every label layer created by this task.
     */
    private final ArrayList<Layer> layers;
    /**
     * Attached to each vector layer the add*Layer helpers create, if set at that moment; it is
     * read on the worker thread during layer creation, so it takes effect only when set before
     * execute.
     */
    private VectorElementEventListener elementListener;
    /**
     * Attached to a single layer kind: the DGN label tile layer built from the CSV companion file.
     */
    private VectorTileEventListener tileListener;
    /**
     * Optional receiver of the failure flags; read only in onPostExecute.
     */
    private FlagsCallback callback;
    /**
     * Created only by showProgress. When it is null, onPreExecute, onProgressUpdate, onPostExecute
     * and onCancelled skip all dialog work, so the task runs silently.
     */
    private DialogProgressView progressView;
    /**
     * Dialog title while loading; cancelTitle replaces it once the user dismisses the dialog and
     * the task starts cancelling.
     */
    private final String loadingMessage;
    private final String cancelTitle;
    private final String description;
    private String cacheDir;
    private final String TYPE_POINT;
    private final String TYPE_DESC;
    private final String TYPE_POLYGON;
    /**
     * Default styles built by initStyles from the import preferences. They apply when an item has
     * no LayerStyleIndex, and in the KML and GDAL paths also when the index lacks a style for that
     * geometry kind.
     */
    private PointStyle pointStyle;
    private LineStyle lineStyle;
    private PolygonStyle polygonStyle;
    /**
     * Combines the three default styles; used for GeometryCollection elements made from multi-part
     * geometries when no style index exists.
     */
    private GeometryCollectionStyle collectionStyle;
    /**
     * Item lists of each format, reloaded from the layer helper at the start of their group and
     * written back to preferences at its end, so visibility changes made during the run are
     * persisted.
     */
    private ArrayList<GeojsonItem> geojsonItems;
    private ArrayList<GpxItem> gpxItems;
    private ArrayList<DxfItem> dxfItems;
    private ArrayList<DgnItem> dgnItems;
    private ArrayList<KmlItem> kmlItems;
    private ArrayList<ShpItem> shpItems;
    private ArrayList<TabItem> tabItems;
    private ArrayList<GtpItem> gtpItems;
    /**
     * Group switches set by the includeImportGroup methods: pointsLoaded gates GeoJSON,
     * linesLoaded KML, polygonsLoaded GPX, geometryFlagG DXF, geometryFlagH DGN, geometryFlagJ
     * Shapefile, geometryFlagK TAB and debugEnabled GTP. All start false, so a task with no switch
     * set loads nothing.
     */
    private boolean pointsLoaded;
    private boolean linesLoaded;
    private boolean polygonsLoaded;
    private boolean geometryFlagG;
    private boolean geometryFlagH;
    private boolean geometryFlagJ;
    private boolean geometryFlagK;
    private boolean debugEnabled;
    /**
     * Failure flags, one per format family. During a run they are only ever set to true, never
     * cleared, and onPostExecute reports all of them together.
     */
    private boolean geojsonFailed;
    private boolean kmlFailed;
    private boolean gpxFailed;
    private boolean dxfError;
    private boolean dgnFailed;
    private boolean shpFailed;
    private boolean tabFailed;
    private boolean dxfFailed;
    private boolean started;
    /**
     * Upper-cased name of the file being read, set just before each item's first progress update
     * and shown as the dialog subtitle on every update after that.
     */
    private String currentFileName;
    // ==================== END MEMBER VARIABLES ====================

    public LayerImportTask(Application application, MapViewCustom mapViewCustom) {
        // Builds every shared reader, converter, option list and default style up front, so the
        // background methods only read these fields; all group switches start off until an
        // includeImportGroup method is called.
        TYPE_POINT = "point_layer";
        TYPE_DESC = "line_layer";
        TYPE_POLYGON = "polygon_layer";
        pointsLoaded = false;
        polygonsLoaded = false;
        geometryFlagG = false;
        geometryFlagH = false;
        linesLoaded = false;
        geometryFlagJ = false;
        geometryFlagK = false;
        debugEnabled = false;
        this.application = application;
        // Layer placement goes through the view's map manager, while element coordinates are
        // computed with the view's base projection; vector data sources later take the manager's
        // own projection.
        layerHost = mapViewCustom.getMapManager();
        projection = mapViewCustom.getProjectionBase();
        storage = new Storage(application);
        // Initialize the geojson object
        geoJsonReader = new GeoJSONGeometryReader();
        geoJsonReader.setTargetProjection(projection);
        geoJsonWriter = new GeoJSONGeometryWriter();
        geoJsonWriter.setSourceProjection(projection);
        geoJsonWriter.setZ(false);

        // Read once here, so a change to the 3D preference after construction has no effect on
        // this task.
        useAltitude = PreferencesManager.getBoolean("KEY_PREFERENCES_ENABLE_3D_OBJECT", false);

        // The failure flags start cleared; kmlFailed is not assigned here and relies on the Java
        // default of false.
        geojsonFailed = false;
        gpxFailed = false;
        dxfError = false;
        dgnFailed = false;
        shpFailed = false;
        tabFailed = false;
        dxfFailed = false;
        geoUtils = new GeoUtility();
        // Options used when exporting OGR geometries to GeoJSON
        exportOptions = new Vector<>();
        exportOptions.add("COORDINATE_PRECISION=11");
        // The pattern archive is loaded for every task, even when no label layer ends up using it.
        assetPackage = new ZippedAssetPackage(AssetUtils.loadAsset("pattern.zip"));

        // Two converters from the factory, one per supported legacy encoding, built once and
        // reused for every attribute and placemark text.
        tcvn3Converter = new ConverterFactoryImpl().build(VietnameseEncoding.Encoding.TCVN3);
        vniConverter = new ConverterFactoryImpl().build(VietnameseEncoding.Encoding.VNI);
        layers = new ArrayList<>();

        // Dialog strings are resolved here on the constructing thread, before any dialog exists.
        this.loadingMessage = application.getString(R.string.dialog_loading);
        this.cancelTitle = application.getString(R.string.dialog_stopping);
        this.description = "...";
        // Runs last so the default styles reflect the import preferences at construction; they are
        // not rebuilt during the run.
        initStyles();
    }

    /**
     * Popup metadata for a waypoint from the SAX fallback parser. The attribute array holds four
     * single-key objects in fixed order, name, description, timestamp and elevation, each empty
     * when missing. Its first key is gpx_waypoint_name, which createGpxSource reads to label the
     * point, and nameFile is lower-cased into both description keys.
     */
    private Variant getPropertyGPX(String nameFile, GPXWayPoint object) {
        String name = object.getName() != null ? object.getName() : "";
        String desc = object.getDescription() != null ? object.getDescription() : "";
        String time = object.getTimeStamp() != null ? object.getTimeStamp().toString() : "";
        String alt = object.getElevation() != null ? object.getElevation().toString() : "";
        VariantArrayBuilder arrayBuilder = new VariantArrayBuilder();
        VariantObjectBuilder objectBuilder0 = new VariantObjectBuilder();
        objectBuilder0.setString(application.getString(R.string.gpx_waypoint_name), name);
        arrayBuilder.addVariant(objectBuilder0.buildVariant());
        VariantObjectBuilder objectBuilder1 = new VariantObjectBuilder();
        objectBuilder1.setString(application.getString(R.string.gpx_waypoint_desc), desc);
        arrayBuilder.addVariant(objectBuilder1.buildVariant());
        VariantObjectBuilder objectBuilder2 = new VariantObjectBuilder();
        objectBuilder2.setString(application.getString(R.string.gpx_waypoint_time), time);
        arrayBuilder.addVariant(objectBuilder2.buildVariant());
        VariantObjectBuilder objectBuilder3 = new VariantObjectBuilder();
        objectBuilder3.setString(application.getString(R.string.gpx_waypoint_alt), alt);
        arrayBuilder.addVariant(objectBuilder3.buildVariant());
        VariantObjectBuilder layerBuilder = new VariantObjectBuilder();
        layerBuilder.setString("KEY_PROPERTIES_POPUP_TITLE",
                application.getString(R.string.manager_gpx));
        layerBuilder.setString("KEY_PROPERTIES_POPUP_DESC", nameFile.toLowerCase());
        layerBuilder.setString("KEY_PROPERTIES_ATTRIBUTE_DESC", nameFile.toLowerCase());
        layerBuilder.setVariant("KEY_PROPERTIES_ATTRIBUTE_ARRAY", arrayBuilder.buildVariant());
        return layerBuilder.buildVariant();
    }

    // Reads every layer of a MapInfo TAB file into vector elements; any failure marks the tab error flag
    private VectorElementVector appendTab(TabItem item, LayerStyleIndex obj) {
        // Collected elements. On an error the partially filled vector is still returned, while a
        // cancellation returns a new empty vector instead.
        VectorElementVector vector = new VectorElementVector();
        File file = new File(item.getPath());
        // A missing or zero-length file counts as a failure without touching GDAL.
        if (file.exists() && file.length() > 0) {
            try {
                // GDAL initialisation runs before every OGR driver lookup in this class.
                GeoUtility.initGdal();
                Driver drv = ogr.GetDriverByName("MapInfo File");
                if (drv == null) {
                    tabFailed = true;
                    return vector;
                }
                DataSource ds = drv.Open(item.getPath());
                // An unreadable file or one without layers sets tabFailed; the data source, if
                // opened, is still released after the loop.
                if (ds == null || ds.GetLayerCount() <= 0) {
                    tabFailed = true;
                } else {
                    // Each OGR layer is read with its own coordinate reference, and all layers add
                    // to one combined vector.
                    for (int i = 0; i < ds.GetLayerCount(); i++) {
                        org.gdal.ogr.Layer layer = ds.GetLayerByIndex(i);
                        if (layer == null) {
                            continue;
                        }
                        SpatialReference from = null;
                        // A projection stored for the file takes precedence; if none is stored, or
                        // its proj4 text is rejected, the layer's own spatial reference is used.
                        ProjItem temp = geoUtils.loadProjItem(item.getPath(), storage);
                        if (temp != null) {
                            try {
                                from = new SpatialReference();
                                from.ImportFromProj4(temp.getProj4());
                            } catch (Throwable ignored) {
                                from = layer.GetSpatialRef();
                            }
                        } else {
                            from = layer.GetSpatialRef();
                        }
                        // A layer with no usable reference is skipped without setting tabFailed.
                        if (from == null) {
                            continue;
                        }
                        // Converts from the chosen reference to WGS84 longitude/latitude.
                        CoordinateTransformation transformation = createTransformation(from);
                        // Feature count as reported by OGR; it is the divisor of every progress
                        // value for this layer.
                        int total = (int) layer.GetFeatureCount();
                        org.gdal.ogr.Feature feature = layer.GetNextFeature();
                        int index = 0;
                        while (feature != null) {
                            // Cancelling hides the item, so the saved list records it as not
                            // shown, and discards everything read so far.
                            if (isCancelled()) {
                                item.setVisible(false);
                                return new VectorElementVector();
                            }
                            try {
                                Geometry geo = feature.GetGeometryRef();
                                if (geo != null) {
                                    int type = geo.GetGeometryType();
                                    // Only point, line and polygon families are converted; other
                                    // geometry types are skipped but still counted in progress.
                                    if (geoUtils.isPointType(type) || geoUtils.isLineType(type)
                                            || geoUtils.isPolygonType(type)) {
                                        // Transforms the OGR geometry in place to WGS84, so the
                                        // envelope test and the GeoJSON export both work in
                                        // degrees.
                                        geo.Transform(transformation);
                                        if (isEnvelopeValid(geo)) {
                                            // The exported GeoJSON is parsed by geoJsonReader,
                                            // which places the geometry in map coordinates before
                                            // it is styled.
                                            com.carto.geometry.Geometry geometry = geoJsonReader.readGeometry(geo.ExportToJson(exportOptions));
                                            VectorElementVector result = toVectorElements(geometry, obj);
                                            // Attributes are built with decodeText, so text fields
                                            // are converted from TCVN3 when the style names no
                                            // encoding.
                                            Variant baseKey = gdalFeatureToPlainVariant(feature, obj);
                                            // Popup property
                                            for (int j = 0; j < result.size(); j++) {
                                                VectorElement element = result.get(j);
                                                if (element != null) {
                                                    // Each element gets its own popup variant titled
                                                    // with manager_tab and the file name, holding the
                                                    // feature's attributes.
                                                    element.setMetaDataElement("KEY_POPUP_METADATA",
                                                            buildPopupMetadata(application.getString(R.string.manager_tab), file.getName(), baseKey));
                                                    // With a style, elements are kept by the OGR
                                                    // geometry family and its show flag; without one,
                                                    // every element is kept.
                                                    if (obj != null) {
                                                        if (obj.isShowPoint() && geoUtils.isPointType(type)) {
                                                            vector.add(element);
                                                        } else if (obj.isShowPolyline() && geoUtils.isLineType(type)) {
                                                            vector.add(element);
                                                        } else if (obj.isShowPolygon() && geoUtils.isPolygonType(type)) {
                                                            vector.add(element);
                                                        }
                                                    } else {
                                                        vector.add(element);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                // A failing feature is logged and skipped; the loop still advances
                                // and reports progress.
                                e.printStackTrace();
                            }
                            // Integer percent; for example, the 3rd of 8 features gives 3 * 100 /
                            // 8 = 37.
                            int progress = ((++index) * 100) / total;
                            publishProgress(progress, index, total);
                            feature = layer.GetNextFeature();
                        }
                    }
                }
                // Releases the native data source and driver handles once all layers are read.
                if (ds != null) ds.delete();
                drv.delete();
            } catch (Throwable ignored) {
                // Any unexpected error, including one during GDAL setup, marks the file as failed
                // and returns whatever was collected.
                tabFailed = true;
            }
        } else {
            tabFailed = true;
        }
        return vector;
    }

    /**
     * Splits elements by class into points, lines and the rest (polygons and GeometryCollections)
     * and adds up to three GeoJSON layers, in the order rest, lines, points; an empty bucket
     * creates no layer. Progress is reported per element, so 50 elements report 2, 4, and so on up
     * to 100.
     */
    private void appendGeojsonElements(VectorElementVector list, LayerStyleIndex obj) {
        // An empty input adds nothing and publishes no progress.
        if (list.size() <= 0) {
            return;
        }
        VectorElementVector p = new VectorElementVector();
        VectorElementVector l = new VectorElementVector();
        VectorElementVector n = new VectorElementVector();
        int total = (int) list.size(), index = 0;
        for (int i = 0; i < total; i++) {
            VectorElement element = list.get(i);
            if (element instanceof Point) {
                p.add(element);
            } else if (element instanceof Line) {
                l.add(element);
            } else {
                n.add(element);
            }
            int progress = ((++index) * 100) / total;
            publishProgress(progress, index, total);
        }
        if (n.size() > 0) {
            addGeojsonLayer(n, obj);
        }
        if (l.size() > 0) {
            addGeojsonLayer(l, obj);
        }
        if (p.size() > 0) {
            addGeojsonLayer(p, obj);
        }
    }

    /**
     * Builds the popup variant attached to elements: a title, the lower-cased file name under both
     * description keys, and an attribute array with one single-key object per key of attributes,
     * values read with getString. Every key is copied, including KEY_PROPERTIES_ATTRIBUTE_ORDER
     * when the GDAL attribute builders stored it; a null attributes variant gives an empty array.
     */
    private Variant buildPopupMetadata(String title, String fileName, Variant attributes) {
        VariantArrayBuilder arrayBuilder = new VariantArrayBuilder();
        if (attributes != null) {
            for (int i = 0; i < attributes.getObjectKeys().size(); i++) {
                String key = attributes.getObjectKeys().get(i);
                VariantObjectBuilder objectBuilder = new VariantObjectBuilder();
                objectBuilder.setString(key, attributes.getObjectElement(key).getString());
                arrayBuilder.addVariant(objectBuilder.buildVariant());
            }
        }
        VariantObjectBuilder layerBuilder = new VariantObjectBuilder();
        layerBuilder.setString("KEY_PROPERTIES_POPUP_TITLE", title);
        layerBuilder.setString("KEY_PROPERTIES_POPUP_DESC", fileName.toLowerCase());
        layerBuilder.setString("KEY_PROPERTIES_ATTRIBUTE_DESC", fileName.toLowerCase());
        layerBuilder.setVariant("KEY_PROPERTIES_ATTRIBUTE_ARRAY", arrayBuilder.buildVariant());
        return layerBuilder.buildVariant();
    }

    /**
     * Same split as the GeoJSON version but into DXF layers, with one difference for very large
     * inputs described below.
     */
    private void appendDxfElements(VectorElementVector list, LayerStyleIndex obj) {
        if (list.size() <= 0) {
            return;
        }
        // Large sets go into a single layer without splitting by geometry type
        if (list.size() > 12288) {
            // More than 12288 elements go into one mixed layer with no split and no progress
            // updates; 12289 elements take this path, while 12288 are still split into polygons,
            // lines and points.
            addDxfLayer(list, obj);
        } else {
            VectorElementVector p = new VectorElementVector();
            VectorElementVector l = new VectorElementVector();
            VectorElementVector n = new VectorElementVector();
            int total = (int) list.size(), index = 0;
            for (int i = 0; i < total; i++) {
                VectorElement element = list.get(i);
                if (element instanceof Point) {
                    p.add(element);
                } else if (element instanceof Line) {
                    l.add(element);
                } else {
                    n.add(element);
                }
                int progress = ((++index) * 100) / total;
                publishProgress(progress, index, total);
            }
            if (n.size() > 0) {
                addDxfLayer(n, obj);
            }
            if (l.size() > 0) {
                addDxfLayer(l, obj);
            }
            if (p.size() > 0) {
                addDxfLayer(p, obj);
            }
        }
    }

    /**
     * Writes the DGN item list, with visibility changes made in this run, back to preferences as a
     * JSON array of item.toJSON(). Null items are left out, and a group that never ran leaves the
     * list null and writes nothing.
     */
    private void saveDgnJSONArray() {
        if (dgnItems == null) {
            return;
        }
        JSONArray jsonArray = new JSONArray();
        for (DgnItem item : dgnItems) {
            if (item != null) {
                jsonArray.put(item.toJSON());
            }
        }
        PreferencesManager.putString("KEY_DGN_ARRAY_LAYERS", jsonArray.toString());
    }

    /**
     * Splits DGN elements by class and adds the rest, lines and points as separate DGN layers, in
     * that order; k counts elements for progress.
     */
    private void appendDgnElements(VectorElementVector list, LayerStyleIndex obj) {
        if (list.size() <= 0) {
            return;
        }

        VectorElementVector p = new VectorElementVector();
        VectorElementVector l = new VectorElementVector();
        VectorElementVector n = new VectorElementVector();

        int total = (int) list.size(), k = 0;
        for (int i = 0; i < total; i++) {
            VectorElement element = list.get(i);
            if (element instanceof Point) {
                p.add(element);
            } else if (element instanceof Line) {
                l.add(element);
            } else {
                n.add(element);
            }
            // For example, with 4 elements the updates read 25, 50, 75 and 100.
            int progress = ((++k) * 100) / total;
            publishProgress(progress, k, total);
        }

        if (n.size() > 0) {
            addDgnLayer(n, obj);
        }
        if (l.size() > 0) {
            addDgnLayer(l, obj);
        }
        if (p.size() > 0) {
            addDgnLayer(p, obj);
        }
    }

    /**
     * Writes the DXF item list back to preferences, skipping null items; nothing is written when
     * the DXF group did not run.
     */
    private void saveDxfJSONArray() {
        if (dxfItems == null) {
            return;
        }
        JSONArray jsonArray = new JSONArray();
        for (DxfItem item : dxfItems) {
            if (item != null) {
                jsonArray.put(item.toJSON());
            }
        }
        PreferencesManager.putString("KEY_DXF_ARRAY_LAYERS", jsonArray.toString());
    }

    /**
     * Splits KML elements into only two buckets, points and everything else, so lines and polygons
     * share one layer, which is added before the point layer.
     */
    private void appendKmlElements(VectorElementVector list, LayerStyleIndex obj) {
        if (list.size() <= 0) {
            return;
        }
        VectorElementVector p = new VectorElementVector();
        VectorElementVector n = new VectorElementVector();
        int total = (int) list.size(), index = 0;
        for (int i = 0; i < total; i++) {
            VectorElement element = list.get(i);
            if (element instanceof Point) {
                p.add(element);
            } else {
                n.add(element);
            }
            int progress = ((++index) * 100) / total;
            publishProgress(progress, index, total);
        }
        if (n.size() > 0) {
            addKmlLayer(n, obj);
        }
        if (p.size() > 0) {
            addKmlLayer(p, obj);
        }
    }

    /**
     * Writes the GeoJSON item list back to preferences, skipping null items; nothing is written
     * when the GeoJSON group did not run.
     */
    private void saveGeoJSONJSONArray() {
        if (geojsonItems == null) {
            return;
        }
        JSONArray jsonArray = new JSONArray();
        for (GeojsonItem item : geojsonItems) {
            if (item != null) {
                jsonArray.put(item.toJSON());
            }
        }
        PreferencesManager.putString("KEY_GEOJSON_ARRAY_LAYERS", jsonArray.toString());
    }

    /**
     * An empty vector creates no layer. The data source uses the map manager's projection, not the
     * base projection held in projection.
     */
    private void addGtpLayer(VectorElementVector vector, LayerStyleIndex info) {
        if (vector.size() > 0) {
            GtpVectorLayerCustom layerCustom = new GtpVectorLayerCustom(new GtpDataSourceCustom(layerHost.getProjection()));
            layerCustom.addListElement(vector);
            if (elementListener != null)
                layerCustom.setVectorElementEventListener(elementListener);
            if (info != null) {
                // The stored maximum is raised by one; a style with min 10 and max 15 gives
                // MapRange(10, 16).
                if (info.isZoomRange()) {
                    layerCustom.setVisibleZoomRange(new MapRange(info.getMinZoom(), info.getMaxZoom() + 1));
                }
            }
            // The layer is added hidden and recorded in layers, so nothing shows until
            // something else turns it visible.
            layerCustom.setVisible(false);
            layers.add(layerCustom);
            // GTP layers use the map manager's dedicated addGtpLayer method rather than the
            // below-location methods used for the other formats.
            layerHost.addGtpLayer(layerCustom);
        }
    }

    /**
     * Writes the GPX item list back to preferences, skipping null items; nothing is written when
     * the GPX group did not run.
     */
    private void saveGpxJSONArray() {
        if (gpxItems == null) {
            return;
        }
        JSONArray jsonArray = new JSONArray();
        for (GpxItem item : gpxItems) {
            if (item != null) {
                jsonArray.put(item.toJSON());
            }
        }
        PreferencesManager.putString("KEY_GPX_ARRAY_LAYERS", jsonArray.toString());
    }

    /**
     * Splits GPX elements by class and adds the rest, lines and points as separate GPX layers, in
     * that order; empty buckets add nothing.
     */
    private void appendGpxElements(VectorElementVector list, LayerStyleIndex obj) {
        if (list.size() <= 0) {
            return;
        }
        VectorElementVector p = new VectorElementVector();
        VectorElementVector l = new VectorElementVector();
        VectorElementVector n = new VectorElementVector();
        int total = (int) list.size(), k = 0;
        for (int i = 0; i < total; i++) {
            VectorElement element = list.get(i);
            if (element instanceof Point) {
                p.add(element);
            } else if (element instanceof Line) {
                l.add(element);
            } else {
                n.add(element);
            }
            int progress = ((++k) * 100) / total;
            publishProgress(progress, k, total);
        }
        if (n.size() > 0) {
            addGpxLayer(n, obj);
        }
        if (l.size() > 0) {
            addGpxLayer(l, obj);
        }
        if (p.size() > 0) {
            addGpxLayer(p, obj);
        }
    }

    /**
     * Writes the GTP item list back to preferences, skipping null items; nothing is written when
     * the GTP group did not run.
     */
    private void saveGtpJSONArray() {
        if (gtpItems == null) {
            return;
        }
        JSONArray jsonArray = new JSONArray();
        for (GtpItem item : gtpItems) {
            if (item != null) {
                jsonArray.put(item.toJSON());
            }
        }
        PreferencesManager.putString("KEY_GTP_ARRAY_LAYERS", jsonArray.toString());
    }

    /**
     * Wraps all shapefile elements in a single hidden layer, without the per-class split used by
     * other formats, and attaches it through attachVectorLayerBelowLocation. An empty vector adds
     * nothing; the zoom range uses the stored maximum plus one.
     */
    private void addShpLayer(VectorElementVector vector, LayerStyleIndex info) {
        if (vector.size() > 0) {
            ShpVectorLayerCustom layerCustom = new ShpVectorLayerCustom(new ShpDataSourceCustom(layerHost.getProjection()));
            layerCustom.addListElement(vector);
            if (elementListener != null)
                layerCustom.setVectorElementEventListener(elementListener);
            if (info != null) {
                if (info.isZoomRange()) {
                    layerCustom.setVisibleZoomRange(new MapRange(info.getMinZoom(), info.getMaxZoom() + 1));
                }
            }
            // Added hidden and tracked in layers, the same way as GTP layers.
            layerCustom.setVisible(false);
            layers.add(layerCustom);
            // The layer is recorded in layers before it is attached, so onPostExecute or
            // onCancelled will make it visible.
            layerHost.attachVectorLayerBelowLocation(layerCustom);
        }
    }

    /**
     * Writes the KML item list back to preferences, skipping null items; nothing is written when
     * the KML group did not run.
     */
    private void saveKmlJSONArray() {
        if (kmlItems == null) {
            return;
        }
        JSONArray jsonArray = new JSONArray();
        for (KmlItem item : kmlItems) {
            if (item != null) {
                jsonArray.put(item.toJSON());
            }
        }
        PreferencesManager.putString("KEY_KML_ARRAY_LAYERS", jsonArray.toString());
    }

    /**
     * Builds the default point, line, polygon and collection styles from the import preferences.
     * Without stored values points are size 15 in AppPreferences.RED_COLOR, lines width 2 in
     * ORANGE_COLOR, and polygons have a width 2 LIGHT_GREEN_COLOR outline around a
     * TRANSLUCENT_BLUE_COLOR fill.
     */
    private void initStyles() {
        PointStyleBuilder pointStyleBuilder = new PointStyleBuilder();
        pointStyleBuilder.setSize(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POINT_SIZE", 15));
        Color pointColor = new Color(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POINT_COLOR", AppPreferences.RED_COLOR));
        pointStyleBuilder.setColor(pointColor);
        pointStyle = pointStyleBuilder.buildStyle();

        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        // Round joins and a stretch factor of 2 apply to both the default lines and the polygon
        // outlines, because the same builder is reused for the outline.
        lineStyleBuilder.setLineJoinType(LineJoinType.LINE_JOIN_TYPE_ROUND);
        lineStyleBuilder.setStretchFactor(2.0F);

        int polylineStrokeWidth = PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYLINE_STROKE_WIDTH", 2);
        lineStyleBuilder.setWidth(polylineStrokeWidth);

        int polylineStrokeColor = PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYLINE_STROKE_COLOR", AppPreferences.ORANGE_COLOR);
        Color lineColor = new Color(polylineStrokeColor);
        lineStyleBuilder.setColor(lineColor);
        lineStyle = lineStyleBuilder.buildStyle();

        PolygonStyleBuilder polygonStyleBuilder = new PolygonStyleBuilder();

        // The line builder is reused for the polygon outline.
        int polygonStrokeWidth = PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_STROKE_WIDTH", 2);
        // lineStyle was already built above, so changing width and colour here affects only the
        // polygon outline style.
        lineStyleBuilder.setWidth(polygonStrokeWidth);

        int polygonStrokeColor = PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_STROKE_COLOR", AppPreferences.LIGHT_GREEN_COLOR);
        Color polygonStrokeColorValue = new Color(polygonStrokeColor);
        lineStyleBuilder.setColor(polygonStrokeColorValue);
        polygonStyleBuilder.setLineStyle(lineStyleBuilder.buildStyle());

        // The fill colour is read independently of the outline colour, so the two can differ.
        int polygonColor = PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_FILL_COLOR", AppPreferences.TRANSLUCENT_BLUE_COLOR);
        polygonStyleBuilder.setColor(new Color(polygonColor));
        polygonStyle = polygonStyleBuilder.buildStyle();

        GeometryCollectionStyleBuilder collectionStyleBuilder = new GeometryCollectionStyleBuilder();
        collectionStyleBuilder.setPointStyle(pointStyle);
        collectionStyleBuilder.setLineStyle(lineStyle);
        collectionStyleBuilder.setPolygonStyle(polygonStyle);
        // The collection style reuses the three styles just built, so multi-part geometries look
        // like their single-part equivalents.
        collectionStyle = collectionStyleBuilder.buildStyle();
    }

    /**
     * Writes the shapefile item list back to preferences, skipping null items; nothing is written
     * when the shapefile group did not run.
     */
    private void saveShpLayers() {
        if (shpItems == null) return;
        JSONArray jsonArray = new JSONArray();
        for (ShpItem item : shpItems) {
            if (null != item) {
                jsonArray.put(item.toJSON());
            }
        }
        PreferencesManager.putString("KEY_SHP_ARRAY_LAYERS", jsonArray.toString());
    }

    // Splits the elements by kind and adds polygons first, then lines, then points.
    private void addVectorElements(VectorElementVector vector, LayerStyleIndex styleIndex) {
        if (vector.size() > 0) {
            VectorElementVector pointVector = new VectorElementVector();
            VectorElementVector lineVector = new VectorElementVector();
            VectorElementVector polygonVector = new VectorElementVector();
            // Element count used as the progress divisor for this split.
            int vectorSize = (int) vector.size();
            int sectionIndex = 0;
            for (int i = 0; i < vectorSize; i++) {
                VectorElement element = vector.get(i);
                if (element instanceof com.carto.vectorelements.Point) {
                    pointVector.add(element);
                } else if (element instanceof Line) {
                    lineVector.add(element);
                } else {
                    polygonVector.add(element);
                }
                sectionIndex++;
                // With 200 elements the first update is 1 * 100 / 200 = 0, which onProgressUpdate
                // shows in indeterminate mode, and the last is 100.
                this.publishProgress(sectionIndex * 100 / vectorSize, sectionIndex, vectorSize);
            }
            if (polygonVector.size() > 0) {
                addTabLayer(polygonVector, styleIndex);
            }
            if (lineVector.size() > 0) {
                addTabLayer(lineVector, styleIndex);
            }
            if (pointVector.size() > 0) {
                addTabLayer(pointVector, styleIndex);
            }
        }
    }

    /**
     * Writes the TAB item list back to preferences, skipping null items; nothing is written when
     * the TAB group did not run.
     */
    private void saveTabLayers() {
        if (tabItems == null) return;
        JSONArray jsonArray = new JSONArray();
        for (TabItem item : tabItems) {
            if (null != item) {
                jsonArray.put(item.toJSON());
            }
        }
        PreferencesManager.putString("KEY_TAB_ARRAY_LAYERS", jsonArray.toString());
    }

    /**
     * Converts the geometry's map bounds back to WGS84 and accepts them only when both corners lie
     * within latitude -90 to 90 and longitude -180 to 180. A null projection or bounds, or any
     * exception, gives false. toVectorElements and every GPX element path use it as a gate.
     */
    private boolean isValidBounds(com.carto.geometry.Geometry mapGeometry) {
        try {
            MapBounds mapBounds = mapGeometry.getBounds();
            if (projection == null || mapBounds == null) {
                return false;
            }
            // The corners are converted separately: the maximum gives east and north, the minimum
            // gives west and south.
            MapPos max = projection.toWgs84(mapBounds.getMax());
            MapPos min = projection.toWgs84(mapBounds.getMin());
            double west = min.getX();
            double east = max.getX();
            double south = min.getY();
            double north = max.getY();
            // For example a corner converting to latitude 91 rejects the geometry, as does one at
            // longitude -180.5.
            if (south > 90.0 || south < -90.0 || north > 90.0 || north < -90.0) return false;
            else return !(west > 180.0) && !(west < -180.0) && !(east > 180.0) && !(east < -180.0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The same range test on an OGR geometry's envelope, which GetEnvelope fills as minX, maxX,
     * minY, maxY. Callers transform to WGS84 first, except the GeoJSON readers, which test the
     * coordinates as stored in the file.
     */
    private boolean isEnvelopeValid(Geometry geometry) {
        try {
            double[] envelope = new double[4];
            geometry.GetEnvelope(envelope);
            // Index 1 is the maximum X and index 3 the maximum Y, matching OGR's envelope order.
            double east = envelope[1];
            double north = envelope[3];
            double west = envelope[0];
            double south = envelope[2];
            if (south > 90.0 || south < -90.0 || north > 90.0 || north < -90.0)
                return false;
            else
                return !(west > 180.0) && !(west < -180.0) && !(east > 180.0) && !(east < -180.0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    // Reads key/value pairs from the rows of the first HTML table in a description.
    private ArrayList<AttributeItem> parseHtmlAttributes(String convert) {
        ArrayList<AttributeItem> kmlPopUpObjectItems = new ArrayList<>();
        try {
            // Only the first table in the markup is used. With no table, get(0) throws, the
            // exception is logged and an empty list returns, which makes buildPopupVariant fall
            // back to the raw description.
            Elements select = Jsoup.parse(convert).select("table");
            Elements select1 = select.get(0).select("tr");
            for (int i = 0; i < select1.size(); i++) {
                Element row = select1.get(i);
                Elements td = row.select("td");
                // A row needs at least two td cells: the first becomes the key and the second the
                // value, extra cells are ignored, and header rows built from th cells are skipped.
                if (td.size() >= 2) {
                    AttributeItem objectItem = new AttributeItem(td.get(0).text(), td.get(1).text());
                    kmlPopUpObjectItems.add(objectItem);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return kmlPopUpObjectItems;
    }

    /**
     * Maps one KML point, line string or polygon to a styled element; any other geometry class,
     * including a nested MultiGeometry, returns null, and callers skip it.
     */
    private VectorElement toVectorElement(com.vn.solnotro.vtools.Utility.Kml.Model.Geometry geometry, LayerStyleIndex layerStyleIndex) {
        if (geometry instanceof com.vn.solnotro.vtools.Utility.Kml.Model.Point) {
            return createPoint((com.vn.solnotro.vtools.Utility.Kml.Model.Point) geometry, layerStyleIndex);
        } else if (geometry instanceof LineString) {
            return createLine((LineString) geometry, layerStyleIndex);
        } else if (geometry instanceof com.vn.solnotro.vtools.Utility.Kml.Model.Polygon) {
            return createPolygon((com.vn.solnotro.vtools.Utility.Kml.Model.Polygon) geometry, layerStyleIndex);
        }
        return null;
    }

    /**
     * Projects each KML coordinate through LatLng and the base projection; altitude is used only
     * when useAltitude is set. A style index without a line style falls back to the default
     * lineStyle.
     */
    private VectorElement createLine(LineString line, LayerStyleIndex layerStyleIndex) {
        ArrayList<Coordinate> list = line.getCoordinates().getList();
        if (list != null) {
            MapPosVector mapVector = new MapPosVector();
            for (Coordinate coordinate : list) {
                LatLng position = new LatLng(coordinate.getLatitude(), coordinate.getLongitude(), useAltitude ? coordinate.getAltitude() : 0.0);
                mapVector.add(projection.fromWgs84(position.toMapPos()));
            }
            // A line needs at least two positions; a single-coordinate line string gives null.
            if (mapVector.size() > 1) {
                if (layerStyleIndex != null && layerStyleIndex.getLineStyle() != null) {
                    return new Line(mapVector, layerStyleIndex.getLineStyle());
                } else {
                    return new Line(mapVector, lineStyle);
                }
            }
        }
        return null;
    }

    /**
     * Builds a styled point from a KML point's coordinate, or null when the point carries no
     * coordinate; a style without a point style falls back to pointStyle.
     */
    private VectorElement createPoint(com.vn.solnotro.vtools.Utility.Kml.Model.Point point, LayerStyleIndex layerStyleIndex) {
        Coordinate coordinate = point.getCoordinates();
        if (coordinate != null) {
            LatLng position = new LatLng(coordinate.getLatitude(), coordinate.getLongitude(), useAltitude ? coordinate.getAltitude() : 0.0);
            if (layerStyleIndex != null && layerStyleIndex.getPointStyle() != null) {
                return new com.carto.vectorelements.Point(projection.fromWgs84(position.toMapPos()), layerStyleIndex.getPointStyle());
            } else {
                return new com.carto.vectorelements.Point(projection.fromWgs84(position.toMapPos()), pointStyle);
            }
        }
        return null;
    }

    /**
     * Builds a polygon from the outer boundary ring only; inner boundaries are never read, so
     * holes are not drawn. A missing boundary, ring or coordinate list leaves the position list
     * empty.
     */
    private VectorElement createPolygon(com.vn.solnotro.vtools.Utility.Kml.Model.Polygon polygon, LayerStyleIndex layerStyleIndex) {
        MapPosVector polygonMap = new MapPosVector();
        Boundary boundary = polygon.getOuterBoundaryIs();
        if (boundary != null) {
            LinearRing linearRing = boundary.getLinearRing();
            if (linearRing != null) {
                Coordinates coordinates = linearRing.getCoordinates();
                if (coordinates != null) {
                    ArrayList<Coordinate> list = coordinates.getList();
                    if (list != null) {
                        for (Coordinate coordinate : list) {
                            LatLng position = new LatLng(coordinate.getLatitude(), coordinate.getLongitude(), useAltitude ? coordinate.getAltitude() : 0.0);
                            polygonMap.add(projection.fromWgs84(position.toMapPos()));
                        }
                    }
                }
            }
        }
        // More than two positions are required; a ring with three coordinates makes a triangle,
        // while two give null.
        if (polygonMap.size() > 2) {
            if (layerStyleIndex != null && layerStyleIndex.getPolygonStyle() != null) {
                return new com.carto.vectorelements.Polygon(polygonMap, layerStyleIndex.getPolygonStyle());
            } else {
                return new com.carto.vectorelements.Polygon(polygonMap, polygonStyle);
            }
        }
        return null;
    }

    /**
     * Flattens a KML MultiGeometry recursively; every element from it, at any nesting depth,
     * carries the same popup variant of the owning placemark.
     */
    private ArrayList<VectorElement> toVectorElements(com.vn.solnotro.vtools.Utility.Kml.Model.MultiGeometry multiGeometry, Variant variant, LayerStyleIndex layerStyleIndex) {
        ArrayList<VectorElement> elementArray = new ArrayList<>();
        List<com.vn.solnotro.vtools.Utility.Kml.Model.Geometry> list = multiGeometry.getGeometryList();
        if (list != null) {
            for (com.vn.solnotro.vtools.Utility.Kml.Model.Geometry geometry : list) {
                if (geometry instanceof com.vn.solnotro.vtools.Utility.Kml.Model.MultiGeometry) {
                    elementArray.addAll(toVectorElements((com.vn.solnotro.vtools.Utility.Kml.Model.MultiGeometry) geometry, variant, layerStyleIndex));
                } else {
                    VectorElement element = toVectorElement(geometry, layerStyleIndex);
                    if (element != null) {
                        element.setMetaDataElement("KEY_POPUP_METADATA", variant);
                        elementArray.add(element);
                    }
                }
            }
        }
        return elementArray;
    }

    /**
     * Walks a document's features recursively: placemarks yield elements, nested folders and
     * documents recurse, other feature classes are ignored. layerName, the file name, is passed
     * unchanged to every placemark's popup.
     */
    private ArrayList<VectorElement> collectDocumentElements(String layerName, Document document, LayerStyleIndex layerStyleIndex) {
        ArrayList<VectorElement> elementArray = new ArrayList<>();
        List<com.vn.solnotro.vtools.Utility.Kml.Model.Feature> featureList = document.getFeatureList();
        if (featureList != null) {
            for (com.vn.solnotro.vtools.Utility.Kml.Model.Feature feature : featureList) {
                if (feature instanceof Placemark) {
                    elementArray.addAll(collectPlacemarkElements(layerName, (Placemark) feature, layerStyleIndex));
                } else if (feature instanceof Folder) {
                    elementArray.addAll(collectFolderElements(layerName, (Folder) feature, layerStyleIndex));
                } else if (feature instanceof Document) {
                    elementArray.addAll(collectDocumentElements(layerName, (Document) feature, layerStyleIndex));
                }
            }
        }
        return elementArray;
    }

    /**
     * Same walk for a folder, so documents and folders may nest in any order and all placemarks
     * beneath are collected.
     */
    private ArrayList<VectorElement> collectFolderElements(String layerName, Folder folder, LayerStyleIndex layerStyleIndex) {
        ArrayList<VectorElement> elementArray = new ArrayList<>();
        List<com.vn.solnotro.vtools.Utility.Kml.Model.Feature> featureList = folder.getFeatureList();
        if (featureList != null) {
            for (com.vn.solnotro.vtools.Utility.Kml.Model.Feature feature : featureList) {
                if (feature instanceof Placemark) {
                    elementArray.addAll(collectPlacemarkElements(layerName, (Placemark) feature, layerStyleIndex));
                } else if (feature instanceof Folder) {
                    elementArray.addAll(collectFolderElements(layerName, (Folder) feature, layerStyleIndex));
                } else if (feature instanceof Document) {
                    elementArray.addAll(collectDocumentElements(layerName, (Document) feature, layerStyleIndex));
                }
            }
        }
        return elementArray;
    }

    /**
     * Builds the popup variant once per placemark and attaches it to every element from that
     * placemark, whether it comes from a plain geometry or a MultiGeometry part.
     */
    private ArrayList<VectorElement> collectPlacemarkElements(String layerName, Placemark placemark, LayerStyleIndex layerStyleIndex) {
        Variant metaDataElement = buildPopupVariant(layerName, placemark, layerStyleIndex);
        ArrayList<VectorElement> elementArray = new ArrayList<>();
        List<com.vn.solnotro.vtools.Utility.Kml.Model.Geometry> list = placemark.getGeometryList();
        if (list != null) {
            for (com.vn.solnotro.vtools.Utility.Kml.Model.Geometry geometry : list) {
                if (geometry instanceof com.vn.solnotro.vtools.Utility.Kml.Model.MultiGeometry) {
                    com.vn.solnotro.vtools.Utility.Kml.Model.MultiGeometry multiGeometry = (com.vn.solnotro.vtools.Utility.Kml.Model.MultiGeometry) geometry;
                    elementArray.addAll(toVectorElements(multiGeometry, metaDataElement, layerStyleIndex));
                } else {
                    VectorElement element = toVectorElement(geometry, layerStyleIndex);
                    if (element != null) {
                        element.setMetaDataElement("KEY_POPUP_METADATA", metaDataElement);
                        elementArray.add(element);
                    }
                }
            }
        }
        return elementArray;
    }

    // Builds the popup metadata of a placemark, converting legacy Vietnamese encodings to Unicode.
    private Variant buildPopupVariant(String layerName, Placemark placemark, LayerStyleIndex layerStyleIndex) {
        // Missing name or description become empty strings, so the later null checks always pass
        // and only the length tests matter.
        String placemarkName = placemark.getName() != null ? placemark.getName() : "";
        String description = placemark.getDescription() != null ? placemark.getDescription() : "";

        // Conversion runs only when the style names a font encoding other than UNICODE; TCVN3 and
        // VNI are converted, any other name leaves the text unchanged.
        if (layerStyleIndex != null && layerStyleIndex.getFontEncoding() != null && !layerStyleIndex.getFontEncoding().equals("UNICODE")) {
            if (layerStyleIndex.getFontEncoding().equals("TCVN3")) {
                if (placemarkName != null && placemarkName.length() > 0) {
                    placemarkName = tcvn3Converter.convert(placemarkName);
                }
                if (description != null && description.length() > 0) {
                    description = tcvn3Converter.convert(description);
                }
            } else if (layerStyleIndex.getFontEncoding().equals("VNI")) {
                if (placemarkName != null && placemarkName.length() > 0) {
                    placemarkName = vniConverter.convert(placemarkName);
                }
                if (description != null && description.length() > 0) {
                    description = vniConverter.convert(description);
                }
            }
        }

        // The name entry is always first; createKmlSource reads only array index 0 and looks there
        // for this kml_object_name key to build the label.
        VariantArrayBuilder attributeArray = new VariantArrayBuilder();
        VariantObjectBuilder nameVariant = new VariantObjectBuilder();
        nameVariant.setString(application.getString(R.string.kml_object_name), placemarkName);
        attributeArray.addVariant(nameVariant.buildVariant());
        try {
            // A description holding an HTML table contributes its key/value rows instead of
            // itself; plain text yields one description entry.
            ArrayList<AttributeItem> attrs = parseHtmlAttributes(description);
            if (attrs.size() > 0) {
                for (AttributeItem kmlPopItem : attrs) {
                    VariantObjectBuilder keyVariant = new VariantObjectBuilder();
                    keyVariant.setString(kmlPopItem.getKey(), kmlPopItem.getVal());
                    attributeArray.addVariant(keyVariant.buildVariant());
                }
            } else {
                VariantObjectBuilder descVariant = new VariantObjectBuilder();
                descVariant.setString(application.getString(R.string.kml_object_desc), description);
                attributeArray.addVariant(descVariant.buildVariant());
            }
            if (placemark.getExtendedData() != null) {
                ExtendedData extendedData = placemark.getExtendedData();
                if (extendedData.getDataList() != null) {
                    for (Data dataItem : extendedData.getDataList()) {
                        StringBuilder key = new StringBuilder();
                        StringBuilder value = new StringBuilder();
                        boolean displayNameAvailable = false;
                        // Keys combine display name and name: display name Area with name dt gives
                        // Area(dt), name alone gives dt, and a missing name adds [#], giving
                        // Area[#] or just [#].
                        if (dataItem.getDisplayName() != null && dataItem.getDisplayName().trim().length() > 0) {
                            displayNameAvailable = true;
                            key.append(dataItem.getDisplayName().trim());
                        }
                        if (dataItem.getName() != null) {
                            if (displayNameAvailable) {
                                key.append("(");
                                key.append(dataItem.getName().trim());
                                key.append(")");
                            } else {
                                key.append(dataItem.getName().trim());
                            }
                        } else {
                            key.append("[#]");
                        }
                        String valString;
                        if (dataItem.getValue() != null) {
                            value.append(dataItem.getValue().trim());
                            valString = value.toString();
                        } else {
                            value.append("");
                            valString = value.toString();
                        }
                        // Only non-empty values are converted; keys, including display names, are
                        // never converted.
                        if (valString.length() > 0) {
                            if (layerStyleIndex != null && layerStyleIndex.getFontEncoding() != null && !layerStyleIndex.getFontEncoding().equals("UNICODE")) {
                                if (layerStyleIndex.getFontEncoding().equals("TCVN3")) {
                                    valString = tcvn3Converter.convert(valString);
                                } else if (layerStyleIndex.getFontEncoding().equals("VNI")) {
                                    valString = vniConverter.convert(valString);
                                }
                            }
                        }
                        VariantObjectBuilder dataVariant = new VariantObjectBuilder();
                        dataVariant.setString(key.toString(), valString);
                        attributeArray.addVariant(dataVariant.buildVariant());
                    }
                }
                // SchemaData rows use the SimpleData name as key, or [#] when it is missing, with
                // the same value conversion rules as Data rows.
                if (extendedData.getSchemaDataList() != null) {
                    for (SchemaData schemaDataItem : extendedData.getSchemaDataList()) {
                        if (schemaDataItem.getSimpleDataList() != null) {
                            for (SimpleData simpleDataItem : schemaDataItem.getSimpleDataList()) {
                                StringBuilder key = new StringBuilder();
                                StringBuilder value = new StringBuilder();
                                if (simpleDataItem.getName() != null) {
                                    key.append(simpleDataItem.getName().trim());
                                } else {
                                    key.append("[#]");
                                }
                                String valString;
                                if (simpleDataItem.getValue() != null) {
                                    value.append(simpleDataItem.getValue().trim());
                                    valString = value.toString();
                                } else {
                                    value.append("");
                                    valString = value.toString();
                                }
                                if (valString.length() > 0) {
                                    if (layerStyleIndex != null && layerStyleIndex.getFontEncoding() != null && !layerStyleIndex.getFontEncoding().equals("UNICODE")) {
                                        if (layerStyleIndex.getFontEncoding().equals("TCVN3")) {
                                            valString = tcvn3Converter.convert(valString);
                                        } else if (layerStyleIndex.getFontEncoding().equals("VNI")) {
                                            valString = vniConverter.convert(valString);
                                        }
                                    }
                                }
                                VariantObjectBuilder dataVariant = new VariantObjectBuilder();
                                dataVariant.setString(key.toString(), valString);
                                attributeArray.addVariant(dataVariant.buildVariant());
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // An exception stops adding attributes but keeps the entries collected so far; the
            // name entry is always present.
            e.printStackTrace();
        }
        VariantObjectBuilder builder = new VariantObjectBuilder();
        // The title is the KML manager string, and the layer name is lower-cased into both
        // description keys.
        builder.setString("KEY_PROPERTIES_POPUP_TITLE", application.getString(R.string.manager_kml));
        builder.setString("KEY_PROPERTIES_POPUP_DESC", layerName.toLowerCase());
        builder.setString("KEY_PROPERTIES_ATTRIBUTE_DESC", layerName.toLowerCase());
        builder.setVariant("KEY_PROPERTIES_ATTRIBUTE_ARRAY", attributeArray.buildVariant());
        return builder.buildVariant();
    }

    /**
     * Decodes raw text bytes for shapefile attributes, via gdalFeatureToVariant. For TCVN3 or VNI
     * the bytes are read in the single-byte charset named by FileHelper.CHARSET_WINDOW_1252 and
     * then converted. UNICODE, an unknown or missing encoding and any conversion error fall back
     * to the platform default charset, UTF-8 on Android, with no conversion.
     */
    private String decodeDgnText(LayerStyleIndex layerStyleIndex, byte[] rawBytes) {
        if (layerStyleIndex != null && layerStyleIndex.getFontEncoding() != null) {
            try {
                if (layerStyleIndex.getFontEncoding().equals("TCVN3")) {
                    return tcvn3Converter.convert(new String(rawBytes, FileHelper.CHARSET_WINDOW_1252.toString()));
                }
                if (layerStyleIndex.getFontEncoding().equals("VNI")) {
                    return vniConverter.convert(new String(rawBytes, FileHelper.CHARSET_WINDOW_1252.toString()));
                }
                if (layerStyleIndex.getFontEncoding().equals("UNICODE")) {
                    return new String(rawBytes);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return new String(rawBytes);
    }

    /**
     * Puts the elements into one hidden DGN vector layer, records it in layers and places it
     * through placeVectorLayerBelowLocation; an empty vector adds nothing, and the zoom range uses
     * the stored maximum plus one.
     */
    private void addDgnLayer(VectorElementVector vectors , LayerStyleIndex layerStyleIndex) {
        if (vectors.size()>0) {
            DgnDataSourceCustom dataSource = new DgnDataSourceCustom(layerHost.getProjection());
            DgnVectorLayerCustom vectorLayer = new DgnVectorLayerCustom(dataSource);
            vectorLayer.addListElement(vectors);
            if (elementListener != null)
                vectorLayer.setVectorElementEventListener(elementListener);
            if (layerStyleIndex != null && layerStyleIndex.isZoomRange()) {
                MapRange range = new MapRange(layerStyleIndex.getMinZoom(), layerStyleIndex.getMaxZoom()+1);
                vectorLayer.setVisibleZoomRange(range);
            }
            vectorLayer.setVisible(false);
            layers.add(vectorLayer);
            layerHost.placeVectorLayerBelowLocation(vectorLayer);
        }
    }

    /**
     * Converts one OGR feature's fields into a flat variant of strings: numeric, date and time
     * fields use OGR's string form, text fields are decoded from raw bytes with decodeDgnText, and
     * every other field type becomes an empty string. Used by both shapefile readers.
     */
    private Variant gdalFeatureToVariant(org.gdal.ogr.Feature sourceFeature, LayerStyleIndex styleIndex) {
        VariantObjectBuilder variantObjectBuilder = new VariantObjectBuilder();
        StringBuilder keyOrderBuilder = new StringBuilder();
        for (int i = 0; i < sourceFeature.GetFieldCount(); i++) {
            try {
                FieldDefn schemaField = sourceFeature.GetFieldDefnRef(i);
                String fieldName = schemaField.GetName();
                // The order string lists field names in schema order with a trailing comma, such
                // as ID,NAME, for two fields. A field that throws later is logged, but its name is
                // already in the order list.
                keyOrderBuilder.append(fieldName).append(",");
                switch (sourceFeature.GetFieldType(i)) {
                    case 0: // Integer
                    case 2: // Real
                    case 9: // Date
                    case 10: // Time
                    case 11: // DateTime
                    case 12: // Integer64
                        variantObjectBuilder.setString(fieldName, String.valueOf(sourceFeature.GetFieldAsString(i)));
                        break;
                    case 4: // String
                    case 6: // WideString
                        variantObjectBuilder.setString(fieldName, decodeDgnText(styleIndex, sourceFeature.GetFieldAsBinary(i)));
                        break;
                    default:
                        variantObjectBuilder.setString(fieldName, "");
                        break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        variantObjectBuilder.setString("KEY_PROPERTIES_ATTRIBUTE_ORDER", keyOrderBuilder.toString());
        return variantObjectBuilder.buildVariant();
    }

    /**
     * Puts the elements into one hidden DXF vector layer, records it in layers and stacks it
     * through stackVectorLayerBelowLocation; an empty vector adds nothing, and the zoom range uses
     * the stored maximum plus one.
     */
    private void addDxfLayer(VectorElementVector vectors , LayerStyleIndex layerStyleIndex) {
        if (vectors.size()>0) {
            DxfDataSourceCustom dataSource = new DxfDataSourceCustom(layerHost.getProjection());
            DxfVectorLayerCustom vectorLayer = new DxfVectorLayerCustom(dataSource);
            vectorLayer.addListElement(vectors);
            if (elementListener != null)
                vectorLayer.setVectorElementEventListener(elementListener);
            if (layerStyleIndex != null && layerStyleIndex.isZoomRange()) {
                MapRange range = new MapRange(layerStyleIndex.getMinZoom(), layerStyleIndex.getMaxZoom()+1);
                vectorLayer.setVisibleZoomRange(range);
            }
            vectorLayer.setVisible(false);
            layers.add(vectorLayer);
            layerHost.stackVectorLayerBelowLocation(vectorLayer);
        }
    }

    /**
     * Decodes raw text bytes for MapInfo TAB attributes. Unlike decodeDgnText the bytes are read
     * in the platform default charset before conversion, and any unhandled case ends in a TCVN3
     * conversion; only if that conversion throws is the plain decoded string returned.
     */
    private String decodeText(LayerStyleIndex layerStyleIndex, byte[] rawBytes) {
        if (layerStyleIndex != null && layerStyleIndex.getFontEncoding() != null) {
            try {
                if (layerStyleIndex.getFontEncoding().equals("TCVN3")) {
                    return tcvn3Converter.convert(new String(rawBytes));
                }
                if (layerStyleIndex.getFontEncoding().equals("VNI")) {
                    return vniConverter.convert(new String(rawBytes));
                }
                if (layerStyleIndex.getFontEncoding().equals("UNICODE")) {
                    return new String(rawBytes);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Unknown or missing encoding: assume TCVN3
        try {
            return tcvn3Converter.convert(new String(rawBytes));
        } catch (Throwable e) {
            e.printStackTrace();
            return new String(rawBytes);
        }
    }

    /**
     * Puts the elements into one hidden GeoJSON vector layer, records it in layers and hands it to
     * registerVectorLayerBelowLocation; an empty vector adds nothing, and the zoom range uses the
     * stored maximum plus one.
     */
    private void addGeojsonLayer(VectorElementVector vectors , LayerStyleIndex layerStyleIndex) {
        if (vectors.size()>0) {
            GeojsonDataSourceCustom dataSource = new GeojsonDataSourceCustom(layerHost.getProjection());
            GeojsonVectorLayerCustom vectorLayer = new GeojsonVectorLayerCustom(dataSource);
            vectorLayer.addListElement(vectors);
            if (elementListener != null)
                vectorLayer.setVectorElementEventListener(elementListener);
            if (layerStyleIndex != null && layerStyleIndex.isZoomRange()) {
                MapRange range = new MapRange(layerStyleIndex.getMinZoom(), layerStyleIndex.getMaxZoom()+1);
                vectorLayer.setVisibleZoomRange(range);
            }
            vectorLayer.setVisible(false);
            layers.add(vectorLayer);
            layerHost.registerVectorLayerBelowLocation(vectorLayer);
        }
    }

    /**
     * Same field mapping and order string as gdalFeatureToVariant, but text goes through
     * decodeText, so a style without a named encoding still gets TCVN3 conversion. Used by the
     * MapInfo TAB readers.
     */
    private Variant gdalFeatureToPlainVariant(org.gdal.ogr.Feature sourceFeature, LayerStyleIndex styleIndex) {
        VariantObjectBuilder variantObjectBuilder = new VariantObjectBuilder();
        StringBuilder keyOrderBuilder = new StringBuilder();
        for (int i = 0; i < sourceFeature.GetFieldCount(); i++) {
            try {
                FieldDefn schemaField = sourceFeature.GetFieldDefnRef(i);
                String fieldName = schemaField.GetName();
                keyOrderBuilder.append(fieldName).append(",");
                switch (sourceFeature.GetFieldType(i)) {
                    case 0: // Integer
                    case 2: // Real
                    case 9: // Date
                    case 10: // Time
                    case 11: // DateTime
                    case 12: // Integer64
                        variantObjectBuilder.setString(fieldName, String.valueOf(sourceFeature.GetFieldAsString(i)));
                        break;
                    case 4: // String
                    case 6: // WideString
                        variantObjectBuilder.setString(fieldName, decodeText(styleIndex, sourceFeature.GetFieldAsBinary(i)));
                        break;
                    default:
                        variantObjectBuilder.setString(fieldName, "");
                        break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        variantObjectBuilder.setString("KEY_PROPERTIES_ATTRIBUTE_ORDER", keyOrderBuilder.toString());
        return variantObjectBuilder.buildVariant();
    }

    /**
     * Puts the elements into one hidden GPX vector layer, records it in layers and adds it through
     * includeVectorLayerBelowLocation; an empty vector adds nothing, and the zoom range uses the
     * stored maximum plus one.
     */
    private void addGpxLayer(VectorElementVector vectors , LayerStyleIndex layerStyleIndex) {
        if (vectors.size()>0) {
            GpxDataSourceCustom dataSource = new GpxDataSourceCustom(layerHost.getProjection());
            GpxVectorLayerCustom vectorLayer = new GpxVectorLayerCustom(dataSource);
            vectorLayer.addListElement(vectors);
            if (elementListener != null)
                vectorLayer.setVectorElementEventListener(elementListener);
            if (layerStyleIndex != null && layerStyleIndex.isZoomRange()) {
                MapRange range = new MapRange(layerStyleIndex.getMinZoom(), layerStyleIndex.getMaxZoom()+1);
                vectorLayer.setVisibleZoomRange(range);
            }
            vectorLayer.setVisible(false);
            layers.add(vectorLayer);
            layerHost.includeVectorLayerBelowLocation(vectorLayer);
        }
    }

    /**
     * Puts the elements into one hidden KML vector layer, records it in layers and adds it through
     * addVectorLayerBelowLocation; an empty vector adds nothing, and the zoom range uses the
     * stored maximum plus one.
     */
    private void addKmlLayer(VectorElementVector vectors , LayerStyleIndex layerStyleIndex) {
        if (vectors.size()>0) {
            KmlDataSourceCustom dataSource = new KmlDataSourceCustom(layerHost.getProjection());
            KmlVectorLayerCustom vectorLayer = new KmlVectorLayerCustom(dataSource);
            vectorLayer.addListElement(vectors);
            if (elementListener != null)
                vectorLayer.setVectorElementEventListener(elementListener);
            if (layerStyleIndex != null && layerStyleIndex.isZoomRange()) {
                MapRange range = new MapRange(layerStyleIndex.getMinZoom(), layerStyleIndex.getMaxZoom()+1);
                vectorLayer.setVisibleZoomRange(range);
            }
            vectorLayer.setVisible(false);
            layers.add(vectorLayer);
            layerHost.addVectorLayerBelowLocation(vectorLayer);
        }
    }

    /**
     * Puts the elements into one hidden TAB vector layer, records it in layers and adds it through
     * insertVectorLayerBelowLocation; an empty vector adds nothing, and the zoom range uses the
     * stored maximum plus one.
     */
    private void addTabLayer(VectorElementVector vectors , LayerStyleIndex layerStyleIndex) {
        if (vectors.size()>0) {
            TabDataSourceCustom dataSource = new TabDataSourceCustom(layerHost.getProjection());
            TabVectorLayerCustom vectorLayer = new TabVectorLayerCustom(dataSource);
            vectorLayer.addListElement(vectors);
            if (elementListener != null)
                vectorLayer.setVectorElementEventListener(elementListener);
            if (layerStyleIndex != null && layerStyleIndex.isZoomRange()) {
                MapRange range = new MapRange(layerStyleIndex.getMinZoom(), layerStyleIndex.getMaxZoom()+1);
                vectorLayer.setVisibleZoomRange(range);
            }
            vectorLayer.setVisible(false);
            layers.add(vectorLayer);
            layerHost.insertVectorLayerBelowLocation(vectorLayer);
        }
    }

    /**
     * Decides whether a DGN element is labelled: it finds the first attribute entry that has a
     * Level key and returns what geoUtils.containsTrimmed reports for that value against the
     * style's label-level array. Later entries are never examined, and no Level entry or a null
     * style gives false.
     */
    private boolean matchesLabelLevel(Variant levels, LayerStyleIndex styleIndex) {
        if (styleIndex != null) {
            for (int index = 0; index < levels.getArraySize(); index++) {
                Variant level = levels.getArrayElement(index);
                if (level.containsObjectKey("Level")) {
                    Variant levelVal = level.getObjectElement("Level");
                    // The return sits inside the loop, so the first Level entry alone decides the
                    // result.
                    return geoUtils.containsTrimmed(levelVal.getString(), styleIndex.getDgnLabelLevelArray());
                }
            }
        }
        return false;
    }

    /**
     * Builds DGN point labels from a companion text file instead of from the drawing. It needs a
     * non-empty label array, the file at geoUtils.txtFilePath(path) and a stored projection; if
     * any is missing, if no row parses, or if the run is cancelled, it returns null. All labels go
     * into one point_layer of a DgnTileSourceCustom using the item's cache path.
     */
    private DgnTileSourceCustom buildPointTileFromCsv(DgnItem item, LayerStyleIndex styleIndex) {
        FeatureVector featureVector;
        String csvPath;
        File csvFile;
        try {
            if (styleIndex.getLabelArray() == null) return null;
            if (styleIndex.getLabelArray().size() <= 0) return null;
            // The companion path is derived from the item path by geoUtils; the file must exist or
            // no labels are built.
            csvPath = geoUtils.txtFilePath(item.getPath());
            csvFile = new File(csvPath);
            if (!csvFile.exists()) return null;
            // A stored projection is required, because the CSV coordinates are projected values
            // that must be converted to WGS84.
            ProjItem crsInfo = geoUtils.loadProjItem(item.getPath(), storage);
            ProjTransformer projTransformer = null;
            if (crsInfo != null) {
                projTransformer = new ProjTransformer(crsInfo);
            }
            if (projTransformer == null) {
                return null;
            }
            featureVector = new FeatureVector();
            try {
                // Column names come from the file's keyword header and also form the attribute
                // order string stored on every feature.
                ArrayList<String> vietnameseKeywords = geoUtils.readVietnameseKeywords(csvFile);
                StringBuilder keyOrderBuilder = new StringBuilder();
                for (String keyword : vietnameseKeywords) {
                    keyOrderBuilder.append(keyword).append(",");
                }
                String keyOrder = keyOrderBuilder.toString();
                int lineIndex = 0;
                try {
                    // The file is read in the charset named by FileHelper.CHARSET_WINDOW_1252, and
                    // each line is then converted from TCVN3 before it is split on pipes.
                    Scanner scanner = new Scanner(csvFile, FileHelper.CHARSET_WINDOW_1252.toString());
                    while (scanner.hasNextLine()) {
                        // Cancelling clears the collected features, so the empty check below
                        // returns null.
                        if (isCancelled()) {
                            featureVector.clear();
                            break;
                        }
                        String nextLine = scanner.nextLine();
                        // The first three lines are headers
                        if (lineIndex <= 2) {
                            // Header lines are counted and skipped without parsing.
                            lineIndex++;
                            continue;
                        }
                        ArrayList<String> splitValues = geoUtils.splitPipeValues(tcvn3Converter.convert(nextLine));
                        // A row must have more values than there are keywords; with two keywords a
                        // row of two values or fewer is skipped, while three or more are parsed.
                        if (vietnameseKeywords.size() >= splitValues.size()) {
                            lineIndex++;
                            continue;
                        }
                        try {
                            // Values at index 2 and 3 are the projected X and Y; a comma decimal
                            // separator is accepted, so 512345,75 parses as 512345.75.
                            double roundTripLongitude = Double.parseDouble(splitValues.get(2).trim().replace(",", "."));
                            double roundTripLatitude = Double.parseDouble(splitValues.get(3).trim().replace(",", "."));
                            ProjCoordinate wgs84Coordinate = projTransformer.transformEpsgToWgs84(roundTripLongitude, roundTripLatitude);
                            // fromLatLong takes latitude first, hence the y, x order of the
                            // transformed WGS84 coordinate.
                            MapPos mapPos = projection.fromLatLong(wgs84Coordinate.y, wgs84Coordinate.x);
                            PointGeometry pointGeometry = new PointGeometry(mapPos);
                            VariantObjectBuilder attributeBuilder = new VariantObjectBuilder();
                            // Keyword k takes value k + 1, so with keywords A and B and values v0
                            // to v3 the feature gets A=v1 and B=v2; a missing value becomes an
                            // empty string.
                            for (int keyIndex = 0; keyIndex < vietnameseKeywords.size(); keyIndex++) {
                                try {
                                    attributeBuilder.setString(vietnameseKeywords.get(keyIndex), splitValues.get(keyIndex + 1).trim());
                                } catch (Throwable ignore) {
                                    attributeBuilder.setString(vietnameseKeywords.get(keyIndex), "");
                                }
                            }
                            // The order string is stored only when at least one keyword exists.
                            if (keyOrder.length() > 0) {
                                attributeBuilder.setString("KEY_PROPERTIES_ATTRIBUTE_ORDER", keyOrder);
                            }
                            Variant featurePropertiesVariant = attributeBuilder.buildVariant();
                            com.carto.geometry.Feature feature = new com.carto.geometry.Feature(pointGeometry, featurePropertiesVariant);
                            featureVector.add(feature);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        lineIndex++;
                    }
                    scanner.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // No parsed rows, including after a cancellation, means no source.
                if (featureVector.size() <= 0) {
                    return null;
                }
                DgnTileLocalCustom localTileSource = new DgnTileLocalCustom();
                DgnTileSourceCustom customTileSource = new DgnTileSourceCustom(localTileSource,
                        item.getPath(),
                        geoUtils.cacheFilePath(item.getPath()));
                // The layer name point_layer matches the point style that doInBackground generates
                // for this source.
                int layer = customTileSource.createLayer("point_layer");
                FeatureCollection featureCollection = new FeatureCollection(featureVector);
                customTileSource.setLayerFeatureCollection(layer, projection, featureCollection);
                return customTileSource;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds DGN label features from already loaded elements. For each element whose popup
     * attributes pass matchesLabelLevel, every non-empty Text entry becomes a feature with
     * LABEL_NAME on the element's geometry, filed under points, lines or polygons by geometry
     * class and the style's show flags. With no labels it returns null; a layer that fails to
     * write sets dgnFailed but the source is still returned.
     */
    private DgnTileSourceCustom buildLabelTile(DgnItem item, VectorElementVector vectors, LayerStyleIndex styleIndex) {
        FeatureVector labelPointFeatures = new FeatureVector();
        FeatureVector labelPolylineFeatures = new FeatureVector();
        FeatureVector labelPolygonFeatures = new FeatureVector();
        for (int index = 0; index < vectors.size(); index++) {
            try {
                VectorElement vectorElement = vectors.get(index);
                // Elements without popup metadata, or whose attribute entry is not an array, are
                // skipped.
                if (vectorElement.containsMetaDataKey("KEY_POPUP_METADATA")) {
                    Variant popupMeta = vectorElement.getMetaDataElement("KEY_POPUP_METADATA");
                    if (popupMeta.containsObjectKey("KEY_PROPERTIES_ATTRIBUTE_ARRAY")) {
                        Variant attributeArray = popupMeta.getObjectElement("KEY_PROPERTIES_ATTRIBUTE_ARRAY");
                        if (attributeArray.getType() == VariantType.VARIANT_TYPE_ARRAY) {
                            if (attributeArray.getArraySize() > 0) {
                                // The level check is made once per element, before any Text entry
                                // is read.
                                if (matchesLabelLevel(attributeArray, styleIndex)) {
                                    for (int indexItem = 0; indexItem < attributeArray.getArraySize(); indexItem++) {
                                        Variant level = attributeArray.getArrayElement(indexItem);
                                        // Several Text entries on one element yield several labels
                                        // on the same geometry.
                                        if (level.containsObjectKey("Text")) {
                                            Variant text = level.getObjectElement("Text");
                                            String labelText = text.getString().trim();
                                            if (labelText.length() > 0) {
                                                VariantObjectBuilder labelObjectBuilder = new VariantObjectBuilder();
                                                labelObjectBuilder.setString("LABEL_NAME", labelText);
                                                com.carto.geometry.Geometry geometry = vectorElement.getGeometry();
                                                if (geometry instanceof PointGeometry &&
                                                        styleIndex.isShowPoint()) {
                                                    labelPointFeatures.add(new com.carto.geometry.Feature(geometry,
                                                            labelObjectBuilder.buildVariant()));
                                                } else if (geometry instanceof LineGeometry &&
                                                        styleIndex.isShowPolyline()) {
                                                    labelPolylineFeatures.add(new com.carto.geometry.Feature(geometry,
                                                            labelObjectBuilder.buildVariant()));
                                                } else if (geometry instanceof PolygonGeometry &&
                                                        styleIndex.isShowPolygon()) {
                                                    labelPolygonFeatures.add(new com.carto.geometry.Feature(geometry,
                                                            labelObjectBuilder.buildVariant()));
                                                } else if (geometry instanceof MultiGeometry) {
                                                    // Multi-part geometries reach this branch and are
                                                    // filtered part by part with the same show flags.
                                                    MultiGeometry multiGeometry = (MultiGeometry) geometry;
                                                    for (int multiIndex = 0; multiIndex < multiGeometry.getGeometryCount(); multiIndex++) {
                                                        com.carto.geometry.Geometry innerGeometry = multiGeometry.getGeometry(multiIndex);
                                                        if (innerGeometry instanceof PointGeometry &&
                                                                styleIndex.isShowPoint()) {
                                                            labelPointFeatures.add(new com.carto.geometry.Feature(innerGeometry,
                                                                    labelObjectBuilder.buildVariant()));
                                                        } else if (innerGeometry instanceof LineGeometry &&
                                                                styleIndex.isShowPolyline()) {
                                                            labelPolylineFeatures.add(new com.carto.geometry.Feature(innerGeometry,
                                                                    labelObjectBuilder.buildVariant()));
                                                        } else if (innerGeometry instanceof PolygonGeometry &&
                                                                styleIndex.isShowPolygon()) {
                                                            labelPolygonFeatures.add(new com.carto.geometry.Feature(innerGeometry,
                                                                    labelObjectBuilder.buildVariant()));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Returns null when no kind produced a label, so no tile layer is built.
        if (labelPointFeatures.size() == 0 && labelPolylineFeatures.size() == 0 && labelPolygonFeatures.size() == 0) return null;
        DgnTileLocalCustom localTileSource = new DgnTileLocalCustom();
        DgnTileSourceCustom customTileSource = new DgnTileSourceCustom(localTileSource,
                item.getPath(), geoUtils.cacheFilePath(item.getPath()));
        // Layers are written polygon, line, point, under the three names the label styles refer
        // to; each write is guarded separately so one failure leaves the others in place.
        if (labelPolygonFeatures.size() > 0) {
            try {
                int polygonLayer = customTileSource.createLayer("polygon_layer");
                FeatureCollection polygonFeatureCollection = new FeatureCollection(labelPolygonFeatures);
                customTileSource.setLayerFeatureCollection(polygonLayer, projection, polygonFeatureCollection);
            } catch (Throwable e) {
                dgnFailed = true;
            }
        }
        if (labelPolylineFeatures.size() > 0) {
            try {
                int lineLayer = customTileSource.createLayer("line_layer");
                FeatureCollection lineFeatureCollection = new FeatureCollection(labelPolylineFeatures);
                customTileSource.setLayerFeatureCollection(lineLayer, projection, lineFeatureCollection);
            } catch (Throwable e) {
                dgnFailed = true;
            }
        }
        if (labelPointFeatures.size() > 0) {
            try {
                int layer = customTileSource.createLayer("point_layer");
                FeatureCollection featureCollection = new FeatureCollection(labelPointFeatures);
                customTileSource.setLayerFeatureCollection(layer, projection, featureCollection);
            } catch (Throwable e) {
                dgnFailed = true;
            }
        }
        return customTileSource;
    }

    /**
     * Converts DGN feature fields and doubles as a level filter: it returns null, dropping the
     * whole feature, when the style limits read levels and an integer field named Level holds a
     * value that geoUtils.isNotInList reports against the read-level array. No attribute order key
     * is added.
     */
    private Variant gdalDgnFeatureToVariant(org.gdal.ogr.Feature sourceFeature, LayerStyleIndex styleIndex) {
        VariantObjectBuilder variantObjectBuilder = new VariantObjectBuilder();
        for (int i = 0; i < sourceFeature.GetFieldCount(); i++) {
            try {
                FieldDefn schemaField = sourceFeature.GetFieldDefnRef(i);
                String fieldName = schemaField.GetName();
                int fieldType = sourceFeature.GetFieldType(i);
                if (styleIndex != null) {
                    // A field passes when all levels are read, no level array exists, the field is
                    // not Level, its type is not integer, or the level is listed; with a null
                    // style the filter is skipped.
                    boolean validLevel = styleIndex.isDgnReadAllLevel() || styleIndex.getDgnReadLevelArray() == null ||
                            !fieldName.equalsIgnoreCase("Level") || fieldType != 0 ||
                            !geoUtils.isNotInList(String.valueOf(sourceFeature.GetFieldAsInteger(i)).trim(), styleIndex.getDgnReadLevelArray());
                    if (!validLevel) {
                        return null;
                    }
                }
                switch (fieldType) {
                    case 0: // Integer
                    case 2: // Real
                    case 9: // Date
                    case 10: // Time
                    case 11: // DateTime
                    case 12: // Integer64
                        variantObjectBuilder.setString(fieldName, String.valueOf(sourceFeature.GetFieldAsString(i)));
                        break;
                    case 4: // String
                    case 6: // WideString
                        // Text fields are always decoded with the FileHelper.CHARSET_WINDOW_1252
                        // charset and converted from TCVN3, whatever encoding the style names.
                        variantObjectBuilder.setString(fieldName,
                                tcvn3Converter.convert(new String(sourceFeature.GetFieldAsBinary(i), FileHelper.CHARSET_WINDOW_1252.toString())));
                        break;
                    default:
                        variantObjectBuilder.setString(fieldName, "");
                        break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return variantObjectBuilder.buildVariant();
    }

    /**
     * Builds DXF label features from loaded elements: every non-empty Text entry in an element's
     * popup attributes becomes a LABEL_NAME feature, filed by geometry class and the matching
     * show-name flag, with multi-geometry parts handled one by one. Unlike the DGN builder there
     * is no level check. Returns null when nothing is labelled; layer write failures set dxfError.
     */
    private DxfTileSourceCustom createDxfSource(DxfItem dxfItem, VectorElementVector vectorElements, LayerStyleIndex layerStyleIndex) {
        FeatureVector pointFeatures = new FeatureVector();
        FeatureVector lineFeatures = new FeatureVector();
        FeatureVector polygonFeatures = new FeatureVector();

        for (int i = 0; i < vectorElements.size(); i++) {
            try {
                VectorElement element = vectorElements.get(i);
                if (element.containsMetaDataKey("KEY_POPUP_METADATA")) {
                    Variant metadata = element.getMetaDataElement("KEY_POPUP_METADATA");
                    if (metadata.containsObjectKey("KEY_PROPERTIES_ATTRIBUTE_ARRAY")) {
                        Variant attributes = metadata.getObjectElement("KEY_PROPERTIES_ATTRIBUTE_ARRAY");
                        if (attributes.getType() == VariantType.VARIANT_TYPE_ARRAY
                                && attributes.getArraySize() > 0) {
                            for (int j = 0; j < attributes.getArraySize(); j++) {
                                Variant attribute = attributes.getArrayElement(j);
                                if (attribute.containsObjectKey("Text")) {
                                    String labelName = attribute.getObjectElement("Text").getString().trim();
                                    if (labelName.length() > 0) {
                                        VariantObjectBuilder labelBuilder = new VariantObjectBuilder();
                                        labelBuilder.setString("LABEL_NAME", labelName);
                                        com.carto.geometry.Geometry geometry = element.getGeometry();
                                        // The show-name flags gate labels here, while the show
                                        // flags gate them in the DGN builder.
                                        if (geometry instanceof PointGeometry && layerStyleIndex.isShowPointName()) {
                                            pointFeatures.add(new Feature(geometry, labelBuilder.buildVariant()));
                                        } else if (geometry instanceof LineGeometry && layerStyleIndex.isShowPolylineName()) {
                                            lineFeatures.add(new Feature(geometry, labelBuilder.buildVariant()));
                                        } else if (geometry instanceof PolygonGeometry && layerStyleIndex.isShowPolygonName()) {
                                            polygonFeatures.add(new Feature(geometry, labelBuilder.buildVariant()));
                                        } else if (geometry instanceof MultiGeometry) {
                                            MultiGeometry multiGeometry = (MultiGeometry) geometry;
                                            for (int k = 0; k < multiGeometry.getGeometryCount(); k++) {
                                                com.carto.geometry.Geometry subGeometry = multiGeometry.getGeometry(k);
                                                if (subGeometry instanceof PointGeometry && layerStyleIndex.isShowPointName()) {
                                                    pointFeatures.add(new Feature(subGeometry, labelBuilder.buildVariant()));
                                                } else if (subGeometry instanceof LineGeometry && layerStyleIndex.isShowPolylineName()) {
                                                    lineFeatures.add(new Feature(subGeometry, labelBuilder.buildVariant()));
                                                } else if (subGeometry instanceof PolygonGeometry && layerStyleIndex.isShowPolygonName()) {
                                                    polygonFeatures.add(new Feature(subGeometry, labelBuilder.buildVariant()));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (pointFeatures.size() == 0 && lineFeatures.size() == 0 && polygonFeatures.size() == 0) {
            return null;
        }

        // Only the cache path derived from the item is passed, not the source file path.
        DxfTileSourceCustom dxfTileSource = new DxfTileSourceCustom(new DxfTileLocalCustom(), geoUtils.cacheFilePath(dxfItem.getPath()));

        if (polygonFeatures.size() > 0) {
            try {
                dxfTileSource.setLayerFeatureCollection(dxfTileSource.createLayer("polygon_layer"), projection, new FeatureCollection(polygonFeatures));
            } catch (Throwable e) {
                dxfError = true;
            }
        }
        if (lineFeatures.size() > 0) {
            try {
                dxfTileSource.setLayerFeatureCollection(dxfTileSource.createLayer("line_layer"), projection, new FeatureCollection(lineFeatures));
            } catch (Throwable e) {
                dxfError = true;
            }
        }

        if (pointFeatures.size() > 0) {
            try {
                dxfTileSource.setLayerFeatureCollection(dxfTileSource.createLayer("point_layer"), projection, new FeatureCollection(pointFeatures));
            } catch (Throwable e) {
                dxfError = true;
            }
        }

        return dxfTileSource;
    }

    /**
     * Reads the GeoJSON file a second time through OGR to build a tile source for labels and
     * styled polygons. Each feature of a shown type keeps its full attributes from
     * buildAttributes2, so CartoCSS rules can read any field. Geometries are range-checked but not
     * transformed. The source is returned even when reading fails, with geojsonFailed set, and
     * null only on cancellation.
     */
    private GeojsonTileSourceCustom createGeojsonSource(GeojsonItem geojsonItem, LayerStyleIndex layerStyleIndex) {
        GeojsonTileLocalCustom geojsonTileLocal = new GeojsonTileLocalCustom();
        String path = geojsonItem.getPath();
        String cacheFilePath = geoUtils.cacheFilePath(geojsonItem.getPath());
        GeojsonTileSourceCustom geojsonTileSource = new GeojsonTileSourceCustom(geojsonTileLocal, path, cacheFilePath);
        File file = new File(geojsonItem.getPath());
        // A missing file sets geojsonFailed and returns the empty source.
        if (file.exists()) {
            try {
                GeoUtility.initGdal();
                Driver driver = ogr.GetDriverByName("GeoJSON");
                if (driver == null) {
                    geojsonFailed = true;
                    return geojsonTileSource;
                }
                DataSource dataSource = driver.Open(geojsonItem.getPath());
                if (dataSource == null || dataSource.GetLayerCount() <= 0) {
                    geojsonFailed = true;
                    if (dataSource != null) dataSource.delete();
                    driver.delete();
                    return geojsonTileSource;
                }

                // Each OGR layer creates its own polygon_layer, line_layer and point_layer entries
                // in the same source, so a file with two non-empty OGR layers creates each name
                // twice.
                for (int i = 0; i < dataSource.GetLayerCount(); i++) {
                    org.gdal.ogr.Layer layer = dataSource.GetLayerByIndex(i);
                    if (layer == null) {
                        continue;
                    }

                    FeatureVector pointFeatures = new FeatureVector();
                    FeatureVector lineFeatures = new FeatureVector();
                    FeatureVector polygonFeatures = new FeatureVector();

                    int featureCount = (int) layer.GetFeatureCount();
                    int currentFeatureIndex = 0;
                    for (org.gdal.ogr.Feature feature = layer.GetNextFeature(); feature != null; feature = layer.GetNextFeature()) {
                        if (isCancelled()) {
                            geojsonItem.setVisible(false);
                            // Cancelling hides the item and returns null, the only null result of
                            // this method.
                            return null;
                        }

                        try {
                            org.gdal.ogr.Geometry geometry = feature.GetGeometryRef();
                            if (geometry != null) {
                                int geometryType = geometry.GetGeometryType();
                                // A null style index skips every feature, so this source only
                                // fills when a style is present.
                                if (((geoUtils.isLineType(geometryType)) || geoUtils.isPointType(geometryType) || geoUtils.isPolygonType(geometryType))
                                        && isEnvelopeValid(geometry) && layerStyleIndex != null) {
                                    com.carto.geometry.Geometry cartoGeometry = geoJsonReader.readGeometry(geometry.ExportToJson(exportOptions));

                                    if (cartoGeometry instanceof MultiGeometry) {
                                        MultiGeometry multiGeometry = (MultiGeometry) cartoGeometry;
                                        for (int k = 0; k < multiGeometry.getGeometryCount(); k++) {
                                            com.carto.geometry.Geometry subGeometry = multiGeometry.getGeometry(k);
                                            // Attributes are rebuilt for each part of a
                                            // multi-geometry, so each part carries its own copy.
                                            Variant attributes = buildAttributes2(feature, layerStyleIndex);
                                            Feature featureItem = new Feature(subGeometry, attributes);
                                            if (layerStyleIndex.isShowPoint() && geoUtils.isPointType(geometryType)) {
                                                pointFeatures.add(featureItem);
                                            } else if (layerStyleIndex.isShowPolyline() && geoUtils.isLineType(geometryType)) {
                                                lineFeatures.add(featureItem);
                                            } else if (layerStyleIndex.isShowPolygon() && geoUtils.isPolygonType(geometryType)) {
                                                polygonFeatures.add(featureItem);
                                            }
                                        }
                                    } else {
                                        Variant attributes = buildAttributes2(feature, layerStyleIndex);
                                        Feature featureItem = new Feature(cartoGeometry, attributes);
                                        if (layerStyleIndex.isShowPoint() && geoUtils.isPointType(geometryType)) {
                                            pointFeatures.add(featureItem);
                                        } else if (layerStyleIndex.isShowPolyline() && geoUtils.isLineType(geometryType)) {
                                            lineFeatures.add(featureItem);
                                        } else if (layerStyleIndex.isShowPolygon() && geoUtils.isPolygonType(geometryType)) {
                                            polygonFeatures.add(featureItem);
                                        }
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        currentFeatureIndex++;
                        // Progress per feature; feature 10 of 40 reports 25.
                        publishProgress((currentFeatureIndex * 100) / featureCount, currentFeatureIndex, featureCount);
                    }

                    if (polygonFeatures.size() > 0) {
                        try {
                            geojsonTileSource.setLayerFeatureCollection(geojsonTileSource.createLayer("polygon_layer"), projection, new FeatureCollection(polygonFeatures));
                        } catch (Throwable e) {
                            geojsonFailed = true;
                        }
                    }

                    if (lineFeatures.size() > 0) {
                        try {
                            geojsonTileSource.setLayerFeatureCollection(geojsonTileSource.createLayer("line_layer"), projection, new FeatureCollection(lineFeatures));
                        } catch (Throwable e) {
                            geojsonFailed = true;
                        }
                    }
                    if (pointFeatures.size() > 0) {
                        try {
                            geojsonTileSource.setLayerFeatureCollection(geojsonTileSource.createLayer("point_layer"), projection, new FeatureCollection(pointFeatures));
                        } catch (Throwable e) {
                            geojsonFailed = true;
                        }
                    }
                }

                dataSource.delete();
                driver.delete();
            } catch (Throwable e) {
                geojsonFailed = true;
            }
        } else {
            geojsonFailed = true;
        }

        return geojsonTileSource;
    }

    /**
     * Decodes raw text bytes for DXF attributes: TCVN3 and VNI are converted after decoding with
     * the platform charset, and anything else, including a missing style or encoding, is returned
     * without conversion.
     */
    private String decodeText2(LayerStyleIndex layerStyleIndex, byte[] bytes) {
        if (layerStyleIndex != null && layerStyleIndex.getFontEncoding() != null) {
            try {
                if (layerStyleIndex.getFontEncoding().equals("TCVN3")) {
                    return tcvn3Converter.convert(new String(bytes));
                }
                if (layerStyleIndex.getFontEncoding().equals("VNI")) {
                    return vniConverter.convert(new String(bytes));
                }
                if (layerStyleIndex.getFontEncoding().equals("UNICODE")) {
                    return new String(bytes);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return new String(bytes);
    }

    /**
     * Builds GPX label features. Only the first attribute entry of each element is read: its
     * gpx_track_name value (routes and tracks) or gpx_waypoint_name value (waypoints) becomes
     * LABEL_NAME. Only point and line geometries are considered, gated by the show-name flags, and
     * multi-geometries are not split. Returns null when nothing is labelled.
     */
    private GpxTileSourceCustom createGpxSource(GpxItem gpxItem, VectorElementVector vectorElements, LayerStyleIndex layerStyleIndex) {
        String trackName = application.getString(R.string.gpx_track_name);
        String waypointName = application.getString(R.string.gpx_waypoint_name);
        FeatureVector pointFeatures = new FeatureVector();
        FeatureVector lineFeatures = new FeatureVector();

        for (int i = 0; i < vectorElements.size(); i++) {
            try {
                VectorElement element = vectorElements.get(i);
                if (element.containsMetaDataKey("KEY_POPUP_METADATA")) {
                    Variant metadata = element.getMetaDataElement("KEY_POPUP_METADATA");
                    if (metadata.containsObjectKey("KEY_PROPERTIES_ATTRIBUTE_ARRAY")) {
                        Variant attributes = metadata.getObjectElement("KEY_PROPERTIES_ATTRIBUTE_ARRAY");
                        if (attributes.getType() == VariantType.VARIANT_TYPE_ARRAY
                                && attributes.getArraySize() > 0) {
                            // Array index 0 is the name entry in every GPX popup builder, which is
                            // why only it is checked.
                            Variant attribute = attributes.getArrayElement(0);
                            if (attribute.containsObjectKey(trackName) ||
                                    attribute.containsObjectKey(waypointName)) {
                                VariantObjectBuilder labelBuilder = new VariantObjectBuilder();
                                String labelName = "";
                                if (attribute.containsObjectKey(trackName)) {
                                    labelName = attribute.getObjectElement(trackName).getString().trim();
                                } else if (attribute.containsObjectKey(waypointName)) {
                                    labelName = attribute.getObjectElement(waypointName).getString().trim();
                                }
                                if (labelName.length() > 0) {
                                    labelBuilder.setString("LABEL_NAME", labelName);
                                    com.carto.geometry.Geometry geometry = element.getGeometry();
                                    if (geometry instanceof PointGeometry && layerStyleIndex.isShowPointName()) {
                                        pointFeatures.add(new Feature(geometry, labelBuilder.buildVariant()));
                                    } else if (geometry instanceof LineGeometry && layerStyleIndex.isShowPolylineName()) {
                                        lineFeatures.add(new Feature(geometry, labelBuilder.buildVariant()));
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // No labels at all means no tile source and no label layer.
        if (pointFeatures.size() == 0 && lineFeatures.size() == 0) {
            return null;
        }

        // Only the cache path derived from the item is passed, as for the DXF and KML sources.
        GpxTileSourceCustom gpxTileSource = new GpxTileSourceCustom(new GpxTileLocalCustom(), geoUtils.cacheFilePath(gpxItem.getPath()));
        // Each layer is written in its own try block, and a failure sets gpxFailed without discarding
        // the source.
        if (lineFeatures.size() > 0) {
            try {
                gpxTileSource.setLayerFeatureCollection(gpxTileSource.createLayer("line_layer"), projection, new FeatureCollection(lineFeatures));
            } catch (Throwable e) {
                gpxFailed = true;
            }
        }

        if (pointFeatures.size() > 0) {
            try {
                gpxTileSource.setLayerFeatureCollection(gpxTileSource.createLayer("point_layer"), projection, new FeatureCollection(pointFeatures));
            } catch (Throwable e) {
                gpxFailed = true;
            }
        }

        return gpxTileSource;
    }

    /**
     * Field mapping for DXF features, written with the OGR type constants instead of raw codes;
     * text fields go through decodeText2 and no attribute order key is stored, so popups follow
     * the variant's own key order.
     */
    private Variant buildAttributes(org.gdal.ogr.Feature feature, LayerStyleIndex layerStyleIndex) {
        VariantObjectBuilder attributesBuilder = new VariantObjectBuilder();
        for (int i = 0; i < feature.GetFieldCount(); i++) {
            try {
                String fieldName = feature.GetFieldDefnRef(i).GetName();
                int fieldType = feature.GetFieldType(i);
                // Numeric and date/time fields are taken as text; string fields are decoded from raw bytes
                if (fieldType == ogr.OFTInteger || fieldType == ogr.OFTInteger64 ||
                        fieldType == ogr.OFTReal || fieldType == ogr.OFTDate ||
                        fieldType == ogr.OFTTime || fieldType == ogr.OFTDateTime) {
                    attributesBuilder.setString(fieldName, String.valueOf(feature.GetFieldAsString(i)));
                } else if (fieldType == ogr.OFTString || fieldType == ogr.OFTWideString) {
                    attributesBuilder.setString(fieldName, decodeText2(layerStyleIndex, feature.GetFieldAsBinary(i)));
                } else {
                    attributesBuilder.setString(fieldName, "");
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return attributesBuilder.buildVariant();
    }

    /**
     * Same scheme as the GPX builder. Only the first attribute entry is read, and the label key
     * comes from the localized kml_object_name string. Returns null when no labels are found, and
     * layer failures set kmlFailed.
     */
    private KmlTileSourceCustom createKmlSource(KmlItem kmlItem, VectorElementVector vectorElements, LayerStyleIndex layerStyleIndex) {
        // The same localized key that buildPopupVariant uses for the first attribute entry, so the
        // label is the placemark name.
        String objectName = application.getString(R.string.kml_object_name);
        FeatureVector pointFeatures = new FeatureVector();
        FeatureVector lineFeatures = new FeatureVector();
        FeatureVector polygonFeatures = new FeatureVector();

        for (int i = 0; i < vectorElements.size(); i++) {
            try {
                VectorElement element = vectorElements.get(i);
                if (element.containsMetaDataKey("KEY_POPUP_METADATA")) {
                    Variant metadata = element.getMetaDataElement("KEY_POPUP_METADATA");
                    if (metadata.containsObjectKey("KEY_PROPERTIES_ATTRIBUTE_ARRAY")) {
                        Variant attributes = metadata.getObjectElement("KEY_PROPERTIES_ATTRIBUTE_ARRAY");
                        if (attributes.getType() == VariantType.VARIANT_TYPE_ARRAY
                                && attributes.getArraySize() > 0) {
                            // Only index 0 is examined, which buildPopupVariant always fills with
                            // the name entry.
                            Variant attribute = attributes.getArrayElement(0);
                            if (attribute.containsObjectKey(objectName)) {
                                String labelName = attribute.getObjectElement(objectName).getString().trim();
                                if (labelName.length() > 0) {
                                    VariantObjectBuilder labelBuilder = new VariantObjectBuilder();
                                    labelBuilder.setString("LABEL_NAME", labelName);
                                    com.carto.geometry.Geometry geometry = element.getGeometry();
                                    if (geometry instanceof PointGeometry && layerStyleIndex.isShowPointName()) {
                                        pointFeatures.add(new Feature(geometry, labelBuilder.buildVariant()));
                                    } else if (geometry instanceof LineGeometry && layerStyleIndex.isShowPolylineName()) {
                                        lineFeatures.add(new Feature(geometry, labelBuilder.buildVariant()));
                                    } else if (geometry instanceof PolygonGeometry && layerStyleIndex.isShowPolygonName()) {
                                        polygonFeatures.add(new Feature(geometry, labelBuilder.buildVariant()));
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (pointFeatures.size() == 0 && lineFeatures.size() == 0 && polygonFeatures.size() == 0) {
            return null;
        }

        // Only the cache path derived from the item is passed to the tile source.
        KmlTileSourceCustom kmlTileSource = new KmlTileSourceCustom(new KmlTileLocalCustom(), geoUtils.cacheFilePath(kmlItem.getPath()));

        // Each layer is written in its own try block, so one failure sets kmlFailed but leaves the
        // other layers in place.
        if (polygonFeatures.size() > 0) {
            try {
                kmlTileSource.setLayerFeatureCollection(kmlTileSource.createLayer("polygon_layer"), projection, new FeatureCollection(polygonFeatures));
            } catch (Throwable e) {
                kmlFailed = true;
            }
        }

        if (lineFeatures.size() > 0) {
            try {
                kmlTileSource.setLayerFeatureCollection(kmlTileSource.createLayer("line_layer"), projection, new FeatureCollection(lineFeatures));
            } catch (Throwable e) {
                kmlFailed = true;
            }
        }

        if (pointFeatures.size() > 0) {
            try {
                kmlTileSource.setLayerFeatureCollection(kmlTileSource.createLayer("point_layer"), projection, new FeatureCollection(pointFeatures));
            } catch (Throwable e) {
                kmlFailed = true;
            }
        }

        return kmlTileSource;
    }

    /**
     * Decodes raw text bytes for GeoJSON attributes, via buildAttributes2. A missing style or
     * encoding returns the default-charset string at once; only TCVN3 and VNI are converted, and
     * UNICODE or any other name returns the plain string.
     */
    private String decodeString(LayerStyleIndex layerStyleIndex, byte[] b) {
        if (layerStyleIndex == null || layerStyleIndex.getFontEncoding() == null)
            return new String(b);
        try {
            if (layerStyleIndex.getFontEncoding().equals("TCVN3")) {
                return tcvn3Converter.convert(new String(b));
            } else if (layerStyleIndex.getFontEncoding().equals("VNI")) {
                return vniConverter.convert(new String(b));
            } else if (layerStyleIndex.getFontEncoding().equals("UNICODE")) {
                return new String(b);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return new String(b);
    }

    /**
     * Builds the shapefile tile source used for labels and, with isLdlrStyle, full polygon
     * styling. It repeats the read done by loadShapefile2, with the same projection choice,
     * transform to WGS84 and range check, but stores Features carrying gdalFeatureToVariant
     * attributes in point, line and polygon layers filtered by the show flags. The source is
     * returned even on failure, with shpFailed set; null means the run was cancelled.
     */
    private ShpTileSourceCustom loadShapefile(
            final ShpItem shpItem,
            final LayerStyleIndex layerStyleIndex
    ) {
        final ShpTileLocalCustom shpTileLocal = new ShpTileLocalCustom();
        final ShpTileSourceCustom shpTileSource = new ShpTileSourceCustom(
                shpTileLocal,
                shpItem.getPath(),
                geoUtils.cacheFilePath(shpItem.getPath())
        );
        File shpFile = new File(shpItem.getPath());
        // A missing or empty file sets shpFailed and returns the empty source.
        if (!shpFile.exists() || shpFile.length() <= 0) {
            shpFailed = true;
            return shpTileSource;
        }
        try {
            GeoUtility.initGdal();

            final org.gdal.ogr.Driver ogrShpDriver;
            final org.gdal.ogr.DataSource ogrShpDataSource;
            org.gdal.ogr.Layer ogrShpLayer;
            org.gdal.ogr.Feature ogrFeature;

            ogrShpDriver = ogr.GetDriverByName("ESRI Shapefile");
            if (ogrShpDriver == null) {
                shpFailed = true;
                return shpTileSource;
            }
            ogrShpDataSource = ogrShpDriver.Open(shpItem.getPath());
            if (ogrShpDataSource == null || ogrShpDataSource.GetLayerCount() <= 0) {
                shpFailed = true;
            } else {
                for (int i = 0; i < ogrShpDataSource.GetLayerCount(); ++i) {

                    ogrShpLayer = ogrShpDataSource.GetLayerByIndex(i);
                    if (ogrShpLayer == null) {
                        continue;
                    }

                    final int totalFeatures;
                    SpatialReference ogrSpatialReference;
                    final CoordinateTransformation coordinateTransformation;

                    // The stored projection is looked up again for every OGR layer.
                    final ProjItem projItem = geoUtils.loadProjItem(shpItem.getPath(), storage);

                    if (projItem != null) {
                        // Fall back to the layer's own reference when the projection string is rejected
                        try {
                            ogrSpatialReference = new SpatialReference();
                            ogrSpatialReference.ImportFromProj4(projItem.getProj4());
                        } catch (Throwable throwable) {
                            ogrSpatialReference = ogrShpLayer.GetSpatialRef();
                        }
                    } else {
                        ogrSpatialReference = ogrShpLayer.GetSpatialRef();
                    }

                    // A layer with no usable reference is skipped without setting shpFailed.
                    if (ogrSpatialReference == null) {
                        continue;
                    }

                    coordinateTransformation = createTransformation(ogrSpatialReference);

                    final FeatureVector pointFeatureVector = new FeatureVector();
                    final FeatureVector lineFeatureVector = new FeatureVector();
                    final FeatureVector polygonFeatureVector = new FeatureVector();

                    totalFeatures = (int) ogrShpLayer.GetFeatureCount();
                    int currentFeature = 0;

                    ogrFeature = ogrShpLayer.GetNextFeature();
                    while (ogrFeature != null) {
                        if (isCancelled()) {
                            shpItem.setVisible(false);
                            return null;
                        }

                        Geometry ogrGeometry;

                        try {
                            ogrGeometry = ogrFeature.GetGeometryRef();
                            if (ogrGeometry != null) {
                                int type = ogrGeometry.GetGeometryType();
                                if (geoUtils.isPointType(type) || geoUtils.isLineType(type) || geoUtils.isPolygonType(type)) {
                                    // In-place transform to WGS84 before the range test and
                                    // GeoJSON export.
                                    ogrGeometry.Transform(coordinateTransformation);
                                    if (isEnvelopeValid(ogrGeometry)) {
                                        // Without a style index nothing is collected, so callers
                                        // pass one.
                                        if (layerStyleIndex != null) {
                                            final com.carto.geometry.Geometry glGeometry = geoJsonReader.readGeometry(ogrGeometry.ExportToJson(exportOptions));
                                            if (glGeometry instanceof com.carto.geometry.MultiGeometry) {
                                                final com.carto.geometry.MultiGeometry glMultiGeometry = (com.carto.geometry.MultiGeometry) glGeometry;

                                                for (int j = 0; j < glMultiGeometry.getGeometryCount(); ++j) {
                                                    final com.carto.geometry.Geometry g = glMultiGeometry.getGeometry((int) j);
                                                    // Attributes are built once per part of a
                                                    // multi-geometry.
                                                    final Variant variant = gdalFeatureToVariant(ogrFeature, layerStyleIndex);
                                                    final com.carto.geometry.Feature feature = new com.carto.geometry.Feature(g, variant);
                                                    if (layerStyleIndex.isShowPoint() && geoUtils.isPointType(type)) {
                                                        pointFeatureVector.add(feature);
                                                    } else if (layerStyleIndex.isShowPolyline() && geoUtils.isLineType(type)) {
                                                        lineFeatureVector.add(feature);
                                                    } else if (layerStyleIndex.isShowPolygon() && geoUtils.isPolygonType(type)) {
                                                        polygonFeatureVector.add(feature);
                                                    }
                                                }
                                            } else {
                                                final Variant variant = gdalFeatureToVariant(ogrFeature, layerStyleIndex);
                                                final com.carto.geometry.Feature feature = new com.carto.geometry.Feature(glGeometry, variant);
                                                if (layerStyleIndex.isShowPoint() && geoUtils.isPointType(type)) {
                                                    pointFeatureVector.add(feature);
                                                } else if (layerStyleIndex.isShowPolyline() && geoUtils.isLineType(type)) {
                                                    lineFeatureVector.add(feature);
                                                } else if (layerStyleIndex.isShowPolygon() && geoUtils.isPolygonType(type)) {
                                                    polygonFeatureVector.add(feature);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }

                        currentFeature += 1;
                        // Integer progress per feature; feature 7 of 20 reports 35.
                        publishProgress(currentFeature * 100 / totalFeatures, currentFeature, totalFeatures);

                        ogrFeature = ogrShpLayer.GetNextFeature();
                    }

                    // Layers are written polygon, line, point; each write is guarded separately,
                    // and a failure sets shpFailed while the others are still written.
                    if (polygonFeatureVector.size() > 0) {
                        try {
                            final int layer = shpTileSource.createLayer("polygon_layer");
                            shpTileSource.setLayerFeatureCollection(layer, projection, new FeatureCollection(polygonFeatureVector));
                        } catch (Throwable throwable) {
                            shpFailed = true;
                        }
                    }

                    if (lineFeatureVector.size() > 0) {
                        try {
                            final int layer = shpTileSource.createLayer("line_layer");
                            shpTileSource.setLayerFeatureCollection(layer, projection, new FeatureCollection(lineFeatureVector));
                        } catch (Throwable throwable) {
                            shpFailed = true;
                        }
                    }

                    if (pointFeatureVector.size() > 0) {
                        try {
                            final int layer = shpTileSource.createLayer("point_layer");
                            shpTileSource.setLayerFeatureCollection(layer, projection, new FeatureCollection(pointFeatureVector));
                        } catch (Throwable throwable) {
                            shpFailed = true;
                        }
                    }
                }
            }
            if (ogrShpDataSource != null) ogrShpDataSource.delete();

            ogrShpDriver.delete();
        } catch (Throwable ex) {
            shpFailed = true;
        }
        return shpTileSource;
    }

    /**
     * GeoJSON attribute mapping: the case labels are the OGR field type codes also named in
     * gdalFeatureToVariant, so numeric, date and time fields use OGR's string form, text fields go
     * through decodeString and every other type becomes empty.
     */
    private Variant buildAttributes2(
            org.gdal.ogr.Feature feature, LayerStyleIndex layerStyleIndex
    ) {
        VariantObjectBuilder variantObjectBuilder = new VariantObjectBuilder();
        StringBuilder attributeOrderBuilder = new StringBuilder();
        for (int i = 0; i < feature.GetFieldCount(); i++) {
            try {
                String key = feature.GetFieldDefnRef(i).GetName();
                // The name enters the order string before the type is read, so a field that fails
                // later is still listed.
                attributeOrderBuilder.append(key).append(",");
                final int featureType = feature.GetFieldType(i);
                switch (featureType) {
                    case 0:
                    case 2:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        variantObjectBuilder.setString(key, String.valueOf(feature.GetFieldAsString(i)));
                        break;
                    case 4:
                    case 6:
                        variantObjectBuilder.setString(key, decodeString(layerStyleIndex, feature.GetFieldAsBinary(i)));
                        break;
                    default:
                        variantObjectBuilder.setString(key, "");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        // Field names in source order, comma-separated
        variantObjectBuilder.setString("KEY_PROPERTIES_ATTRIBUTE_ORDER", attributeOrderBuilder.toString());
        return variantObjectBuilder.buildVariant();
    }

    /**
     * TAB counterpart of loadShapefile for label sources: it opens the file with the MapInfo File
     * driver and decodes text with gdalFeatureToPlainVariant, so TCVN3 applies by default. Same
     * contract: the source is returned with tabFailed set on failure, and null only on
     * cancellation.
     */
    private TabTileSourceCustom loadTab(
            final TabItem tabItem,
            final LayerStyleIndex layerStyleIndex
    ) {
        final TabTileLocalCustom tabTileLocal = new TabTileLocalCustom();
        final TabTileSourceCustom tabTileSource = new TabTileSourceCustom(
                tabTileLocal,
                tabItem.getPath(),
                geoUtils.cacheFilePath(tabItem.getPath())
        );
        // A missing or empty file sets tabFailed and returns the empty source.
        File tabFile = new File(tabItem.getPath());
        if (!tabFile.exists() || tabFile.length() <= 0) {
            tabFailed = true;
            return tabTileSource;
        }

        try {
            GeoUtility.initGdal();

            final org.gdal.ogr.Driver ogrTabDriver;
            final org.gdal.ogr.DataSource ogrTabDataSource;
            org.gdal.ogr.Layer ogrTabLayer;
            org.gdal.ogr.Feature ogrFeature;

            ogrTabDriver = ogr.GetDriverByName("MapInfo File");
            if (ogrTabDriver == null) {
                tabFailed = true;
                return tabTileSource;
            }
            ogrTabDataSource = ogrTabDriver.Open(tabItem.getPath());
            if (ogrTabDataSource == null || ogrTabDataSource.GetLayerCount() <= 0) {
                tabFailed = true;
            } else {
                for (int i = 0; i < ogrTabDataSource.GetLayerCount(); ++i) {
                    ogrTabLayer = ogrTabDataSource.GetLayerByIndex(i);

                    // Null layers are skipped; each remaining layer chooses its own coordinate
                    // reference.
                    if (ogrTabLayer != null) {
                        final int totalFeatures;
                        SpatialReference ogrSpatialReference;
                        final CoordinateTransformation coordinateTransformation;

                        final ProjItem projItem = geoUtils.loadProjItem(tabItem.getPath(), storage);

                        if (projItem != null) {
                            // Fall back to the layer's own reference when the projection string is rejected
                            try {
                                ogrSpatialReference = new SpatialReference();
                                ogrSpatialReference.ImportFromProj4(projItem.getProj4());
                            } catch (Throwable throwable) {
                                ogrSpatialReference = ogrTabLayer.GetSpatialRef();
                            }
                        } else {
                            ogrSpatialReference = ogrTabLayer.GetSpatialRef();
                        }

                        // A layer with no usable reference is skipped without setting tabFailed.
                        if (ogrSpatialReference == null) {
                            continue;
                        }

                        coordinateTransformation = createTransformation(ogrSpatialReference);

                        final FeatureVector pointFeatureVector = new FeatureVector();
                        final FeatureVector lineFeatureVector = new FeatureVector();
                        final FeatureVector polygonFeatureVector = new FeatureVector();

                        totalFeatures = (int) ogrTabLayer.GetFeatureCount();
                        int currentFeature = 0;

                        ogrFeature = ogrTabLayer.GetNextFeature();
                        while (ogrFeature != null) {
                            if (isCancelled()) {
                                tabItem.setVisible(false);
                                return null;
                            }

                            Geometry ogrGeometry;

                            try {
                                ogrGeometry = ogrFeature.GetGeometryRef();
                                if (ogrGeometry != null) {
                                    int type = ogrGeometry.GetGeometryType();
                                    if (geoUtils.isPointType(type) || geoUtils.isLineType(type) || geoUtils.isPolygonType(type)) {
                                        // In-place transform to WGS84 before the range test and
                                        // GeoJSON export.
                                        ogrGeometry.Transform(coordinateTransformation);
                                        if (isEnvelopeValid(ogrGeometry)) {
                                            if (layerStyleIndex != null) {
                                                final com.carto.geometry.Geometry glGeometry = geoJsonReader.readGeometry(ogrGeometry.ExportToJson(exportOptions));
                                                if (glGeometry instanceof com.carto.geometry.MultiGeometry) {
                                                    final com.carto.geometry.MultiGeometry glMultiGeometry = (com.carto.geometry.MultiGeometry) glGeometry;

                                                    for (int j = 0; j < glMultiGeometry.getGeometryCount(); ++j) {
                                                        final com.carto.geometry.Geometry g = glMultiGeometry.getGeometry((int) j);

                                                        final Variant variant = gdalFeatureToPlainVariant(ogrFeature, layerStyleIndex);
                                                        final com.carto.geometry.Feature feature = new com.carto.geometry.Feature(g, variant);
                                                        if (layerStyleIndex.isShowPoint() && geoUtils.isPointType(type)) {
                                                            pointFeatureVector.add(feature);
                                                        } else if (layerStyleIndex.isShowPolyline() && geoUtils.isLineType(type)) {
                                                            lineFeatureVector.add(feature);
                                                        } else if (layerStyleIndex.isShowPolygon() && geoUtils.isPolygonType(type)) {
                                                            polygonFeatureVector.add(feature);
                                                        }
                                                    }
                                                } else {
                                                    final Variant variant = gdalFeatureToPlainVariant(ogrFeature, layerStyleIndex);
                                                    final com.carto.geometry.Feature feature = new com.carto.geometry.Feature(glGeometry, variant);
                                                    if (layerStyleIndex.isShowPoint() && geoUtils.isPointType(type)) {
                                                        pointFeatureVector.add(feature);
                                                    } else if (layerStyleIndex.isShowPolyline() && geoUtils.isLineType(type)) {
                                                        lineFeatureVector.add(feature);
                                                    } else if (layerStyleIndex.isShowPolygon() && geoUtils.isPolygonType(type)) {
                                                        polygonFeatureVector.add(feature);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }

                            currentFeature += 1;
                            // Integer progress per feature; feature 5 of 8 reports 62.
                            publishProgress(currentFeature * 100 / totalFeatures, currentFeature, totalFeatures);

                            ogrFeature = ogrTabLayer.GetNextFeature();
                        }

                        // Layers are written polygon, line, point, each guarded separately; a
                        // failure sets tabFailed while the others are still written.
                        if (polygonFeatureVector.size() > 0) {
                            try {
                                final int layer = tabTileSource.createLayer("polygon_layer");
                                tabTileSource.setLayerFeatureCollection(layer, projection, new FeatureCollection(polygonFeatureVector));
                            } catch (Throwable throwable) {
                                tabFailed = true;
                            }
                        }

                        if (lineFeatureVector.size() > 0) {
                            try {
                                final int layer = tabTileSource.createLayer("line_layer");
                                tabTileSource.setLayerFeatureCollection(layer, projection, new FeatureCollection(lineFeatureVector));
                            } catch (Throwable throwable) {
                                tabFailed = true;
                            }
                        }

                        if (pointFeatureVector.size() > 0) {
                            try {
                                final int layer = tabTileSource.createLayer("point_layer");
                                tabTileSource.setLayerFeatureCollection(layer, projection, new FeatureCollection(pointFeatureVector));
                            } catch (Throwable throwable) {
                                tabFailed = true;
                            }
                        }
                    }
                }
            }
            if (ogrTabDataSource != null) ogrTabDataSource.delete();

            ogrTabDriver.delete();
        } catch (Throwable ex) {
            tabFailed = true;
        }
        return tabTileSource;
    }

    /**
     * Turns one Carto geometry into at most one styled element: a GeometryCollection for a
     * MultiGeometry, otherwise a Point, Line or Polygon. Style index parts override the defaults
     * for each kind. A null geometry, one outside the WGS84 range, or any other geometry class
     * gives an empty vector.
     */
    private VectorElementVector toVectorElements(
            com.carto.geometry.Geometry geometry,
            LayerStyleIndex layerStyleIndex
    ) {
        final VectorElementVector elementVector = new VectorElementVector();

        // A null geometry, for example from a failed GeoJSON parse, yields no element.
        if (geometry == null) {
            return elementVector;
        }

        // Out-of-range bounds yield no element, so callers never see misplaced shapes.
        if (!isValidBounds(geometry)) {
            return elementVector;
        }

        // Round-trip through GeoJSON to get a fresh copy of the geometry
        if (!useAltitude) {
            // The writer was configured with setZ(false), so the geometry read back has no
            // altitude.
            final String geoJson = geoJsonWriter.writeGeometry(geometry);
            geometry = geoJsonReader.readGeometry(geoJson);
        }

        if (geometry instanceof com.carto.geometry.MultiGeometry) {
            if (layerStyleIndex == null) {
                // With no style index the default collection style is used for all parts.
                elementVector.add(new GeometryCollection((com.carto.geometry.MultiGeometry) geometry, collectionStyle));
            } else {
                // Only non-null style parts are set; missing parts keep the builder's own
                // defaults, not this task's default styles.
                final GeometryCollectionStyleBuilder styleBuilder = new GeometryCollectionStyleBuilder();
                if (layerStyleIndex.getPointStyle() != null)
                    styleBuilder.setPointStyle(layerStyleIndex.getPointStyle());
                if (layerStyleIndex.getLineStyle() != null)
                    styleBuilder.setLineStyle(layerStyleIndex.getLineStyle());
                if (layerStyleIndex.getPolygonStyle() != null)
                    styleBuilder.setPolygonStyle(layerStyleIndex.getPolygonStyle());
                elementVector.add(new GeometryCollection((com.carto.geometry.MultiGeometry) geometry, styleBuilder.buildStyle()));
            }
        } else if (geometry instanceof PointGeometry) {
            if (layerStyleIndex != null && layerStyleIndex.getPointStyle() != null) {
                elementVector.add(new Point((PointGeometry) geometry, layerStyleIndex.getPointStyle()));
            } else {
                elementVector.add(new Point((PointGeometry) geometry, pointStyle));
            }
        } else if (geometry instanceof LineGeometry) {
            if (layerStyleIndex != null && layerStyleIndex.getLineStyle() != null) {
                elementVector.add(new Line((LineGeometry) geometry, layerStyleIndex.getLineStyle()));
            } else {
                elementVector.add(new Line((LineGeometry) geometry, lineStyle));
            }
        } else if (geometry instanceof PolygonGeometry) {
            if (layerStyleIndex != null && layerStyleIndex.getPolygonStyle() != null) {
                elementVector.add(new com.carto.vectorelements.Polygon((PolygonGeometry) geometry, layerStyleIndex.getPolygonStyle()));
            } else {
                elementVector.add(new com.carto.vectorelements.Polygon((PolygonGeometry) geometry, polygonStyle));
            }
        }
        return elementVector;
    }

    /**
     * Turns the GTP feature collection into styled elements, each with a popup titled manager_gtp
     * holding the file name and the feature's properties. Cancelling hides the item and returns an
     * empty vector.
     */
    private VectorElementVector buildFeatureElements(FeatureCollection featureCollection, LayerStyleIndex styleIndex, GtpItem item) {
        VectorElementVector vectorElementVector = new VectorElementVector();
        if (featureCollection != null) {
            // Only the file name, not the full path, goes into the popup.
            String path = new File(item.getPath()).getName();
            int count = (int) featureCollection.getFeatureCount();
            for (int i = 0; i < count; i++) {
                if (isCancelled()) {
                    item.setVisible(false);
                    return new VectorElementVector();
                }
                Feature feature = featureCollection.getFeature(i);
                VectorElementVector elements = toVectorElements(feature.getGeometry(), styleIndex);
                for (int j = 0; j < elements.size(); j++) {
                    VectorElement element = elements.get(j);
                    if (element != null) {
                        element.setMetaDataElement("KEY_POPUP_METADATA",
                                buildPopupMetadata(application.getString(R.string.manager_gtp), path, feature.getProperties()));
                        vectorElementVector.add(element);
                    }
                }

                // Progress is published before the index advances, so 4 features report 0, 25, 50
                // and 75.
                publishProgress(i * 100 / count, i, count);
            }
        }
        return vectorElementVector;
    }

    /**
     * Creates a transformation from the given reference to WGS84 longitude/latitude; the caller
     * owns the returned object.
     */
    private CoordinateTransformation createTransformation(SpatialReference spatialReference) {
        SpatialReference toReference = new SpatialReference();
        // The target is defined by a proj4 string rather than an EPSG code.
        toReference.ImportFromProj4("+proj=longlat +datum=WGS84 +no_defs");
        CoordinateTransformation transformation = new CoordinateTransformation(spatialReference, toReference);
        // The temporary target reference is released once the transformation has been built.
        toReference.delete();
        return transformation;
    }

    /**
     * Builds one line from a route parsed by the SAX fallback, skipping points without
     * coordinates. Latitude and longitude pass through floatValue, so they carry float precision,
     * about seven significant digits. A null style gives the default line style, and a style with
     * polylines hidden gives null.
     */
    private VectorElement buildGpxRouteLine(GPXRoute route, LayerStyleIndex styleIndex) {
        if (route == null) return null;
        MapPosVector mapPosVector = new MapPosVector();
        for (GPXBasePoint point : route.getRoutePoints()) {
            if (point.getLatitude() != null && point.getLongitude() != null) {
                double altitude = 0;
                if (point.getElevation() != null) {
                    if (useAltitude) altitude = point.getElevation().floatValue();
                }
                // Elevation is used only when it exists and useAltitude is set; otherwise the
                // point sits at altitude 0.
                mapPosVector.add(projection.fromWgs84(new LatLng(point.getLatitude().floatValue(),
                        point.getLongitude().floatValue(), altitude).toMapPos()));
            }
        }

        // A route of three points with one lacking longitude still makes a two-point line; with
        // two of them missing it gives null.
        if (mapPosVector.size() > 1) {
            if (styleIndex == null) {
                return new Line(mapPosVector, lineStyle);
            } else if (styleIndex.isShowPolyline()) {
                return new Line(mapPosVector, styleIndex.getLineStyle());
            }
        }
        return null;
    }

    /**
     * Popup for a SAX-parsed route with name, description, comment and type, in that order, and no
     * source entry. The first key, gpx_track_name, is what createGpxSource uses for the route's
     * label, and path, the file name, is lower-cased into both description keys.
     */
    private Variant buildRouteInfo(String path, GPXRoute route) {
        String name = route.getName() != null ? route.getName() : "";
        String description = route.getUserDescription() != null ? route.getUserDescription() : "";
        String type = route.getType() != null ? route.getType() : "";
        String comment = route.getGpsComment() != null ? route.getGpsComment() : "";

        VariantArrayBuilder arrayBuilder = new VariantArrayBuilder();
        VariantObjectBuilder objectBuilder = new VariantObjectBuilder();
        objectBuilder.setString(application.getString(R.string.gpx_track_name), name);
        arrayBuilder.addVariant(objectBuilder.buildVariant());

        objectBuilder = new VariantObjectBuilder();
        objectBuilder.setString(application.getString(R.string.gpx_track_desc), description);
        arrayBuilder.addVariant(objectBuilder.buildVariant());

        objectBuilder = new VariantObjectBuilder();
        objectBuilder.setString(application.getString(R.string.gpx_track_cmt), comment);
        arrayBuilder.addVariant(objectBuilder.buildVariant());

        objectBuilder = new VariantObjectBuilder();
        objectBuilder.setString(application.getString(R.string.gpx_track_type), type);
        arrayBuilder.addVariant(objectBuilder.buildVariant());

        objectBuilder = new VariantObjectBuilder();
        objectBuilder.setString("KEY_PROPERTIES_POPUP_TITLE", application.getString(R.string.manager_gpx));
        objectBuilder.setString("KEY_PROPERTIES_POPUP_DESC", path.toLowerCase());
        objectBuilder.setString("KEY_PROPERTIES_ATTRIBUTE_DESC", path.toLowerCase());
        objectBuilder.setVariant("KEY_PROPERTIES_ATTRIBUTE_ARRAY", arrayBuilder.buildVariant());

        return objectBuilder.buildVariant();
    }

    /**
     * Builds one line from a route of the primary GPX parser, using double coordinates; points
     * without coordinates are skipped, and at least two positions are needed.
     */
    private VectorElement buildRouteLine(Route route, LayerStyleIndex styleIndex) {
        MapPosVector mapPosVector = new MapPosVector();
        for (RoutePoint point : route.getRoutePoints()) {
            if (point.getLatitude() != null && point.getLongitude() != null) {
                double altitude = 0;
                if (point.getElevation() != null) {
                    if (useAltitude) {
                        altitude = point.getElevation();
                    }
                }
                mapPosVector.add(projection.fromWgs84(new LatLng(point.getLatitude(), point.getLongitude(), altitude).toMapPos()));
            }
        }

        if (mapPosVector.size() > 1) {
            if (styleIndex == null) {
                return new Line(mapPosVector, lineStyle);
            } else if (styleIndex.isShowPolyline()) {
                return new Line(mapPosVector, styleIndex.getLineStyle());
            }
        }
        return null;
    }

    /**
     * Parses one KML stream into elements filtered by the style's show flags, using the item's
     * file name as popup layer name, which for KMZ content is the archive name. When both parse
     * attempts fail it sets kmlFailed and returns an empty vector; a result without a root feature
     * also sets kmlFailed.
     */
    private VectorElementVector readKmlStream(InputStream inputStream, KmlItem layerItem, LayerStyleIndex styleIndex) {
        VectorElementVector vectorElementVector = new VectorElementVector();
        File file = new File(layerItem.getPath());
        KmlSerializer kmlSerializer;
        Kml object = null;
        // The first read takes the stream as given. If it throws for any reason, the catch below
        // rewinds the stream and retries it through a byte order mark skipper.
        inputStream = new BufferedInputStream(inputStream);
        // Marking with Integer.MAX_VALUE lets reset() return to the start however much the first
        // attempt read, at the cost of buffering that much of the stream.
        inputStream.mark(Integer.MAX_VALUE);
        try {
            kmlSerializer = new KmlSerializer();
            object = kmlSerializer.read(inputStream);
        } catch (Throwable ignored) {
            // Retry after skipping a possible byte order mark
            try {
                // Rewinds to the mark so the second attempt starts from the first byte again.
                inputStream.reset();
                UnicodeInputStreamBOM inputStreamBOM;
                UnicodeInputStreamBOM unicodeInputStreamBOM = new UnicodeInputStreamBOM(inputStream);
                inputStreamBOM = unicodeInputStreamBOM.skipBOM();
                kmlSerializer = new KmlSerializer();
                object = kmlSerializer.read(inputStreamBOM);
                inputStreamBOM.close();
                unicodeInputStreamBOM.close();
            } catch (Throwable ignored2) {
                // Both attempts failed: the whole stream is abandoned with an empty result.
                kmlFailed = true;
                return new VectorElementVector();
            }
        }
        if (object != null) {
            if (object.getFeature() != null) {
                ArrayList<VectorElement> arrayList = new ArrayList<>();
                // The root may be a Document, Folder or Placemark; any other root class yields no
                // elements and no flag.
                if (object.getFeature() instanceof Document) {
                    try {
                        arrayList.addAll(collectDocumentElements(file.getName(), (Document) object.getFeature(), styleIndex));
                    } catch (Throwable ignored) {
                        kmlFailed = true;
                    }
                } else if (object.getFeature() instanceof Folder) {
                    try {
                        arrayList.addAll(collectFolderElements(file.getName(), (Folder) object.getFeature(), styleIndex));
                    } catch (Throwable ignored) {
                        kmlFailed = true;
                    }
                } else if (object.getFeature() instanceof Placemark) {
                    try {
                        arrayList.addAll(collectPlacemarkElements(file.getName(), (Placemark) object.getFeature(), styleIndex));
                    } catch (Throwable ignored) {
                        kmlFailed = true;
                    }
                }

                for (VectorElement element : arrayList) {
                    // Cancellation is checked per element while filtering, after the model is
                    // fully built.
                    if (isCancelled()) {
                        layerItem.setVisible(false);
                        return new VectorElementVector();
                    }
                    if (element != null) {
                        // With a style, points, lines and polygons are kept by their own show flag
                        // and any other element class is dropped; without one every element is
                        // kept.
                        if (styleIndex != null) {
                            if (element instanceof Point) {
                                if (styleIndex.isShowPoint()) {
                                    vectorElementVector.add(element);
                                }
                            } else if (element instanceof Line) {
                                if (styleIndex.isShowPolyline()) {
                                    vectorElementVector.add(element);
                                }
                            } else if (element instanceof Polygon) {
                                if (styleIndex.isShowPolygon()) {
                                    vectorElementVector.add(element);
                                }
                            }
                        } else {
                            vectorElementVector.add(element);
                        }
                    }
                }
            } else {
                // A parsed file with no root feature is reported as a KML failure.
                kmlFailed = true;
            }
        } else {
            kmlFailed = true;
        }
        return vectorElementVector;
    }

    /**
     * Builds one line from a track segment of the primary GPX parser, skipping points without
     * coordinates; at least two positions are needed, and the style rules match buildRouteLine.
     */
    private VectorElement buildSegmentLine(TrackSegment segment, LayerStyleIndex styleIndex) {
        MapPosVector mapPosVector = new MapPosVector();
        for (TrackPoint point : segment.getTrackPoints()) {
            if (point.getLatitude() != null && point.getLongitude() != null) {
                double altitude = 0;
                if (point.getElevation() != null) {
                    if (useAltitude) {
                        altitude = point.getElevation();
                    }
                }
                mapPosVector.add(projection.fromWgs84(new LatLng(point.getLatitude(), point.getLongitude(), altitude).toMapPos()));
            }
        }

        if (mapPosVector.size() > 1) {
            if (styleIndex == null) {
                return new Line(mapPosVector, lineStyle);
            } else if (styleIndex.isShowPolyline()) {
                return new Line(mapPosVector, styleIndex.getLineStyle());
            }
        }
        return null;
    }

    /**
     * Reads every non-directory entry whose name ends with .kml, in any case and at any depth, and
     * appends all their elements into one vector. A failing entry sets kmlFailed inside
     * readKmlStream while the other entries are still read. An error opening the archive sets
     * kmlFailed here.
     */
    private VectorElementVector readKmzFile(KmlItem layerItem, LayerStyleIndex styleIndex) {
        VectorElementVector vectorElementVector = new VectorElementVector();
        try {
            try (ZipFile zipFile = new ZipFile(layerItem.getPath())) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    if (isCancelled()) {
                        layerItem.setVisible(false);
                        return new VectorElementVector();
                    }
                    ZipEntry entry = entries.nextElement();
                    if (!entry.isDirectory()) {
                        // Other entries, such as images or styles in the archive, are ignored.
                        if (entry.getName().toLowerCase().endsWith(".kml")) {
                            InputStream inputStream = zipFile.getInputStream(entry);
                            VectorElementVector vectorElementList = readKmlStream(inputStream, layerItem, styleIndex);
                            if (vectorElementList.size() > 0) {
                                for (int i = 0; i < vectorElementList.size(); i++) {
                                    if (isCancelled()) {
                                        layerItem.setVisible(false);
                                        return new VectorElementVector();
                                    }
                                    vectorElementVector.add(vectorElementList.get(i));
                                }
                            }
                            // The entry stream is closed after its elements are copied.
                            inputStream.close();
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // The partially filled vector is returned after an archive error.
            kmlFailed = true;
        }
        return vectorElementVector;
    }

    /**
     * Builds a point for a waypoint of the primary parser; elevation is used only with
     * useAltitude, and the result is null when coordinates are missing or the style hides points.
     */
    private VectorElement buildWaypointPoint(WayPoint point, LayerStyleIndex styleIndex) {
        double altitude = 0;
        if (point.getElevation() != null) {
            if (useAltitude) altitude = point.getElevation();
        }
        if (point.getLatitude() != null && point.getLongitude() != null) {
            if (styleIndex == null) {
                return new Point(projection.fromWgs84(new LatLng(point.getLatitude(),
                        point.getLongitude(), altitude).toMapPos()), pointStyle);
            } else {
                if (styleIndex.isShowPoint()) {
                    return new Point(projection.fromWgs84(new LatLng(point.getLatitude(),
                            point.getLongitude(), altitude).toMapPos()), styleIndex.getPointStyle());
                }
            }
        }
        return null;
    }

    /**
     * Popup for a route of the primary parser: five entries, name, description, comment, source
     * and type, keyed by the gpx_track strings so routes and tracks share label handling in
     * createGpxSource.
     */
    private Variant buildRouteProperties(String filePath, Route route) {
        //Get properties
        String name = route.getRouteName() != null ? route.getRouteName() : "";
        String description = route.getRouteDesc() != null ? route.getRouteDesc() : "";
        String type = route.getRouteType() != null ? route.getRouteType() : "";
        String src = route.getRouteSrc() != null ? route.getRouteSrc() : "";
        String comment = route.getRouteCmt() != null ? route.getRouteCmt() : "";

        VariantArrayBuilder arrayBuilder = new VariantArrayBuilder();
        VariantObjectBuilder objectBuilder = new VariantObjectBuilder();
        objectBuilder.setString(application.getString(R.string.gpx_track_name), name);
        arrayBuilder.addVariant(objectBuilder.buildVariant());

        objectBuilder = new VariantObjectBuilder();
        objectBuilder.setString(application.getString(R.string.gpx_track_desc), description);
        arrayBuilder.addVariant(objectBuilder.buildVariant());

        objectBuilder = new VariantObjectBuilder();
        objectBuilder.setString(application.getString(R.string.gpx_track_cmt), comment);
        arrayBuilder.addVariant(objectBuilder.buildVariant());

        objectBuilder = new VariantObjectBuilder();
        objectBuilder.setString(application.getString(R.string.gpx_track_src), src);
        arrayBuilder.addVariant(objectBuilder.buildVariant());

        objectBuilder = new VariantObjectBuilder();
        objectBuilder.setString(application.getString(R.string.gpx_track_type), type);
        arrayBuilder.addVariant(objectBuilder.buildVariant());

        objectBuilder = new VariantObjectBuilder();
        objectBuilder.setString("KEY_PROPERTIES_POPUP_TITLE", application.getString(R.string.manager_gpx));
        objectBuilder.setString("KEY_PROPERTIES_POPUP_DESC", filePath.toLowerCase());
        objectBuilder.setString("KEY_PROPERTIES_ATTRIBUTE_DESC", filePath.toLowerCase());
        objectBuilder.setVariant("KEY_PROPERTIES_ATTRIBUTE_ARRAY", arrayBuilder.buildVariant());

        return objectBuilder.buildVariant();
    }

    /**
     * Popup for a track of the primary parser with the same five entries; loadGpx calls it once
     * per segment, so every line of a track carries the same values.
     */
    private Variant buildTrackProperties(String filePath, Track track) {
        //Get properties
        String name = track.getTrackName() != null ? track.getTrackName() : "";
        String description = track.getTrackDesc() != null ? track.getTrackDesc() : "";
        String type = track.getTrackType() != null ? track.getTrackType() : "";
        String src = track.getTrackSrc() != null ? track.getTrackSrc() : "";
        String comment = track.getTrackCmt() != null ? track.getTrackCmt() : "";

        VariantArrayBuilder arrayBuilder = new VariantArrayBuilder();
        VariantObjectBuilder objectBuilder = new VariantObjectBuilder();
        objectBuilder.setString(application.getString(R.string.gpx_track_name), name);
        arrayBuilder.addVariant(objectBuilder.buildVariant());

        objectBuilder = new VariantObjectBuilder();
        objectBuilder.setString(application.getString(R.string.gpx_track_desc), description);
        arrayBuilder.addVariant(objectBuilder.buildVariant());

        objectBuilder = new VariantObjectBuilder();
        objectBuilder.setString(application.getString(R.string.gpx_track_cmt), comment);
        arrayBuilder.addVariant(objectBuilder.buildVariant());

        objectBuilder = new VariantObjectBuilder();
        objectBuilder.setString(application.getString(R.string.gpx_track_src), src);
        arrayBuilder.addVariant(objectBuilder.buildVariant());

        objectBuilder = new VariantObjectBuilder();
        objectBuilder.setString(application.getString(R.string.gpx_track_type), type);
        arrayBuilder.addVariant(objectBuilder.buildVariant());

        objectBuilder = new VariantObjectBuilder();
        objectBuilder.setString("KEY_PROPERTIES_POPUP_TITLE", application.getString(R.string.manager_gpx));
        objectBuilder.setString("KEY_PROPERTIES_POPUP_DESC", filePath.toLowerCase());
        objectBuilder.setString("KEY_PROPERTIES_ATTRIBUTE_DESC", filePath.toLowerCase());
        objectBuilder.setVariant("KEY_PROPERTIES_ATTRIBUTE_ARRAY", arrayBuilder.buildVariant());

        return objectBuilder.buildVariant();
    }

    /**
     * Popup for a waypoint of the primary parser: name, description, time and elevation, the last
     * two written with toString() and empty when missing; the first key is gpx_waypoint_name for
     * labelling.
     */
    private Variant buildWaypointProperties(String filePath, WayPoint waypoint) {
        //Get properties
        String name = waypoint.getName() != null ? waypoint.getName() : "";
        String description = waypoint.getDesc() != null ? waypoint.getDesc() : "";
        String time = waypoint.getTime() != null ? waypoint.getTime().toString() : "";
        String altitude = waypoint.getElevation() != null ? waypoint.getElevation().toString() : "";

        VariantArrayBuilder arrayBuilder = new VariantArrayBuilder();
        VariantObjectBuilder objectBuilder = new VariantObjectBuilder();
        objectBuilder.setString(application.getString(R.string.gpx_waypoint_name), name);
        arrayBuilder.addVariant(objectBuilder.buildVariant());

        objectBuilder = new VariantObjectBuilder();
        objectBuilder.setString(application.getString(R.string.gpx_waypoint_desc), description);
        arrayBuilder.addVariant(objectBuilder.buildVariant());

        objectBuilder = new VariantObjectBuilder();
        objectBuilder.setString(application.getString(R.string.gpx_waypoint_time), time);
        arrayBuilder.addVariant(objectBuilder.buildVariant());

        objectBuilder = new VariantObjectBuilder();
        objectBuilder.setString(application.getString(R.string.gpx_waypoint_alt), altitude);
        arrayBuilder.addVariant(objectBuilder.buildVariant());

        objectBuilder = new VariantObjectBuilder();
        objectBuilder.setString("KEY_PROPERTIES_POPUP_TITLE", application.getString(R.string.manager_gpx));
        objectBuilder.setString("KEY_PROPERTIES_POPUP_DESC", filePath.toLowerCase());
        objectBuilder.setString("KEY_PROPERTIES_ATTRIBUTE_DESC", filePath.toLowerCase());
        objectBuilder.setVariant("KEY_PROPERTIES_ATTRIBUTE_ARRAY", arrayBuilder.buildVariant());

        return objectBuilder.buildVariant();
    }

    /**
     * Builds the lines of a SAX-parsed track. A null track yields an empty vector and null
     * segments are skipped.
     */
    private VectorElementVector buildTrackLines(GPXTrack gpxTrack, LayerStyleIndex styleIndex) {
        VectorElementVector vector = new VectorElementVector();
        if (gpxTrack == null) {
            return vector;
        }

        // Mỗi segment là một polyline tách rời
        for (GPXSegment segment : gpxTrack.getSegments()) {
            if (segment == null) continue;

            // Mỗi segment dùng vector riêng biệt, không nối chung
            MapPosVector positions = new MapPosVector();

            // Points without coordinates are skipped, which can leave a segment with fewer than
            // two positions and therefore without a line.
            for (GPXTrackPoint point : segment.getTrackPoints()) {
                if (point.getLatitude() == null || point.getLongitude() == null) {
                    continue;
                }

                double altitude = 0.0f;
                // Elevation is used only when useAltitude is set; otherwise every point is
                // placed at altitude 0.
                if (point.getElevation() != null && useAltitude) {
                    altitude = point.getElevation().floatValue();
                }

                LatLng latLng = new LatLng(point.getLatitude().floatValue(), point.getLongitude().floatValue(), altitude);
                positions.add(projection.fromWgs84(latLng.toMapPos()));
            }

            // A null style uses the default line style; a style with polylines hidden adds no line
            // for any segment.
            if (positions.size() > 1) {
                // Tạo Line riêng cho từng segment
                if (styleIndex == null) {
                    vector.add(new Line(positions, lineStyle));
                } else if (styleIndex.isShowPolyline()) {
                    vector.add(new Line(positions, styleIndex.getLineStyle()));
                }
            }
        }
        return vector;
    }

    // ==================== LOAD GTP FEATURES (SQLite database) ====================
    private FeatureCollection loadGtpFeatures(GtpItem gtpItem, LayerStyleIndex styleIndex) {
        File gtpFile = new File(gtpItem.getPath());
        ProjItem projItem = geoUtils.loadProjItem(gtpItem.getPath(), storage);
        // A missing or empty database, or no stored projection, sets dxfFailed and returns null.
        if (!gtpFile.exists() || gtpFile.length() <= 0 || projItem == null) {
            dxfFailed = true;
            return null;
        }

        SQLiteDatabase database = null;
        try {
            // Transformation from the stored EPSG code, described by its proj4 text, to EPSG:4326.
            ProjectionTransform transformation = ProjectionFactory.getProjection("EPSG", projItem.getEpsg(), projItem.getProj4()).getTransformation(ProjectionFactory.getProjection("EPSG", 4326L));
            List<mil.nga.sf.geojson.Feature> featureList = new ArrayList<>();

            database = SQLiteDatabase.openDatabase(gtpFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            // Rows come from geoUtils.getParcelQuery(); an empty result returns null here, which
            // doInBackground then reports through dxfFailed.
            Cursor cursor = database.rawQuery(geoUtils.getParcelQuery(), null);
            if (!cursor.moveToFirst()) {
                cursor.close();
                database.close();
                return null;
            }

            int progress = 0;
            // A single-value update puts the dialog in indeterminate mode and hides the detail
            // text until per-row updates arrive.
            publishProgress(progress);
            int total = cursor.getCount();

            do {
                if (isCancelled()) {
                    cursor.close();
                    database.close();
                    gtpItem.setVisible(false);
                    return null;
                }
                try {
                    // The Geometry column holds a WKB blob read by the simple-features
                    // GeometryReader; rows whose blob is null are skipped.
                    byte[] geomData = cursor.getBlob(cursor.getColumnIndex("Geometry"));
                    if (geomData != null) {
                        mil.nga.sf.Geometry sfGeometry = GeometryReader.readGeometry(geomData);
                        if (sfGeometry != null && transformation != null) {
                            mil.nga.sf.Geometry transformedGeom = transformation.transform(sfGeometry);
                            if (transformedGeom != null) {
                                // Build properties map and attribute order string
                                Map<String, Object> properties = new HashMap<>();
                                StringBuilder attrOrder = new StringBuilder();

                                // Every column is named in the order string, but BLOB columns, the
                                // Geometry column among them, get no property value.
                                for (int i = 0; i < cursor.getColumnCount(); i++) {
                                    String colName = cursor.getColumnName(i);
                                    attrOrder.append(colName).append(",");
                                    int colType = cursor.getType(i);

                                    if (colType == Cursor.FIELD_TYPE_STRING) {
                                        properties.put(colName, cursor.getString(i));
                                    } else if (colType == Cursor.FIELD_TYPE_INTEGER) {
                                        properties.put(colName, cursor.getInt(i));
                                    } else if (colType == Cursor.FIELD_TYPE_FLOAT) {
                                        // TamThuaX and TamThuaY float columns are stored as
                                        // truncated integers, so 512345.8 becomes 512345; other
                                        // float columns are rounded to two places by the number
                                        // helper and stored as text.
                                        if (colName.equalsIgnoreCase("TamThuaX") || colName.equalsIgnoreCase("TamThuaY")) {
                                            properties.put(colName, (int) cursor.getFloat(i));
                                        } else {
                                            properties.put(colName, geoUtils.getNumberUtil().rounding(cursor.getFloat(i), 2) + "");
                                        }
                                    } else if (colType == Cursor.FIELD_TYPE_NULL) {
                                        properties.put(colName, "");
                                    }
                                }
                                // The order string is stored as a property, so it travels into the
                                // GeoJSON and from there into each popup.
                                properties.put("KEY_PROPERTIES_ATTRIBUTE_ORDER", attrOrder.toString());

                                // If style index has label display and it's a multi-polygon, split into individual polygons
                                if (styleIndex != null && styleIndex.isDisplayLabel() && transformedGeom instanceof MultiPolygon) {
                                    // All parts share the same properties map, so each polygon
                                    // gets the same popup content and its own label.
                                    for (mil.nga.sf.Polygon polygon : ((MultiPolygon) transformedGeom).getPolygons()) {
                                        mil.nga.sf.geojson.Feature gtpFeature = FeatureConverter.toFeature(polygon);
                                        gtpFeature.setProperties(properties);
                                        featureList.add(gtpFeature);
                                    }
                                } else if (transformedGeom instanceof mil.nga.sf.Polygon || transformedGeom instanceof MultiPolygon) {
                                    mil.nga.sf.geojson.Feature gtpFeature = FeatureConverter.toFeature(transformedGeom);
                                    gtpFeature.setProperties(properties);
                                    featureList.add(gtpFeature);
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // A bad row sets dxfFailed but the scan continues with the next row.
                    dxfFailed = true;
                }
                progress++;
                // Row 3 of 12 reports 25.
                publishProgress(progress * 100 / total, progress, total);
            } while (cursor.moveToNext());

            cursor.close();
            database.close();

            if (featureList.size() > 0) {
                // Features are serialized to GeoJSON text and read back with geoJsonReader, which
                // moves the WGS84 coordinates into the map projection.
                return geoJsonReader.readFeatureCollection(FeatureConverter.toStringValue(new mil.nga.sf.geojson.FeatureCollection(featureList)));
            }
        } catch (Throwable e) {
            dxfFailed = true;
            // On an unexpected error the database is closed and null is returned.
            if (database != null) database.close();
        }
        return null;
    }
    /**
     * Popup for a SAX-parsed track with name, description, comment and type; gpxType holds the
     * file name passed by GpxParseListener and is lower-cased into both description keys.
     */
    private Variant buildTrackInfo(String gpxType, GPXTrack gpxTrack) {
        String trackName = gpxTrack.getName() != null ? gpxTrack.getName() : "";
        String trackDesc = gpxTrack.getUserDescription() != null ? gpxTrack.getUserDescription() : "";
        String trackType = gpxTrack.getType() != null ? gpxTrack.getType() : "";
        String trackCmt = gpxTrack.getGpsComment() != null ? gpxTrack.getGpsComment() : "";
        VariantArrayBuilder attributeArray = new VariantArrayBuilder();

        VariantObjectBuilder itemName = new VariantObjectBuilder();
        itemName.setString(application.getString(R.string.gpx_track_name),trackName);
        attributeArray.addVariant(itemName.buildVariant());
        
        VariantObjectBuilder itemDesc = new VariantObjectBuilder();
        itemDesc.setString(application.getString(R.string.gpx_track_desc),trackDesc);
        attributeArray.addVariant(itemDesc.buildVariant());

        VariantObjectBuilder itemCmt = new VariantObjectBuilder();
        itemCmt.setString(application.getString(R.string.gpx_track_cmt),trackCmt);
        attributeArray.addVariant(itemCmt.buildVariant());

        VariantObjectBuilder itemType = new VariantObjectBuilder();
        itemType.setString(application.getString(R.string.gpx_track_type),trackType);
        attributeArray.addVariant(itemType.buildVariant());
        
        VariantObjectBuilder dataBuilder = new VariantObjectBuilder();
        dataBuilder.setString("KEY_PROPERTIES_POPUP_TITLE", application.getString(R.string.manager_gpx));
        dataBuilder.setString("KEY_PROPERTIES_POPUP_DESC", gpxType.toLowerCase());
        dataBuilder.setString("KEY_PROPERTIES_ATTRIBUTE_DESC", gpxType.toLowerCase());
        dataBuilder.setVariant("KEY_PROPERTIES_ATTRIBUTE_ARRAY", attributeArray.buildVariant());
        return dataBuilder.buildVariant();
    }

    /**
     * OGR reader behind the two-argument loadGeojson: converts each point, line or polygon feature
     * in range into styled elements, attaches popups with buildAttributes2 attributes and the
     * given short path, and filters by the OGR geometry family and show flags. Coordinates are
     * used as stored, with no OGR transformation. Errors set geojsonFailed and return what was
     * read; cancelling returns an empty vector.
     */
    private VectorElementVector loadGeojson(GeojsonItem geojsonItem, String fileShortPath, LayerStyleIndex styleIndex) {
        VectorElementVector elements = new VectorElementVector();
        try {
            GeoUtility.initGdal();
            Driver gdalDriver = ogr.GetDriverByName("GeoJSON");
            if (gdalDriver == null) {
                geojsonFailed = true;
                return elements;
            }
            DataSource gdalDataSource = gdalDriver.Open(geojsonItem.getPath());
            if (gdalDataSource == null || gdalDataSource.GetLayerCount() <= 0) {
                geojsonFailed = true;
            } else {
                for (int layerIndex = 0; layerIndex < gdalDataSource.GetLayerCount(); layerIndex++) {
                    org.gdal.ogr.Layer gdalLayer = gdalDataSource.GetLayerByIndex(layerIndex);
                    if (gdalLayer != null) {
                        int featureCount = (int) gdalLayer.GetFeatureCount();
                        int progress = 0;
                        for (org.gdal.ogr.Feature gdalFeature = gdalLayer.GetNextFeature(); gdalFeature != null; gdalFeature = gdalLayer.GetNextFeature()) {
                            if (isCancelled()) {
                                geojsonItem.setVisible(false);
                                return new VectorElementVector();
                            }
                            try {
                                Geometry gdalGeometry = gdalFeature.GetGeometryRef();
                                if (gdalGeometry != null) {
                                    int geomType = gdalGeometry.GetGeometryType();
                                    if (geoUtils.isLineType(geomType) || geoUtils.isPointType(geomType) || geoUtils.isPolygonType(geomType)) {
                                        // The range test runs on the raw file coordinates, so data
                                        // in a projected system is rejected here.
                                        if (isEnvelopeValid(gdalGeometry)) {
                                            VectorElementVector geomElements = toVectorElements(geoJsonReader.readGeometry(gdalGeometry.ExportToJson(exportOptions)), styleIndex);
                                            // Attributes are built once per feature and shared by
                                            // all elements made from it.
                                            Variant attributes = buildAttributes2(gdalFeature, styleIndex);
                                            for (int i = 0; i < geomElements.size(); i++) {
                                                VectorElement element = geomElements.get(i);
                                                if (element != null) {
                                                    element.setMetaDataElement("KEY_POPUP_METADATA", buildPopupMetadata(application.getString(R.string.manager_geojson), fileShortPath, attributes));
                                                    if (styleIndex != null) {
                                                        if (geoUtils.isLineType(geomType) && styleIndex.isShowPolyline()) {
                                                            elements.add(element);
                                                        } else if (geoUtils.isPointType(geomType) && styleIndex.isShowPoint()) {
                                                            elements.add(element);
                                                        } else if (geoUtils.isPolygonType(geomType) && styleIndex.isShowPolygon()) {
                                                            elements.add(element);
                                                        }
                                                    } else {
                                                        elements.add(element);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            progress++;
                            // Integer progress per feature; feature 9 of 12 reports 75.
                            publishProgress(progress * 100 / featureCount, progress, featureCount);
                        }
                    }
                }
            }
            if (gdalDataSource != null) gdalDataSource.delete();
            gdalDriver.delete();
        } catch (Throwable e) {
            geojsonFailed = true;
            return elements;
        }
        return elements;
    }
    // ==================== END LOAD GEOJSON ====================
    private VectorElement buildWayPoint(GPXWayPoint gpxWayPoint, LayerStyleIndex styleIndex) {
        if (gpxWayPoint == null) return null;
        float altitude = 0.0f;
        if (gpxWayPoint.getElevation() != null && useAltitude) {
            altitude = gpxWayPoint.getElevation().floatValue();
        }

        // Missing coordinates give null even when elevation is present.
        if (gpxWayPoint.getLatitude() == null || gpxWayPoint.getLongitude() == null) return null;
        if (styleIndex == null) {
            LatLng pointPos = new LatLng(gpxWayPoint.getLatitude().floatValue(), gpxWayPoint.getLongitude().floatValue(), altitude);
            return new Point(projection.fromWgs84(pointPos.toMapPos()), pointStyle);
        } else if (styleIndex.isShowPoint()) {
            LatLng pointPos = new LatLng(gpxWayPoint.getLatitude().floatValue(), gpxWayPoint.getLongitude().floatValue(), altitude);
            return new Point(projection.fromWgs84(pointPos.toMapPos()), styleIndex.getPointStyle());
        }
        return null;
    }
    // ==================== END GPX FILE LOADING ====================

    // ==================== LOAD SHAPEFILE (GDAL OGR) ====================
    private VectorElementVector loadShapefile2(ShpItem shpItem, LayerStyleIndex styleIndex) {
        VectorElementVector vectorElements = new VectorElementVector();

        File shpFile = new File(shpItem.getPath());
        // A missing or empty file sets shpFailed without touching GDAL.
        if (!shpFile.exists() || shpFile.length() <= 0) {
            shpFailed = true;
            return vectorElements;
        }

        try {
            GeoUtility.initGdal();
            Driver gdalDriver = ogr.GetDriverByName("ESRI Shapefile");
            if (gdalDriver == null) {
                shpFailed = true;
                return vectorElements;
            }

            DataSource gdalDataSource = gdalDriver.Open(shpItem.getPath());
            if (gdalDataSource == null || gdalDataSource.GetLayerCount() <= 0) {
                shpFailed = true;
            } else {
                for (int layerIndex = 0; layerIndex < gdalDataSource.GetLayerCount(); layerIndex++) {
                    org.gdal.ogr.Layer gdalLayer = gdalDataSource.GetLayerByIndex(layerIndex);
                    if (gdalLayer == null) continue;

                    // Prefer the projection stored for this file over the layer's own spatial reference
                    SpatialReference sourceRef;
                    ProjItem projItem = geoUtils.loadProjItem(shpItem.getPath(), storage);
                    if (projItem != null) {
                        try {
                            sourceRef = new SpatialReference();
                            sourceRef.ImportFromProj4(projItem.getProj4());
                        } catch (Throwable ignored) {
                            sourceRef = gdalLayer.GetSpatialRef();
                        }
                    } else {
                        sourceRef = gdalLayer.GetSpatialRef();
                    }
                    // A layer without any usable reference is skipped without a flag.
                    if (sourceRef == null) continue;

                    CoordinateTransformation coordTransform = createTransformation(sourceRef);
                    int featureCount = (int) gdalLayer.GetFeatureCount();
                    int progress = 0;
                    for (org.gdal.ogr.Feature gdalFeature = gdalLayer.GetNextFeature(); gdalFeature != null; gdalFeature = gdalLayer.GetNextFeature()) {
                        if (isCancelled()) {
                            shpItem.setVisible(false);
                            return new VectorElementVector();
                        }
                        try {
                            Geometry gdalGeometry = gdalFeature.GetGeometryRef();
                            if (gdalGeometry != null) {
                                int geomType = gdalGeometry.GetGeometryType();
                                if (geoUtils.isLineType(geomType) || geoUtils.isPointType(geomType) || geoUtils.isPolygonType(geomType)) {
                                    gdalGeometry.Transform(coordTransform);
                                    if (isEnvelopeValid(gdalGeometry)) {
                                        // With a style index the elements are not filtered by the
                                        // show flags here; every converted element is returned.
                                        VectorElementVector geomElements = toVectorElements(geoJsonReader.readGeometry(gdalGeometry.ExportToJson(exportOptions)), styleIndex);
                                        // Attributes come from gdalFeatureToVariant, so text is
                                        // decoded with decodeDgnText.
                                        Variant attributes = gdalFeatureToVariant(gdalFeature, styleIndex);
                                        for (int i = 0; i < geomElements.size(); i++) {
                                            VectorElement element = geomElements.get(i);
                                            if (element != null) {
                                                element.setMetaDataElement("KEY_POPUP_METADATA", buildPopupMetadata(application.getString(R.string.manager_shp), shpFile.getName(), attributes));
                                                vectorElements.add(element);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                        progress++;
                        // Integer progress per feature; feature 1 of 3 reports 33.
                        publishProgress(progress * 100 / featureCount, progress, featureCount);
                    }
                }
            }
            if (gdalDataSource != null) gdalDataSource.delete();
            gdalDriver.delete();
        } catch (Throwable ex) {
            shpFailed = true;
            return vectorElements;
        }
        return vectorElements;
    }


    /**
     * Turns on the DGN group.
     */
    public void includeImportGroup5() { this.geometryFlagH = true; }
    /**
     * Turns on the DXF group.
     */
    public void includeImportGroup4() { this.geometryFlagG = true; }
    /**
     * Turns on the GeoJSON group.
     */
    public void includeImportGroup1() { this.pointsLoaded = true; }
    /**
     * Turns on the GPX group.
     */
    public void includeImportGroup3() { this.polygonsLoaded = true; }
    /**
     * Turns on the MapInfo TAB group.
     */
    public void includeImportGroup7() { this.geometryFlagK = true; }
    /**
     * Turns on the KML/KMZ group.
     */
    public void includeImportGroup2() { this.linesLoaded = true; }
    /**
     * Turns on the GTP group.
     */
    public void includeImportGroup8() { this.debugEnabled = true; }
    /**
     * Turns on the shapefile group.
     */
    public void includeImportGroup6() { this.geometryFlagJ = true; }
    /**
     * Optional receiver of the failure flags; it must be set before the task finishes to be
     * notified.
     */
    public void setImportLayersListener(FlagsCallback callback) { this.callback = callback; }

    /**
     * Builds the progress dialog; it must be called before execute for the dialog to appear, since
     * onPreExecute only shows an existing one. Dismissing the dialog cancels the task with thread
     * interruption and switches its title to the stopping text.
     */
    public void showProgress(final Context ctx) {
        progressView = new DialogProgressView(ctx);
        progressView.setTitleText(loadingMessage);
        progressView.setCancelable(true);

        progressView.setDismissListener(dialog -> {
            cancel(true);
            progressView.setTitleText(cancelTitle);
            progressView.setStoppingTask();
        });
    }

    /**
     * Stores the element listener; layers created before this call do not receive it.
     */
    public void setElementListener(VectorElementEventListener listener) {
        this.elementListener = listener;
    }

    /**
     * Stores the tile listener used by the DGN CSV label layer; only layers created after this
     * call get it.
     */
    public void setTileListener(VectorTileEventListener listener) {
        this.tileListener = listener;
    }



    /**
     * Runs on the UI thread instead of onPostExecute after a cancellation: it shows every layer
     * added before the cancel and closes the dialog, but does not call the flags callback.
     */
    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);

        // Hiển thị lại các layer
        for (Layer layer : layers) {
            layer.setVisible(true);
        }

        // Dismiss dialog nếu còn
        if (progressView != null) {
            progressView.dismiss();
        }
    }

	/**
	 * Runs the enabled groups in fixed order. Each group removes its existing map layers, reloads
	 * its item list, walks it from the last item to the first and finally saves the list. An item
	 * is loaded only when the task is not cancelled, the item is visible and its file exists;
	 * otherwise it is marked hidden, so after a cancel every remaining item of this and later
	 * enabled groups is saved as hidden.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		// GeoJSON group, gated by pointsLoaded.
		if (this.pointsLoaded) {
			layerHost.removeGeojsonLayers();
			this.geojsonItems = layerHost.getLayerHelper().loadGeojsonLayers();

			for (int i = this.geojsonItems.size() - 1; i >= 0; --i) {
				GeojsonItem item = this.geojsonItems.get(i);
				File file = new File(item.getPath());
				if (!this.isCancelled() && item.isVisible() && file.exists()) {
					this.currentFileName = file.getName().toUpperCase();
					// A single-value update switches the dialog to indeterminate mode and hides
					// the counts until the reader reports.
					publishProgress(0);

					LayerStyleIndex index = this.geoUtils.loadLayerStyleIndex(item.getPath(), this.storage);
					VectorElementVector elements;
					// Without a style file everything is loaded with default styles and no label
					// layer.
					if (index == null) {
						elements = this.loadGeojson(item, null);
						this.appendGeojsonElements(elements, null);
					} else if (index.isShowPoint() || index.isShowPolyline() || index.isShowPolygon()) {
						elements = this.loadGeojson(item, index);
						this.appendGeojsonElements(elements, index);
						// A tile layer is built when labels are on or isLdlrStyle is set; with
						// isLdlrStyle polygons get the full toCartoStyle instead of labels only.
						if (index.isDisplayLabel() || index.isLdlrStyle()) {
							StringBuilder cartoStyle = new StringBuilder();
							if (index.isShowPoint()) cartoStyle.append(index.toCartoStyleOnlyLabel("point_layer", LayerStyleIndex.LayerType.POINT));
							if (index.isShowPolyline()) cartoStyle.append(index.toCartoStyleOnlyLabel("line_layer", LayerStyleIndex.LayerType.LINE));
							if (index.isShowPolygon()) {
								if (index.isLdlrStyle()) {
									cartoStyle.append(index.toCartoStyle("polygon_layer", LayerStyleIndex.LayerType.POLYGON));
								} else {
									cartoStyle.append(index.toCartoStyleOnlyLabel("polygon_layer", LayerStyleIndex.LayerType.POLYGON));
								}
							}

							try {
								// A second OGR pass builds the tile source; it is null only when
								// the run was cancelled.
								GeojsonTileSourceCustom source = this.createGeojsonSource(item, index);
								if (source != null) {
									CartoCSSStyleSet styleSet = new CartoCSSStyleSet(cartoStyle.toString(), assetPackage);
									MBVectorTileDecoder decoder = new MBVectorTileDecoder(styleSet);
									GeojsonTileLayerCustom labelLayer = new GeojsonTileLayerCustom(source, decoder);
									if (index.isZoomRange()) {
										labelLayer.setVisibleZoomRange(new MapRange(index.getMinZoom(), index.getMaxZoom() + 1));
									}

									// Hidden until onPostExecute or onCancelled shows every
									// recorded layer.
									labelLayer.setVisible(false);

									this.layers.add(labelLayer);
									// isLdlrStyle is passed so the map manager can choose where
									// the layer goes.
									this.layerHost.insertTileLayerByFlag(labelLayer, index.isLdlrStyle());
								}
							} catch (Throwable e) {
								// A label failure sets geojsonFailed; the vector layers already
								// added stay.
								this.geojsonFailed = true;
							}
						}
					}
				} else {
					// Hidden or missing items, and every item after a cancel, are marked not
					// visible before the list is saved.
					item.setVisible(false);
				}
			}

			saveGeoJSONJSONArray();
		}

		// KML/KMZ group, gated by linesLoaded.
		if (this.linesLoaded) {
			this.layerHost.removeKmlLayers();
			this.kmlItems = layerHost.getLayerHelper().loadKmlLayers();

			for (int i = this.kmlItems.size() - 1; i >= 0; --i) {
				KmlItem item = this.kmlItems.get(i);
				File file = new File(item.getPath());
				if (!this.isCancelled() && item.isVisible() && file.exists()) {
					this.currentFileName = file.getName().toUpperCase();
					publishProgress(0);

					LayerStyleIndex index = this.geoUtils.loadLayerStyleIndex(item.getPath(), this.storage);
					VectorElementVector elements;
					if (index == null) {
						elements = this.loadKml(item, null);
						this.appendKmlElements(elements, null);
					} else if (index.isShowPoint() || index.isShowPolyline() || index.isShowPolygon()) {
						elements = this.loadKml(item, index);
						// An empty result adds no layers at all.
						if (elements.size() > 0) {
							// A label layer is built only when some kind is both shown and named.
							if ((index.isShowPoint() && index.isShowPointName()) || (index.isShowPolyline() && index.isShowPolylineName()) || (index.isShowPolygon() && index.isShowPolygonName())) {
								KmlTileSourceCustom source = this.createKmlSource(item, elements, index);
								if (source != null) {
									StringBuilder cartoStyle = new StringBuilder();
									if (index.isShowPoint() && index.isShowPointName())
										cartoStyle.append(index.toCartoStyleOnlyLabel("point_layer", LayerStyleIndex.LayerType.POINT));

									if (index.isShowPolyline() && index.isShowPolylineName())
										cartoStyle.append(index.toCartoStyleOnlyLabel("line_layer", LayerStyleIndex.LayerType.LINE));

									if (index.isShowPolygon() && index.isShowPolygonName()) {
										cartoStyle.append(index.toCartoStyleOnlyLabel("polygon_layer", LayerStyleIndex.LayerType.POLYGON));
									}


									CartoCSSStyleSet styleSet = new CartoCSSStyleSet(cartoStyle.toString(), assetPackage);
									MBVectorTileDecoder decoder = new MBVectorTileDecoder(styleSet);
									KmlTileLayerCustom labelLayer = new KmlTileLayerCustom(source, decoder);
									if (index.isZoomRange()) {
										labelLayer.setVisibleZoomRange(new MapRange(index.getMinZoom(), index.getMaxZoom() + 1));
									}

									labelLayer.setVisible(false);

									this.layers.add(labelLayer);
									// The label layer is added before the element layers, through
									// registerTileLayerBelowPopup.
									this.layerHost.registerTileLayerBelowPopup(labelLayer);
								}
							}

							// Element layers are added after the label layer, split into points
							// and the rest.
							this.appendKmlElements(elements, index);
						}
					}
				} else {
					item.setVisible(false);
				}
			}

			this.saveKmlJSONArray();
		}

		// GPX group, gated by polygonsLoaded; polygon flags are ignored because GPX yields only
		// points and lines, and a style showing neither loads nothing.
		if (this.polygonsLoaded) {
			this.layerHost.removeGpxLayers();
			this.gpxItems = layerHost.getLayerHelper().loadGpxLayers();

			for (int i = this.gpxItems.size() - 1; i >= 0; --i) {
				GpxItem item = this.gpxItems.get(i);
				File file = new File(item.getPath());
				if (!this.isCancelled() && item.isVisible() && file.exists()) {
					this.currentFileName = file.getName().toUpperCase();
					publishProgress(0);

					LayerStyleIndex index = this.geoUtils.loadLayerStyleIndex(item.getPath(), this.storage);
					VectorElementVector elements;
					if (index == null) {
						elements = this.loadGpx(item, null);
						this.appendGpxElements(elements, null);
					} else if (index.isShowPoint() || index.isShowPolyline()) {
						elements = this.loadGpx(item, index);
						// An empty result adds no layers at all.
						if (elements.size() > 0) {
							// add label style into maps
							if ((index.isShowPoint() && index.isShowPointName()) ||
									(index.isShowPolyline() && index.isShowPolylineName())) {

								GpxTileSourceCustom source = this.createGpxSource(item, elements, index);
								if (source != null) {
									StringBuilder cartoStyle = new StringBuilder();
									if (index.isShowPoint() && index.isShowPointName()) {
										cartoStyle.append(index.toCartoStyleOnlyLabel("point_layer", LayerStyleIndex.LayerType.POINT));
									}

									if (index.isShowPolyline() && index.isShowPolylineName()) {
										cartoStyle.append(index.toCartoStyleOnlyLabel("line_layer", LayerStyleIndex.LayerType.LINE));
									}

									CartoCSSStyleSet styleSet = new CartoCSSStyleSet(cartoStyle.toString(), assetPackage);
									MBVectorTileDecoder decoder = new MBVectorTileDecoder(styleSet);
									GpxTileLayerCustom layer = new GpxTileLayerCustom(source, decoder);
									if (index.isZoomRange()) {
										layer.setVisibleZoomRange(new MapRange(index.getMinZoom(), index.getMaxZoom() + 1));
									}

									layer.setVisible(false);

									this.layers.add(layer);
									// The label layer goes in through stackTileLayerBelowPopup
									// before the element layers.
									this.layerHost.stackTileLayerBelowPopup(layer);
								}
							}

							// Element layers are added after the label layer.
							this.appendGpxElements(elements, index);
						}
					}
				} else {
					item.setVisible(false);
				}
			}

			this.saveGpxJSONArray();
		}


		// DXF group, gated by geometryFlagG, with the same label rules as KML but three geometry
		// kinds.
		if (this.geometryFlagG) {
			this.layerHost.removeDxfLayers();
			this.dxfItems = layerHost.getLayerHelper().loadDxfLayers();
			for (int i = this.dxfItems.size() - 1; i >= 0; --i) {
				DxfItem item = this.dxfItems.get(i);
				File file = new File(item.getPath());
				if (!this.isCancelled() && item.isVisible() && file.exists()) {
					this.currentFileName = file.getName().toUpperCase();
					publishProgress(0);


					LayerStyleIndex index = this.geoUtils.loadLayerStyleIndex(item.getPath(), this.storage);
					VectorElementVector elements;
					if (index == null) {
						elements = this.loadDxf(item, null);
						this.appendDxfElements(elements, null);
					} else if (index.isShowPoint() || index.isShowPolyline() || index.isShowPolygon()) {
						elements = this.loadDxf(item, index);
						if (elements.size() > 0) {

							// add label style into maps
							if ((index.isShowPoint() && index.isShowPointName()) || (index.isShowPolyline() && index.isShowPolylineName()) || (index.isShowPolygon() && index.isShowPolygonName())) {
								// Label features come from the Text attributes of the loaded
								// elements.
								DxfTileSourceCustom source = this.createDxfSource(item, elements, index);
								if (source != null) {
									StringBuilder cartoStyle = new StringBuilder();
									if (index.isShowPoint() && index.isShowPointName()) {
										cartoStyle.append(index.toCartoStyleOnlyLabel("point_layer", LayerStyleIndex.LayerType.POINT));
									}

									if (index.isShowPolyline() && index.isShowPolylineName()) {
										cartoStyle.append(index.toCartoStyleOnlyLabel("line_layer", LayerStyleIndex.LayerType.LINE));
									}

									if (index.isShowPolygon() && index.isShowPolygonName()) {
										cartoStyle.append(index.toCartoStyleOnlyLabel("polygon_layer", LayerStyleIndex.LayerType.POLYGON));
									}

									CartoCSSStyleSet styleSet = new CartoCSSStyleSet(cartoStyle.toString(), this.assetPackage);
									MBVectorTileDecoder decoder = new MBVectorTileDecoder(styleSet);
									DxfTileLayerCustom layer = new DxfTileLayerCustom(source, decoder);

									if (index.isZoomRange()) {
										layer.setVisibleZoomRange(new MapRange(index.getMinZoom(), index.getMaxZoom() + 1));
									}

									layer.setVisible(false);

									this.layers.add(layer);
									// The label layer goes in through insertTileLayerBelowPopup
									// before the element layers.
									this.layerHost.insertTileLayerBelowPopup(layer);
								}
							}

							this.appendDxfElements(elements, index);
						}
					}
				} else {
					item.setVisible(false);
				}
			}

			this.saveDxfJSONArray();
		}

		// DGN group, gated by geometryFlagH; labels depend only on isDisplayLabel, and
		// isDgnLabelByFamis selects the CSV source.
		if (this.geometryFlagH) {
			this.layerHost.removeDgnLayers();
			this.dgnItems = layerHost.getLayerHelper().loadDgnLayers();
			for (int i = this.dgnItems.size() - 1; i >= 0; --i) {
				DgnItem item = this.dgnItems.get(i);
				File file = new File(item.getPath());
				if (!this.isCancelled() && item.isVisible() && file.exists()) {
					this.currentFileName = file.getName().toUpperCase();
					publishProgress(0);


					LayerStyleIndex index = this.geoUtils.loadLayerStyleIndex(item.getPath(), this.storage);
					VectorElementVector elements;
					if (index == null) {
						elements = this.loadDgn(item, null);
						this.appendDgnElements(elements, null);
					} else if (index.isShowPoint() || index.isShowPolyline() || index.isShowPolygon()) {
						elements = this.loadDgn(item, index);
						if (elements.size() > 0) {
							// add label style into maps
							if (index.isDisplayLabel()) {
								// Chooses between labels from the companion CSV file and labels
								// from the drawing's Text attributes.
								if (index.isDgnLabelByFamis()) {
									// CSV labels use the full point style, and only this layer
									// gets tileListener.
									DgnTileSourceCustom source = this.buildPointTileFromCsv(item, index);
									if (source != null) {
										CartoCSSStyleSet styleSet = new CartoCSSStyleSet(index.toCartoStyle("point_layer", LayerStyleIndex.LayerType.POINT), this.assetPackage);
										MBVectorTileDecoder decoder = new MBVectorTileDecoder(styleSet);
										DgnTileLayerCustom layer = new DgnTileLayerCustom(source, decoder);
										if (this.tileListener != null) {
											layer.setVectorTileEventListener(this.tileListener);
										}

										if (index.isZoomRange()) {
											layer.setVisibleZoomRange(new MapRange(index.getMinZoom(), index.getMaxZoom() + 1));
										}

										layer.setVisible(false);
										this.layers.add(layer);
										// add to map
										this.layerHost.attachTileLayerBelowPopup(layer);
									}
								} else {
									// Labels come from the Text attributes of loaded elements on
									// the label levels.
									DgnTileSourceCustom source = this.buildLabelTile(item, elements, index);
									if (source != null) {
										// initLabelName runs before the label styles are generated
										// from the index.
										index.initLabelName();
										StringBuilder cartoStyle = new StringBuilder();
										if (index.isShowPoint()) {
											cartoStyle.append(index.toCartoStyleOnlyLabel("point_layer", LayerStyleIndex.LayerType.POINT));
										}

										if (index.isShowPolyline()) {
											cartoStyle.append(index.toCartoStyleOnlyLabel("line_layer", LayerStyleIndex.LayerType.LINE));
										}

										if (index.isShowPolygon()) {
											cartoStyle.append(index.toCartoStyleOnlyLabel("polygon_layer", LayerStyleIndex.LayerType.POLYGON));
										}

										CartoCSSStyleSet styleSet = new CartoCSSStyleSet(cartoStyle.toString(), assetPackage);
										MBVectorTileDecoder decoder = new MBVectorTileDecoder(styleSet);
										DgnTileLayerCustom layer = new DgnTileLayerCustom(source, decoder);
										if (index.isZoomRange()) {
											layer.setVisibleZoomRange(new MapRange(index.getMinZoom(), index.getMaxZoom() + 1));
										}

										layer.setVisible(false);

										this.layers.add(layer);
										// Both DGN label variants are attached through
										// attachTileLayerBelowPopup.
										this.layerHost.attachTileLayerBelowPopup(layer);
									}
								}
							}

							// Element layers are added after any label layer.
							this.appendDgnElements(elements, index);
						}
					}
				} else {
					item.setVisible(false);
				}
			}

			this.saveDgnJSONArray();
		}

		// Shapefile group, gated by geometryFlagJ.
		if (this.geometryFlagJ) {
			this.layerHost.removeShpLayers();
			this.shpItems = layerHost.getLayerHelper().loadShpLayers();
			for (int i = this.shpItems.size() - 1; i >= 0; --i) {
				ShpItem item = this.shpItems.get(i);
				File file = new File(item.getPath());
				if (!this.isCancelled() && item.isVisible() && file.exists()) {
					this.currentFileName = file.getName().toUpperCase();
					publishProgress(0);


					LayerStyleIndex index = this.geoUtils.loadLayerStyleIndex(item.getPath(), this.storage);
					VectorElementVector elements;
					if (index == null) {
						elements = this.loadShapefile2(item, null);
						// All elements of the file go into one layer without a split by geometry
						// kind.
						this.addShpLayer(elements, null);
					} else if (index.isShowPoint() || index.isShowPolyline() || index.isShowPolygon()) {
						elements = this.loadShapefile2(item, index);
						// The elements are added before the label layer, unlike the KML, GPX, DXF
						// and DGN groups.
						this.addShpLayer(elements, index);
						if (index.isDisplayLabel() || index.isLdlrStyle()) {
							StringBuilder cartoStyle = new StringBuilder();
							if (index.isShowPoint()) cartoStyle.append(index.toCartoStyleOnlyLabel("point_layer", LayerStyleIndex.LayerType.POINT));
							if (index.isShowPolyline()) cartoStyle.append(index.toCartoStyleOnlyLabel("line_layer", LayerStyleIndex.LayerType.LINE));
							if (index.isShowPolygon()) {
								if (index.isLdlrStyle()) {
									cartoStyle.append(index.toCartoStyle("polygon_layer", LayerStyleIndex.LayerType.POLYGON));
								} else {
									cartoStyle.append(index.toCartoStyleOnlyLabel("polygon_layer", LayerStyleIndex.LayerType.POLYGON));
								}
							}

							try {
								// loadShapefile reads the file a second time to build the label
								// source.
								ShpTileSourceCustom source = this.loadShapefile(item, index);
								if (source != null) {
									CartoCSSStyleSet styleSet = new CartoCSSStyleSet(cartoStyle.toString(), assetPackage);
									MBVectorTileDecoder decoder = new MBVectorTileDecoder(styleSet);
									ShpTileLayerCustom labelLayer = new ShpTileLayerCustom(source, decoder);
									if (index.isZoomRange()) {
										labelLayer.setVisibleZoomRange(new MapRange(index.getMinZoom(), index.getMaxZoom() + 1));
									}

									labelLayer.setVisible(false);

									this.layers.add(labelLayer);
									// isLdlrStyle is passed so the map manager can choose the
									// layer's position.
									this.layerHost.addTileLayerByFlag(labelLayer, index.isLdlrStyle());
								}
							} catch (Throwable e) {
								this.shpFailed = true;
							}
						}
					}
				} else {
					item.setVisible(false);
				}
			}

			this.saveShpLayers();
		}

		// MapInfo TAB group, gated by geometryFlagK.
		if (this.geometryFlagK) {
			this.layerHost.removeTabLayers();
			this.tabItems = layerHost.getLayerHelper().loadTabLayers();
			for (int i = this.tabItems.size() - 1; i >= 0; --i) {
				TabItem item = this.tabItems.get(i);
				File file = new File(item.getPath());
				if (!this.isCancelled() && item.isVisible() && file.exists()) {
					this.currentFileName = file.getName().toUpperCase();
					publishProgress(0);


					LayerStyleIndex index = this.geoUtils.loadLayerStyleIndex(item.getPath(), this.storage);
					VectorElementVector elements;
					if (index == null) {
						elements = this.appendTab(item, null);
						// appendTab reads the file, and addVectorElements splits the result into
						// polygon, line and point layers.
						this.addVectorElements(elements, null);
					} else if (index.isShowPoint() || index.isShowPolyline() || index.isShowPolygon()) {
						elements = this.appendTab(item, index);
						this.addVectorElements(elements, index);
						if (index.isDisplayLabel() || index.isLdlrStyle()) {
							StringBuilder cartoStyle = new StringBuilder();
							if (index.isShowPoint()) cartoStyle.append(index.toCartoStyleOnlyLabel("point_layer", LayerStyleIndex.LayerType.POINT));
							if (index.isShowPolyline()) cartoStyle.append(index.toCartoStyleOnlyLabel("line_layer", LayerStyleIndex.LayerType.LINE));
							if (index.isShowPolygon()) {
								if (index.isLdlrStyle()) {
									cartoStyle.append(index.toCartoStyle("polygon_layer", LayerStyleIndex.LayerType.POLYGON));
								} else {
									cartoStyle.append(index.toCartoStyleOnlyLabel("polygon_layer", LayerStyleIndex.LayerType.POLYGON));
								}
							}

							try {
								// loadTab reads the file a second time to build the label source.
								TabTileSourceCustom source = this.loadTab(item, index);
								if (source != null) {
									CartoCSSStyleSet styleSet = new CartoCSSStyleSet(cartoStyle.toString(), assetPackage);
									MBVectorTileDecoder decoder = new MBVectorTileDecoder(styleSet);
									TabTileLayerCustom labelLayer = new TabTileLayerCustom(source, decoder);
									if (index.isZoomRange()) {
										labelLayer.setVisibleZoomRange(new MapRange(index.getMinZoom(), index.getMaxZoom() + 1));
									}

									labelLayer.setVisible(false);
									this.layers.add(labelLayer);
									// add to map
									this.layerHost.attachTileLayerByFlag(labelLayer, index.isLdlrStyle());
								}
							} catch (Throwable e) {
								this.tabFailed = true;
							}
						}
					}
				} else {
					item.setVisible(false);
				}
			}

			this.saveTabLayers();
		}

		// GTP group, gated by debugEnabled.
		if (this.debugEnabled) {
			this.layerHost.removeGtpLayers();
			this.gtpItems = layerHost.getLayerHelper().loadGtpLayers();
			for (int i = this.gtpItems.size() - 1; i >= 0; --i) {
				GtpItem item = this.gtpItems.get(i);
				File file = new File(item.getPath());
				if (!this.isCancelled() && item.isVisible() && file.exists()) {
					this.currentFileName = file.getName().toUpperCase();
					publishProgress(0);

					LayerStyleIndex index = this.geoUtils.loadLayerStyleIndex(item.getPath(), this.storage);
					// A null collection (missing file, projection or rows, or an error) sets
					// dxfFailed and adds nothing.
					FeatureCollection collection = this.loadGtpFeatures(item, index);
					if (collection == null) {
						this.dxfFailed = true;
					} else {
						if (index == null) {
							VectorElementVector elements = this.buildFeatureElements(collection, null, item);
							this.addGtpLayer(elements, null);
						} else {
							VectorElementVector elements = this.buildFeatureElements(collection, index, item);
							this.addGtpLayer(elements, index);
							if (index.isDisplayLabel()) {
								try {
									// The label source reuses the same feature collection under
									// polygon_layer; isDisplayLabel alone decides whether it is
									// built.
									GtpTileSourceCustom source = new GtpTileSourceCustom(new GtpTileLocalCustom(), item.getPath(), this.geoUtils.cacheFilePath(item.getPath()));
									source.setLayerFeatureCollection(source.createLayer("polygon_layer"), this.projection, collection);
									// Label-only polygon style, so this layer draws labels while
									// the vector layer draws the parcels.
									CartoCSSStyleSet styleSet = new CartoCSSStyleSet(index.toCartoStyleOnlyLabel("polygon_layer", LayerStyleIndex.LayerType.POLYGON), assetPackage);
									MBVectorTileDecoder decoder = new MBVectorTileDecoder(styleSet);
									GtpTileLayerCustom layer = new GtpTileLayerCustom(source, decoder);
									if (index.isZoomRange()) {
										layer.setVisibleZoomRange(new MapRange(index.getMinZoom(), index.getMaxZoom() + 1));
									}

									layer.setVisible(false);

									this.layers.add(layer);
									// Appended through appendTileLayerBelowPopup after the vector
									// layer.
									this.layerHost.appendTileLayerBelowPopup(layer);
								} catch (Throwable e) {
									this.dxfFailed = true;
								}
							}
						}
					}
				} else {
					item.setVisible(false);
				}
			}

			this.saveGtpJSONArray();
		}

		// No result value; the outcome is the layers added to the map and the failure flags.
		return null;
	}

    /**
     * Reads a GeoJSON file. With a non-UNICODE font encoding only the OGR reader is used, since
     * only it applies the encoding, through buildAttributes2. Otherwise OGR is tried first and, if
     * it yields nothing, the text is parsed with org.json to choose the FeatureCollection, Feature
     * or bare-geometry reader. A missing or empty file sets geojsonFailed.
     */
    VectorElementVector loadGeojson(GeojsonItem geojsonItem, LayerStyleIndex layerStyleIndex) {
        VectorElementVector vector = new VectorElementVector();

        File file = new File(geojsonItem.getPath());
        if (!file.exists() || file.length() <= 0L) {
            geojsonFailed = true;
            return vector;
        }

        if (layerStyleIndex != null && layerStyleIndex.getFontEncoding() != null && !layerStyleIndex.getFontEncoding().equals("UNICODE")) {
            return loadGeojson(geojsonItem, file.getName(), layerStyleIndex);
        }

        // An OGR result with at least one element is returned as is.
        vector = loadGeojson(geojsonItem, file.getName(), layerStyleIndex);
        if (vector.size() > 0L) {
            return vector;
        }

        try {
            String text = storage.readTextFile(geojsonItem.getPath());
            JSONObject jsonObject = new JSONObject(text);
            // A JSON object without a type member sets geojsonFailed.
            if (!jsonObject.has("type")) {
                geojsonFailed = true;
                return vector;
            }

            String jsonType = jsonObject.getString("type");
            switch (jsonType) {
                case "FeatureCollection":
                    FeatureCollection featureCollection = geoJsonReader.readFeatureCollection(text);
                    int featureCount = featureCollection.getFeatureCount();
                    for (int i = 0; i < featureCount; i++) {
                        if (isCancelled()) {
                            geojsonItem.setVisible(false);
                            return new VectorElementVector();
                        }
                        com.carto.geometry.Feature feature = featureCollection.getFeature(i);
                        VectorElementVector vectorElements = toVectorElements(feature.getGeometry(), layerStyleIndex);
                        for (int j = 0; j < vectorElements.size(); j++) {
                            VectorElement vectorElement = vectorElements.get(j);
                            if (vectorElement != null) {
                                vectorElement.setMetaDataElement("KEY_POPUP_METADATA", buildPopupMetadata(application.getString(R.string.manager_geojson), file.getName(), feature.getProperties()));
                                if (layerStyleIndex != null) {
                                    // With a style, GeometryCollection elements made from
                                    // multi-part geometries match none of the three classes and
                                    // are not added.
                                    if (vectorElement instanceof Point && layerStyleIndex.isShowPoint()) {
                                        vector.add(vectorElement);
                                    } else if (vectorElement instanceof Line && layerStyleIndex.isShowPolyline()) {
                                        vector.add(vectorElement);
                                    } else if (vectorElement instanceof com.carto.vectorelements.Polygon && layerStyleIndex.isShowPolygon()) {
                                        vector.add(vectorElement);
                                    }
                                } else {
                                    vector.add(vectorElement);
                                }
                            }
                        }
                        // Progress is published before the index advances, so 4 features report 0,
                        // 25, 50 and 75.
                        publishProgress(i * 100 / featureCount, i, featureCount);
                    }
                    break;
                case "Feature":
                    com.carto.geometry.Feature feature = geoJsonReader.readFeature(text);
                    VectorElementVector vectorElements = toVectorElements(feature.getGeometry(), layerStyleIndex);
                    int count = (int) vectorElements.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            geojsonItem.setVisible(false);
                            return new VectorElementVector();
                        }
                        VectorElement vectorElement = vectorElements.get(index);
                        if (vectorElement != null) {
                            vectorElement.setMetaDataElement("KEY_POPUP_METADATA", buildPopupMetadata(application.getString(R.string.manager_geojson), file.getName(), feature.getProperties()));
                            if (layerStyleIndex != null) {
                                if (vectorElement instanceof Point && layerStyleIndex.isShowPoint()) {
                                    vector.add(vectorElement);
                                } else if (vectorElement instanceof Line && layerStyleIndex.isShowPolyline()) {
                                    vector.add(vectorElement);
                                } else if (vectorElement instanceof com.carto.vectorelements.Polygon && layerStyleIndex.isShowPolygon()) {
                                    vector.add(vectorElement);
                                }
                            } else {
                                vector.add(vectorElement);
                            }
                        }
                        publishProgress((index * 100) / count, index, count);
                    }
                    break;
                default:
                    // Any other type is read as a bare geometry.
                    VectorElementVector geometryElements = toVectorElements(geoJsonReader.readGeometry(text), layerStyleIndex);
                    int i = (int) geometryElements.size();
                    for (int index = 0; index < i; index++) {
                        if (isCancelled()) {
                            geojsonItem.setVisible(false);
                            return new VectorElementVector();
                        }
                        VectorElement vectorElement = geometryElements.get(index);
                        if (vectorElement != null) {
                            // A bare geometry has no properties, so its popup gets an empty
                            // Variant as attributes.
                            vectorElement.setMetaDataElement("KEY_POPUP_METADATA", buildPopupMetadata(application.getString(R.string.manager_geojson), file.getName(), new Variant()));
                            if (layerStyleIndex != null) {
                                if (vectorElement instanceof Point && layerStyleIndex.isShowPoint()) {
                                    vector.add(vectorElement);
                                } else if (vectorElement instanceof Line && layerStyleIndex.isShowPolyline()) {
                                    vector.add(vectorElement);
                                } else if (vectorElement instanceof com.carto.vectorelements.Polygon && layerStyleIndex.isShowPolygon()) {
                                    vector.add(vectorElement);
                                }
                            } else {
                                vector.add(vectorElement);
                            }
                        }
                        publishProgress((index * 100) / i, index, i);
                    }
                    break;
            }
        } catch (Throwable throwable) {
            // Parse errors, including non-object JSON text, set geojsonFailed and keep the
            // elements collected so far.
            geojsonFailed = true;
        }
        return vector;
    }

    /**
     * Shows the dialog built by showProgress, if any, on the UI thread before the background work
     * starts.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressView != null) {
            progressView.show();
        }
    }

    /**
     * Reads GPX with the primary parser: routes, then track segments (one line each), then
     * waypoints, each bounds-checked and given popup metadata. An element that throws sets
     * gpxFailed and is skipped. If parsing itself fails, the SAX parser is used instead and only
     * its listener's elements are returned. A missing or empty file sets gpxFailed.
     */
    VectorElementVector loadGpx(GpxItem gpxItem, LayerStyleIndex layerStyleIndex) {
        VectorElementVector vector = new VectorElementVector();
        File file = new File(gpxItem.getPath());
        if (file.exists() && file.length() > 0L) {
            try {
                // The whole file is parsed into a model before any element is built.
                Gpx gpx = new GPXParser().parse(new FileInputStream(file));
                for (Route route : gpx.getRoutes()) {
                    if (isCancelled()) {
                        gpxItem.setVisible(false);
                        return new VectorElementVector();
                    }
                    try {
                        VectorElement element = buildRouteLine(route, layerStyleIndex);
                        // Elements outside the WGS84 range are dropped without a flag.
                        if (element != null && isValidBounds(element.getGeometry())) {
                            element.setMetaDataElement("KEY_POPUP_METADATA", buildRouteProperties(file.getName(), route));
                            vector.add(element);
                        }
                    } catch (Throwable ignored) {
                        gpxFailed = true;
                    }
                }
                for (Track track : gpx.getTracks()) {
                    if (isCancelled()) {
                        gpxItem.setVisible(false);
                        return new VectorElementVector();
                    }
                    for (TrackSegment segment : track.getTrackSegments()) {
                        if (isCancelled()) {
                            gpxItem.setVisible(false);
                            return new VectorElementVector();
                        }
                        try {
                            VectorElement element = buildSegmentLine(segment, layerStyleIndex);
                            if (element != null && isValidBounds(element.getGeometry())) {
                                element.setMetaDataElement("KEY_POPUP_METADATA", buildTrackProperties(file.getName(), track));
                                vector.add(element);
                            }
                        } catch (Throwable ignored) {
                            gpxFailed = true;
                        }
                    }
                }
                for (WayPoint waypoint : gpx.getWayPoints()) {
                    if (isCancelled()) {
                        gpxItem.setVisible(false);
                        return new VectorElementVector();
                    }
                    try {
                        VectorElement element = buildWaypointPoint(waypoint, layerStyleIndex);
                        if (element != null && isValidBounds(element.getGeometry())) {
                            element.setMetaDataElement("KEY_POPUP_METADATA", buildWaypointProperties(file.getName(), waypoint));
                            vector.add(element);
                        }
                    } catch (Throwable ignored) {
                        gpxFailed = true;
                    }
                }
            } catch (Throwable throwable) {
                // Fall back to the SAX based GPX parser
                try {
                    // The listener builds elements during the SAX parse, with the file name as
                    // popup description.
                    GpxParseListener listener = new GpxParseListener(file.getName(), layerStyleIndex);
                    GPXParserHandler handler = new GPXParserHandler();
                    handler.setListener(listener);
                    XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                    // Do not resolve external entities from the parsed file
                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    xmlReader.setContentHandler(handler);
                    xmlReader.parse(new InputSource(new FileInputStream(file)));
                    // Cancellation is checked after the whole SAX parse, because the listener
                    // callbacks only stop adding elements.
                    if (isCancelled()) {
                        gpxItem.setVisible(false);
                        return new VectorElementVector();
                    }
                    // The fallback's elements replace anything the primary parser collected.
                    return listener.elements;
                } catch (Throwable ignored) {
                    gpxFailed = true;
                    return vector;
                }
            }
        } else {
            gpxFailed = true;
        }
        return vector;
    }

    /**
     * Picks the reader by extension: .kmz in any case goes through the archive reader, anything
     * else is read as one KML stream. I/O errors and a missing or empty file set kmlFailed.
     */
    VectorElementVector loadKml(KmlItem kmlItem, LayerStyleIndex layerStyleIndex) {
        VectorElementVector vector = new VectorElementVector();
        File file = new File(kmlItem.getPath());
        if (file.exists() && file.length() > 0L) {
            try {
                if (file.getName().toLowerCase().endsWith(".kmz")) {
                    return readKmzFile(kmlItem, layerStyleIndex);
                }
                InputStream inputStream = new FileInputStream(file);
                vector = readKmlStream(inputStream, kmlItem, layerStyleIndex);
                inputStream.close();
            } catch (Throwable throwable) {
                kmlFailed = true;
            }
        } else {
            kmlFailed = true;
        }
        return vector;
    }

    /**
     * Shows every layer created during the run at once, closes the dialog and reports the failure
     * flags to the callback.
     */
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        for (Layer layer : layers) {
            layer.setVisible(true);
        }
        if (progressView != null) {
            progressView.dismiss();
        }
        if (callback != null) {
            callback.onFlagsChanged(geojsonFailed, kmlFailed, gpxFailed, dxfError, dgnFailed, shpFailed, tabFailed, dxfFailed);
        }
    }

    /**
     * Updates the dialog from publishProgress values. A percent of 0 switches to indeterminate
     * mode and a positive one is shown, for example 37%; with three values the detail reads 3 / 8,
     * otherwise it is hidden. The subtitle is always currentFileName.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if (progressView == null || progress == null || progress.length <= 0) {
            return;
        }
        int percent = progress[0];
        // Percent 0 also occurs in counted updates, for example 1 of 200, which then show
        // indeterminate mode with the counts.
        if (percent > 0) {
            progressView.setPercentText(percent + "%");
            progressView.setCpbIndeterminateMode(false);
        } else {
            progressView.setCpbIndeterminateMode(true);
        }
        progressView.setCpbProgress(percent);
        // A single-value update hides the detail text.
        if (progress.length > 2) {
            progressView.setDetailText(progress[1] + " / " + progress[2]);
        } else {
            progressView.setHideDetailText();
        }
        progressView.setSubtitleText(currentFileName);
    }

    /**
     * Reads a DGN file through OGR. Every layer needs a stored projection, with no fallback to the
     * file's own reference, and a missing or unparsable one ends the read with the elements so far
     * and no flag. A missing file, no driver, no layers or an unexpected error set dgnFailed.
     */
    VectorElementVector loadDgn(DgnItem dgnItem, LayerStyleIndex layerStyleIndex) {
        VectorElementVector vector = new VectorElementVector();
        File file = new File(dgnItem.getPath());
        if (file.exists() && file.length() > 0L) {
            try {
                GeoUtility.initGdal();
                Driver driver = ogr.GetDriverByName("DGN");
                if (driver == null) {
                    dgnFailed = true;
                    return vector;
                }
                DataSource dataSource = driver.Open(dgnItem.getPath());
                if (dataSource == null || dataSource.GetLayerCount() <= 0) {
                    dgnFailed = true;
                    if (dataSource != null) dataSource.delete();
                    driver.delete();
                    return vector;
                }
                for (int layerIndex = 0; layerIndex < dataSource.GetLayerCount(); layerIndex++) {
                    org.gdal.ogr.Layer layer = dataSource.GetLayerByIndex(layerIndex);
                    if (layer != null) {
                        // The stored projection is looked up again for each layer.
                        ProjItem projItem = geoUtils.loadProjItem(dgnItem.getPath(), storage);
                        // Without a projection for the file nothing more is loaded
                        if (projItem == null) {
                            return vector;
                        }
                        SpatialReference sourceProjection;
                        try {
                            sourceProjection = new SpatialReference();
                            sourceProjection.ImportFromProj4(projItem.getProj4());
                        } catch (Throwable throwable) {
                            // An unparsable projection ends the read without a flag.
                            return vector;
                        }
                        CoordinateTransformation transformation = createTransformation(sourceProjection);
                        int featureCount = (int) layer.GetFeatureCount();
                        org.gdal.ogr.Feature feature = layer.GetNextFeature();
                        int processed = 0;
                        while (feature != null) {
                            if (isCancelled()) {
                                dgnItem.setVisible(false);
                                return new VectorElementVector();
                            }
                            try {
                                // Level filtering comes first, so filtered features are never
                                // transformed or converted.
                                Variant attributes = gdalDgnFeatureToVariant(feature, layerStyleIndex);
                                if (attributes != null) {
                                    Geometry gdalGeometry = feature.GetGeometryRef();
                                    if (gdalGeometry != null) {
                                        int geometryType = gdalGeometry.GetGeometryType();
                                        if (geoUtils.isLineType(geometryType) || geoUtils.isPointType(geometryType) || geoUtils.isPolygonType(geometryType)) {
                                            // In-place transform to WGS84 before the range test
                                            // and export.
                                            gdalGeometry.Transform(transformation);
                                            if (isEnvelopeValid(gdalGeometry)) {
                                                String geoJson = gdalGeometry.ExportToJson(exportOptions);
                                                com.carto.geometry.Geometry geometry = geoJsonReader.readGeometry(geoJson);
                                                VectorElementVector vectorElements = toVectorElements(geometry, layerStyleIndex);
                                                for (int j = 0; j < vectorElements.size(); j++) {
                                                    VectorElement vectorElement = vectorElements.get(j);
                                                    if (vectorElement != null) {
                                                        vectorElement.setMetaDataElement("KEY_POPUP_METADATA", buildPopupMetadata(application.getString(R.string.manager_dgn), file.getName(), attributes));
                                                        if (layerStyleIndex != null) {
                                                            if (geoUtils.isLineType(geometryType) && layerStyleIndex.isShowPolyline()) {
                                                                vector.add(vectorElement);
                                                            } else if (geoUtils.isPointType(geometryType) && layerStyleIndex.isShowPoint()) {
                                                                vector.add(vectorElement);
                                                            } else if (geoUtils.isPolygonType(geometryType) && layerStyleIndex.isShowPolygon()) {
                                                                vector.add(vectorElement);
                                                            }
                                                        } else {
                                                            vector.add(vectorElement);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                            processed++;
                            // Integer progress per feature; feature 2 of 8 reports 25.
                            publishProgress(processed * 100 / featureCount, processed, featureCount);
                            feature = layer.GetNextFeature();
                        }
                    }
                }
                // Native handles are released once all layers are read.
                dataSource.delete();
                driver.delete();
            } catch (Throwable throwable) {
                dgnFailed = true;
            }
        } else {
            dgnFailed = true;
        }
        return vector;
    }

    /**
     * Reads a DXF file through OGR with the same projection rule as the DGN reader: each layer
     * needs a stored projection, and without one the read ends quietly. Attributes come from
     * buildAttributes, and elements are filtered by the OGR geometry family and show flags.
     */
    VectorElementVector loadDxf(DxfItem dxfItem, LayerStyleIndex styleIndex) {
        VectorElementVector results = new VectorElementVector();
        File file = new File(dxfItem.getPath());
        if (!file.exists() || file.length() <= 0) {
            dxfError = true;
        } else {
            try {
                GeoUtility.initGdal();
                Driver driver = ogr.GetDriverByName("DXF");
                if (driver == null) {
                    dxfError = true;
                } else {
                    DataSource ds = driver.Open(dxfItem.getPath());
                    // A data source with no layers is released with the driver.
                    if (ds == null || ds.GetLayerCount() <= 0) {
                        dxfError = true;
                        if (ds != null) ds.delete();
                        driver.delete();
                        return results;
                    }
                    for (int il = 0; il < ds.GetLayerCount(); il++) {
                        org.gdal.ogr.Layer layer = ds.GetLayerByIndex(il);
                        if (layer != null) {
                            ProjItem proj = geoUtils.loadProjItem(dxfItem.getPath(), storage);
                            // A missing projection returns the elements so far without setting
                            // dxfError.
                            if (proj == null) {
                                return results;
                            }
                            SpatialReference source;
                            try {
                                source = new SpatialReference();
                                source.ImportFromProj4(proj.getProj4());
                            } catch (Throwable t) {
                                // an unreadable projection stops the import without flagging an error
                                return results;
                            }
                            // Converts from the stored projection to WGS84 for every feature of
                            // this layer.
                            CoordinateTransformation ct = createTransformation(source);
                            int sm = (int) layer.GetFeatureCount();
                            int progress = 0;
                            org.gdal.ogr.Feature feature;
                            while ((feature = layer.GetNextFeature()) != null) {
                                if (isCancelled()) {
                                    dxfItem.setVisible(false);
                                    return new VectorElementVector();
                                }
                                try {
                                    Geometry ori = feature.GetGeometryRef();
                                    if (ori != null) {
                                        int gt = ori.GetGeometryType();
                                        if (geoUtils.isPointType(gt) || geoUtils.isLineType(gt) || geoUtils.isPolygonType(gt)) {
                                            ori.Transform(ct);
                                            if (isEnvelopeValid(ori)) {
                                                VectorElementVector elements = toVectorElements(geoJsonReader.readGeometry(ori.ExportToJson(exportOptions)), styleIndex);
                                                // Attributes are built once per feature and shared
                                                // by all of its elements.
                                                Variant attrs = buildAttributes(feature, styleIndex);
                                                for (int i = 0; i < elements.size(); i++) {
                                                    VectorElement e = elements.get(i);
                                                    if (e != null) {
                                                        e.setMetaDataElement(
                                                                "KEY_POPUP_METADATA",
                                                                buildPopupMetadata(application.getString(R.string.manager_dxf), file.getName(), attrs)
                                                        );

                                                        if (styleIndex != null) {
                                                            if (geoUtils.isPointType(gt) && styleIndex.isShowPoint()) {
                                                                results.add(e);
                                                            } else if (geoUtils.isLineType(gt) && styleIndex.isShowPolyline()) {
                                                                results.add(e);
                                                            } else if (geoUtils.isPolygonType(gt) && styleIndex.isShowPolygon()) {
                                                                results.add(e);
                                                            }
                                                        } else {
                                                            results.add(e);
                                                        }

                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                                progress++;
                                // Integer progress per feature; feature 4 of 16 reports 25.
                                publishProgress(
                                        progress * 100 / sm,
                                        progress,
                                        sm
                                );
                            }
                        }
                    }
                    ds.delete();
                    driver.delete();
                }
            } catch (Throwable t) {
                dxfError = true;
            }
        }
        return results;
    }

    /**
     * Receives callbacks from the SAX GPX parser on the worker thread and builds elements as each
     * route, track and waypoint completes; loadGpx returns its elements afterwards.
     */
    class GpxParseListener implements GPXListeners.GPXParserProgressListener {

        /**
         * Holds the file name passed by loadGpx; it ends up lower-cased as the popup description,
         * while the title stays the GPX manager string.
         */
        final String popupTitle;
        /**
         * Style used for every element; null means default styles and no filtering.
         */
        final LayerStyleIndex styleIndex;
        /**
         * Filled during parsing; loadGpx returns it only when the run was not cancelled.
         */
        final VectorElementVector elements;

        GpxParseListener(String popupTitle, LayerStyleIndex styleIndex) {
            this.popupTitle = popupTitle;
            this.styleIndex = styleIndex;
            elements = new VectorElementVector();
        }

        /**
         * Route points arrive again inside the complete route, so nothing is done per point.
         */
        @Override
        public void onGpxNewRoutePointParsed(int index, GPXRoutePoint routePoint) {
        }

        /**
         * Adds one line per route with its popup; a cancelled run or a null route is ignored.
         */
        @Override
        public void onGpxNewRouteParsed(int index, GPXRoute route) {
            if (isCancelled() || route == null) {
                return;
            }
            // Null when the route has fewer than two usable points or the style hides polylines.
            VectorElement e = buildGpxRouteLine(route, styleIndex);
            if (e != null && isValidBounds(e.getGeometry())) {
                e.setMetaDataElement(
                        "KEY_POPUP_METADATA",
                        buildRouteInfo(popupTitle, route)
                );
                elements.add(e);
            }
        }

        /**
         * Segments are handled through the complete track, so nothing is done here.
         */
        @Override
        public void onGpxNewSegmentParsed(int index, GPXSegment segment) {
        }

        /**
         * Adds one line per usable segment of the track, each with the same track popup; a
         * cancelled run or a null track is ignored.
         */
        @Override
        public void onGpxNewTrackParsed(int index, GPXTrack track) {
            if (isCancelled() || track == null) {
                return;
            }
            // Lines outside the WGS84 range are dropped below.
            VectorElementVector line = buildTrackLines(track, styleIndex);
            for (int i = 0; i < line.size(); i++) {
                VectorElement e = line.get(i);
                if (e != null && isValidBounds(e.getGeometry())) {
                    e.setMetaDataElement(
                            "KEY_POPUP_METADATA",
                            buildTrackInfo(popupTitle, track)
                    );
                    elements.add(e);
                }
            }
        }

        /**
         * Track points are handled through the complete track, so nothing is done here.
         */
        @Override
        public void onGpxNewTrackPointParsed(int index, GPXTrackPoint trackPoint) {
        }

        /**
         * Adds one point per waypoint with coordinates, unless the run is cancelled or the style
         * hides points.
         */
        @Override
        public void onGpxNewWayPointParsed(int index, GPXWayPoint wayPoint) {
            if (isCancelled() || wayPoint == null) {
                return;
            }
            // Null when coordinates are missing or the style hides points; such waypoints are
            // skipped.
            VectorElement e = buildWayPoint(wayPoint, styleIndex);
            if (e != null && isValidBounds(e.getGeometry())) {
                e.setMetaDataElement(
                        "KEY_POPUP_METADATA",
                        getPropertyGPX(popupTitle, wayPoint)
                );
                elements.add(e);
            }
        }
    }
}
