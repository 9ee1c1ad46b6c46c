package com.vn.solnotro.vtools.Utility.task;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import com.carto.core.MapPosVector;
import com.carto.core.Variant;
import com.carto.core.VariantArrayBuilder;
import com.carto.core.VariantObjectBuilder;
import com.carto.geometry.FeatureCollection;
import com.carto.geometry.GeoJSONGeometryReader;
import com.carto.layers.Layer;
import com.carto.layers.VectorElementEventListener;
import com.carto.layers.VectorTileEventListener;
import com.carto.projections.Projection;
import com.carto.styles.LineStyle;
import com.carto.styles.PointStyle;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.codebutchery.androidgpx.data.GPXSegment;
import com.codebutchery.androidgpx.data.GPXTrack;
import com.codebutchery.androidgpx.data.GPXTrackPoint;
import com.codebutchery.androidgpx.data.GPXWayPoint;
import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonItem;
import com.vn.solnotro.vtools.Layer.Gtp.GtpItem;
import com.vn.solnotro.vtools.Layer.LayerStyleIndex;
import com.vn.solnotro.vtools.Layer.Shp.ShpItem;
import com.vn.solnotro.vtools.Layer.Tab.TabItem;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.MapViewController;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import mil.nga.sf.MultiPolygon;
import mil.nga.sf.geojson.FeatureConverter;
import mil.nga.sf.proj.ProjectionFactory;
import mil.nga.sf.proj.ProjectionTransform;
import mil.nga.sf.wkb.GeometryReader;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Driver;
import org.gdal.ogr.Feature;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.ogr;
import org.gdal.osr.CoordinateTransformation;
import org.gdal.osr.SpatialReference;

/**
 * Background loader that reads GPX, GTP (SQLite), GeoJSON and shapefile sources into map vector
 * elements. Progress is published either as a single 0 or as (percent, done, total).
 */
public class LayerImportTask extends AsyncTask<Void, Integer, Void> {

    /**
     * Receives the eight geometry and debug flags in the order declared here.
     */
    public interface FlagsCallback {
        void onFlagsChanged(boolean pointsLoaded, boolean linesLoaded, boolean polygonsLoaded,
                            boolean geometryFlagH, boolean geometryFlagG, boolean debugEnabled,
                            boolean geometryFlagJ, boolean geometryFlagK);
    }

    private FlagsCallback callback;

    // ==================== MEMBER VARIABLES ====================
    private final MapViewController layerHost;
    private VectorTileEventListener tileListener;
    private VectorElementEventListener elementListener;
    private final Application application;
    private final ArrayList<Layer> layers ;
    private final GeoUtility geoUtils;
    private final Projection projection;
    private final Storage storage;
    private final GeoJSONGeometryReader geoJsonReader;
    private final Vector<String> exportOptions;
    private final String loadingMessage;
    private final String description;
    private final String cancelTitle;
    private final boolean allowDuplicates;

    private PointStyle pointStyle;
    private LineStyle lineStyle;

    private ArrayList<TabItem> tabItems;
    private ArrayList<GeojsonItem> geojsonItems;

    private boolean pointsLoaded;
    private boolean linesLoaded;
    private boolean polygonsLoaded;
    private boolean geometryFlagH;
    private boolean geometryFlagG;
    private boolean geometryFlagJ;
    private boolean geometryFlagK;
    private boolean debugEnabled;

    /**
     * Failure flags are set by the loaders instead of throwing, so one bad source does not stop
     * the rest. dxfFailed is set by loadGtpFeatures.
     */
    private boolean shpFailed;
    private boolean dxfFailed;
    private boolean dxfError;
    private boolean geojsonFailed;

    private DialogProgressView progressView;
    private boolean flagX;
    // ==================== END MEMBER VARIABLES ====================

    private VectorElementVector buildTrackLines(GPXTrack gpxTrack, LayerStyleIndex styleIndex) {
        // A null track yields an empty vector rather than null, so callers can always iterate the
        // result.
        VectorElementVector vector = new VectorElementVector();
        if (gpxTrack == null) {
            return vector;
        }

        // Mỗi segment là một polyline tách rời
        for (GPXSegment segment : gpxTrack.getSegments()) {
            if (segment == null) continue;

            // Mỗi segment dùng vector riêng biệt, không nối chung
            MapPosVector positions = new MapPosVector();

            for (GPXTrackPoint point : segment.getTrackPoints()) {
                // Points without a position are skipped instead of being placed at 0,0.
                if (point.getLatitude() == null || point.getLongitude() == null) {
                    continue;
                }

                double altitude = 0.0f;
                // Elevation is used only when allowDuplicates is set; otherwise every point is
                // placed at altitude 0.
                if (point.getElevation() != null && allowDuplicates) {
                    altitude = point.getElevation().floatValue();
                }

                // Latitude and longitude are narrowed to float before they are projected from
                // WGS84.
                LatLng latLng = new LatLng(point.getLatitude().floatValue(), point.getLongitude().floatValue(), altitude);
                positions.add(projection.fromWgs84(latLng.toMapPos()));
            }

            // A line needs at least two positions, so segments with zero or one valid point are
            // dropped.
            if (positions.size() > 1) {
                // Tạo Line riêng cho từng segment
                if (styleIndex == null) {
                    // With no style index the default lineStyle applies. With an index, the
                    // segment is drawn only when isShowPolyline is true.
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
        // Preconditions: the file exists, is non-empty and has a stored projection. Otherwise
        // dxfFailed is set and null is returned.
        File gtpFile = new File(gtpItem.getPath());
        ProjItem projItem = geoUtils.loadProjItem(gtpItem.getPath(), storage);
        if (!gtpFile.exists() || gtpFile.length() <= 0 || projItem == null) {
            dxfFailed = true;
            return null;
        }

        try {
            // Rows are reprojected from the file's EPSG/proj4 definition to EPSG:4326 so the
            // GeoJSON reader receives WGS84 coordinates.
            ProjectionTransform transformation = ProjectionFactory.getProjection("EPSG", projItem.getEpsg(), projItem.getProj4()).getTransformation(ProjectionFactory.getProjection("EPSG", 4326L));
            List<mil.nga.sf.geojson.Feature> featureList = new ArrayList<>();

            SQLiteDatabase database = SQLiteDatabase.openDatabase(gtpFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            Cursor cursor = database.rawQuery(geoUtils.getParcelQuery(), null);
            // An empty query result returns null without setting a failure flag.
            if (!cursor.moveToFirst()) {
                cursor.close();
                database.close();
                return null;
            }

            int progress = 0;
            publishProgress(progress);
            // total is at least 1 here because moveToFirst succeeded, so the percentage below
            // cannot divide by zero.
            int total = cursor.getCount();

            do {
                // On cancel, both handles are closed and the item is hidden before returning, so
                // the partial result is never shown.
                if (isCancelled()) {
                    cursor.close();
                    database.close();
                    gtpItem.setVisible(false);
                    return null;
                }
                try {
                    byte[] geomData = cursor.getBlob(cursor.getColumnIndex("Geometry"));
                    if (geomData != null) {
                        mil.nga.sf.Geometry sfGeometry = GeometryReader.readGeometry(geomData);
                        if (sfGeometry != null && transformation != null) {
                            mil.nga.sf.Geometry transformedGeom = transformation.transform(sfGeometry);
                            if (transformedGeom != null) {
                                // Build properties map and attribute order string
                                Map<String, Object> properties = new HashMap<>();
                                // attrOrder lists every column, including the geometry blob, with
                                // a trailing comma, e.g. "Ma,Ten,Geometry,".
                                StringBuilder attrOrder = new StringBuilder();

                                for (int i = 0; i < cursor.getColumnCount(); i++) {
                                    String colName = cursor.getColumnName(i);
                                    attrOrder.append(colName).append(",");
                                    int colType = cursor.getType(i);

                                    if (colType == Cursor.FIELD_TYPE_STRING) {
                                        properties.put(colName, cursor.getString(i));
                                    } else if (colType == Cursor.FIELD_TYPE_INTEGER) {
                                        properties.put(colName, cursor.getInt(i));
                                    } else if (colType == Cursor.FIELD_TYPE_FLOAT) {
                                        // Centroid columns are truncated to int, e.g. 1234.9
                                        // becomes 1234. Other floats are rounded to two decimals
                                        // and stored as strings, e.g. 12.345 becomes "12.35".
                                        if (colName.equalsIgnoreCase("TamThuaX") || colName.equalsIgnoreCase("TamThuaY")) {
                                            properties.put(colName, (int) cursor.getFloat(i));
                                        } else {
                                            properties.put(colName, geoUtils.getNumberUtil().rounding(cursor.getFloat(i), 2) + "");
                                        }
                                    } else if (colType == Cursor.FIELD_TYPE_NULL) {
                                        // NULL columns become empty strings. Blob columns are not
                                        // put in the map, although their names still appear in
                                        // attrOrder.
                                        properties.put(colName, "");
                                    }
                                }
                                properties.put("KEY_PROPERTIES_ATTRIBUTE_ORDER", attrOrder.toString());

                                // If style index has label display and it's a multi-polygon, split into individual polygons
                                if (styleIndex != null && styleIndex.isDisplayLabel() && transformedGeom instanceof MultiPolygon) {
                                    for (mil.nga.sf.Polygon polygon : ((MultiPolygon) transformedGeom).getPolygons()) {
                                        mil.nga.sf.geojson.Feature gtpFeature = FeatureConverter.toFeature(polygon);
                                        gtpFeature.setProperties(properties);
                                        featureList.add(gtpFeature);
                                    }
                                } else if (transformedGeom instanceof mil.nga.sf.Polygon) {
                                    mil.nga.sf.geojson.Feature gtpFeature = FeatureConverter.toFeature(transformedGeom);
                                    gtpFeature.setProperties(properties);
                                    featureList.add(gtpFeature);
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // A bad row sets the failure flag, but the loop still moves on to the next row
                    // and keeps counting progress.
                    dxfFailed = true;
                }
                progress++;
                // Example: after 3 of 8 rows, the values published are 37, 3 and 8.
                publishProgress(progress * 100 / total, progress, total);
            } while (cursor.moveToNext());

            cursor.close();
            database.close();

            // Null is returned when no row produced a polygon, as well as on failure.
            if (featureList.size() > 0) {
                return geoJsonReader.readFeatureCollection(FeatureConverter.toStringValue(new mil.nga.sf.geojson.FeatureCollection(featureList)));
            }
        } catch (Throwable e) {
            dxfFailed = true;
        }
        return null;
    }
    /**
     * gpxTrack and gpxType must be non-null. Missing track fields become empty strings, so every
     * attribute entry is always present.
     */
    private Variant buildTrackInfo(String gpxType, GPXTrack gpxTrack) {
        String trackName = gpxTrack.getName() != null ? gpxTrack.getName() : "";
        String trackDesc = gpxTrack.getUserDescription() != null ? gpxTrack.getUserDescription() : "";
        String trackType = gpxTrack.getType() != null ? gpxTrack.getType() : "";
        String trackCmt = gpxTrack.getGpsComment() != null ? gpxTrack.getGpsComment() : "";
        VariantArrayBuilder attributeArray = new VariantArrayBuilder();

        // The attribute array keeps the order name, description, comment, type.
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

    private VectorElementVector loadGeojson(GeojsonItem geojsonItem, String fileShortPath, LayerStyleIndex styleIndex) {
        VectorElementVector elements = new VectorElementVector();
        try {
            // GDAL must be initialised before any driver lookup.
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
                        // Progress restarts at 0 for each GDAL layer, so the percentage runs per
                        // layer, not per file.
                        int featureCount = (int) gdalLayer.GetFeatureCount();
                        int progress = 0;
                        for (Feature gdalFeature = gdalLayer.GetNextFeature(); gdalFeature != null; gdalFeature = gdalLayer.GetNextFeature()) {
                            // On cancel, everything collected so far is discarded and the item is
                            // hidden.
                            if (isCancelled()) {
                                geojsonItem.setVisible(false);
                                return new VectorElementVector();
                            }
                            try {
                                Geometry gdalGeometry = gdalFeature.GetGeometryRef();
                                if (gdalGeometry != null) {
                                    int geomType = gdalGeometry.GetGeometryType();
                                    if (geoUtils.isLineType(geomType) || geoUtils.isPointType(geomType) || geoUtils.isPolygonType(geomType)) {
                                        // Geometries whose envelope fails isEnvelopeValid are
                                        // skipped before conversion.
                                        if (isEnvelopeValid(gdalGeometry)) {
                                            VectorElementVector geomElements = toVectorElements(geoJsonReader.readGeometry(gdalGeometry.ExportToJson(exportOptions)), styleIndex);
                                            // One attribute variant is built per feature and
                                            // shared by every element split from it.
                                            Variant attributes = buildAttributes2(gdalFeature, styleIndex);
                                            for (int i = 0; i < geomElements.size(); i++) {
                                                VectorElement element = geomElements.get(i);
                                                if (element != null) {
                                                    element.setMetaDataElement("KEY_POPUP_METADATA", buildPopupMetadata(application.getString(R.string.manager_geojson), fileShortPath, attributes));
                                                    // With a style index, an element is kept only if its
                                                    // geometry type's visibility check passes. With no
                                                    // index, all elements are kept.
                                                    if (styleIndex != null) {
                                                        if (geoUtils.isLineType(geomType) && styleIndex.isShowPoint()) {
                                                            elements.add(element);
                                                        } else if (geoUtils.isPointType(geomType) && styleIndex.isShowPolyline()) {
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
                                // A feature that fails to convert is logged and skipped, and
                                // progress still advances.
                                e.printStackTrace();
                            }
                            progress++;
                            publishProgress(progress * 100 / featureCount, progress, featureCount);
                        }
                    }
                }
                gdalDataSource.delete();
            }
            gdalDriver.delete();
        } catch (Throwable e) {
            geojsonFailed = true;
            return elements;
        }
        return elements;
    }
    // ==================== END LOAD GEOJSON ====================
    private VectorElement buildWayPoint(GPXWayPoint gpxWayPoint, LayerStyleIndex styleIndex) {
        // Returns null for a missing waypoint, for a missing position, or when the style index
        // hides points. Callers must handle null.
        if (gpxWayPoint == null) return null;
        float altitude = 0.0f;
        if (gpxWayPoint.getElevation() != null && allowDuplicates) {
            altitude = gpxWayPoint.getElevation().floatValue();
        }

        if (gpxWayPoint.getLatitude() == null || gpxWayPoint.getLongitude() == null) return null;
        // With no style index the default pointStyle applies; otherwise the index's point style is
        // used.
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
        // A missing or empty .shp file fails fast and returns an empty vector, not null.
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
                    // A projection stored for the file takes precedence over the layer's own
                    // spatial reference. If the proj4 import throws, the layer's reference is used
                    // instead.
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
                    // Layers with no usable spatial reference are skipped because their
                    // coordinates cannot be transformed.
                    if (sourceRef == null) continue;

                    CoordinateTransformation coordTransform = createTransformation(sourceRef);
                    int featureCount = (int) gdalLayer.GetFeatureCount();
                    int progress = 0;
                    for (Feature gdalFeature = gdalLayer.GetNextFeature(); gdalFeature != null; gdalFeature = gdalLayer.GetNextFeature()) {
                        if (isCancelled()) {
                            shpItem.setVisible(false);
                            return new VectorElementVector();
                        }
                        try {
                            Geometry gdalGeometry = gdalFeature.GetGeometryRef();
                            if (gdalGeometry != null) {
                                int geomType = gdalGeometry.GetGeometryType();
                                if (geoUtils.isLineType(geomType) || geoUtils.isPointType(geomType) || geoUtils.isPolygonType(geomType)) {
                                    // The transform is applied in place before the envelope check,
                                    // so the check sees target coordinates.
                                    gdalGeometry.Transform(coordTransform);
                                    if (isEnvelopeValid(gdalGeometry)) {
                                        VectorElementVector geomElements = toVectorElements(geoJsonReader.readGeometry(gdalGeometry.ExportToJson(exportOptions)), styleIndex);
                                        Variant attributes = gdalFeatureToVariant(gdalFeature, styleIndex);
                                        for (int i = 0; i < geomElements.size(); i++) {
                                            VectorElement element = geomElements.get(i);
                                            if (element != null) {
                                                // Popups show the bare file name, not the full path.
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
                        publishProgress(progress * 100 / featureCount, progress, featureCount);
                    }
                }
                gdalDataSource.delete();
            }
            gdalDriver.delete();
        } catch (Throwable ex) {
            // Any failure outside the per-feature guard marks the shapefile as failed and returns
            // whatever was collected so far.
            shpFailed = true;
            return vectorElements;
        }
        return vectorElements;
    }


    /**
     * These setters only ever turn a flag on; nothing shown resets them to false.
     */
    public void setGeometryFlagH() { this.geometryFlagH = true; }
    public void setGeometryFlagG() { this.geometryFlagG = true; }
    public void setPointsLoaded() { this.pointsLoaded = true; }
    public void setPolygonsLoaded() { this.polygonsLoaded = true; }
    public void setGeometryFlagK() { this.geometryFlagK = true; }
    public void setLinesLoaded() { this.linesLoaded = true; }
    public void setDebugEnabled() { this.debugEnabled = true; }
    public void setGeometryFlagJ() { this.geometryFlagJ = true; }
    public void setFlagsCallback(FlagsCallback callback) { this.callback = callback; }

    /**
     * This builds the dialog but does not show it.
     */
    public void showProgress(final Context ctx) {
        progressView = new DialogProgressView(ctx);
        progressView.setTitleText(loadingMessage);
        progressView.setCancelable(true);

        // Dismissing the dialog cancels the task, which may interrupt the worker. The title then
        // switches to cancelTitle while the task stops.
        progressView.setDismissListener(dialog -> {
            cancel(true);
            progressView.setTitleText(cancelTitle);
            progressView.setStoppingTask();
        });
    }

    public void setElementListener(VectorElementEventListener listener) {
        this.elementListener = listener;
    }

    public void setTileListener(VectorTileEventListener listener) {
        this.tileListener = listener;
    }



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
}
