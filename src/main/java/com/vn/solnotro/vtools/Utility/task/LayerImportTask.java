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
import com.vn.solnotro.vtools.Utility.MapManager;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.Unicode.Converter;
import com.vn.solnotro.vtools.Utility.Unicode.vietnamese.ConverterFactoryImpl;
import com.vn.solnotro.vtools.Utility.Unicode.vietnamese.VietnameseEncoding;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Driver;
import org.gdal.ogr.Feature;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.ogr;
import org.gdal.osr.CoordinateTransformation;
import org.gdal.osr.SpatialReference;
import org.json.JSONArray;

/**
 * Runs the import in the background. Each progress update carries the percent done, the count
 * processed so far, and the total.
 */
public class LayerImportTask extends AsyncTask<Void, Integer, Void> {

    /**
     * Receives one boolean per supported format, in the order geojson, gpx, dxf, dgn, kml, shp,
     * tab, gtp.
     */
    public interface OnLayersLoadedListener {
        void onLayersLoaded(boolean geojson, boolean gpx, boolean dxf, boolean dgn, boolean kml, boolean shp,
                boolean tab, boolean gtp);
    }

    private boolean kmlFlagError;
    private VectorElementEventListener listener;
    private VectorTileEventListener tileEventListener;
    private ArrayList<GeojsonItem> geoJSONLayers;
    private ArrayList<GpxItem> gpxLayers;
    private ArrayList<DxfItem> dxfLayers;
    private ArrayList<DgnItem> dgnLayers;
    private ArrayList<KmlItem> kmlLayers;
    private ArrayList<ShpItem> shapeLayers;
    private ArrayList<TabItem> tabLayers;
    private ArrayList<GtpItem> gtpLayers;
    private DialogProgressView progressView;
    private OnLayersLoadedListener onLayersLoadedListener;
    private PointStyle pointStyle;
    private LineStyle lineStyle;
    private PolygonStyle polygonStyle;
    private GeometryCollectionStyle geometryCollectionStyle;
    private final String TYPE_POINT;
    private final String TYPE_DESC;
    private final String TYPE_POLYGON;
    private boolean geojsonFlag;
    private boolean gpxFlag;
    private boolean dxfFlag;
    private boolean dgnFlag;
    private boolean kmlFlag;
    private boolean shpFlag;
    private boolean tabFlag;
    private boolean gtpFlag;
    private final Application application;
    private final MapManager mapManager;
    private final Projection proj;
    private final Storage storage;
    private final GeoJSONGeometryReader geoJSONGeometryReader;
    private final GeoJSONGeometryWriter geoJSONGeometryWriter;
    private final boolean isDuplicate;
    private boolean geojsonFlagError;
    private boolean gpxFlagError;
    private boolean dxfFlagError;
    private boolean dgnFlagError;
    private boolean shpFlagError;
    private boolean tabFlagError;
    private boolean gtpFlagError;
    private final GeoUtility geoUtility;
    private final Vector<String> options;
    private final ZippedAssetPackage zipPack;
    private final Converter tcvn3Converter;
    private final Converter vniConverter;
    private final ArrayList<Layer> layerTemp;
    private final String loadingMessage;
    private final String stoppingMessage;
    private String progressMessage;

    public LayerImportTask(Application application, MapViewCustom mapViewCustom) {
        TYPE_POINT = "point_layer";
        TYPE_DESC = "line_layer";
        TYPE_POLYGON = "polygon_layer";
        geojsonFlag = false;
        gpxFlag = false;
        dxfFlag = false;
        dgnFlag = false;
        kmlFlag = false;
        shpFlag = false;
        tabFlag = false;
        gtpFlag = false;
        this.application = application;
        mapManager = mapViewCustom.getMapManager();
        proj = mapViewCustom.getProjectionBase();
        storage = new Storage(application);
        // Initialize the geojson object
        geoJSONGeometryReader = new GeoJSONGeometryReader();
        // The reader outputs geometry in the map's base projection, so features must already be
        // transformed before they are read.
        geoJSONGeometryReader.setTargetProjection(proj);
        geoJSONGeometryWriter = new GeoJSONGeometryWriter();
        // The writer takes input in the same base projection and drops Z values.
        geoJSONGeometryWriter.setSourceProjection(proj);
        geoJSONGeometryWriter.setZ(false);

        // Read once at construction, so a later change to this preference does not affect a
        // running task.
        isDuplicate = PreferencesManager.getBoolean("KEY_PREFERENCES_ENABLE_3D_OBJECT", false);

        geojsonFlagError = false;
        gpxFlagError = false;
        dxfFlagError = false;
        dgnFlagError = false;
        shpFlagError = false;
        tabFlagError = false;
        gtpFlagError = false;
        geoUtility = new GeoUtility();
        // Options used when exporting OGR geometries to GeoJSON
        options = new Vector<>();
        // OGR GeoJSON export keeps 11 decimal places per coordinate.
        options.add("COORDINATE_PRECISION=11");
        // The pattern archive is loaded from assets once per task, in the constructor.
        zipPack = new ZippedAssetPackage(AssetUtils.loadAsset("pattern.zip"));

        // Both converters are built once here and reused for every feature.
        tcvn3Converter = new ConverterFactoryImpl().build(VietnameseEncoding.Encoding.TCVN3);
        vniConverter = new ConverterFactoryImpl().build(VietnameseEncoding.Encoding.VNI);
        layerTemp = new ArrayList<>();

        this.loadingMessage = application.getString(R.string.dialog_loading);
        this.stoppingMessage = application.getString(R.string.dialog_stopping);
        this.progressMessage = "...";
        initStyles();
    }

    /**
     * Builds the popup data for one GPX waypoint. Missing name, description, time or elevation
     * become empty strings. The attribute array always holds four single-key objects, in the order
     * name, description, time, altitude.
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
        // The file name is lowercased for both the popup and the attribute descriptions.
        layerBuilder.setString("KEY_PROPERTIES_POPUP_DESC", nameFile.toLowerCase());
        layerBuilder.setString("KEY_PROPERTIES_ATTRIBUTE_DESC", nameFile.toLowerCase());
        layerBuilder.setVariant("KEY_PROPERTIES_ATTRIBUTE_ARRAY", arrayBuilder.buildVariant());
        return layerBuilder.buildVariant();
    }

    // Reads every layer of a MapInfo TAB file into vector elements; any failure marks the tab error flag
    private VectorElementVector appendTab(TabItem item, LayerStyleIndex obj) {
        VectorElementVector vector = new VectorElementVector();
        File file = new File(item.getPath());
        // A missing or zero-length file sets the error flag and yields an empty vector.
        if (file.exists() && file.length() > 0) {
            try {
                GeoUtility.initGdal();
                Driver drv = ogr.GetDriverByName("MapInfo File");
                if (drv == null) {
                    tabFlagError = true;
                    return vector;
                }
                DataSource ds = drv.Open(item.getPath());
                // A file that opens but reports zero layers counts as an error, just like one that
                // fails to open.
                if (ds == null || ds.GetLayerCount() <= 0) {
                    tabFlagError = true;
                } else {
                    for (int i = 0; i < ds.GetLayerCount(); i++) {
                        org.gdal.ogr.Layer layer = ds.GetLayerByIndex(i);
                        if (layer == null) {
                            continue;
                        }
                        SpatialReference from = null;
                        // A projection item found for this path takes precedence over the layer's
                        // own spatial reference. If its Proj4 text fails to import, the layer's
                        // reference is used instead.
                        ProjItem temp = geoUtility.loadProjItem(item.getPath(), storage);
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
                        // A layer with no usable source reference is skipped without setting the
                        // error flag.
                        if (from == null) {
                            continue;
                        }
                        CoordinateTransformation transformation = buildTransformation(from);
                        // The feature count is cast to int, so it is only safe while the count
                        // fits in that range.
                        int total = (int) layer.GetFeatureCount();
                        Feature feature = layer.GetNextFeature();
                        int index = 0;
                        while (feature != null) {
                            // Cancelling hides the item and returns an empty result. Elements
                            // gathered so far are dropped, including those from earlier layers of
                            // the same file.
                            if (isCancelled()) {
                                item.setVisible(false);
                                return new VectorElementVector();
                            }
                            try {
                                Geometry geo = feature.GetGeometryRef();
                                if (geo != null) {
                                    int type = geo.GetGeometryType();
                                    if (geoUtility.isPointType(type) || geoUtility.isLineType(type)
                                            || geoUtility.isPolygonType(type)) {
                                        geo.Transform(transformation);
                                        // Geometries that fail the envelope check are dropped, but
                                        // they still count toward progress.
                                        if (isEnvelopeValid(geo)) {
                                            com.carto.geometry.Geometry geometry = geoJSONGeometryReader.readGeometry(geo.ExportToJson(options));
                                            VectorElementVector result = toVectorElements(geometry, obj);
                                            // Attributes are read once per feature and shared by
                                            // every element that the feature's geometry expands
                                            // into.
                                            Variant baseKey = gdalFeatureToPlainVariant(feature, obj);
                                            // Popup property
                                            for (int j = 0; j < result.size(); j++) {
                                                VectorElement element = result.get(j);
                                                if (element != null) {
                                                    element.setMetaDataElement("KEY_POPUP_METADATA",
                                                            buildPopupMetadata(application.getString(R.string.manager_tab), file.getName(), baseKey));
                                                    // With a style index, an element is kept only when
                                                    // that index enables its geometry kind. Without one,
                                                    // every element is kept.
                                                    if (obj != null) {
                                                        if (obj.isShowPoint() && geoUtility.isPointType(type)) {
                                                            vector.add(element);
                                                        } else if (obj.isShowPolyline() && geoUtility.isLineType(type)) {
                                                            vector.add(element);
                                                        } else if (obj.isShowPolygon() && geoUtility.isPolygonType(type)) {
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
                                // A failing feature is only logged. The loop moves on, and
                                // progress still advances for it.
                                e.printStackTrace();
                            }
                            // Integer division truncates, so the 3rd of 8 features reports 37.
                            // This depends on GetFeatureCount returning the real count. Any
                            // exception here goes to the outer catch, which sets the tab error
                            // flag.
                            int progress = ((++index) * 100) / total;
                            publishProgress(progress, index, total);
                            feature = layer.GetNextFeature();
                        }
                    }
                    // This native handle is released only after every layer has been read. The
                    // cancel return above skips it.
                    ds.delete();
                }
                drv.delete();
            } catch (Throwable ignored) {
                tabFlagError = true;
            }
        } else {
            tabFlagError = true;
        }
        return vector;
    }

    /**
     * Splits the elements into points, lines and everything else. Each group becomes its own
     * layer, and empty groups add no layer.
     */
    private void appendGeojsonElements(VectorElementVector list, LayerStyleIndex obj) {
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
        // Groups are added in a fixed order: other geometries first, then lines, then points.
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
     * Each attribute becomes its own single-key object, in the order of getObjectKeys, with its
     * value read as a string. Null attributes give an empty array but still give a title and a
     * description.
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

    private void appendDxfElements(VectorElementVector list, LayerStyleIndex obj) {
        if (list.size() <= 0) {
            return;
        }
        // Large sets go into a single layer without splitting by geometry type
        if (list.size() > 12288) {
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
                // Progress is reported here only for the split path. The single-layer path above
                // reports none.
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
     * A null list leaves the stored preference untouched. Otherwise the whole stored array is
     * replaced, and null items are skipped.
     */
    private void saveDgnJSONArray() {
        if (dgnLayers == null) {
            return;
        }
        JSONArray jsonArray = new JSONArray();
        for (DgnItem item : dgnLayers) {
            if (item != null) {
                jsonArray.put(item.toJSON());
            }
        }
        PreferencesManager.putString("KEY_DGN_ARRAY_LAYERS", jsonArray.toString());
    }

    /**
     * Same three-way split as the other formats, but for DGN layers.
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
     * Same rule as the DGN save: a null list is a no-op, null items are skipped, and the stored
     * value is overwritten.
     */
    private void saveDxfJSONArray() {
        if (dxfLayers == null) {
            return;
        }
        JSONArray jsonArray = new JSONArray();
        for (DxfItem item : dxfLayers) {
            if (item != null) {
                jsonArray.put(item.toJSON());
            }
        }
        PreferencesManager.putString("KEY_DXF_ARRAY_LAYERS", jsonArray.toString());
    }

    /**
     * KML splits only into points and everything else, so lines share a layer with polygons.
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
        // Non-point elements are added before points.
        if (n.size() > 0) {
            addKmlLayer(n, obj);
        }
        if (p.size() > 0) {
            addKmlLayer(p, obj);
        }
    }

    /**
     * A null list is a no-op. Otherwise the stored GeoJSON array is fully overwritten.
     */
    private void saveGeoJSONJSONArray() {
        if (geoJSONLayers == null) {
            return;
        }
        JSONArray jsonArray = new JSONArray();
        for (GeojsonItem item : geoJSONLayers) {
            if (item != null) {
                jsonArray.put(item.toJSON());
            }
        }
        PreferencesManager.putString("KEY_GEOJSON_ARRAY_LAYERS", jsonArray.toString());
    }

    /**
     * An empty vector creates no layer. The data source uses the map manager's projection, not the
     * base projection held in proj.
     */
    private void addGtpLayer(VectorElementVector vector, LayerStyleIndex info) {
        if (vector.size() > 0) {
            GtpVectorLayerCustom layerCustom = new GtpVectorLayerCustom(new GtpDataSourceCustom(mapManager.getProjection()));
            layerCustom.addListElement(vector);
            // The listener is attached only if it is already set when the layer is built. Setting
            // it afterwards does not reach existing layers.
            if (listener != null)
                layerCustom.setVectorElementEventListener(listener);
            if (info != null) {
                if (info.isZoomRange()) {
                    // The stored maximum zoom is raised by one before building the range, so
                    // settings of 10 and 15 give a MapRange of 10 to 16.
                    layerCustom.setVisibleZoomRange(new MapRange(info.getMinZoom(), info.getMaxZoom() + 1));
                }
            }
            // The layer is added hidden and recorded in layerTemp, so nothing shows until
            // something else turns it visible.
            layerCustom.setVisible(false);
            layerTemp.add(layerCustom);
            mapManager.addGtpLayer(layerCustom);
        }
    }

    /**
     * A null list is a no-op. Otherwise the stored GPX array is fully overwritten.
     */
    private void saveGpxJSONArray() {
        if (gpxLayers == null) {
            return;
        }
        JSONArray jsonArray = new JSONArray();
        for (GpxItem item : gpxLayers) {
            if (item != null) {
                jsonArray.put(item.toJSON());
            }
        }
        PreferencesManager.putString("KEY_GPX_ARRAY_LAYERS", jsonArray.toString());
    }

    /**
     * Same three-way split as the other formats, but for GPX layers.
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
     * A null list is a no-op. Otherwise the stored GTP array is fully overwritten.
     */
    private void saveGtpJSONArray() {
        if (gtpLayers == null) {
            return;
        }
        JSONArray jsonArray = new JSONArray();
        for (GtpItem item : gtpLayers) {
            if (item != null) {
                jsonArray.put(item.toJSON());
            }
        }
        PreferencesManager.putString("KEY_GTP_ARRAY_LAYERS", jsonArray.toString());
    }

    private void addShpLayer(VectorElementVector vector, LayerStyleIndex info) {
        if (vector.size() > 0) {
            // An empty vector creates no layer. The data source uses the map manager's projection.
            ShpVectorLayerCustom layerCustom = new ShpVectorLayerCustom(new ShpDataSourceCustom(mapManager.getProjection()));
            layerCustom.addListElement(vector);
            if (listener != null)
                layerCustom.setVectorElementEventListener(listener);
            if (info != null) {
                if (info.isZoomRange()) {
                    // The maximum zoom is raised by one here too, so settings of 10 and 15 give a
                    // MapRange of 10 to 16.
                    layerCustom.setVisibleZoomRange(new MapRange(info.getMinZoom(), info.getMaxZoom() + 1));
                }
            }
            // Added hidden and tracked in layerTemp, the same way as GTP layers.
            layerCustom.setVisible(false);
            layerTemp.add(layerCustom);
            // Unlike GTP layers, this layer is attached through attachVectorLayerBelowLocation.
            mapManager.attachVectorLayerBelowLocation(layerCustom);
        }
    }

    /**
     * A null list is a no-op. Otherwise the stored KML array is fully overwritten.
     */
    private void saveKmlJSONArray() {
        if (kmlLayers == null) {
            return;
        }
        JSONArray jsonArray = new JSONArray();
        for (KmlItem item : kmlLayers) {
            if (item != null) {
                jsonArray.put(item.toJSON());
            }
        }
        PreferencesManager.putString("KEY_KML_ARRAY_LAYERS", jsonArray.toString());
    }
}
