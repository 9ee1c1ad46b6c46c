package com.vn.solnotro.vtools.Utility.task;
import android.os.AsyncTask;
import com.carto.core.MapPos;
import com.carto.core.MapRange;
import com.carto.core.Variant;
import com.carto.core.VariantObjectBuilder;
import com.carto.core.VariantType;
import com.carto.geometry.FeatureCollection;
import com.carto.geometry.FeatureVector;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.MultiGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.layers.Layer;
import com.carto.layers.VectorElementEventListener;
import com.carto.projections.Projection;
import com.carto.styles.LineStyle;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.Layer.Dgn.DgnDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Dgn.DgnItem;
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
import com.vn.solnotro.vtools.Layer.LayerStyleIndex;
import com.vn.solnotro.vtools.Layer.Tab.TabDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Tab.TabVectorLayerCustom;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.MapViewController;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.Proj.ProjTransformer;
import com.vn.solnotro.vtools.Utility.Unicode.Converter;
import com.vn.solnotro.vtools.Utility.Unicode.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Scanner;
import org.gdal.ogr.Feature;
import org.gdal.ogr.FieldDefn;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Background task with no input, Integer progress and no result. Its helpers turn GDAL features
 * and vector elements into Carto layers and tile sources. isCancelled() is checked only while
 * reading CSV rows.
 */
public class LayerImportTask extends AsyncTask<Void, Integer, Void> {
    private final Storage storage;
    private final GeoUtility geoUtils;
    private final Converter tcvn3Converter;
    private final Converter vniConverter;
    private final Projection projection;
    private final MapViewController layerHost;
    /**
     * Every vector layer the add*Layer helpers create is appended here, in creation order.
     */
    private final ArrayList<Layer> layers;

    private DialogProgressView progressView;
    private FlagsCallback callback;
    private boolean debugEnabled;
    private VectorElementEventListener elementListener;

    private LineStyle lineStyle;
    private boolean linesLoaded;
    /**
     * Set when any label sublayer in buildLabelTile fails to fill. This class never resets it.
     */
    private boolean dgnFailed;

    /**
     * Decodes DGN text. For TCVN3 and VNI the bytes are read as Windows-1252, so each byte becomes
     * exactly one char before the legacy converter maps it. A missing, unknown or failing encoding
     * falls back to the platform default charset with no conversion.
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
     * Builds nothing when vectors is empty. A null styleIndex only skips the zoom limit.
     */
    private void addDgnLayer(VectorElementVector vectors , LayerStyleIndex layerStyleIndex) {
        if (vectors.size()>0) {
            DgnDataSourceCustom dataSource = new DgnDataSourceCustom(layerHost.getProjection());
            DgnVectorLayerCustom vectorLayer = new DgnVectorLayerCustom(dataSource);
            vectorLayer.addListElement(vectors);
            if (elementListener != null)
                vectorLayer.setVectorElementEventListener(elementListener);
            // The upper bound is widened by one level: minZoom 10, maxZoom 15 gives MapRange(10,
            // 16), so level 15 itself stays visible with an exclusive range end.
            if (layerStyleIndex != null && layerStyleIndex.isZoomRange()) {
                MapRange range = new MapRange(layerStyleIndex.getMinZoom(), layerStyleIndex.getMaxZoom()+1);
                vectorLayer.setVisibleZoomRange(range);
            }
            // The layer starts hidden and is handed to the host below the location layer.
            vectorLayer.setVisible(false);
            layers.add(vectorLayer);
            layerHost.placeVectorLayerBelowLocation(vectorLayer);
        }
    }

    /**
     * Copies every GDAL field into a string property. Text is decoded with decodeDgnText. The
     * field names are also recorded, in schema order, under KEY_PROPERTIES_ATTRIBUTE_ORDER.
     */
    private Variant gdalFeatureToVariant(Feature sourceFeature, LayerStyleIndex styleIndex) {
        VariantObjectBuilder variantObjectBuilder = new VariantObjectBuilder();
        StringBuilder keyOrderBuilder = new StringBuilder();
        for (int i = 0; i < sourceFeature.GetFieldCount(); i++) {
            try {
                FieldDefn schemaField = sourceFeature.GetFieldDefnRef(i);
                String fieldName = schemaField.GetName();
                // The name is appended before the value is read, so a field whose value throws
                // still appears in the order list but has no property. Fields "NAME" and "LEVEL"
                // give "NAME,LEVEL," with a trailing comma.
                keyOrderBuilder.append(fieldName).append(",");
                // The case numbers are OGR field type codes. Numbers, dates and times keep GDAL's
                // own string form.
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
                        // String fields are read as raw bytes rather than GetFieldAsString, so the
                        // legacy Vietnamese encodings can be converted here.
                        variantObjectBuilder.setString(fieldName, decodeDgnText(styleIndex, sourceFeature.GetFieldAsBinary(i)));
                        break;
                    // List and binary types are stored as an empty string, so the key still
                    // exists.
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
     * Same rules as addDgnLayer, for DXF layers.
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
     * Unlike decodeDgnText, TCVN3 and VNI bytes are read with the platform default charset. An
     * unknown or missing encoding is converted as TCVN3 instead of being left raw.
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
            // Raw decoding is used only if the TCVN3 conversion itself throws.
            return tcvn3Converter.convert(new String(rawBytes));
        } catch (Throwable e) {
            e.printStackTrace();
            return new String(rawBytes);
        }
    }

    /**
     * Same rules as addDgnLayer, for GeoJSON layers.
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
     * Same as gdalFeatureToVariant, except text goes through decodeText, so unlabelled text
     * defaults to TCVN3.
     */
    private Variant gdalFeatureToPlainVariant(Feature sourceFeature, LayerStyleIndex styleIndex) {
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
     * Same rules as addDgnLayer, for GPX layers.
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
     * Same rules as addDgnLayer, for KML layers.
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
     * Same rules as addDgnLayer, for TAB layers.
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
     * Only the first array entry that has a "Level" key decides the result, and later entries are
     * never examined. A null styleIndex or an empty array gives false.
     */
    private boolean matchesLabelLevel(Variant levels, LayerStyleIndex styleIndex) {
        if (styleIndex != null) {
            for (int index = 0; index < levels.getArraySize(); index++) {
                Variant level = levels.getArrayElement(index);
                if (level.containsObjectKey("Level")) {
                    Variant levelVal = level.getObjectElement("Level");
                    return geoUtils.containsTrimmed(levelVal.getString(), styleIndex.getDgnLabelLevelArray());
                }
            }
        }
        return false;
    }

    /**
     * Returns null when there are no labels, no companion text file, no projection info, no usable
     * rows, or the task is cancelled. A null styleIndex throws on the first check and also ends in
     * null.
     */
    private DgnTileSourceCustom buildPointTileFromCsv(DgnItem item, LayerStyleIndex styleIndex) {
        FeatureVector featureVector;
        String csvPath;
        File csvFile;
        try {
            if (styleIndex.getLabelArray() == null) return null;
            if (styleIndex.getLabelArray().size() <= 0) return null;
            csvPath = geoUtils.txtFilePath(item.getPath());
            csvFile = new File(csvPath);
            if (!csvFile.exists()) return null;
            ProjItem crsInfo = geoUtils.loadProjItem(item.getPath(), storage);
            ProjTransformer projTransformer = null;
            if (crsInfo != null) {
                projTransformer = new ProjTransformer(crsInfo);
            }
            // Without a transformer the coordinates cannot be placed, so the file is skipped
            // entirely.
            if (projTransformer == null) {
                return null;
            }
            featureVector = new FeatureVector();
            try {
                ArrayList<String> vietnameseKeywords = geoUtils.readVietnameseKeywords(csvFile);
                StringBuilder keyOrderBuilder = new StringBuilder();
                for (String keyword : vietnameseKeywords) {
                    keyOrderBuilder.append(keyword).append(",");
                }
                String keyOrder = keyOrderBuilder.toString();
                int lineIndex = 0;
                try {
                    // The file is read as Windows-1252, so each byte is one char, and each line is
                    // then converted from TCVN3.
                    Scanner scanner = new Scanner(csvFile, FileHelper.CHARSET_WINDOW_1252.toString());
                    while (scanner.hasNextLine()) {
                        // Clearing the features makes the empty check below return null, so a
                        // cancelled read yields no partial layer.
                        if (isCancelled()) {
                            featureVector.clear();
                            break;
                        }
                        String nextLine = scanner.nextLine();
                        // The first three lines are headers
                        if (lineIndex <= 2) {
                            lineIndex++;
                            continue;
                        }
                        ArrayList<String> splitValues = geoUtils.splitPipeValues(tcvn3Converter.convert(nextLine));
                        // A row must have more pipe-separated values than there are keywords.
                        // Shorter rows are skipped as malformed.
                        if (vietnameseKeywords.size() >= splitValues.size()) {
                            lineIndex++;
                            continue;
                        }
                        try {
                            // Columns 2 and 3 hold X and Y in the file's own CRS. A decimal comma
                            // is accepted: "105,85" parses as 105.85.
                            double roundTripLongitude = Double.parseDouble(splitValues.get(2).trim().replace(",", "."));
                            double roundTripLatitude = Double.parseDouble(splitValues.get(3).trim().replace(",", "."));
                            ProjCoordinate wgs84Coordinate = projTransformer.transformEpsgToWgs84(roundTripLongitude, roundTripLatitude);
                            // fromLatLong takes latitude first, so y goes before x.
                            MapPos mapPos = projection.fromLatLong(wgs84Coordinate.y, wgs84Coordinate.x);
                            PointGeometry pointGeometry = new PointGeometry(mapPos);
                            VariantObjectBuilder attributeBuilder = new VariantObjectBuilder();
                            // Keyword k takes column k+1, because column 0 is never used as an
                            // attribute. A missing or failing column is stored as "".
                            for (int keyIndex = 0; keyIndex < vietnameseKeywords.size(); keyIndex++) {
                                try {
                                    attributeBuilder.setString(vietnameseKeywords.get(keyIndex), splitValues.get(keyIndex + 1).trim());
                                } catch (Throwable ignore) {
                                    attributeBuilder.setString(vietnameseKeywords.get(keyIndex), "");
                                }
                            }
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
                if (featureVector.size() <= 0) {
                    return null;
                }
                DgnTileLocalCustom localTileSource = new DgnTileLocalCustom();
                DgnTileSourceCustom customTileSource = new DgnTileSourceCustom(localTileSource,
                        item.getPath(),
                        geoUtils.cacheFilePath(item.getPath()));
                // All CSV points go into a single "point_layer" of the tile source.
                Layer layer = customTileSource.createLayer("point_layer");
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
     * Produces one label feature for each non-empty "Text" entry of each element whose level
     * matches the label levels. Several Text entries on one element give several labels on the
     * same geometry. Returns null when no label survives.
     */
    private DgnTileSourceCustom buildLabelTile(DgnItem item, VectorElementVector vectors, LayerStyleIndex styleIndex) {
        FeatureVector labelPointFeatures = new FeatureVector();
        FeatureVector labelPolylineFeatures = new FeatureVector();
        FeatureVector labelPolygonFeatures = new FeatureVector();
        for (int index = 0; index < vectors.size(); index++) {
            try {
                VectorElement vectorElement = vectors.get(index);
                if (vectorElement.containsMetaDataKey("KEY_POPUP_METADATA")) {
                    Variant popupMeta = vectorElement.getMetaDataElement("KEY_POPUP_METADATA");
                    if (popupMeta.containsObjectKey("KEY_PROPERTIES_ATTRIBUTE_ARRAY")) {
                        Variant attributeArray = popupMeta.getObjectElement("KEY_PROPERTIES_ATTRIBUTE_ARRAY");
                        if (attributeArray.getType() == VariantType.VARIANT_TYPE_ARRAY) {
                            if (attributeArray.getArraySize() > 0) {
                                // styleIndex may be null here, because matchesLabelLevel then
                                // returns false before any show flag is read.
                                if (matchesLabelLevel(attributeArray, styleIndex)) {
                                    for (int indexItem = 0; indexItem < attributeArray.getArraySize(); indexItem++) {
                                        Variant level = attributeArray.getArrayElement(indexItem);
                                        if (level.containsObjectKey("Text")) {
                                            Variant text = level.getObjectElement("Text");
                                            String labelText = text.getString().trim();
                                            if (labelText.length() > 0) {
                                                VariantObjectBuilder labelObjectBuilder = new VariantObjectBuilder();
                                                labelObjectBuilder.setString("LABEL_NAME", labelText);
                                                Geometry geometry = vectorElement.getGeometry();
                                                // A geometry type whose show flag is off is dropped
                                                // rather than falling through to another bucket.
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
                                                    MultiGeometry multiGeometry = (MultiGeometry) geometry;
                                                    for (int multiIndex = 0; multiIndex < multiGeometry.getGeometryCount(); multiIndex++) {
                                                        Geometry innerGeometry = multiGeometry.getGeometry(multiIndex);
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
        // Empty buckets create no sublayer, and if all three are empty no tile source is built at
        // all.
        if (labelPointFeatures.size() == 0 && labelPolylineFeatures.size() == 0 && labelPolygonFeatures.size() == 0) return null;
        DgnTileLocalCustom localTileSource = new DgnTileLocalCustom();
        DgnTileSourceCustom customTileSource = new DgnTileSourceCustom(localTileSource,
                item.getPath(), geoUtils.cacheFilePath(item.getPath()));
        // Each sublayer is filled independently. A failure only sets dgnFailed, and the source is
        // still returned with the other sublayers.
        if (labelPolygonFeatures.size() > 0) {
            try {
                Layer polygonLayer = customTileSource.createLayer("polygon_layer");
                FeatureCollection polygonFeatureCollection = new FeatureCollection(labelPolygonFeatures);
                customTileSource.setLayerFeatureCollection(polygonLayer, projection, polygonFeatureCollection);
            } catch (Throwable e) {
                dgnFailed = true;
            }
        }
        if (labelPolylineFeatures.size() > 0) {
            try {
                Layer lineLayer = customTileSource.createLayer("line_layer");
                FeatureCollection lineFeatureCollection = new FeatureCollection(labelPolylineFeatures);
                customTileSource.setLayerFeatureCollection(lineLayer, projection, lineFeatureCollection);
            } catch (Throwable e) {
                dgnFailed = true;
            }
        }
        if (labelPointFeatures.size() > 0) {
            try {
                Layer layer = customTileSource.createLayer("point_layer");
                FeatureCollection featureCollection = new FeatureCollection(labelPointFeatures);
                customTileSource.setLayerFeatureCollection(layer, projection, featureCollection);
            } catch (Throwable e) {
                dgnFailed = true;
            }
        }
        return customTileSource;
    }

    /**
     * Returns null to reject the whole feature. This happens when its integer "Level" field (name
     * matched case-insensitively) is not in the configured read levels. Filtering is off when
     * styleIndex is null, when read-all is set, or when no level list exists.
     */
    private Variant gdalDgnFeatureToVariant(Feature sourceFeature, LayerStyleIndex styleIndex) {
        VariantObjectBuilder variantObjectBuilder = new VariantObjectBuilder();
        for (int i = 0; i < sourceFeature.GetFieldCount(); i++) {
            try {
                FieldDefn schemaField = sourceFeature.GetFieldDefnRef(i);
                String fieldName = schemaField.GetName();
                int fieldType = sourceFeature.GetFieldType(i);
                if (styleIndex != null) {
                    // Fields before the Level field are already written when a rejection happens,
                    // but the builder is discarded with them.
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
                        // Text is always treated as TCVN3 read via Windows-1252, whatever font
                        // encoding styleIndex names.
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
        // This variant carries no KEY_PROPERTIES_ATTRIBUTE_ORDER key, unlike the other converters.
        return variantObjectBuilder.buildVariant();
    }
}
