package com.vn.solnotro.vtools.Utility.task;

import android.app.Application;
import android.os.AsyncTask;
import com.carto.core.Variant;
import com.carto.core.VariantObjectBuilder;
import com.carto.core.VariantType;
import com.carto.geometry.Feature;
import com.carto.geometry.FeatureCollection;
import com.carto.geometry.FeatureVector;
import com.carto.geometry.GeoJSONGeometryReader;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.MultiGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.projections.Projection;
import com.carto.styles.LineStyle;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Layer.Dxf.DxfItem;
import com.vn.solnotro.vtools.Layer.Dxf.DxfTileLocalCustom;
import com.vn.solnotro.vtools.Layer.Dxf.DxfTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonItem;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonTileLocalCustom;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Gpx.GpxItem;
import com.vn.solnotro.vtools.Layer.Gpx.GpxTileLocalCustom;
import com.vn.solnotro.vtools.Layer.Gpx.GpxTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Kml.KmlItem;
import com.vn.solnotro.vtools.Layer.Kml.KmlTileLocalCustom;
import com.vn.solnotro.vtools.Layer.Kml.KmlTileSourceCustom;
import com.vn.solnotro.vtools.Layer.LayerStyleIndex;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.MapViewController;
import com.vn.solnotro.vtools.Utility.Unicode.Converter;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Driver;
import org.gdal.ogr.ogr;

/**
 * Background import that turns parsed DXF, GeoJSON, GPX and KML data into tile sources. Failures
 * are not thrown to the caller; they are recorded in per-format flags (dxfError, geojsonFailed,
 * flagY for GPX, flagX for KML). Progress is published as three integers: percent, features
 * processed and total features.
 */
public class LayerImportTask extends AsyncTask<Void, Integer, Void> {
    private final Application application;
    private final MapViewController layerHost;
    private final Projection projection;
    private final GeoUtility geoUtils;
    private final GeoJSONGeometryReader geoJsonReader;
    private final Converter tcvn3Converter;
    private final Converter vniConverter;
    private final Vector<String> exportOptions;
    private LineStyle lineStyle;
    private ArrayList<GeojsonItem> geojsonItems;
    private boolean dxfError;
    private boolean geojsonFailed;
    private boolean flagY;
    private boolean flagX;
    private boolean geometryFlagK;
    private boolean linesLoaded;
    private boolean debugEnabled;

    /**
     * Builds a label-only source from vector elements that have already been parsed. Every entry
     * in the popup attribute array that has a non-blank "Text" value adds a feature, so one
     * element can produce several labels. Returns null when nothing qualifies, and callers must
     * handle that.
     */
    private DxfTileSourceCustom createDxfSource(DxfItem dxfItem, VectorElementVector vectorElements, LayerStyleIndex layerStyleIndex) {
        FeatureVector pointFeatures = new FeatureVector();
        FeatureVector lineFeatures = new FeatureVector();
        FeatureVector polygonFeatures = new FeatureVector();

        for (int i = 0; i < vectorElements.size(); i++) {
            // An element that throws is logged and skipped, and the remaining elements are still
            // processed.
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
                                        Geometry geometry = element.getGeometry();
                                        // Each geometry kind is gated by its own show-name flag. A
                                        // point, line or polygon whose flag is off is dropped and
                                        // does not fall into the multi-geometry branch.
                                        if (geometry instanceof PointGeometry && layerStyleIndex.isShowPointName()) {
                                            pointFeatures.add(new Feature(geometry, labelBuilder.buildVariant()));
                                        } else if (geometry instanceof LineGeometry && layerStyleIndex.isShowPolylineName()) {
                                            lineFeatures.add(new Feature(geometry, labelBuilder.buildVariant()));
                                        } else if (geometry instanceof PolygonGeometry && layerStyleIndex.isShowPolygonName()) {
                                            polygonFeatures.add(new Feature(geometry, labelBuilder.buildVariant()));
                                        } else if (geometry instanceof MultiGeometry) {
                                            MultiGeometry multiGeometry = (MultiGeometry) geometry;
                                            for (int k = 0; k < multiGeometry.getGeometryCount(); k++) {
                                                Geometry subGeometry = multiGeometry.getGeometry(k);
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

        // No source and no cache-backed object is created when there is nothing to draw.
        if (pointFeatures.size() == 0 && lineFeatures.size() == 0 && polygonFeatures.size() == 0) {
            return null;
        }

        DxfTileSourceCustom dxfTileSource = new DxfTileSourceCustom(new DxfTileLocalCustom(), geoUtils.cacheFilePath(dxfItem.getPath()));

        // Each layer is written in its own try block. A failure in one layer sets dxfError, but
        // the other layers are still written and the source is still returned.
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
     * Reads the file through the GDAL/OGR GeoJSON driver rather than from prepared vector
     * elements. Unlike the other builders, it returns the source even when reading fails, with
     * geojsonFailed set. It returns null only when the task is cancelled mid-read, and then also
     * hides the item.
     */
    private GeojsonTileSourceCustom createGeojsonSource(GeojsonItem geojsonItem, LayerStyleIndex layerStyleIndex) {
        GeojsonTileLocalCustom geojsonTileLocal = new GeojsonTileLocalCustom();
        String path = geojsonItem.getPath();
        String cacheFilePath = geoUtils.cacheFilePath(geojsonItem.getPath());
        GeojsonTileSourceCustom geojsonTileSource = new GeojsonTileSourceCustom(geojsonTileLocal, path, cacheFilePath);
        File file = new File(geojsonItem.getPath());
        if (file.exists()) {
            try {
                // GDAL must be initialised before the driver lookup.
                GeoUtility.initGdal();
                Driver driver = ogr.GetDriverByName("GeoJSON");
                if (driver == null) {
                    geojsonFailed = true;
                    return geojsonTileSource;
                }
                DataSource dataSource = driver.Open(geojsonItem.getPath());
                // A file that cannot be opened, or that has no layers, counts as a failure. The
                // driver handle is released before returning.
                if (dataSource == null || dataSource.GetLayerCount() <= 0) {
                    geojsonFailed = true;
                    driver.delete();
                    return geojsonTileSource;
                }

                // Every OGR layer collects its own point, line and polygon vectors. The same layer
                // names are passed to createLayer again for each OGR layer.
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
                        // Cancellation is checked before each feature, so a long layer can stop
                        // partway through.
                        if (isCancelled()) {
                            geojsonItem.setVisible(false);
                            return null;
                        }

                        // A feature that fails to convert is logged and skipped, and the loop
                        // continues with the next one.
                        try {
                            org.gdal.ogr.Geometry geometry = feature.GetGeometryRef();
                            if (geometry != null) {
                                int geometryType = geometry.GetGeometryType();
                                // Only point, line and polygon types with a valid envelope and a
                                // non-null style index are converted. Anything else is skipped but
                                // still counted toward progress.
                                if (((geoUtils.isLineType(geometryType)) || geoUtils.isPointType(geometryType) || geoUtils.isPolygonType(geometryType))
                                        && isEnvelopeValid(geometry) && layerStyleIndex != null) {
                                    // The geometry crosses libraries as GeoJSON text: OGR exports
                                    // it with exportOptions and the Carto reader parses it back.
                                    Geometry cartoGeometry = geoJsonReader.readGeometry(geometry.ExportToJson(exportOptions));

                                    // Each part of a multi geometry becomes its own feature and
                                    // gets its own attribute variant built from the same source
                                    // feature. Routing uses the OGR type of the whole geometry,
                                    // not the class of the part.
                                    if (cartoGeometry instanceof MultiGeometry) {
                                        MultiGeometry multiGeometry = (MultiGeometry) cartoGeometry;
                                        for (int k = 0; k < multiGeometry.getGeometryCount(); k++) {
                                            Geometry subGeometry = multiGeometry.getGeometry(k);
                                            Variant attributes = buildAttributes2(feature, layerStyleIndex);
                                            Feature featureItem = new Feature(subGeometry, attributes);
                                            if (layerStyleIndex.isShowPoint() && geoUtils.isLineType(geometryType)) {
                                                pointFeatures.add(featureItem);
                                            } else if (layerStyleIndex.isShowPolyline() && geoUtils.isPointType(geometryType)) {
                                                lineFeatures.add(featureItem);
                                            } else if (layerStyleIndex.isShowPolygon() && geoUtils.isPolygonType(geometryType)) {
                                                polygonFeatures.add(featureItem);
                                            }
                                        }
                                    } else {
                                        Variant attributes = buildAttributes2(feature, layerStyleIndex);
                                        Feature featureItem = new Feature(cartoGeometry, attributes);
                                        if (layerStyleIndex.isShowPoint() && geoUtils.isLineType(geometryType)) {
                                            pointFeatures.add(featureItem);
                                        } else if (layerStyleIndex.isShowPolyline() && geoUtils.isPointType(geometryType)) {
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
                        // Integer division, so the percent is truncated. For example, the 3rd of 8
                        // features gives 3 * 100 / 8 = 37. Skipped and failed features still
                        // advance the count, so the last feature reaches 100.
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

                // The native GDAL handles are released explicitly after all layers have been read.
                dataSource.delete();
                driver.delete();
            } catch (Throwable e) {
                geojsonFailed = true;
            }
        } else {
            // A missing file also sets the failure flag, and the empty source is still returned.
            geojsonFailed = true;
        }

        return geojsonTileSource;
    }

    /**
     * Decodes raw field bytes according to the style's font encoding. For TCVN3 and VNI, the bytes
     * are first read with the platform default charset and then passed through the matching
     * converter. UNICODE, a null or unknown encoding, or a converter that throws all fall back to
     * a plain platform-default decode.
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
     * Only the first entry of the popup attribute array is examined. Its keys are the localized
     * gpx_track_name and gpx_waypoint_name strings, so the lookup follows the app's resources.
     * When both keys are present, the track name wins. Only points and lines are kept. Returns
     * null when no labels are found.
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
                                // Blank names after trimming produce no feature.
                                if (labelName.length() > 0) {
                                    labelBuilder.setString("LABEL_NAME", labelName);
                                    Geometry geometry = element.getGeometry();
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

        if (pointFeatures.size() == 0 && lineFeatures.size() == 0) {
            return null;
        }

        GpxTileSourceCustom gpxTileSource = new GpxTileSourceCustom(new GpxTileLocalCustom(), geoUtils.cacheFilePath(gpxItem.getPath()));
        // Each layer is written in its own try block, and a failure sets flagY without discarding
        // the source.
        if (lineFeatures.size() > 0) {
            try {
                gpxTileSource.setLayerFeatureCollection(gpxTileSource.createLayer("line_layer"), projection, new FeatureCollection(lineFeatures));
            } catch (Throwable e) {
                flagY = true;
            }
        }

        if (pointFeatures.size() > 0) {
            try {
                gpxTileSource.setLayerFeatureCollection(gpxTileSource.createLayer("point_layer"), projection, new FeatureCollection(pointFeatures));
            } catch (Throwable e) {
                flagY = true;
            }
        }

        return gpxTileSource;
    }

    /**
     * Every field is stored as a string. String fields are decoded from raw bytes through
     * decodeText2, so the font encoding applies. Unsupported field types are stored as an empty
     * string so the key still exists. A field that throws is logged and left out.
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
     * layer failures set flagX.
     */
    private KmlTileSourceCustom createKmlSource(KmlItem kmlItem, VectorElementVector vectorElements, LayerStyleIndex layerStyleIndex) {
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
                            Variant attribute = attributes.getArrayElement(0);
                            if (attribute.containsObjectKey(objectName)) {
                                String labelName = attribute.getObjectElement(objectName).getString().trim();
                                // Blank names after trimming produce no feature.
                                if (labelName.length() > 0) {
                                    VariantObjectBuilder labelBuilder = new VariantObjectBuilder();
                                    labelBuilder.setString("LABEL_NAME", labelName);
                                    Geometry geometry = element.getGeometry();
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

        KmlTileSourceCustom kmlTileSource = new KmlTileSourceCustom(new KmlTileLocalCustom(), geoUtils.cacheFilePath(kmlItem.getPath()));

        // Each layer is written in its own try block, so one failure sets flagX but leaves the
        // other layers in place.
        if (polygonFeatures.size() > 0) {
            try {
                kmlTileSource.setLayerFeatureCollection(kmlTileSource.createLayer("polygon_layer"), projection, new FeatureCollection(polygonFeatures));
            } catch (Throwable e) {
                flagX = true;
            }
        }

        if (lineFeatures.size() > 0) {
            try {
                kmlTileSource.setLayerFeatureCollection(kmlTileSource.createLayer("line_layer"), projection, new FeatureCollection(lineFeatures));
            } catch (Throwable e) {
                flagX = true;
            }
        }

        if (pointFeatures.size() > 0) {
            try {
                kmlTileSource.setLayerFeatureCollection(kmlTileSource.createLayer("point_layer"), projection, new FeatureCollection(pointFeatures));
            } catch (Throwable e) {
                flagX = true;
            }
        }

        return kmlTileSource;
    }

}
