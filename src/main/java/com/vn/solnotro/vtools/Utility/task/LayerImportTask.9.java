package com.vn.solnotro.vtools.Utility.task;

import android.app.Application;
import android.os.AsyncTask;
import com.carto.core.Variant;
import com.carto.geometry.FeatureCollection;
import com.carto.geometry.GeoJSONGeometryReader;
import com.carto.layers.Layer;
import com.carto.projections.Projection;
import com.carto.styles.GeometryCollectionStyle;
import com.carto.styles.LineStyle;
import com.carto.styles.PointStyle;
import com.carto.styles.PolygonStyle;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.codebutchery.androidgpx.xml.GPXParserHandler;
import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.Layer.Dgn.DgnItem;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonItem;
import com.vn.solnotro.vtools.Layer.Gpx.GpxItem;
import com.vn.solnotro.vtools.Layer.Kml.KmlItem;
import com.vn.solnotro.vtools.Layer.LayerStyleIndex;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.Unicode.Converter;

import io.ticofab.androidgpxparser.parser.GPXParser;
import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.Route;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.TrackSegment;
import io.ticofab.androidgpxparser.parser.domain.WayPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Driver;
import org.gdal.ogr.Feature;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.ogr;
import org.gdal.osr.CoordinateTransformation;
import org.gdal.osr.SpatialReference;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

// Loads GeoJSON, GPX, KML and DGN layers in the background and reports which formats failed.
public class LayerImportTask extends AsyncTask<Void, Integer, Void> {

    private final Application application;
    private final ArrayList<Layer> layers;
    private final GeoJSONGeometryReader geoJsonReader;
    private final GeoUtility geoUtils;
    private final Converter vniConverter;
    private final Projection projection;
    private final Vector<String> exportOptions;
    private final Storage storage;

    private DialogProgressView progressView;
    private FlagsCallback callback;
    private ArrayList<GeojsonItem> geojsonItems;

    private PointStyle pointStyle;
    private LineStyle lineStyle;
    private PolygonStyle polygonStyle;
    private GeometryCollectionStyle collectionStyle;

    private final String description;
    private final String cacheDir;

    /**
     * Set from the worker thread and read after loading ends; once set, none of these is ever
     * cleared by this task.
     */
    private boolean geojsonFailed;
    private boolean kmlFailed;
    private boolean gpxFailed;
    private boolean dxfError;
    private boolean dgnFailed;
    private boolean shpFailed;
    private boolean tabFailed;
    private boolean dxfFailed;

    private final boolean allowDuplicates;
    private boolean debugEnabled;

    private String currentFileName;
    private boolean linesLoaded;

    /**
     * Receives every failure flag in one call once loading ends.
     */
    public interface FlagsCallback {
        void onFlagsChanged(boolean geojsonFailed, boolean kmlFailed, boolean gpxFailed, boolean dxfError, boolean dgnFailed,
                            boolean shpFailed, boolean tabFailed, boolean dxfFailed);
    }

    VectorElementVector loadGeojson(GeojsonItem geojsonItem, LayerStyleIndex layerStyleIndex) {
        VectorElementVector vector = new VectorElementVector();

        File file = new File(geojsonItem.getPath());
        // A missing or zero-length file marks GeoJSON as failed and yields an empty vector.
        if (!file.exists() || file.length() <= 0L) {
            geojsonFailed = true;
            return vector;
        }

        // With a non-UNICODE font encoding the reader's result is returned as is, even if it is
        // empty, with no JSON fallback.
        if (layerStyleIndex != null && layerStyleIndex.getFontEncoding() != null && !layerStyleIndex.getFontEncoding().equals("UNICODE")) {
            return readGeojsonLayer(geojsonItem, file.getName(), layerStyleIndex);
        }

        // The layer reader is tried first; the JSON parse below runs only when it yields no
        // elements.
        vector = readGeojsonLayer(geojsonItem, file.getName(), layerStyleIndex);
        if (vector.size() > 0L) {
            return vector;
        }

        try {
            String text = storage.readTextFile(geojsonItem.getPath());
            JSONObject jsonObject = new JSONObject(text);
            // A document without a "type" member is treated as a failed import.
            if (!jsonObject.has("type")) {
                geojsonFailed = true;
                return vector;
            }

            String jsonType = jsonObject.getString("type");
            // Anything other than a FeatureCollection or a single Feature is read as a bare
            // geometry.
            switch (jsonType) {
                case "FeatureCollection":
                    FeatureCollection featureCollection = geoJsonReader.readFeatureCollection(text);
                    int featureCount = featureCollection.getFeatureCount();
                    for (int i = 0; i < featureCount; i++) {
                        // Cancelling hides the item and returns an empty vector, discarding
                        // elements already built.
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
                                // Elements are filtered by the show flags for their own element
                                // class; a null style index keeps everything.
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
                        }
                        // The percent runs from 0 and never reaches 100 inside the loop: with 4
                        // features it reports 0, 25, 50 and 75. An empty collection skips the
                        // loop, so there is no division by zero.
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
                    VectorElementVector geometryElements = toVectorElements(geoJsonReader.readGeometry(text), layerStyleIndex);
                    int i = (int) geometryElements.size();
                    for (int index = 0; index < i; index++) {
                        if (isCancelled()) {
                            geojsonItem.setVisible(false);
                            return new VectorElementVector();
                        }
                        VectorElement vectorElement = geometryElements.get(index);
                        if (vectorElement != null) {
                            // A bare geometry has no properties, so the popup gets an empty
                            // Variant.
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
            // Any error marks GeoJSON as failed but still returns the elements gathered before it.
            geojsonFailed = true;
        }
        return vector;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is optional; every use of it checks for null.
        if (progressView != null) {
            progressView.show();
        }
    }

    VectorElementVector loadGpx(GpxItem gpxItem, LayerStyleIndex layerStyleIndex) {
        VectorElementVector vector = new VectorElementVector();
        File file = new File(gpxItem.getPath());
        if (file.exists() && file.length() > 0L) {
            try {
                // Routes, then track segments, then waypoints are added in that order; each item
                // that throws sets gpxFailed while the rest still load.
                Gpx gpx = new GPXParser().parse(new FileInputStream(file));
                for (Route route : gpx.getRoutes()) {
                    if (isCancelled()) {
                        gpxItem.setVisible(false);
                        return new VectorElementVector();
                    }
                    try {
                        VectorElement element = buildRouteElement(route, layerStyleIndex);
                        // Elements whose geometry bounds fail the check are left out without
                        // setting gpxFailed.
                        if (element != null && isValidBounds(element.getGeometry())) {
                            element.setMetaDataElement("KEY_POPUP_METADATA", buildRouteMetadata(file.getName(), route));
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
                    // Each segment becomes its own element, but all segments of a track share the
                    // track's metadata.
                    for (TrackSegment segment : track.getTrackSegments()) {
                        if (isCancelled()) {
                            gpxItem.setVisible(false);
                            return new VectorElementVector();
                        }
                        try {
                            VectorElement element = buildTrackSegmentElement(segment, layerStyleIndex);
                            if (element != null && isValidBounds(element.getGeometry())) {
                                element.setMetaDataElement("KEY_POPUP_METADATA", buildTrackMetadata(file.getName(), track));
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
                        VectorElement element = buildWaypointElement(waypoint, layerStyleIndex);
                        if (element != null && isValidBounds(element.getGeometry())) {
                            element.setMetaDataElement("KEY_POPUP_METADATA", buildWaypointMetadata(file.getName(), waypoint));
                            vector.add(element);
                        }
                    } catch (Throwable ignored) {
                        gpxFailed = true;
                    }
                }
            } catch (Throwable throwable) {
                // Fall back to the SAX based GPX parser
                try {
                    GpxParseListener listener = new GpxParseListener(file.getName(), layerStyleIndex);
                    GPXParserHandler handler = new GPXParserHandler();
                    handler.setListener(listener);
                    XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                    // Do not resolve external entities from the parsed file
                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    xmlReader.setContentHandler(handler);
                    xmlReader.parse(new InputSource(new FileInputStream(file)));
                    // Cancellation is only checked once the whole file has been parsed.
                    if (isCancelled()) {
                        gpxItem.setVisible(false);
                        return new VectorElementVector();
                    }
                    // The SAX result replaces the vector, so elements the first parser added
                    // before failing are dropped.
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

    VectorElementVector loadKml(KmlItem kmlItem, LayerStyleIndex layerStyleIndex) {
        VectorElementVector vector = new VectorElementVector();
        File file = new File(kmlItem.getPath());
        if (file.exists() && file.length() > 0L) {
            try {
                // The extension test ignores case, so ".KMZ" files are also sent to the KMZ
                // loader.
                if (file.getName().toLowerCase().endsWith(".kmz")) {
                    return loadKmz(kmlItem, layerStyleIndex);
                }
                InputStream inputStream = new FileInputStream(file);
                vector = loadKmlStream(inputStream, kmlItem, layerStyleIndex);
                inputStream.close();
            } catch (Throwable throwable) {
                kmlFailed = true;
            }
        } else {
            kmlFailed = true;
        }
        return vector;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // AsyncTask runs this on the UI thread only when the task was not cancelled; every layer
        // is then made visible and the failure flags are reported once.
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

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if (progressView == null || progress == null || progress.length <= 0) {
            return;
        }
        // Zero switches the dialog to indeterminate mode; a positive value also shows the percent
        // text.
        int percent = progress[0];
        if (percent > 0) {
            progressView.setPercentText(percent + "%");
            progressView.setCpbIndeterminateMode(false);
        } else {
            progressView.setCpbIndeterminateMode(true);
        }
        progressView.setCpbProgress(percent);
        // The detail text needs three values, shown as "done / total"; the GeoJSON loops pass a
        // zero-based index, so they show "0 / 4" first.
        if (progress.length > 2) {
            progressView.setDetailText(progress[1] + " / " + progress[2]);
        } else {
            progressView.setHideDetailText();
        }
        // The subtitle always shows the current file name, even when that is null.
        progressView.setSubtitleText(currentFileName);
    }

    VectorElementVector loadDgn(DgnItem dgnItem, LayerStyleIndex layerStyleIndex) {
        VectorElementVector vector = new VectorElementVector();
        File file = new File(dgnItem.getPath());
        if (file.exists() && file.length() > 0L) {
            try {
                // GDAL is initialised before the DGN driver is looked up.
                GeoUtility.initGdal();
                Driver driver = ogr.GetDriverByName("DGN");
                if (driver == null) {
                    dgnFailed = true;
                    return vector;
                }
                DataSource dataSource = driver.Open(dgnItem.getPath());
                // A file that opens with no layers counts as a failure; the driver is released
                // before returning.
                if (dataSource == null || dataSource.GetLayerCount() <= 0) {
                    dgnFailed = true;
                    driver.delete();
                    return vector;
                }
                for (int layerIndex = 0; layerIndex < dataSource.GetLayerCount(); layerIndex++) {
                    org.gdal.ogr.Layer layer = dataSource.GetLayerByIndex(layerIndex);
                    if (layer != null) {
                        // The projection is looked up by the file's path, so every layer of the
                        // file gets the same result.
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
                            // A Proj4 string that cannot be imported also ends loading quietly,
                            // keeping what earlier layers produced.
                            return vector;
                        }
                        CoordinateTransformation transformation = createTransformation(sourceProjection);
                        int featureCount = (int) layer.GetFeatureCount();
                        Feature feature = layer.GetNextFeature();
                        int processed = 0;
                        while (feature != null) {
                            if (isCancelled()) {
                                dgnItem.setVisible(false);
                                return new VectorElementVector();
                            }
                            try {
                                // A null attribute set skips the feature entirely.
                                Variant attributes = gdalDgnFeatureToVariant(feature, layerStyleIndex);
                                if (attributes != null) {
                                    Geometry gdalGeometry = feature.GetGeometryRef();
                                    if (gdalGeometry != null) {
                                        int geometryType = gdalGeometry.GetGeometryType();
                                        // Only line, point and polygon types are converted; other
                                        // geometry types are skipped.
                                        if (geoUtils.isLineType(geometryType) || geoUtils.isPointType(geometryType) || geoUtils.isPolygonType(geometryType)) {
                                            // The geometry is transformed in place, so the
                                            // envelope check and the JSON export both see the
                                            // transformed coordinates.
                                            gdalGeometry.Transform(transformation);
                                            if (isEnvelopeValid(gdalGeometry)) {
                                                // Geometry moves from GDAL to Carto by exporting it
                                                // as GeoJSON text and reading that back with the
                                                // Carto reader.
                                                String geoJson = gdalGeometry.ExportToJson(exportOptions);
                                                com.carto.geometry.Geometry geometry = geoJsonReader.readGeometry(geoJson);
                                                VectorElementVector vectorElements = toVectorElements(geometry, layerStyleIndex);
                                                for (int j = 0; j < vectorElements.size(); j++) {
                                                    VectorElement vectorElement = vectorElements.get(j);
                                                    if (vectorElement != null) {
                                                        vectorElement.setMetaDataElement("KEY_POPUP_METADATA", buildPopupMetadata(application.getString(R.string.manager_dgn), file.getName(), attributes));
                                                        if (layerStyleIndex != null) {
                                                            // Each element is kept or dropped by checking the
                                                            // GDAL geometry type of its source feature against
                                                            // the layer's show flags; a null style index keeps
                                                            // every element.
                                                            if (geoUtils.isLineType(geometryType) && layerStyleIndex.isShowPoint()) {
                                                                vector.add(vectorElement);
                                                            } else if (geoUtils.isPointType(geometryType) && layerStyleIndex.isShowPolyline()) {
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
                                // A failure in one feature is only logged; the feature is skipped,
                                // the loop goes on and dgnFailed stays unset.
                                throwable.printStackTrace();
                            }
                            // This counts every feature read, including skipped or failed ones, so
                            // the last feature reports 100: with 4 features the steps are 25, 50,
                            // 75, 100.
                            processed++;
                            publishProgress(processed * 100 / featureCount, processed, featureCount);
                            feature = layer.GetNextFeature();
                        }
                    }
                }
                // The GDAL data source and driver are released here only when every layer loads to
                // the end.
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
}
