/*
 * Rebuilds the map's text-only label layers for waypoints, points, polylines, polygons and
 * tracklogs from the visible database records, on a background thread. Callers create the task
 * with a map view and turn on the wanted kinds with the set...LabelEnabled methods. They can also
 * call setListener and initProgress, and then execute the task. Every kind starts disabled, so a
 * task with no setter calls changes nothing. For each enabled kind, doInBackground removes the old
 * label layers. If that kind's label preference is on and visible records exist, it turns them
 * into features carrying label text, styles them with a CartoCSS string and adds a new layer.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.content.Context;
import android.os.AsyncTask;

import com.carto.core.MapPosVector;
import com.carto.core.VariantObjectBuilder;
import com.carto.geometry.Feature;
import com.carto.geometry.FeatureCollection;
import com.carto.geometry.FeatureVector;
import com.carto.geometry.GeoJSONGeometryReader;
import com.carto.geometry.Geometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.projections.Projection;
import com.carto.styles.CartoCSSStyleSet;
import com.carto.utils.AssetUtils;
import com.carto.utils.ZippedAssetPackage;
import com.carto.vectortiles.MBVectorTileDecoder;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoTracklog;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoWaypoint;
import com.vn.solnotro.vtools.Database.Models.GeoPoint;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;
import com.vn.solnotro.vtools.Database.Models.GeoTracklog;
import com.vn.solnotro.vtools.Database.Models.GeoWaypoint;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Point.PointLabelLayerCustom;
import com.vn.solnotro.vtools.Layer.Point.PointLabelSourceCustom;
import com.vn.solnotro.vtools.Layer.Polygon.PolygonLabelLayerCustom;
import com.vn.solnotro.vtools.Layer.Polygon.PolygonLabelSourceCustom;
import com.vn.solnotro.vtools.Layer.Polyline.PolylineLabelLayerCustom;
import com.vn.solnotro.vtools.Layer.Polyline.PolylineLabelSourceCustom;
import com.vn.solnotro.vtools.Layer.Tracklog.TracklogLabelLayerCustom;
import com.vn.solnotro.vtools.Layer.Tracklog.TracklogLabelSourceCustom;
import com.vn.solnotro.vtools.Layer.Waypoint.WaypointLabelLayerCustom;
import com.vn.solnotro.vtools.Layer.Waypoint.WaypointLabelSourceCustom;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;
import com.vn.solnotro.vtools.Utility.Geodesy.ComputerPolygon;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.MapViewController;

import java.util.List;

public class LabelLayerTask extends AsyncTask<Void, Void, Void> {
    /**
     * The build...Features methods write the label text under this attribute key, and every
     * CartoCSS string reads it through text-name:[label_field]. The two must stay in step or no
     * text is drawn.
     */
    private final String labelField = "label_field";

    private final MapViewController mapManager;
    /**
     * Reads stored GeoJSON and reprojects it into the map's base projection. That is the same
     * projection later passed to setLayerFeatureCollection, so coordinates match.
     */
    private final GeoJSONGeometryReader geometryReader;
    /**
     * Loaded once from the pattern.zip asset and shared by all five CartoCSS style sets built in
     * doInBackground.
     */
    private final ZippedAssetPackage stylePackage;
    private final Projection projection;
    private final GeoUtility formatter;

    /**
     * Set only by initProgress; otherwise it stays null and the show and dismiss calls are
     * skipped.
     */
    private DialogProgressView progressView;
    private Callback listener;

    /**
     * Each flag decides whether doInBackground touches that kind of label layer at all; all are
     * false until the matching setter is called.
     */
    private boolean waypointEnabled;
    private boolean pointEnabled;
    private boolean polylineEnabled;
    private boolean polygonEnabled;
    private boolean tracklogEnabled;

    public LabelLayerTask(MapViewCustom mapView) {
        this.mapManager = mapView.getMapManager();
        this.projection = mapView.getProjectionBase();

        geometryReader = new GeoJSONGeometryReader();
        geometryReader.setTargetProjection(projection);

        stylePackage = new ZippedAssetPackage(AssetUtils.loadAsset("pattern.zip"));
        formatter = new GeoUtility();

        this.waypointEnabled = false;
        this.pointEnabled = false;
        this.polylineEnabled = false;
        this.polygonEnabled = false;
        this.tracklogEnabled = false;
    }

    /**
     * Gives every feature visible text. An empty name falls back to "#" plus the record id, so
     * name "" with id 42 gives "#42". Callers trim first, so a name made only of spaces also falls
     * back.
     */
    private String nameOrId(String name, long id) {
        if (name.length() == 0) {
            return "#" + id;
        }
        return name;
    }

    /**
     * Builds one feature per point, in list order, labelled only with its name or id.
     */
    private FeatureCollection buildPointFeatures(List<GeoPoint> geoPointList) {
        FeatureVector featureVector = new FeatureVector();
        VariantObjectBuilder variantBuilder = new VariantObjectBuilder();
        Geometry geometry;
        for (GeoPoint geoPoint: geoPointList) {
            // The builder is reused across records, so it is cleared before each one; otherwise
            // values from the previous record would carry over.
            variantBuilder.clear();
            variantBuilder.setString(labelField, nameOrId(geoPoint.getPoint_name().trim(), geoPoint.getGid()));
            geometry = geometryReader.readGeometry(geoPoint.getPoint_data());
            featureVector.add(new Feature(geometry, variantBuilder.buildVariant()));
        }
        return new FeatureCollection(featureVector);
    }

    private FeatureCollection buildPolygonFeatures(List<GeoPolygon> geoPolygonList) {
        FeatureVector featureVector = new FeatureVector();
        VariantObjectBuilder variantBuilder = new VariantObjectBuilder();
        String labelNameOrId;
        String perimeter, area;

        // Both measurement preferences are read once per call, not once per polygon.
        boolean polygonLabelPerimeter = PreferencesManager.getBoolean("KEY_PREFERENCES_POLYGON_LABEL_PERIMETER", false);
        boolean polygonLabelArea = PreferencesManager.getBoolean("KEY_PREFERENCES_POLYGON_LABEL_AREA", false);

        ComputerPolygon computerPolygon;
        Geometry geometry;
        for (GeoPolygon geoPolygon: geoPolygonList) {
            labelNameOrId = nameOrId(geoPolygon.getPolygon_name().trim(), geoPolygon.getGid());
            // For name N, perimeter text P and area text A: with both options on, the label is N,
            // newline, then (P, newline, A). With area only, it is N, newline, (A). With perimeter
            // only, it is N, newline, (P).
            if (polygonLabelPerimeter || polygonLabelArea) {
                computerPolygon = geoPolygon.toComputerPolygon();
                // toComputerPolygon can return null, and then the label stays the plain name or
                // id.
                if (computerPolygon != null) {
                    // Parentheses are stripped from the formatted values so the label ends up with
                    // a single pair wrapped around all the measurements.
                    perimeter = formatter.formatDistanceUnit(computerPolygon.getPerimeter())
                            .replace("(", "").replace(")", "");
                    area = formatter.formatArea(computerPolygon.getArea())
                            .replace("(", "").replace(")", "");
                    if (polygonLabelPerimeter && polygonLabelArea) {
                        perimeter += "\n" + area;
                    }
                    else if (polygonLabelArea) {
                        perimeter = area;
                    }
                    // An empty measurement string adds nothing, rather than an empty pair of
                    // parentheses.
                    if (perimeter.length() > 0) {
                        labelNameOrId += "\n(" + perimeter + ")";
                    }
                }
            }

            variantBuilder.clear();
            variantBuilder.setString(labelField, labelNameOrId);
            geometry = geometryReader.readGeometry(geoPolygon.getPolygon_data());
            // Only geometry that parses as a PolygonGeometry becomes a feature. Anything else,
            // including a null result from the reader, is left out, so there can be fewer labels
            // than records.
            if (geometry instanceof PolygonGeometry) {
                MapPosVector mapPosGeoVector = ((PolygonGeometry)geometry).getPoses();
                // Close the ring by repeating the first vertex
                if (mapPosGeoVector.size() > 0) {
                    mapPosGeoVector.add(mapPosGeoVector.get(0));
                }
                // The feature is rebuilt from the extended vertex vector and gets the label
                // variant set above.
                featureVector.add(new Feature(new PolygonGeometry(mapPosGeoVector), variantBuilder.buildVariant()));
            }
        }
        return new FeatureCollection(featureVector);
    }

    /**
     * When the length preference is on, the formatted length is appended on the same line. For
     * example, name Road with length text L gives "Road (L)". Unlike polygons, the parsed geometry
     * is added whatever its type.
     */
    private FeatureCollection buildPolylineFeatures(List<GeoPolyline> geoPolylineList) {
        FeatureVector featureVector = new FeatureVector();
        VariantObjectBuilder variantBuilder = new VariantObjectBuilder();
        String labelNameOrId;
        String length;

        boolean polylineLabelLength = PreferencesManager.getBoolean("KEY_PREFERENCES_POLYLINE_LABEL_LENGTH", false);

        Geometry geometry;
        for (GeoPolyline geoPolyline: geoPolylineList) {
            labelNameOrId = nameOrId(geoPolyline.getPolyline_name().trim(), geoPolyline.getGid());
            if (polylineLabelLength) {
                length = formatter.formatDistanceUnit(geoPolyline.toLengthData())
                        .replace("(", "").replace(")", "");
                labelNameOrId += " (" + length + ")";
            }

            variantBuilder.clear();
            variantBuilder.setString(labelField, labelNameOrId);
            geometry = geometryReader.readGeometry(geoPolyline.getPolyline_data());
            featureVector.add(new Feature(geometry, variantBuilder.buildVariant()));
        }
        return new FeatureCollection(featureVector);
    }

    /**
     * Works like buildPolylineFeatures but uses the tracklog length preference and the track name,
     * id and data.
     */
    private FeatureCollection buildTracklogFeatures(List<GeoTracklog> geoTracklogList) {
        FeatureVector featureVector = new FeatureVector();
        VariantObjectBuilder variantBuilder = new VariantObjectBuilder();
        String labelNameOrId;
        String length;

        boolean tracklogLabelLength = PreferencesManager.getBoolean("KEY_PREFERENCES_TRACKLOG_LABEL_LENGTH", false);

        Geometry geometry;
        for (GeoTracklog geoTracklog: geoTracklogList) {
            labelNameOrId = nameOrId(geoTracklog.getTrack_name().trim(), geoTracklog.getGid());
            if (tracklogLabelLength) {
                length = formatter.formatDistanceUnit(geoTracklog.toLengthData())
                        .replace("(", "").replace(")", "");
                labelNameOrId += " (" + length + ")";
            }

            variantBuilder.clear();
            variantBuilder.setString(labelField, labelNameOrId);
            geometry = geometryReader.readGeometry(geoTracklog.getTrack_data());
            featureVector.add(new Feature(geometry, variantBuilder.buildVariant()));
        }
        return new FeatureCollection(featureVector);
    }

    /**
     * Works like buildPointFeatures: one feature per waypoint, labelled with its name or id,
     * geometry added as read.
     */
    private FeatureCollection buildWaypointFeatures(List<GeoWaypoint> geoWaypointList) {
        FeatureVector featureVector = new FeatureVector();
        VariantObjectBuilder variantBuilder = new VariantObjectBuilder();

        Geometry geometry;
        for (GeoWaypoint geoWaypoint: geoWaypointList) {
            variantBuilder.clear();
            variantBuilder.setString(labelField, nameOrId(geoWaypoint.getWaypoint_name().trim(), geoWaypoint.getGid()));
            geometry = geometryReader.readGeometry(geoWaypoint.getWaypoint_data());
            featureVector.add(new Feature(geometry, variantBuilder.buildVariant()));
        }
        return new FeatureCollection(featureVector);
    }

    /**
     * Kinds are handled one after another in a fixed order: waypoints, points, polylines,
     * polygons, tracklogs. An exception while building one kind's layer is caught and logged, so
     * later kinds still run. A failure outside the try blocks, such as while removing layers or
     * loading records, ends the whole task.
     */
    @Override
    protected Void doInBackground(Void... args) {
        if (waypointEnabled) {
            // Old layers are removed before the preference and the record count are checked. So a
            // disabled label preference, or no visible waypoints, leaves the map with no waypoint
            // labels.
            mapManager.removeWaypointLabelLayers();

            // Defaults to true, so labels show unless the user has turned them off.
            if (PreferencesManager.getBoolean("KEY_PREFERENCES_WAYPOINT_LABEL", true)) {
                ControlGeoWaypoint controlGeoWaypoint = new ControlGeoWaypoint();
                final List<GeoWaypoint> geoWaypointList = controlGeoWaypoint.geoWaypointVisibleList();
                if (geoWaypointList.size() > 0) {
                    try {
                        // The font size goes into the style string as-is and defaults to 18 when
                        // unset.
                        int waypointLabelSize = PreferencesManager.getInt("KEY_PREFERENCES_WAYPOINT_LABEL_SIZE", 18);
                        // marker-width:0 hides the point symbol so only the text renders, and
                        // text-dy:17.5 moves the text off the point by that vertical offset. The
                        // #label_layer selector must match the layer name created on the source
                        // below.
                        final String cartoCss = "#label_layer {" +
                                "marker-width:0;" +
                                "marker-fill:rgba(255, 0, 0, 1.0);" +
                                "marker-line-color:#FFF;" +
                                "marker-allow-overlap:false;" +
                                "marker-clip:false;" +
                                "text-name:[" + labelField + "];" +
                                "text-face-name:'Roboto Regular';" +
                                "text-size:" + waypointLabelSize + ";" +
                                "text-fill:#036;" +
                                "text-allow-overlap:false;" +
                                "text-halo-fill:fadeout(white, 25%);" +
                                "text-halo-radius:2.3;" +
                                "text-halo-rasterizer:fast;" +
                                "text-wrap-width:128;" +
                                "text-wrap-before:true;" +
                                "text-placement:point;" +
                                "text-dy:17.5;" +
                                "}";

                        WaypointLabelSourceCustom vectorTileDataSource = new WaypointLabelSourceCustom();
                        // The layer is named "label_layer" to match the CartoCSS selector, and its
                        // features are given in the same projection the geometry reader targets.
                        vectorTileDataSource.setLayerFeatureCollection(vectorTileDataSource.createLayer("label_layer"), projection, buildWaypointFeatures(geoWaypointList));
                        // The decoder draws the source's features with a style set parsed from
                        // cartoCss, which can use resources from the shared pattern package.
                        mapManager.addTileLayerBelowPopup(new WaypointLabelLayerCustom(vectorTileDataSource, new MBVectorTileDecoder(new CartoCSSStyleSet(cartoCss, stylePackage))));
                    }
                    catch (Throwable e) {
                        // A style or layer error is only logged. This kind then has no labels,
                        // because its old layers were already removed.
                        e.printStackTrace();
                    }
                }
            }
        }
        if (pointEnabled) {
            // Same pattern as waypoints, using the point preferences and the point controller's
            // visible list.
            mapManager.removePointLabelLayers();

            if (PreferencesManager.getBoolean("KEY_PREFERENCES_POINT_LABEL", true)) {
                ControlGeoPoint controlGeoPoint = new ControlGeoPoint();
                final List<GeoPoint> geoPointList = controlGeoPoint.geoPointVisibleList();
                if (geoPointList.size() > 0) {
                    try {
                        int pointLabelSize = PreferencesManager.getInt("KEY_PREFERENCES_POINT_LABEL_SIZE", 18);
                        final String cartoCss = "#label_layer {" +
                                "marker-width:0;" +
                                "marker-fill:rgba(255, 0, 0, 1.0);" +
                                "marker-line-color:#FFF;" +
                                "marker-allow-overlap:false;" +
                                "marker-clip:false;" +
                                "text-name:[" + labelField + "];" +
                                "text-face-name:'Roboto Regular';" +
                                "text-size:" + pointLabelSize + ";" +
                                "text-fill:#036;" +
                                "text-allow-overlap:false;" +
                                "text-halo-fill:fadeout(white, 25%);" +
                                "text-halo-radius:2.3;" +
                                "text-halo-rasterizer:fast;" +
                                "text-wrap-width:128;" +
                                "text-wrap-before:true;" +
                                "text-placement:point;" +
                                "text-dy:17.5;" +
                                "}";

                        PointLabelSourceCustom vectorTileDataSource = new PointLabelSourceCustom();
                        vectorTileDataSource.setLayerFeatureCollection(vectorTileDataSource.createLayer("label_layer"), projection, buildPointFeatures(geoPointList));
                        mapManager.addTileLayerBelowPopup(new PointLabelLayerCustom(vectorTileDataSource, new MBVectorTileDecoder(new CartoCSSStyleSet(cartoCss, stylePackage))));
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (polylineEnabled) {
            // Same remove-then-rebuild pattern, using the polyline preferences.
            mapManager.removePolylineLabelLayers();

            if (PreferencesManager.getBoolean("KEY_PREFERENCES_POLYLINE_LABEL", true)) {
                ControlGeoPolyline controlGeoPolyline = new ControlGeoPolyline();
                final List<GeoPolyline> geoPolylineList = controlGeoPolyline.geoPolylineVisibleList();
                if (geoPolylineList.size() > 0) {
                    try {
                        int polylineLabelSize = PreferencesManager.getInt("KEY_PREFERENCES_POLYLINE_LABEL_SIZE", 18);
                        // A zero-width, fully transparent line keeps the geometry invisible, and
                        // text-placement:line draws the text along the line instead of at a point.
                        final String cartoCss = "#label_layer {" +
                                "line-width:0;" +
                                "line-color:rgba(255, 159, 67, 0);" +
                                "text-name:[" + labelField + "];" +
                                "text-face-name:'Roboto Regular';" +
                                "text-size:" + polylineLabelSize + ";" +
                                "text-fill:#036;" +
                                "text-allow-overlap:false;" +
                                "text-halo-fill:fadeout(white, 25%);" +
                                "text-halo-radius:2.3;" +
                                "text-halo-rasterizer:fast;" +
                                "text-placement:line;" +
                                "}";

                        PolylineLabelSourceCustom vectorTileDataSource = new PolylineLabelSourceCustom();
                        vectorTileDataSource.setLayerFeatureCollection(vectorTileDataSource.createLayer("label_layer"), projection, buildPolylineFeatures(geoPolylineList));
                        mapManager.addTileLayerBelowPopup(new PolylineLabelLayerCustom(vectorTileDataSource, new MBVectorTileDecoder(new CartoCSSStyleSet(cartoCss, stylePackage))));
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (polygonEnabled) {
            // Same remove-then-rebuild pattern, using the polygon preferences.
            mapManager.removePolygonLabelLayers();

            if (PreferencesManager.getBoolean("KEY_PREFERENCES_POLYGON_LABEL", true)) {
                ControlGeoPolygon controlGeoPolygon = new ControlGeoPolygon();
                final List<GeoPolygon> geoPolygonList = controlGeoPolygon.geoPolygonVisibleList();
                if (geoPolygonList.size() > 0) {
                    try {
                        int polygonLabelSize = PreferencesManager.getInt("KEY_PREFERENCES_POLYGON_LABEL_SIZE", 18);
                        // Outline and fill are both fully transparent, so only the text renders.
                        // It is placed at a point and wraps at width 128, which lets the
                        // newline-separated measurements stack under the name.
                        final String cartoCss = "#label_layer {" +
                                "line-width:0;" +
                                "line-color:rgba(244, 0, 117, 0);" +
                                "polygon-fill:rgba(112, 161, 255, 0);" +
                                "text-name:[" + labelField + "];" +
                                "text-face-name:'Roboto Regular';" +
                                "text-size:" + polygonLabelSize + ";" +
                                "text-fill:#036;" +
                                "text-allow-overlap:false;" +
                                "text-halo-fill:fadeout(white, 25%);" +
                                "text-halo-radius:2.3;" +
                                "text-halo-rasterizer:fast;" +
                                "text-wrap-width:128;" +
                                "text-wrap-before:true;" +
                                "text-placement:point;" +
                                "}";

                        PolygonLabelSourceCustom vectorTileDataSource = new PolygonLabelSourceCustom();
                        vectorTileDataSource.setLayerFeatureCollection(vectorTileDataSource.createLayer("label_layer"), projection, buildPolygonFeatures(geoPolygonList));
                        mapManager.addTileLayerBelowPopup(new PolygonLabelLayerCustom(vectorTileDataSource, new MBVectorTileDecoder(new CartoCSSStyleSet(cartoCss, stylePackage))));
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (tracklogEnabled) {
            // Same remove-then-rebuild pattern, using the tracklog preferences.
            mapManager.removeTracklogLabelLayers();

            if (PreferencesManager.getBoolean("KEY_PREFERENCES_TRACKLOG_LABEL", true)) {
                ControlGeoTracklog controlGeoTracklog = new ControlGeoTracklog();
                final List<GeoTracklog> geoTracklogList = controlGeoTracklog.geoTracklogVisibleList();
                if (geoTracklogList.size() > 0) {
                    try {
                        int tracklogLabelSize = PreferencesManager.getInt("KEY_PREFERENCES_TRACKLOG_LABEL_SIZE", 18);
                        // Uses the same transparent-line, along-line text style as polylines.
                        final String cartoCss = "#label_layer {" +
                                "line-width:0;" +
                                "line-color:rgba(255, 159, 67, 0);" +
                                "text-name:[" + labelField + "];" +
                                "text-face-name:'Roboto Regular';" +
                                "text-size:" + tracklogLabelSize + ";" +
                                "text-fill:#036;" +
                                "text-allow-overlap:false;" +
                                "text-halo-fill:fadeout(white, 25%);" +
                                "text-halo-radius:2.3;" +
                                "text-halo-rasterizer:fast;" +
                                "text-placement:line;" +
                                "}";

                        TracklogLabelSourceCustom vectorTileDataSource = new TracklogLabelSourceCustom();
                        vectorTileDataSource.setLayerFeatureCollection(vectorTileDataSource.createLayer("label_layer"), projection, buildTracklogFeatures(geoTracklogList));
                        mapManager.addTileLayerBelowPopup(new TracklogLabelLayerCustom(vectorTileDataSource, new MBVectorTileDecoder(new CartoCSSStyleSet(cartoCss, stylePackage))));
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread once all enabled kinds have been processed, whether or not any
        // layer was added.
        super.onPostExecute(result);
        if (progressView != null) {
            progressView.dismiss();
        }
        if (listener != null) {
            listener.onLabelsBuilt();
        }
    }

    /**
     * These setters only take effect when called before execute(), because doInBackground reads
     * the flags once it starts.
     */
    public void setPointLabelEnabled(boolean enable) {
        this.pointEnabled = enable;
    }

    public void setPolygonLabelEnabled(boolean enable) {
        this.polygonEnabled = enable;
    }

    public void setPolylineLabelEnabled(boolean enable) {
        this.polylineEnabled = enable;
    }

    public void setTracklogLabelEnabled(boolean enable) {
        this.tracklogEnabled = enable;
    }

    public void setWaypointLabelEnabled(boolean enable) {
        this.waypointEnabled = enable;
    }

    public interface Callback {
        void onLabelsBuilt();
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    /**
     * Must be called before execute() for a dialog to appear, since onPreExecute shows it only
     * when it exists. This dialog is given no cancel handling.
     */
    public void initProgress(Context mContext) {
        progressView = new DialogProgressView(mContext);
        progressView.setTitleText(mContext.getString(R.string.dialog_loading));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressView != null) {
            progressView.show();
        }
    }
}
