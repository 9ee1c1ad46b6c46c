package com.vn.solnotro.vtools.Utility.task;

import android.app.Application;
import android.os.AsyncTask;
import com.carto.core.MapPosVector;
import com.carto.core.Variant;
import com.carto.core.VariantArrayBuilder;
import com.carto.core.VariantObjectBuilder;
import com.carto.geometry.Feature;
import com.carto.geometry.FeatureCollection;
import com.carto.geometry.GeoJSONGeometryReader;
import com.carto.geometry.GeoJSONGeometryWriter;
import com.carto.layers.Layer;
import com.carto.projections.Projection;
import com.carto.styles.GeometryCollectionStyle;
import com.carto.styles.LineStyle;
import com.carto.styles.PointStyle;
import com.carto.styles.PolygonStyle;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.codebutchery.androidgpx.data.GPXBasePoint;
import com.codebutchery.androidgpx.data.GPXRoute;
import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.Layer.Gtp.GtpItem;
import com.vn.solnotro.vtools.Layer.Kml.KmlItem;
import com.vn.solnotro.vtools.Layer.LayerStyleIndex;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Kml.KmlSerializer;
import com.vn.solnotro.vtools.Utility.Kml.Model.Document;
import com.vn.solnotro.vtools.Utility.Kml.Model.Folder;
import com.vn.solnotro.vtools.Utility.Kml.Model.Kml;
import com.vn.solnotro.vtools.Utility.Kml.Model.Placemark;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Unicode.UnicodeInputStreamBOM;
import io.ticofab.androidgpxparser.parser.domain.Route;
import io.ticofab.androidgpxparser.parser.domain.RoutePoint;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.TrackPoint;
import io.ticofab.androidgpxparser.parser.domain.TrackSegment;
import io.ticofab.androidgpxparser.parser.domain.WayPoint;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.gdal.osr.CoordinateTransformation;
import org.gdal.osr.SpatialReference;

/**
 * Background task that turns layer files into vector elements. Progress is published as percent,
 * index and total. Read failures set an error flag instead of throwing. Cancelling hides the item
 * and returns an empty result.
 */
public class LayerImportTask extends AsyncTask<Void, Integer, Void> {
    private final Storage storage;
    private final Projection projection;
    private final GeoJSONGeometryReader geoJsonReader;
    private final GeoJSONGeometryWriter geoJsonWriter;
    private final boolean useAltitude;
    private final String loadingMessage;
    private final Application application;
    private final ArrayList<Layer> layers;
    private ArrayList<GtpItem> gtpItems;

    private PointStyle pointStyle;
    private LineStyle lineStyle;
    private GeometryCollectionStyle collectionStyle;
    private boolean pointsLoaded;
    private boolean linesLoaded;
    private PolygonStyle polygonStyle;
    private boolean geojsonFailed;
    private boolean loadError;
    private boolean debugEnabled;

    private VectorElementVector buildFeatureElements(FeatureCollection featureCollection, LayerStyleIndex styleIndex, GtpItem item) {
        VectorElementVector vectorElementVector = new VectorElementVector();
        if (featureCollection != null) {
            // Only the file name, without directories, goes into the popup.
            String path = new File(item.getPath()).getName();
            // The library's feature count is narrowed to int for the loop.
            int count = (int) featureCollection.getFeatureCount();
            for (int i = 0; i < count; i++) {
                if (isCancelled()) {
                    item.setVisible(false);
                    // On cancel everything built so far is dropped and the item is hidden, so
                    // callers get all features or none.
                    return new VectorElementVector();
                }
                Feature feature = featureCollection.getFeature(i);
                VectorElementVector elements = toVectorElements(feature.getGeometry(), styleIndex);
                for (int j = 0; j < elements.size(); j++) {
                    VectorElement element = elements.get(j);
                    if (element != null) {
                        // One feature can yield several elements. Each gets popup metadata built
                        // from the same title, file name and properties.
                        element.setMetaDataElement("KEY_POPUP_METADATA",
                                buildPopupMetadata(application.getString(R.string.manager_gtp), path, feature.getProperties()));
                        vectorElementVector.add(element);
                    }
                }

                // Percent is taken before the feature counts as done, so 4 features report 0, 25,
                // 50 and 75 and never 100. With a count of zero the loop never runs, so the
                // division never sees zero.
                publishProgress(i * 100 / count, i, count);
            }
        }
        return vectorElementVector;
    }

    private CoordinateTransformation createTransformation(SpatialReference spatialReference) {
        SpatialReference toReference = new SpatialReference();
        // The target is WGS84 longitude and latitude, the system that the projection's fromWgs84
        // calls take as input.
        toReference.ImportFromProj4("+proj=longlat +datum=WGS84 +no_defs");
        return new CoordinateTransformation(spatialReference, toReference);
    }

    /**
     * Builds one polyline in map projection from a GPX route. A null route gives null.
     */
    private VectorElement buildGpxRouteLine(GPXRoute route, LayerStyleIndex styleIndex) {
        if (route == null) return null;
        MapPosVector mapPosVector = new MapPosVector();
        for (GPXBasePoint point : route.getRoutePoints()) {
            // Points missing latitude or longitude are skipped, not placed at zero.
            if (point.getLatitude() != null && point.getLongitude() != null) {
                double altitude = 0;
                // Elevation is used only when altitude is enabled, otherwise every point sits at
                // altitude 0.
                if (point.getElevation() != null) {
                    if (useAltitude) altitude = point.getElevation().floatValue();
                }
                mapPosVector.add(projection.fromWgs84(new LatLng(point.getLatitude().floatValue(),
                        point.getLongitude().floatValue(), altitude).toMapPos()));
            }
        }

        // A line needs at least two usable points. One point or none gives null.
        if (mapPosVector.size() > 1) {
            // Without a style index the task's default line style is used. With one, the line is
            // built only when polylines are switched on, otherwise null.
            if (styleIndex == null) {
                return new Line(mapPosVector, lineStyle);
            } else if (styleIndex.isShowPolyline()) {
                return new Line(mapPosVector, styleIndex.getLineStyle());
            }
        }
        return null;
    }

    /**
     * Builds popup properties for a GPX route. The title is the GPX manager label.
     */
    private Variant buildRouteInfo(String path, GPXRoute route) {
        // Missing fields become empty strings, so every attribute row is always present.
        String name = route.getName() != null ? route.getName() : "";
        String description = route.getUserDescription() != null ? route.getUserDescription() : "";
        String type = route.getType() != null ? route.getType() : "";
        String comment = route.getGpsComment() != null ? route.getGpsComment() : "";

        VariantArrayBuilder arrayBuilder = new VariantArrayBuilder();
        VariantObjectBuilder objectBuilder = new VariantObjectBuilder();
        // Each attribute is a single-key object in an array, which keeps the display order: name,
        // description, comment, type.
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
        // The lowercased path fills both the popup description and the attribute description.
        objectBuilder.setString("KEY_PROPERTIES_POPUP_DESC", path.toLowerCase());
        objectBuilder.setString("KEY_PROPERTIES_ATTRIBUTE_DESC", path.toLowerCase());
        objectBuilder.setVariant("KEY_PROPERTIES_ATTRIBUTE_ARRAY", arrayBuilder.buildVariant());

        return objectBuilder.buildVariant();
    }

    /**
     * Same rules as the GPX route builder, for a parsed route.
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
     * Reads one KML stream into elements, filtered by the style index when one is given.
     */
    private VectorElementVector readKmlStream(InputStream inputStream, KmlItem layerItem, LayerStyleIndex styleIndex) {
        VectorElementVector vectorElementVector = new VectorElementVector();
        File file = new File(layerItem.getPath());
        KmlSerializer kmlSerializer;
        Kml object = null;
        // The first read takes the stream as given. If it throws for any reason, the catch below
        // retries the same stream through a byte order mark skipper.
        try {
            kmlSerializer = new KmlSerializer();
            object = kmlSerializer.read(inputStream);
        } catch (Throwable ignored) {
            // Retry after skipping a possible byte order mark
            try {
                UnicodeInputStreamBOM inputStreamBOM;
                UnicodeInputStreamBOM unicodeInputStreamBOM = new UnicodeInputStreamBOM(inputStream);
                inputStreamBOM = unicodeInputStreamBOM.skipBOM();
                kmlSerializer = new KmlSerializer();
                object = kmlSerializer.read(inputStreamBOM);
                inputStreamBOM.close();
                unicodeInputStreamBOM.close();
            } catch (Throwable ignored2) {
                // Both attempts failed, so the error flag is set and an empty result is returned
                // instead of throwing.
                loadError = true;
                return new VectorElementVector();
            }
        }
        if (object != null) {
            if (object.getFeature() != null) {
                ArrayList<VectorElement> arrayList = new ArrayList<>();
                // Only Document, Folder or Placemark roots are read. Any other root gives an empty
                // result without setting the error flag.
                if (object.getFeature() instanceof Document) {
                    try {
                        arrayList.addAll(collectDocumentElements(file.getName(), (Document) object.getFeature(), styleIndex));
                    } catch (Throwable ignored) {
                        // A failure while collecting loses that root's elements and sets the error
                        // flag, but the method still returns normally.
                        loadError = true;
                    }
                } else if (object.getFeature() instanceof Folder) {
                    try {
                        arrayList.addAll(collectFolderElements(file.getName(), (Folder) object.getFeature(), styleIndex));
                    } catch (Throwable ignored) {
                        loadError = true;
                    }
                } else if (object.getFeature() instanceof Placemark) {
                    try {
                        arrayList.addAll(collectPlacemarkElements(file.getName(), (Placemark) object.getFeature(), styleIndex));
                    } catch (Throwable ignored) {
                        loadError = true;
                    }
                }

                for (VectorElement element : arrayList) {
                    if (isCancelled()) {
                        layerItem.setVisible(false);
                        return new VectorElementVector();
                    }
                    if (element != null) {
                        // With a style index, only points, lines and polygons whose kind is
                        // switched on are kept, and any other element type is dropped. Without
                        // one, every non-null element is kept.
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
                // A file that parses but has no root feature counts as a load error.
                loadError = true;
            }
        } else {
            // A null parse result is also a load error.
            loadError = true;
        }
        return vectorElementVector;
    }

    /**
     * Same rules as the route builders: a track segment becomes one line in map projection, or
     * null.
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
     * Reads a KMZ archive by parsing its KML entries one after another into a single result.
     */
    private VectorElementVector readKmzFile(KmlItem layerItem, LayerStyleIndex styleIndex) {
        VectorElementVector vectorElementVector = new VectorElementVector();
        try {
            // Try-with-resources closes the archive on every exit, including the cancel returns
            // below.
            try (ZipFile zipFile = new ZipFile(layerItem.getPath())) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    if (isCancelled()) {
                        layerItem.setVisible(false);
                        return new VectorElementVector();
                    }
                    ZipEntry entry = entries.nextElement();
                    if (!entry.isDirectory()) {
                        // Every non-directory entry ending in .kml, in any letter case, is read
                        // and merged in archive order, not only the first one.
                        if (entry.getName().toLowerCase().endsWith(".kml")) {
                            InputStream inputStream = zipFile.getInputStream(entry);
                            // Every entry is parsed with the same item, so popup names come from
                            // the archive's file name, not the entry's.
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
                            inputStream.close();
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // A failure while opening or walking the archive sets the error flag but keeps
            // elements already merged from earlier entries.
            loadError = true;
        }
        return vectorElementVector;
    }

    /**
     * Returns null when latitude or longitude is missing, or when a style index has points
     * switched off.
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

    private Variant buildRouteProperties(String filePath, Route route) {
        //Get properties
        String name = route.getRouteName() != null ? route.getRouteName() : "";
        String description = route.getRouteDesc() != null ? route.getRouteDesc() : "";
        String type = route.getRouteType() != null ? route.getRouteType() : "";
        String src = route.getRouteSrc() != null ? route.getRouteSrc() : "";
        String comment = route.getRouteCmt() != null ? route.getRouteCmt() : "";

        // The order here is name, description, comment, source, type. Tracks use the same order.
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

    private Variant buildWaypointProperties(String filePath, WayPoint waypoint) {
        //Get properties
        String name = waypoint.getName() != null ? waypoint.getName() : "";
        String description = waypoint.getDesc() != null ? waypoint.getDesc() : "";
        // Time and elevation are shown through their own toString, and a missing value becomes an
        // empty string.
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
}
