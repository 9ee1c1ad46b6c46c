package com.vn.solnotro.vtools.Utility.task;

import android.app.Application;
import android.os.AsyncTask;
import com.carto.core.Variant;
import com.carto.core.VariantObjectBuilder;
import com.carto.geometry.FeatureCollection;
import com.carto.geometry.FeatureVector;
import com.carto.geometry.GeoJSONGeometryReader;
import com.carto.geometry.GeoJSONGeometryWriter;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.projections.Projection;
import com.carto.styles.GeometryCollectionStyle;
import com.carto.styles.GeometryCollectionStyleBuilder;
import com.carto.styles.LineStyle;
import com.carto.styles.PointStyle;
import com.carto.styles.PolygonStyle;
import com.carto.vectorelements.GeometryCollection;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.VectorElementVector;
import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonItem;
import com.vn.solnotro.vtools.Layer.LayerStyleIndex;
import com.vn.solnotro.vtools.Layer.Shp.ShpItem;
import com.vn.solnotro.vtools.Layer.Shp.ShpTileLocalCustom;
import com.vn.solnotro.vtools.Layer.Shp.ShpTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Tab.TabItem;
import com.vn.solnotro.vtools.Layer.Tab.TabTileLocalCustom;
import com.vn.solnotro.vtools.Layer.Tab.TabTileSourceCustom;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.MapViewController;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.Unicode.Converter;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.gdal.ogr.Feature;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.ogr;
import org.gdal.osr.CoordinateTransformation;
import org.gdal.osr.SpatialReference;

/**
 * Background task that reads Shapefile and MapInfo layers through GDAL/OGR and turns their
 * geometries into Carto features or vector elements. Progress is published as three integers:
 * percent done, features read so far, and the layer's feature count. Load errors are recorded in
 * tabFailed and shpFailed instead of being thrown.
 */
public class LayerImportTask extends AsyncTask<Void, Integer, Void> {
    private final MapViewController mapViewController;
    private final Projection projection;
    private final GeoJSONGeometryReader geoJsonReader;
    private final GeoJSONGeometryWriter geoJsonWriter;
    private final Storage storage;
    private final boolean allowDuplicates;
    private final Application application;

    private final GeoUtility geoUtils;

    private final Vector<String> exportOptions;

    private ArrayList<GeojsonItem> geojsonItems;
    private boolean debugEnabled;

    private final Converter tcvn3Converter;
    private final Converter vniConverter;

    private PointStyle pointStyle;
    private LineStyle lineStyle;
    private PolygonStyle polygonStyle;
    private GeometryCollectionStyle collectionStyle;

    private boolean tabFailed;
    private boolean shpFailed;
    private boolean linesLoaded;

    /**
     * Turns raw attribute bytes into text using the layer's font encoding. A null index, a null
     * encoding, an unrecognised encoding name or a converter failure all fall back to decoding the
     * bytes with the platform default charset, so this never returns null.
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
     * Builds a tile source for one Shapefile. The source is returned even when loading fails, with
     * shpFailed set, so callers must check the flag rather than test for null. Null is returned
     * only when the task is cancelled mid-read, and the item is then hidden.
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
        // A missing or zero-length file is rejected before GDAL is touched.
        File shpFile = new File(shpItem.getPath());
        if (!shpFile.exists() || shpFile.length() <= 0) {
            shpFailed = true;
            return shpTileSource;
        }
        try {
            // Called before the driver lookup, since OGR drivers must be registered before
            // GetDriverByName can find them.
            GeoUtility.initGdal();

            final org.gdal.ogr.Driver ogrShpDriver;
            final org.gdal.ogr.DataSource ogrShpDataSource;
            org.gdal.ogr.Layer ogrShpLayer;
            Feature ogrFeature;

            ogrShpDriver = ogr.GetDriverByName("ESRI Shapefile");
            if (ogrShpDriver == null) {
                shpFailed = true;
                return shpTileSource;
            }
            ogrShpDataSource = ogrShpDriver.Open(shpItem.getPath());
            if (ogrShpDataSource == null || ogrShpDataSource.GetLayerCount() <= 0) {
                shpFailed = true;
            } else {
                // Every layer in the data source feeds the same tile source, and each adds its own
                // polygon, line and point sublayers.
                for (int i = 0; i < ogrShpDataSource.GetLayerCount(); ++i) {

                    ogrShpLayer = ogrShpDataSource.GetLayerByIndex(i);
                    if (ogrShpLayer == null) {
                        continue;
                    }

                    final int totalFeatures;
                    SpatialReference ogrSpatialReference;
                    final CoordinateTransformation coordinateTransformation;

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

                    // A layer with no usable spatial reference is skipped without setting
                    // shpFailed.
                    if (ogrSpatialReference == null) {
                        continue;
                    }

                    coordinateTransformation = createTransformation(ogrSpatialReference);

                    final FeatureVector pointFeatureVector = new FeatureVector();
                    final FeatureVector lineFeatureVector = new FeatureVector();
                    final FeatureVector polygonFeatureVector = new FeatureVector();

                    // Used only for progress. Example: after 3 of 8 features the percent is 3 *
                    // 100 / 8 = 37, using integer division.
                    totalFeatures = (int) ogrShpLayer.GetFeatureCount();
                    int currentFeature = 0;

                    ogrFeature = ogrShpLayer.GetNextFeature();
                    while (ogrFeature != null) {
                        // Checked once per feature, so a cancel takes effect between features.
                        if (isCancelled()) {
                            shpItem.setVisible(false);
                            return null;
                        }

                        Geometry ogrGeometry;

                        try {
                            ogrGeometry = ogrFeature.GetGeometryRef();
                            if (ogrGeometry != null) {
                                int type = ogrGeometry.GetGeometryType();
                                // The type is read before Transform. Only point, line and polygon
                                // types are kept; anything else still counts toward progress but
                                // is dropped.
                                if (geoUtils.isPointType(type) || geoUtils.isLineType(type) || geoUtils.isPolygonType(type)) {
                                    // Transform rewrites the geometry in place, so the envelope
                                    // check and JSON export below both see target coordinates.
                                    ogrGeometry.Transform(coordinateTransformation);
                                    if (isEnvelopeValid(ogrGeometry)) {
                                        // Without a style index nothing is collected, so the layer
                                        // loads with no features.
                                        if (layerStyleIndex != null) {
                                            final com.carto.geometry.Geometry glGeometry = geoJsonReader.readGeometry(ogrGeometry.ExportToJson(exportOptions));
                                            if (glGeometry instanceof com.carto.geometry.MultiGeometry) {
                                                final com.carto.geometry.MultiGeometry glMultiGeometry = (com.carto.geometry.MultiGeometry) glGeometry;

                                                // Each part of a multi-geometry becomes its own
                                                // feature carrying the same attributes, and the
                                                // attribute variant is rebuilt for every part.
                                                for (int j = 0; j < glMultiGeometry.getGeometryCount(); ++j) {
                                                    final com.carto.geometry.Geometry g = glMultiGeometry.getGeometry((int) j);
                                                    final Variant variant = gdalFeatureToVariant(ogrFeature, layerStyleIndex);
                                                    final com.carto.geometry.Feature feature = new com.carto.geometry.Feature(g, variant);
                                                    // A feature lands in at most one vector, chosen by
                                                    // the OGR type and gated by the index's show flags.
                                                    // A type whose flag is off is dropped.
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
                            // A failure on one feature is logged and skipped. The count still
                            // advances, so progress can reach 100.
                            throwable.printStackTrace();
                        }

                        currentFeature += 1;
                        publishProgress(currentFeature * 100 / totalFeatures, currentFeature, totalFeatures);

                        ogrFeature = ogrShpLayer.GetNextFeature();
                    }

                    // Each non-empty vector becomes a named sublayer. A failure on one marks
                    // shpFailed, but the others are still attempted.
                    if (polygonFeatureVector.size() > 0) {
                        try {
                            final com.carto.layers.Layer layer = shpTileSource.createLayer("polygon_layer");
                            shpTileSource.setLayerFeatureCollection(layer, projection, new FeatureCollection(polygonFeatureVector));
                        } catch (Throwable throwable) {
                            shpFailed = true;
                        }
                    }

                    if (lineFeatureVector.size() > 0) {
                        try {
                            final com.carto.layers.Layer layer = shpTileSource.createLayer("line_layer");
                            shpTileSource.setLayerFeatureCollection(layer, projection, new FeatureCollection(lineFeatureVector));
                        } catch (Throwable throwable) {
                            shpFailed = true;
                        }
                    }

                    if (pointFeatureVector.size() > 0) {
                        try {
                            final com.carto.layers.Layer layer = shpTileSource.createLayer("point_layer");
                            shpTileSource.setLayerFeatureCollection(layer, projection, new FeatureCollection(pointFeatureVector));
                        } catch (Throwable throwable) {
                            shpFailed = true;
                        }
                    }
                }
                // Releases the native data source once every layer has been read.
                ogrShpDataSource.delete();
            }

            ogrShpDriver.delete();
        } catch (Throwable ex) {
            shpFailed = true;
        }
        return shpTileSource;
    }

    /**
     * Builds a string-only attribute variant from an OGR feature. A field whose type is not
     * handled still gets an empty string, so its key is always present.
     */
    private Variant buildAttributes2(
            Feature feature, LayerStyleIndex layerStyleIndex
    ) {
        VariantObjectBuilder variantObjectBuilder = new VariantObjectBuilder();
        StringBuilder attributeOrderBuilder = new StringBuilder();
        for (int i = 0; i < feature.GetFieldCount(); i++) {
            try {
                String key = feature.GetFieldDefnRef(i).GetName();
                // The name is appended before the value is read, so a field that throws afterwards
                // still appears in the order list without a value.
                attributeOrderBuilder.append(key).append(",");
                final int featureType = feature.GetFieldType(i);
                switch (featureType) {
                    // These types are stored as OGR's own string form of the value.
                    case 0:
                    case 2:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        variantObjectBuilder.setString(key, String.valueOf(feature.GetFieldAsString(i)));
                        break;
                    // These types are read as raw bytes so decodeString can apply the layer's font
                    // encoding.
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
     * Same flow as loadShapefile but for a MapInfo file. Failures are marked in tabFailed, and
     * attributes come from gdalFeatureToPlainVariant.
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
        // A missing or zero-length file is rejected before GDAL is touched; the tile source is
        // still returned.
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
            Feature ogrFeature;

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

                    // A null layer is passed over and does not mark tabFailed.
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

                        // A layer with no usable spatial reference is skipped without setting
                        // tabFailed.
                        if (ogrSpatialReference == null) {
                            continue;
                        }

                        coordinateTransformation = createTransformation(ogrSpatialReference);

                        final FeatureVector pointFeatureVector = new FeatureVector();
                        final FeatureVector lineFeatureVector = new FeatureVector();
                        final FeatureVector polygonFeatureVector = new FeatureVector();

                        // Used only for progress. Example: 5 of 20 features gives 5 * 100 / 20 =
                        // 25.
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
                                    // Only point, line and polygon types are kept. Transform then
                                    // rewrites the geometry in place, before the envelope check.
                                    if (geoUtils.isPointType(type) || geoUtils.isLineType(type) || geoUtils.isPolygonType(type)) {
                                        ogrGeometry.Transform(coordinateTransformation);
                                        if (isEnvelopeValid(ogrGeometry)) {
                                            // Without a style index nothing is collected for this
                                            // layer.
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
                                // A failure on one feature is logged and skipped, and progress
                                // still advances.
                                throwable.printStackTrace();
                            }

                            currentFeature += 1;
                            publishProgress(currentFeature * 100 / totalFeatures, currentFeature, totalFeatures);

                            ogrFeature = ogrTabLayer.GetNextFeature();
                        }

                        // A failure on one sublayer marks tabFailed, but the remaining sublayers
                        // are still attempted.
                        if (polygonFeatureVector.size() > 0) {
                            try {
                                final com.carto.layers.Layer layer = tabTileSource.createLayer("polygon_layer");
                                tabTileSource.setLayerFeatureCollection(layer, projection, new FeatureCollection(polygonFeatureVector));
                            } catch (Throwable throwable) {
                                tabFailed = true;
                            }
                        }

                        if (lineFeatureVector.size() > 0) {
                            try {
                                final com.carto.layers.Layer layer = tabTileSource.createLayer("line_layer");
                                tabTileSource.setLayerFeatureCollection(layer, projection, new FeatureCollection(lineFeatureVector));
                            } catch (Throwable throwable) {
                                tabFailed = true;
                            }
                        }

                        if (pointFeatureVector.size() > 0) {
                            try {
                                final com.carto.layers.Layer layer = tabTileSource.createLayer("point_layer");
                                tabTileSource.setLayerFeatureCollection(layer, projection, new FeatureCollection(pointFeatureVector));
                            } catch (Throwable throwable) {
                                tabFailed = true;
                            }
                        }
                    }
                }
                // Releases the native data source once every layer has been read.
                ogrTabDataSource.delete();
            }

            ogrTabDriver.delete();
        } catch (Throwable ex) {
            tabFailed = true;
        }
        return tabTileSource;
    }

    /**
     * Converts one Carto geometry into styled vector elements. Returns an empty vector for a null
     * geometry, invalid bounds, or a type that matches none of the branches; otherwise it returns
     * exactly one element.
     */
    private VectorElementVector toVectorElements(
            com.carto.geometry.Geometry geometry,
            LayerStyleIndex layerStyleIndex
    ) {
        final VectorElementVector elementVector = new VectorElementVector();

        if (geometry == null) {
            return elementVector;
        }

        if (!isValidBounds(geometry)) {
            return elementVector;
        }

        // Round-trip through GeoJSON to get a fresh copy of the geometry
        if (!allowDuplicates) {
            final String geoJson = geoJsonWriter.writeGeometry(geometry);
            geometry = geoJsonReader.readGeometry(geoJson);
        }

        // Multi-geometries are checked first and kept as a single collection element rather than
        // split into parts.
        if (geometry instanceof com.carto.geometry.MultiGeometry) {
            if (layerStyleIndex == null) {
                // Without a style index the shared collectionStyle is used.
                elementVector.add(new GeometryCollection((com.carto.geometry.MultiGeometry) geometry, collectionStyle));
            } else {
                final GeometryCollectionStyleBuilder styleBuilder = new GeometryCollectionStyleBuilder();
                // Styles the index leaves null are not set, so the builder's defaults apply to
                // those part types.
                if (layerStyleIndex.getPointStyle() != null)
                    styleBuilder.setPointStyle(layerStyleIndex.getPointStyle());
                if (layerStyleIndex.getLineStyle() != null)
                    styleBuilder.setLineStyle(layerStyleIndex.getLineStyle());
                if (layerStyleIndex.getPolygonStyle() != null)
                    styleBuilder.setPolygonStyle(layerStyleIndex.getPolygonStyle());
                elementVector.add(new GeometryCollection((com.carto.geometry.MultiGeometry) geometry, styleBuilder.buildStyle()));
            }
        } else if (geometry instanceof PointGeometry) {
            // A per-type style from the index takes precedence, and the class-level style is the
            // fallback.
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

}
