/*
 * Works out the map-projection extent of one imported layer file and caches it as a bound index
 * file next to the layer. Callers set an item through a setter, may attach a progress dialog, and
 * then execute. doInBackground checks the items in a fixed order (GeoJSON, KML, GPX, DXF, DGN,
 * Shapefile, MapInfo, GTP) and handles only the first non-null one. For that item it tries the
 * cached index first. On a miss it computes bounds with a GDAL reader, a SQLite reader or by
 * loading the features into a vector source, and saves what it finds. onPostExecute hands the
 * result, possibly null, to the callback on the UI thread.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.projections.Projection;
import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.Layer.Dgn.DgnItem;
import com.vn.solnotro.vtools.Layer.Dxf.DxfItem;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonItem;
import com.vn.solnotro.vtools.Layer.Gpx.GpxItem;
import com.vn.solnotro.vtools.Layer.Gtp.GtpItem;
import com.vn.solnotro.vtools.Layer.Kml.KmlItem;
import com.vn.solnotro.vtools.Layer.LayerBoundIndex;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Shp.ShpItem;
import com.vn.solnotro.vtools.Layer.Tab.TabItem;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;

import java.io.File;

import mil.nga.sf.Geometry;
import mil.nga.sf.GeometryCollection;
import mil.nga.sf.GeometryEnvelope;
import mil.nga.sf.proj.ProjectionFactory;
import mil.nga.sf.proj.ProjectionTransform;
import mil.nga.sf.wkb.GeometryReader;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Driver;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.gdal.osr.CoordinateTransformation;
import org.gdal.osr.SpatialReference;
import org.json.JSONObject;

public class LayerBoundsTask extends AsyncTask<Void, Void, Void> {
    private final Projection projection;
    private final Storage storage;
    private final BoundsCallback callback;
    private final LayerImportTask layerLoader;
    private final GeoUtility utils;
    /**
     * The result given to the callback; it stays null when neither the cache nor any computation
     * yields bounds.
     */
    private MapBounds bounds;
    private GeojsonItem geojsonItem;
    private KmlItem kmlItem;
    private GpxItem gpxItem;
    private DxfItem dxfItem;
    private DgnItem dgnItem;
    private ShpItem shpItem;
    private TabItem tabItem;
    private GtpItem gtpItem;
    /**
     * Set only by attachProgressDialog, so there is no dialog unless that method is called.
     */
    private DialogProgressView progressDialog;
    /**
     * Receives the features that layerLoader loads in the GeoJSON, KML and GPX fallbacks, and its
     * data extent then becomes the bounds; only one branch adds to it per run.
     */
    private final LocalVectorDataSource vectorSource;

    public LayerBoundsTask(Application application, MapViewCustom mapViewCustom, BoundsCallback callback) {
        this.storage = new Storage(application);
        // The map view's base projection is used both to turn lat/long corners into MapPos values
        // and to read and write cached indexes, so all bounds share one coordinate system.
        this.projection = mapViewCustom.getProjectionBase();
        this.vectorSource = new LocalVectorDataSource(projection);
        this.callback = callback;
        this.layerLoader = new LayerImportTask(application,mapViewCustom);
        this.utils = new GeoUtility();
        this.bounds = null;
    }

    /**
     * Needs a projection definition from loadProjItem. A DGN file without one yields null, with no
     * fallback to the layer's own spatial reference as in the Shapefile and MapInfo readers.
     */
    private MapBounds dgnBounds(String fileName) {
        //Open DGN
        Driver dgnDriver = ogr.GetDriverByName("DGN");
        if (dgnDriver == null) return null;

        DataSource dgnDataSource = dgnDriver.Open(fileName);
        if (dgnDataSource == null) return null;

        // Only the first layer's extent is used; a file with no layers returns null after freeing
        // the data source.
        if (dgnDataSource.GetLayerCount() <= 0) return releaseHandles(null, dgnDataSource, null, null);

        Layer dgnLayer = dgnDataSource.GetLayerByIndex(0);
        if (dgnLayer == null) return releaseHandles(null, dgnDataSource, null, null);

        //Define Projection
        ProjItem projItem = utils.loadProjItem(fileName,storage);
        if (projItem == null) return releaseHandles(dgnLayer, dgnDataSource, null, null);

        SpatialReference srs = null;
        try {
            srs = new SpatialReference();
            // ImportFromProj4 can throw on a bad definition, and the catch frees everything opened
            // so far, including the partly built srs.
            srs.ImportFromProj4(projItem.getProj4());
        } catch (Throwable throwable) {
            return releaseHandles(dgnLayer, dgnDataSource, srs, null);
        }
        // GDAL returns a layer extent as {minX, maxX, minY, maxY}, which is why index 1 is the
        // maximum X and index 2 the minimum Y.
        double[] extent = dgnLayer.GetExtent();
        if (extent.length < 4) return releaseHandles(dgnLayer, dgnDataSource, srs, null);

        // Get min/max coordinations from extend
        double minLon = extent[0];
        double maxLon = extent[1];
        double minLat = extent[2];
        double maxLat = extent[3];

        // Create coordinate to Transform from local projection to WGS84
        CoordinateTransformation coordinateTransformation = createTransformation(srs);

        // Get Lat/Lon from coordinations
        double[] minPoint = coordinateTransformation.TransformPoint(minLon, minLat);
        double[] maxPoint = coordinateTransformation.TransformPoint(maxLon, maxLat);

        // Index 1 of each transformed point is read as latitude and index 0 as longitude. A corner
        // outside -90..90 or -180..180 counts as a failed conversion and gives null. Example:
        // extent {500000, 510000, 2300000, 2310000} has its two corners transformed, and if either
        // comes back with a latitude of 95 the method gives up.
        if (minPoint[1] > 90 || minPoint[1] < -90) return releaseHandles(dgnLayer, dgnDataSource, srs, coordinateTransformation);
        if (maxPoint[1] > 90 || maxPoint[1] < -90) return releaseHandles(dgnLayer, dgnDataSource, srs, coordinateTransformation);

        if (minPoint[0] > 180 || minPoint[0] < -180) return releaseHandles(dgnLayer, dgnDataSource, srs, coordinateTransformation);
        if (maxPoint[0] > 180 || maxPoint[0] < -180) return releaseHandles(dgnLayer, dgnDataSource, srs, coordinateTransformation);

        // fromLatLong takes latitude first, hence index 1 before index 0.
        MapPos minPos = projection.fromLatLong(minPoint[1], minPoint[0]);
        MapPos maxPos = projection.fromLatLong(maxPoint[1], maxPoint[0]);

        // The success path deletes the native objects directly, including the driver, which
        // releaseHandles has no parameter for.
        coordinateTransformation.delete();
        srs.delete();
        dgnLayer.delete();
        dgnDataSource.delete();
        dgnDriver.delete();

        return new MapBounds(minPos, maxPos);
    }

    /**
     * Same steps as dgnBounds but with the DXF driver: take the first layer's extent, require a
     * projection definition, transform both corners to WGS84, check the ranges, then convert to
     * map positions.
     */
    private MapBounds dxfBounds(String fileName) {
        //Open DXF
        Driver dxfDriver = ogr.GetDriverByName("DXF");
        if (dxfDriver == null) return null;

        DataSource dxfDataSource = dxfDriver.Open(fileName);
        if (dxfDataSource == null) return null;

        if (dxfDataSource.GetLayerCount() <= 0) return releaseHandles(null, dxfDataSource, null, null);

        Layer dxfLayer = dxfDataSource.GetLayerByIndex(0);
        if (dxfLayer == null) return releaseHandles(null, dxfDataSource, null, null);

        //Define Projection
        ProjItem projItem = utils.loadProjItem(fileName,storage);
        // A missing projection definition ends the DXF path with null; there is no fallback to the
        // file's own reference.
        if (projItem == null) return releaseHandles(dxfLayer, dxfDataSource, null, null);

        SpatialReference srs = null;
        try {
            srs = new SpatialReference();
            srs.ImportFromProj4(projItem.getProj4());
        } catch (Throwable throwable) {
            return releaseHandles(dxfLayer, dxfDataSource, srs, null);
        }
        double[] extent = dxfLayer.GetExtent();
        if (extent.length < 4) return releaseHandles(dxfLayer, dxfDataSource, srs, null);

        // Get min/max coordinations from extend
        double minLon = extent[0];
        double maxLon = extent[1];
        double minLat = extent[2];
        double maxLat = extent[3];

        // Create coordinate to Transform from local projection to WGS84
        CoordinateTransformation coordinateTransformation = createTransformation(srs);

        // Get Lat/Lon from coordinations
        double[] minPoint = coordinateTransformation.TransformPoint(minLon, minLat);
        double[] maxPoint = coordinateTransformation.TransformPoint(maxLon, maxLat);

        if (minPoint[1] > 90 || minPoint[1] < -90) return releaseHandles(dxfLayer, dxfDataSource, srs, coordinateTransformation);
        if (maxPoint[1] > 90 || maxPoint[1] < -90) return releaseHandles(dxfLayer, dxfDataSource, srs, coordinateTransformation);

        if (minPoint[0] > 180 || minPoint[0] < -180) return releaseHandles(dxfLayer, dxfDataSource, srs, coordinateTransformation);
        if (maxPoint[0] > 180 || maxPoint[0] < -180) return releaseHandles(dxfLayer, dxfDataSource, srs, coordinateTransformation);

        MapPos minPos = projection.fromLatLong(minPoint[1], minPoint[0]);
        MapPos maxPos = projection.fromLatLong(maxPoint[1], maxPoint[0]);

        coordinateTransformation.delete();
        srs.delete();
        dxfLayer.delete();
        dxfDataSource.delete();
        dxfDriver.delete();

        return new MapBounds(minPos, maxPos);
    }

    /**
     * GeoJSON extents are taken as already being in degrees, so no spatial reference or
     * transformation is built and only the range checks guard the conversion. Example: extent
     * {105.1, 106.2, 20.5, 21.0} gives corners fromLatLong(20.5, 105.1) and fromLatLong(21.0,
     * 106.2).
     */
    private MapBounds geojsonBounds(String fileName) {
        //Open Geojson
        Driver jsonDriver = ogr.GetDriverByName("GeoJSON");
        if (jsonDriver == null) return null;

        DataSource jsonDataSource = jsonDriver.Open(fileName);
        if (jsonDataSource == null) return null;

        if (jsonDataSource.GetLayerCount() <= 0) return releaseHandles(null, jsonDataSource, null, null);

        Layer jsonLayer = jsonDataSource.GetLayerByIndex(0);
        if (jsonLayer == null) return releaseHandles(null, jsonDataSource, null, null);

        MapPos minPos;
        MapPos maxPos;

        double[] extent = jsonLayer.GetExtent();
        if (extent.length < 4) return releaseHandles(jsonLayer, jsonDataSource, null, null);
        // Get min/max coordinations from extend
        double minLon = extent[0];
        double maxLon = extent[1];
        double minLat = extent[2];
        double maxLat = extent[3];
        // Values outside the degree ranges fail here and return null, and doInBackground then
        // falls back to loading the features.
        if (minLat > 90 || minLat < -90) return releaseHandles(jsonLayer, jsonDataSource, null, null);
        if (maxLat > 90 || maxLat < -90) return releaseHandles(jsonLayer, jsonDataSource, null, null);

        if (minLon > 180 || minLon < -180) return releaseHandles(jsonLayer, jsonDataSource, null, null);
        if (maxLon > 180 || maxLon < -180) return releaseHandles(jsonLayer, jsonDataSource, null, null);

        minPos = projection.fromLatLong(minLat, minLon);
        maxPos = projection.fromLatLong(maxLat, maxLon);
        // Called only for its cleanup; its null result is ignored.
        releaseHandles(jsonLayer, jsonDataSource, null, null);

        return new MapBounds(minPos, maxPos);
    }

    /**
     * Reads every geom blob from the ThuaDat table of the SQLite file and parses each as WKB. Each
     * geometry is reprojected to EPSG 4326, and the bounds come from the envelope of the whole
     * collection. Without a projection definition the method returns null at once.
     */
    private MapBounds gtpBounds(String fileName){
        ProjItem projItem = utils.loadProjItem(fileName,storage);
        if (projItem != null){
            SQLiteDatabase database = null;
            Cursor cursor = null;
            try {
                // The source projection combines the item's EPSG code with its proj4 text and the
                // target is EPSG 4326, so envelope X is longitude and Y is latitude below.
                ProjectionTransform projectionTransform = ProjectionFactory.getProjection("EPSG", projItem.getEpsg(), projItem.getProj4())
                        .getTransformation(ProjectionFactory.getProjection("EPSG", 4326L));

                GeometryCollection<Geometry> geoms = new GeometryCollection<>();
                // Opened read-only, so computing bounds never writes to the layer file.
                database = SQLiteDatabase.openDatabase(fileName,null, SQLiteDatabase.OPEN_READONLY);
                cursor = database.rawQuery("SELECT geom FROM ThuaDat;",null);
                if (cursor.moveToFirst()){
                    do {
                        // Each row has its own try, so an unreadable blob is skipped instead of
                        // losing the whole layer; null blobs are skipped by the check below.
                        try {
                            int indexGeom = cursor.getColumnIndex("geom");
                            byte[] blob = cursor.getBlob(indexGeom);
                            if (blob != null){
                                Geometry geometry = projectionTransform.transform(GeometryReader.readGeometry(blob));
                                geoms.addGeometry(geometry);
                            }
                        } catch (Throwable throwable){
                            throwable.printStackTrace();
                        }
                    }while (cursor.moveToNext());
                }
                // Closed before the checks below so the early null returns do not leave the
                // database open.
                cursor.close();
                database.close();

                // If no geometry could be parsed the result is null rather than an empty envelope.
                if (geoms.getGeometries().size() == 0) return null;

                GeometryEnvelope envelope = geoms.getEnvelope();
                if (envelope == null) return null;

                double minX = envelope.getMinX();
                double maxX = envelope.getMaxX();
                double minY = envelope.getMinY();
                double maxY = envelope.getMaxY();

                if (minY > 90 || minY < -90) return null;
                if (maxY > 90 || maxY < -90) return null;

                if (minX > 180 || minX < -180) return null;
                if (maxX > 180 || maxX < -180) return null;

                // Y is passed first because fromLatLong takes latitude before longitude.
                MapPos minPos = projection.fromLatLong(minY, minX);
                MapPos maxPos = projection.fromLatLong(maxY, maxX);

                return new MapBounds(minPos, maxPos);
            } catch (Throwable throwable){
                // Any failure after opening closes whatever is still open and gives null.
                if (cursor != null && !cursor.isClosed()) cursor.close();
                if (database != null && database.isOpen()) database.close();
                return null;
            }
        }
        return null;
    }

    /**
     * Prefers a projection definition from loadProjItem and falls back to the layer's own spatial
     * reference when there is none or it fails to import; with neither, the method returns null.
     */
    private MapBounds shapefileBounds(String fileName) {
        //Open Shapefile
        Driver shpDriver = ogr.GetDriverByName("ESRI Shapefile");
        if (shpDriver == null) return null;

        DataSource shpDataSource = shpDriver.Open(fileName);
        if (shpDataSource == null) return null;

        if (shpDataSource.GetLayerCount() <= 0) return releaseHandles(null, shpDataSource, null, null);

        Layer shpLayer = shpDataSource.GetLayerByIndex(0);
        if (shpLayer == null) return releaseHandles(null, shpDataSource, null, null);

        //Define Projection
        SpatialReference srs;
        ProjItem projItem = utils.loadProjItem(fileName,storage);
        if (projItem != null) {
            try {
                srs = new SpatialReference();
                srs.ImportFromProj4(projItem.getProj4());
            } catch (Throwable throwable) {
                srs = shpLayer.GetSpatialRef();
            }
        } else {
            srs = shpLayer.GetSpatialRef();
        }

        double[] extent = shpLayer.GetExtent();
        // A missing spatial reference is checked only here, after both ways of getting one have
        // been tried.
        if (extent.length < 4 || srs == null) return releaseHandles(shpLayer, shpDataSource, srs, null);

        // Get min/max coordinations from extend
        double minLon = extent[0];
        double maxLon = extent[1];
        double minLat = extent[2];
        double maxLat = extent[3];

        // Create coordinate to Transform from local projection to WGS84
        CoordinateTransformation coordinateTransformation = createTransformation(srs);

        // Get Lat/Lon from coordinations
        double[] minPoint = coordinateTransformation.TransformPoint(minLon, minLat);
        double[] maxPoint = coordinateTransformation.TransformPoint(maxLon, maxLat);

        if (minPoint[1] > 90 || minPoint[1] < -90) return releaseHandles(shpLayer, shpDataSource, srs, coordinateTransformation);
        if (maxPoint[1] > 90 || maxPoint[1] < -90) return releaseHandles(shpLayer, shpDataSource, srs, coordinateTransformation);

        if (minPoint[0] > 180 || minPoint[0] < -180) return releaseHandles(shpLayer, shpDataSource, srs, coordinateTransformation);
        if (maxPoint[0] > 180 || maxPoint[0] < -180) return releaseHandles(shpLayer, shpDataSource, srs, coordinateTransformation);

        MapPos minPos = projection.fromLatLong(minPoint[1], minPoint[0]);
        MapPos maxPos = projection.fromLatLong(maxPoint[1], maxPoint[0]);

        coordinateTransformation.delete();
        srs.delete();
        shpLayer.delete();
        shpDataSource.delete();
        shpDriver.delete();

        return new MapBounds(minPos, maxPos);
    }

    /**
     * Mirrors shapefileBounds with the MapInfo driver, including the fallback to the layer's own
     * spatial reference.
     */
    private MapBounds mapInfoBounds(String fileName) {
        //Open MapInfo
        Driver mapInfoDriver = ogr.GetDriverByName("MapInfo File");
        if (mapInfoDriver == null) return null;

        DataSource mapInfoDataSource = mapInfoDriver.Open(fileName);
        if (mapInfoDataSource == null) return null;

        if (mapInfoDataSource.GetLayerCount() <= 0) return releaseHandles(null, mapInfoDataSource, null, null);

        Layer mapInfoLayer = mapInfoDataSource.GetLayerByIndex(0);
        if (mapInfoLayer == null) return releaseHandles(null, mapInfoDataSource, null, null);

        //Define Projection
        SpatialReference srs;
        ProjItem projItem = utils.loadProjItem(fileName,storage);
        if (projItem != null) {
            try {
                srs = new SpatialReference();
                srs.ImportFromProj4(projItem.getProj4());
            } catch (Throwable throwable) {
                srs = mapInfoLayer.GetSpatialRef();
            }
        } else {
            srs = mapInfoLayer.GetSpatialRef();
        }
        double[] extent = mapInfoLayer.GetExtent();
        if (extent.length < 4 || srs == null) return releaseHandles(mapInfoLayer, mapInfoDataSource, srs, null);

        // Get min/max coordinations from extend
        double minLon = extent[0];
        double maxLon = extent[1];
        double minLat = extent[2];
        double maxLat = extent[3];

        // Create coordinate to Transform from local projection to WGS84
        CoordinateTransformation coordinateTransformation = createTransformation(srs);

        // Get Lat/Lon from coordinations
        double[] minPoint = coordinateTransformation.TransformPoint(minLon, minLat);
        double[] maxPoint = coordinateTransformation.TransformPoint(maxLon, maxLat);

        if (minPoint[1] > 90 || minPoint[1] < -90) return releaseHandles(mapInfoLayer, mapInfoDataSource, srs, coordinateTransformation);
        if (maxPoint[1] > 90 || maxPoint[1] < -90) return releaseHandles(mapInfoLayer, mapInfoDataSource, srs, coordinateTransformation);

        if (minPoint[0] > 180 || minPoint[0] < -180) return releaseHandles(mapInfoLayer, mapInfoDataSource, srs, coordinateTransformation);
        if (maxPoint[0] > 180 || maxPoint[0] < -180) return releaseHandles(mapInfoLayer, mapInfoDataSource, srs, coordinateTransformation);

        MapPos minPos = projection.fromLatLong(minPoint[1], minPoint[0]);
        MapPos maxPos = projection.fromLatLong(maxPoint[1], maxPoint[0]);

        coordinateTransformation.delete();
        srs.delete();
        mapInfoLayer.delete();
        mapInfoDataSource.delete();
        mapInfoDriver.delete();

        return new MapBounds(minPos, maxPos);
    }

    /**
     * Builds a transformation from the given reference to WGS84 longitude/latitude. Each caller
     * deletes the returned object on its success path and passes it to releaseHandles on its
     * range-failure paths.
     */
    private CoordinateTransformation createTransformation(SpatialReference fromSrs) {
        SpatialReference toSrs = new SpatialReference();
        toSrs.ImportFromProj4("+proj=longlat +datum=WGS84 +no_defs");
        CoordinateTransformation transformation = new CoordinateTransformation(fromSrs, toSrs);
        // Only the target reference is deleted here; fromSrs stays with the caller, which deletes
        // it itself.
        toSrs.delete();
        return transformation;
    }

    /**
     * Releases the given native GDAL handles, skipping null ones, and returns null.
     */
    private static MapBounds releaseHandles(Layer layer, DataSource dataSource, SpatialReference srs,
                                            CoordinateTransformation transformation) {
        if (transformation != null) transformation.delete();
        if (srs != null) srs.delete();
        if (layer != null) layer.delete();
        if (dataSource != null) dataSource.delete();
        return null;
    }

    /**
     * If the index file exists, its JSON is parsed, given the new bounds and written back. If the
     * file is missing, or reading, parsing or rewriting it throws, a fresh index holding just
     * these bounds is written to the same path.
     */
    private void saveBoundIndex(File file, MapBounds mapBounds) {
        if (file.exists()) {
            String json = storage.readTextFile(file.getAbsolutePath());
            try {
                LayerBoundIndex layerBoundIndex = new LayerBoundIndex(new JSONObject(json));
                layerBoundIndex.setMapBounds(projection, mapBounds);
                storage.createFile(file.getAbsolutePath(),layerBoundIndex.toJSON().toString());
                return;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        LayerBoundIndex layerBoundIndex = new LayerBoundIndex();
        layerBoundIndex.setMapBounds(projection,mapBounds);
        storage.createFile(file.getAbsolutePath(),layerBoundIndex.toJSON().toString());
    }

    /**
     * Exceptions from each step are printed and swallowed, so a failure leaves bounds at whatever
     * was last assigned (often null) and onPostExecute still runs.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        // Cached bound index is used first; otherwise bounds are computed and cached
        if (geojsonItem != null) {
            try {
                LayerBoundIndex boundIndex = utils.loadLayerBoundIndex(geojsonItem.getPath(),storage);
                if (boundIndex != null){
                    // A cached index that converts to null counts as a miss, and the bounds are
                    // then computed again.
                    bounds = boundIndex.toMapBounds(projection);
                    if (bounds != null) return null;
                }
            } catch (Throwable e){
                e.printStackTrace();
            }
            try {
                // GDAL is initialised before any ogr driver lookup; the GTP branch skips this
                // because it reads SQLite directly.
                GeoUtility.initGdal();
                bounds = geojsonBounds(geojsonItem.getPath());
                if (bounds != null){
                    File file = new File(utils.boundFilePath(geojsonItem.getPath()));
                    saveBoundIndex(file,bounds);
                    return null;
                }
            }catch (Throwable e){
                e.printStackTrace();
            }

            try {
                // The last resort for GeoJSON: load the features and use their data extent when
                // the GDAL extent is unavailable or outside the degree ranges.
                vectorSource.addAll(layerLoader.loadGeojson(geojsonItem,null));
                if (vectorSource.getAll().size() != 0){
                    bounds = vectorSource.getDataExtent();
                    if (bounds != null){
                        File file = new File(utils.boundFilePath(geojsonItem.getPath()));
                        saveBoundIndex(file, bounds);
                        return null;
                    }
                }
            } catch (Throwable e){
                e.printStackTrace();
            }
        } else if (kmlItem != null){
            try {
                LayerBoundIndex boundIndex = utils.loadLayerBoundIndex(kmlItem.getPath(),storage);
                if (boundIndex != null){
                    bounds = boundIndex.toMapBounds(projection);
                    if (bounds != null) return null;
                }
            } catch (Throwable e){
                e.printStackTrace();
            }
            // KML has no GDAL step; on a cache miss the bounds come straight from the extent of
            // the loaded features.
            vectorSource.addAll(layerLoader.loadKml(kmlItem,null));
            if (vectorSource.getAll().size() != 0){
                bounds = vectorSource.getDataExtent();
                if (bounds != null){
                    File file = new File(utils.boundFilePath(kmlItem.getPath()));
                    saveBoundIndex(file, bounds);
                }
            }
        } else if (gpxItem != null){
            try {
                LayerBoundIndex boundIndex = utils.loadLayerBoundIndex(gpxItem.getPath(),storage);
                if (boundIndex != null){
                    bounds = boundIndex.toMapBounds(projection);
                    if (bounds != null) return null;
                }
            } catch (Throwable e){
                e.printStackTrace();
            }
            // GPX follows the KML path: try the cache, then use the data extent of the loaded
            // features.
            vectorSource.addAll(layerLoader.loadGpx(gpxItem,null));
            if (vectorSource.getAll().size() != 0){
                bounds = vectorSource.getDataExtent();
                if (bounds != null){
                    File file = new File(utils.boundFilePath(gpxItem.getPath()));
                    saveBoundIndex(file, bounds);
                }
            }
        } else if (dxfItem != null){
            try {
                LayerBoundIndex boundIndex = utils.loadLayerBoundIndex(dxfItem.getPath(),storage);
                if (boundIndex != null){
                    bounds = boundIndex.toMapBounds(projection);
                    if (bounds != null) return null;
                }
            } catch (Throwable e){
                e.printStackTrace();
            }
            try {
                GeoUtility.initGdal();
                bounds = dxfBounds(dxfItem.getPath());
                if (bounds != null){
                    File file = new File(utils.boundFilePath(dxfItem.getPath()));
                    saveBoundIndex(file, bounds);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else if (dgnItem != null){
            try {
                LayerBoundIndex boundIndex = utils.loadLayerBoundIndex(dgnItem.getPath(),storage);
                if (boundIndex != null){
                    bounds = boundIndex.toMapBounds(projection);
                    if (bounds != null) return null;
                }
            } catch (Throwable e){
                e.printStackTrace();
            }
            try {
                GeoUtility.initGdal();
                bounds = dgnBounds(dgnItem.getPath());
                if (bounds != null){
                    File file = new File(utils.boundFilePath(dgnItem.getPath()));
                    saveBoundIndex(file, bounds);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else if (shpItem != null){
            try {
                LayerBoundIndex boundIndex = utils.loadLayerBoundIndex(shpItem.getPath(),storage);
                if (boundIndex != null){
                    bounds = boundIndex.toMapBounds(projection);
                    if (bounds != null) return null;
                }
            } catch (Throwable e){
                e.printStackTrace();
            }
            try {
                GeoUtility.initGdal();
                bounds = shapefileBounds(shpItem.getPath());
                if (bounds != null){
                    File file = new File(utils.boundFilePath(shpItem.getPath()));
                    saveBoundIndex(file, bounds);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else if (tabItem != null){
            try {
                LayerBoundIndex boundIndex = utils.loadLayerBoundIndex(tabItem.getPath(),storage);
                if (boundIndex != null){
                    bounds = boundIndex.toMapBounds(projection);
                    if (bounds != null) return null;
                }
            } catch (Throwable e){
                e.printStackTrace();
            }
            try {
                GeoUtility.initGdal();
                bounds = mapInfoBounds(tabItem.getPath());
                if (bounds != null){
                    File file = new File(utils.boundFilePath(tabItem.getPath()));
                    saveBoundIndex(file, bounds);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else if (gtpItem != null){
            try {
                LayerBoundIndex boundIndex = utils.loadLayerBoundIndex(gtpItem.getPath(),storage);
                if (boundIndex != null){
                    bounds = boundIndex.toMapBounds(projection);
                    if (bounds != null) return null;
                }
            } catch (Throwable e){
                e.printStackTrace();
            }
            try {
                // No initGdal call is needed because gtpBounds reads through SQLite and the NGA
                // projection library.
                bounds = gtpBounds(gtpItem.getPath());
                if (bounds != null){
                    File file = new File(utils.boundFilePath(gtpItem.getPath()));
                    saveBoundIndex(file, bounds);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        // The dialog is dismissed before the callback runs, and the callback receives null when
        // nothing produced bounds.
        if (progressDialog != null) progressDialog.dismiss();
        if (callback != null) {
            callback.onBoundsReady(bounds);
        }
    }

    public void setDgnItem(DgnItem dgnItem) {
        this.dgnItem = dgnItem;
    }

    public void setDxfItem(DxfItem dxfItem) {
        this.dxfItem = dxfItem;
    }

    public void setGeojsonItem(GeojsonItem geojsonItem) {
        this.geojsonItem = geojsonItem;
    }

    public void setGpxItem(GpxItem gpxItem) {
        this.gpxItem = gpxItem;
    }

    public void setGtpItem(GtpItem gtpItem) {
        this.gtpItem = gtpItem;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressDialog != null) progressDialog.show();
    }

    public void setKmlItem(KmlItem kmlItem) {
        this.kmlItem = kmlItem;
    }

    /**
     * Must be called before execute to take effect, since onPreExecute is where the dialog is
     * shown; a null context keeps any dialog attached earlier.
     */
    public void attachProgressDialog(Context context){
        if (context != null) {
            progressDialog = new DialogProgressView(context);
            progressDialog.setTitleText(context.getString(R.string.dialog_loading));
        }
    }

    public void setShpItem(ShpItem shpItem) {
        this.shpItem = shpItem;
    }

    public void setTabItem(TabItem tabItem) {
        this.tabItem = tabItem;
    }

    public interface BoundsCallback{
        void onBoundsReady(MapBounds mapBounds);
    }
}
