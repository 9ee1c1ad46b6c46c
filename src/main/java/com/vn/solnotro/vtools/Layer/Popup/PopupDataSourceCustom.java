/*
 * Shows one balloon popup at a time, with a highlighted outline of the feature it describes,
 * inside a map vector data source that this class is itself. The constructor builds a shared set
 * of highlight styles and one popup style per source kind. The package-private show methods pick a
 * style and a title, description and attributes, then call one of three private notify paths. Each
 * notify path first clears the previous highlight and popup, then adds new ones. The import path
 * also appends measured length, perimeter, area, vertex count, coordinates or type rows to the
 * attribute list before storing it on the popup.
 */
package com.vn.solnotro.vtools.Layer.Popup;

import android.content.Context;

import androidx.annotation.NonNull;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.Variant;
import com.carto.core.VariantArrayBuilder;
import com.carto.core.VariantObjectBuilder;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.geometry.GeoJSONGeometryWriter;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.MultiGeometry;
import com.carto.geometry.MultiLineGeometry;
import com.carto.geometry.MultiPointGeometry;
import com.carto.geometry.MultiPolygonGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.graphics.Bitmap;
import com.carto.graphics.Color;
import com.carto.projections.Projection;
import com.carto.styles.AnimationStyleBuilder;
import com.carto.styles.AnimationType;
import com.carto.styles.BalloonPopupMargins;
import com.carto.styles.BalloonPopupStyle;
import com.carto.styles.BalloonPopupStyleBuilder;
import com.carto.styles.GeometryCollectionStyle;
import com.carto.styles.GeometryCollectionStyleBuilder;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.PointStyle;
import com.carto.styles.PointStyleBuilder;
import com.carto.styles.PolygonStyle;
import com.carto.styles.PolygonStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.BalloonPopup;
import com.carto.vectorelements.GeometryCollection;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Geodesy.ComputerPolygon;
import com.vn.solnotro.vtools.Utility.Geodesy.ComputerPolyline;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.Proj.ProjTransformer;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.util.ArrayList;

import org.locationtech.proj4j.ProjCoordinate;

/**
 * A LocalVectorDataSource that holds only the current highlight elements and the current balloon
 * popup; callers must add it to a layer for anything to appear.
 */
public class PopupDataSourceCustom extends LocalVectorDataSource {

    /**
     * Metadata key under which both source elements and the popup carry their details; source
     * elements store an object with title, description and attribute-array entries here, and the
     * popup stores either that object or an array of attribute rows.
     */
    public static final String KEY_POPUP_METADATA = "KEY_POPUP_METADATA";
    /**
     * Metadata key for the layer name string stored on popups built by the import and tile paths.
     */
    public static final String KEY_POPUP_LAYERNAME = "KEY_POPUP_LAYERNAME";
    /**
     * Metadata key for a GeoJSON string of the clicked shape; the import path sets it only for
     * single geometries or multi geometries with exactly one part.
     */
    public static final String KEY_POPUP_GEOMSHAPE = "KEY_POPUP_GEOMSHAPE";
    /**
     * Same projection the data source was built with, used to turn stored map positions into
     * LatLng values for length, perimeter and area.
     */
    private final Projection projectionBase;

    private final Context context;
    private final GeoUtility geoUtility;
    private final GeoJSONGeometryWriter geometryWriter;

    /**
     * Popup currently shown, or null; every notify path replaces it, and clearHighLight removes
     * and nulls it.
     */
    private BalloonPopup balloonPopup;
    /**
     * Highlight styles built once in the constructor and reused for every highlighted geometry.
     */
    private final PointStyle pointStyle;
    private final LineStyle lineStyle;
    private final PolygonStyle polygonStyle;
    private final GeometryCollectionStyle collectionStyle;

    /**
     * One style per source kind; all are built from a single builder and differ only in their left
     * image.
     */
    private final BalloonPopupStyle balloonPopupStyleMbTile;           //MbTile
    private final BalloonPopupStyle balloonPopupStyleContourTile;      //Contour Tile
    private final BalloonPopupStyle balloonPopupStyleTracklog;         //Tracklog
    private final BalloonPopupStyle balloonPopupStyleWaypoint;         //Waypoint
    private final BalloonPopupStyle balloonPopupStylePoint;            //Point
    private final BalloonPopupStyle balloonPopupStylePolyline;         //Polyline
    private final BalloonPopupStyle balloonPopupStylePolygon;          //Polygon
    private final BalloonPopupStyle balloonPopupStyleGeojson;          //Geojson
    private final BalloonPopupStyle balloonPopupStyleKml;              //Kml
    private final BalloonPopupStyle balloonPopupStyleGpx;              //Gpx
    private final BalloonPopupStyle balloonPopupStyleDxf;              //Dxf
    private final BalloonPopupStyle balloonPopupStyleDgn;              //Dgn
    private final BalloonPopupStyle balloonPopupStyleShp;              //Shp
    private final BalloonPopupStyle balloonPopupStyleTab;              //Tab
    private final BalloonPopupStyle balloonPopupStyleGtp;              //Gtp
    private final BalloonPopupStyle balloonPopupStyleWms;              //Wms

    /**
     * Elements currently drawn as the highlight; makeHighLight fills it with at most one element,
     * and clearHighLight removes them from the source before emptying it.
     */
    private final VectorElementVector highLightElements;

    /**
     * Builds every style up front so that showing a popup only creates elements and never rebuilds
     * styles.
     */
    public PopupDataSourceCustom(@NonNull MapViewCustom mapViewCustom) {
        super(mapViewCustom.getProjectionBase());
        // Read back from the data source so that area and length work in the projection the source
        // was created with.
        projectionBase = this.getProjection();
        context = mapViewCustom.getContext();
        geoUtility = new GeoUtility();
        geometryWriter = new GeoJSONGeometryWriter();

        // The line and point highlight use textColor; only the polygon fill uses highLightColor.
        Color highLightColor = new Color(android.graphics.Color.parseColor("#6452FFFF"));
        Color textColor = new Color(android.graphics.Color.parseColor("#52FFFF"));
        Color sTextColor = new Color(android.graphics.Color.parseColor("#212121"));
        Color bgTextColor = new Color(android.graphics.Color.parseColor("#FAFAFA"));

        // Each icon is drawn white at 18 dp and converted to a Carto bitmap for use as a popup's
        // left image; the KML and GPX icons use the same glyph.
        IcDrawableCustom drawable = new IcDrawableCustom(mapViewCustom.getContext());
        Bitmap icRun = BitmapUtils.createBitmapFromAndroidBitmap(drawable.IcSizeDpWhite(CommunityMaterial.Icon3.cmd_run_fast, 18).toBitmap());
        Bitmap icWaypoint = BitmapUtils.createBitmapFromAndroidBitmap(drawable.IcSizeDpWhite(CommunityMaterial.Icon2.cmd_flag_variant, 18).toBitmap());
        Bitmap icPoint = BitmapUtils.createBitmapFromAndroidBitmap(drawable.IcSizeDpWhite(CommunityMaterial.Icon3.cmd_map_marker, 18).toBitmap());
        Bitmap icPolyline = BitmapUtils.createBitmapFromAndroidBitmap(drawable.IcSizeDpWhite(CommunityMaterial.Icon.cmd_chart_line_variant, 18).toBitmap());
        Bitmap icPolygon = BitmapUtils.createBitmapFromAndroidBitmap(drawable.IcSizeDpWhite(CommunityMaterial.Icon3.cmd_pentagon_outline, 18).toBitmap());
        Bitmap icGeoJson = BitmapUtils.createBitmapFromAndroidBitmap(drawable.IcSizeDpWhite(CommunityMaterial.Icon.cmd_code_json, 18).toBitmap());
        Bitmap icKml = BitmapUtils.createBitmapFromAndroidBitmap(drawable.IcSizeDpWhite(CommunityMaterial.Icon3.cmd_xml, 18).toBitmap());
        Bitmap icGpx = BitmapUtils.createBitmapFromAndroidBitmap(drawable.IcSizeDpWhite(CommunityMaterial.Icon3.cmd_xml, 18).toBitmap());
        Bitmap icDxf = BitmapUtils.createBitmapFromAndroidBitmap(drawable.IcSizeDpWhite(CommunityMaterial.Icon3.cmd_text_box, 18).toBitmap());
        Bitmap icDgn = BitmapUtils.createBitmapFromAndroidBitmap(drawable.IcSizeDpWhite(CommunityMaterial.Icon3.cmd_text_box_outline, 18).toBitmap());
        Bitmap icShp = BitmapUtils.createBitmapFromAndroidBitmap(drawable.IcSizeDpWhite(CommunityMaterial.Icon3.cmd_text_box_multiple, 18).toBitmap());
        Bitmap icTab = BitmapUtils.createBitmapFromAndroidBitmap(drawable.IcSizeDpWhite(CommunityMaterial.Icon3.cmd_text_box_multiple_outline, 18).toBitmap());
        Bitmap icGtp = BitmapUtils.createBitmapFromAndroidBitmap(drawable.IcSizeDpWhite(CommunityMaterial.Icon2.cmd_hexagon_multiple, 18).toBitmap());
        Bitmap icMbTile = BitmapUtils.createBitmapFromAndroidBitmap(drawable.IcSizeDpWhite(CommunityMaterial.Icon2.cmd_layers, 18).toBitmap());
        Bitmap icWms = BitmapUtils.createBitmapFromAndroidBitmap(drawable.IcSizeDpWhite(CommunityMaterial.Icon2.cmd_layers_outline, 18).toBitmap());
        Bitmap icFingerprint = BitmapUtils.createBitmapFromAndroidBitmap(drawable.IcSizeDpWhite(CommunityMaterial.Icon2.cmd_fingerprint, 18).toBitmap());

        // Drawn smaller, at 16 dp; it is the right image shared by every popup style.
        Bitmap icMenuRight = BitmapUtils.createBitmapFromAndroidBitmap(drawable.IcSizeDpWhite(CommunityMaterial.Icon3.cmd_menu_right, 16).toBitmap());

        // Point, line and polygon highlight styles; the polygon style reuses lineStyle for its
        // outline so outlines match plain line highlights.
        PointStyleBuilder highLightPointStyleBuilder = new PointStyleBuilder();
        highLightPointStyleBuilder.setSize(23f);
        highLightPointStyleBuilder.setColor(textColor);
        pointStyle = highLightPointStyleBuilder.buildStyle();

        LineStyleBuilder highLightLineStyleBuilder = new LineStyleBuilder();
        highLightLineStyleBuilder.setWidth(2.3f);
        highLightLineStyleBuilder.setColor(textColor);
        lineStyle = highLightLineStyleBuilder.buildStyle();

        PolygonStyleBuilder highLightPolyStyleBuilder = new PolygonStyleBuilder();
        highLightPolyStyleBuilder.setColor(highLightColor);
        highLightPolyStyleBuilder.setLineStyle(lineStyle);
        polygonStyle = highLightPolyStyleBuilder.buildStyle();

        // Lets a single GeometryCollection element highlight multi geometries, with each part
        // drawn in its matching point, line or polygon style.
        GeometryCollectionStyleBuilder highLightHomeCollectionBuilder = new GeometryCollectionStyleBuilder();
        highLightHomeCollectionBuilder.setPointStyle(pointStyle);
        highLightHomeCollectionBuilder.setLineStyle(lineStyle);
        highLightHomeCollectionBuilder.setPolygonStyle(polygonStyle);
        collectionStyle = highLightHomeCollectionBuilder.buildStyle();

        // Fade and size animations attached to every popup style built below.
        AnimationStyleBuilder animStyleBuilder = new AnimationStyleBuilder();
        animStyleBuilder.setFadeAnimationType(AnimationType.ANIMATION_TYPE_SMOOTHSTEP);
        animStyleBuilder.setSizeAnimationType(AnimationType.ANIMATION_TYPE_SPRING);

        // Shared settings for all popup styles: dark body, light title and description text, no
        // wrapping and no stroke.
        BalloonPopupStyleBuilder styleBuilder = new BalloonPopupStyleBuilder();
        styleBuilder.setColor(sTextColor);
        styleBuilder.setCornerRadius(5);
        styleBuilder.setDescriptionWrap(false);
        styleBuilder.setTitleWrap(false);
        styleBuilder.setTitleFontSize(18);
        styleBuilder.setDescriptionFontSize(16);
        styleBuilder.setTitleColor(bgTextColor);
        styleBuilder.setDescriptionColor(bgTextColor);
        styleBuilder.setStrokeWidth(0);
        // Uses the largest int, so these popups rank at the top of placement priority.
        styleBuilder.setPlacementPriority(Integer.MAX_VALUE);
        styleBuilder.setAnimationStyle(animStyleBuilder.buildStyle());
        // Margins are given as left, top, right, bottom; the title and description get a small gap
        // between them.
        styleBuilder.setTitleMargins(new BalloonPopupMargins(0,5,0,2));
        styleBuilder.setDescriptionMargins(new BalloonPopupMargins(0,2,0,5));
        styleBuilder.setRightImage(icMenuRight);
        styleBuilder.setRightMargins(new BalloonPopupMargins(10,5,10,5));
        styleBuilder.setRightColor(sTextColor);
        styleBuilder.setLeftMargins(new BalloonPopupMargins(10,5,10,5));
        styleBuilder.setLeftColor(sTextColor);

        //icLayer
        styleBuilder.setLeftImage(icMbTile);
        // The builder is reused, so every setting above carries into each style; only the left
        // image is changed before each buildStyle call.
        balloonPopupStyleMbTile = styleBuilder.buildStyle();

        styleBuilder.setLeftImage(icFingerprint);
        balloonPopupStyleContourTile = styleBuilder.buildStyle();

        styleBuilder.setLeftImage(icRun);
        balloonPopupStyleTracklog = styleBuilder.buildStyle();

        styleBuilder.setLeftImage(icWaypoint);
        balloonPopupStyleWaypoint = styleBuilder.buildStyle();

        styleBuilder.setLeftImage(icPoint);
        balloonPopupStylePoint = styleBuilder.buildStyle();

        styleBuilder.setLeftImage(icPolyline);
        balloonPopupStylePolyline = styleBuilder.buildStyle();

        styleBuilder.setLeftImage(icPolygon);
        balloonPopupStylePolygon = styleBuilder.buildStyle();

        styleBuilder.setLeftImage(icGeoJson);
        balloonPopupStyleGeojson = styleBuilder.buildStyle();

        styleBuilder.setLeftImage(icKml);
        balloonPopupStyleKml = styleBuilder.buildStyle();

        styleBuilder.setLeftImage(icGpx);
        balloonPopupStyleGpx = styleBuilder.buildStyle();

        styleBuilder.setLeftImage(icDxf);
        balloonPopupStyleDxf = styleBuilder.buildStyle();

        styleBuilder.setLeftImage(icDgn);
        balloonPopupStyleDgn = styleBuilder.buildStyle();

        styleBuilder.setLeftImage(icShp);
        balloonPopupStyleShp = styleBuilder.buildStyle();

        styleBuilder.setLeftImage(icTab);
        balloonPopupStyleTab = styleBuilder.buildStyle();

        styleBuilder.setLeftImage(icGtp);
        balloonPopupStyleGtp = styleBuilder.buildStyle();

        //icLayer
        styleBuilder.setLeftImage(icWms);
        // Last style built; any new source kind follows the same pattern of setting the left image
        // and then building.
        balloonPopupStyleWms = styleBuilder.buildStyle();

        // Starts empty; adding the empty vector here changes nothing visible, and later highlights
        // go through makeHighLight.
        highLightElements = new VectorElementVector();
        addAll(highLightElements);
    }

    //--------------------private utility ---------------------------//
    private double getAreaGeometry(@NonNull MapPosVector poses) {
        // Returns the polygon area from ComputerPolygon, or -1.0 when there are fewer than three
        // positions or the conversion or computation throws; with a closed ring the first vertex
        // counts twice, so a triangle passed as four positions passes the check.
        try {
            ArrayList<LatLng> latLngList = mapPosVectorToLatLngs(poses, projectionBase);
            if (latLngList.size() > 2) {
                ComputerPolygon computerPolygon = new ComputerPolygon(latLngList);
                return computerPolygon.getArea();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1.0;
    }

    /**
     * Returns the path length from ComputerPolyline, or -1.0 for fewer than two positions or on
     * any exception; for example, a single vertex gives -1.0.
     */
    private double getLengthGeometry(@NonNull MapPosVector poses) {
        try {
            ArrayList<LatLng> latLngList = mapPosVectorToLatLngs(poses, projectionBase);
            if (latLngList.size() > 1) {
                ComputerPolyline computerPolyline = new ComputerPolyline(latLngList);
                return computerPolyline.getLength();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1.0;
    }

    /**
     * Same rule as getAreaGeometry: at least three positions, otherwise -1.0, and -1.0 on any
     * exception.
     */
    private double getPerimeterGeometry(@NonNull MapPosVector poses) {
        try {
            ArrayList<LatLng> latLngList = mapPosVectorToLatLngs(poses, projectionBase);
            if (latLngList.size() > 2) {
                ComputerPolygon computerPolygon = new ComputerPolygon(latLngList);
                return computerPolygon.getPerimeter();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1.0;
    }

    @NonNull
    private ArrayList<LatLng> mapPosVectorToLatLngs(@NonNull MapPosVector mapPoses, @NonNull Projection Projection) {
        // One LatLng per position, in order, each built from the position and the given
        // projection; an empty vector gives an empty list.
        ArrayList<LatLng> latLngs = new ArrayList<>();
        for (int i = 0; i < mapPoses.size(); i++) {
            latLngs.add(new LatLng(Projection, mapPoses.get(i)));
        }
        return latLngs;
    }
    //----------------private notify popup ----------------------------//
    private void notifyPopup(@NonNull MapPos mapPos, @NonNull VectorElement elementV, @NonNull BalloonPopupStyle style, @NonNull String title, @NonNull String desc) {
        // Highlights the element's own geometry, then builds a popup at the given position and
        // copies the element's details object unchanged under the metadata key.
        makeHighLight(elementV.getGeometry());
        balloonPopup = new BalloonPopup(mapPos, style, title.toUpperCase(), desc);
        balloonPopup.setMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA, elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA));
        add(balloonPopup);
    }

    /**
     * Builds the popup for imported-file features: copies the incoming attribute rows, appends
     * computed rows for the geometry type, and stores the layer name and, where it applies, a
     * GeoJSON shape.
     */
    private void notifyPopupImport(@NonNull MapPos mapPos, @NonNull Geometry geometry, @NonNull BalloonPopupStyle style, @NonNull String title, @NonNull String desc, @NonNull Variant varianAttr, @NonNull String layerName) {
        makeHighLight(geometry);
        // Each incoming element is copied into a new array so that computed rows can be appended
        // after the file's own attributes.
        VariantArrayBuilder variantArrayBuilder = new VariantArrayBuilder();
        for (int i = 0; i < varianAttr.getArraySize(); i++) {
            variantArrayBuilder.addVariant(varianAttr.getArrayElement(i));
        }

        // Checks run in order: line, polygon, point, multi-line, multi-polygon, multi-point; any
        // other geometry gets no computed rows and keeps only the copied attributes.
        if (geometry instanceof LineGeometry) {
            MapPosVector vectorPoses = ((LineGeometry) geometry).getPoses();
            VariantObjectBuilder rLength = new VariantObjectBuilder();
            // Each computed row is a one-key object whose key is the localized label in square
            // brackets and whose value is a formatted string.
            rLength.setString("[ " + context.getString(R.string.geometry_length) + " ]", geoUtility.formatDistanceUnit(getLengthGeometry(vectorPoses)));
            variantArrayBuilder.addVariant(rLength.buildVariant());

            VariantObjectBuilder rCountVertex = new VariantObjectBuilder();
            rCountVertex.setString("[ " + context.getString(R.string.geometry_vertex_count) + " ]", String.valueOf(vectorPoses.size()));
            variantArrayBuilder.addVariant(rCountVertex.buildVariant());


            VariantObjectBuilder rType = new VariantObjectBuilder();
            rType.setString("[ " + context.getString(R.string.geometry_type) + " ]", "Line");
            variantArrayBuilder.addVariant(rType.buildVariant());

        } else if (geometry instanceof PolygonGeometry) {
            // For a square with four stored vertices, countVertex is 4 and the perimeter and area
            // receive five positions, because the first vertex is appended to close the ring.
            MapPosVector vectorPoses = ((PolygonGeometry) geometry).getPoses();

            // Taken before the closing vertex is appended, so the displayed count is the number of
            // stored vertices.
            long countVertex = vectorPoses.size();
            MapPosVector mapPosVectorComputerArea = vectorPoses;
            // Appends a copy of the first vertex's x and y to close the ring; the closing vertex
            // has no z value. An empty ring is left as is and gives -1.0 for both perimeter and
            // area.
            if (vectorPoses.size() > 0) {
                mapPosVectorComputerArea.add(new MapPos(vectorPoses.get(0).getX(), vectorPoses.get(0).getY()));
            }

            // Perimeter and area rows come before the vertex count and the type row; a -1.0 result
            // from the helpers goes into the formatter as it is.
            VariantObjectBuilder rPerimeter = new VariantObjectBuilder();
            rPerimeter.setString("[ " + context.getString(R.string.geometry_perimeter) + " ]", geoUtility.formatDistanceUnit(getPerimeterGeometry(mapPosVectorComputerArea)));
            variantArrayBuilder.addVariant(rPerimeter.buildVariant());

            VariantObjectBuilder rArea = new VariantObjectBuilder();
            rArea.setString("[ " + context.getString(R.string.geometry_area) + " ]", geoUtility.formatArea(getAreaGeometry(mapPosVectorComputerArea)));
            variantArrayBuilder.addVariant(rArea.buildVariant());


            VariantObjectBuilder rCountVertex = new VariantObjectBuilder();
            rCountVertex.setString("[ " + context.getString(R.string.geometry_vertex_count) + " ]", String.valueOf(countVertex));
            variantArrayBuilder.addVariant(rCountVertex.buildVariant());


            VariantObjectBuilder rType = new VariantObjectBuilder();
            rType.setString("[ " + context.getString(R.string.geometry_type) + " ]", "Polygon");
            variantArrayBuilder.addVariant(rType.buildVariant());

        } else if (geometry instanceof PointGeometry) {

            // Turns the projected point into WGS84, with x as longitude and y as latitude; the
            // original z is also kept for the altitude check.
            MapPos mapPosWGS = getProjection().toWgs84(((PointGeometry) geometry).getPos());

            VariantObjectBuilder rLatitudeWgs = new VariantObjectBuilder();
            // Rounds latitude and then longitude to seven decimals and adds a degree sign; these
            // two rows are always present for points.
            rLatitudeWgs.setString("[ " + context.getString(R.string.geometry_latitude) + " ]", String.valueOf(geoUtility.getNumberUtil().rounding(mapPosWGS.getY(), 7)) + "\u00B0");
            variantArrayBuilder.addVariant(rLatitudeWgs.buildVariant());

            VariantObjectBuilder rLongitudeWgs = new VariantObjectBuilder();
            rLongitudeWgs.setString("[ " + context.getString(R.string.geometry_longitude) + " ]", String.valueOf(geoUtility.getNumberUtil().rounding(mapPosWGS.getX(), 7)) + "\u00B0");
            variantArrayBuilder.addVariant(rLongitudeWgs.buildVariant());


            // Extra rows for a second coordinate system appear only when a current projection is
            // set and the transform returns a result; otherwise the point rows skip straight to
            // altitude.
            ProjItem projItem = geoUtility.getCurrentProjection();
            if(projItem != null) {
                ProjTransformer projTransformer = new ProjTransformer(projItem);
                // The transform takes latitude first and then longitude, the reverse of MapPos x
                // and y order.
                ProjCoordinate epsgMapPos = projTransformer.transformWgs84ToEpsg(mapPosWGS.getY(), mapPosWGS.getX());
                if (epsgMapPos != null) {

                    VariantObjectBuilder rNameType = new VariantObjectBuilder();
                    rNameType.setString("[ " + context.getString(R.string.geometry_reprojection) + " ]", projItem.getName());
                    variantArrayBuilder.addVariant(rNameType.buildVariant());

                    // A geographic target keeps seven decimals, as latitude and longitude; a
                    // projected target shows x and y at two decimals. Both add the target unit
                    // character.
                    if (projTransformer.isUnitDegree()) {

                        VariantObjectBuilder rLatitudeMetter = new VariantObjectBuilder();
                        rLatitudeMetter.setString("[ " + context.getString(R.string.geometry_latitude) + " ]", String.valueOf(geoUtility.getNumberUtil().rounding(epsgMapPos.y, 7)) + projTransformer.getCrsEpsgUnitChar());
                        variantArrayBuilder.addVariant(rLatitudeMetter.buildVariant());

                        VariantObjectBuilder rLongitudeMetter = new VariantObjectBuilder();
                        rLongitudeMetter.setString("[ " + context.getString(R.string.geometry_longitude) + " ]", String.valueOf(geoUtility.getNumberUtil().rounding(epsgMapPos.x, 7)) + projTransformer.getCrsEpsgUnitChar());
                        variantArrayBuilder.addVariant(rLongitudeMetter.buildVariant());
                    } else {

                        VariantObjectBuilder x = new VariantObjectBuilder();
                        x.setString("[ " + context.getString(R.string.geometry_x_coordinate) + " ]", String.valueOf(geoUtility.getNumberUtil().rounding(epsgMapPos.x, 2)) + projTransformer.getCrsEpsgUnitChar());
                        variantArrayBuilder.addVariant(x.buildVariant());

                        VariantObjectBuilder y = new VariantObjectBuilder();
                        y.setString("[ " + context.getString(R.string.geometry_y_coordinate) + " ]", String.valueOf(geoUtility.getNumberUtil().rounding(epsgMapPos.y, 2)) + projTransformer.getCrsEpsgUnitChar());
                        variantArrayBuilder.addVariant(y.buildVariant());
                    }
                }
            }

                // Altitude is shown only when z is strictly positive, so zero and negative heights
                // are left out; the value is rounded to two decimals.
                if(mapPosWGS.getZ()>0) {
                    VariantObjectBuilder rAltitude = new VariantObjectBuilder();
                    rAltitude.setString("[ " + context.getString(R.string.geometry_altitude) + " ]", String.valueOf(geoUtility.getNumberUtil().rounding(mapPosWGS.getZ(), 2)));
                    variantArrayBuilder.addVariant(rAltitude.buildVariant());
                }

                VariantObjectBuilder rType = new VariantObjectBuilder();
                rType.setString("[ " + context.getString(R.string.geometry_type) + " ]", "Point");
                variantArrayBuilder.addVariant(rType.buildVariant());


        } else if (geometry instanceof MultiLineGeometry) {

            // Length and vertex count are summed over the parts; a part with fewer than two
            // vertices adds -1.0 to the total length.
            double length = 0;
            long countVertex = 0;

            // Each part's vertices are counted before any change, and the multi-line parts are not
            // modified here.
            for (int i = 0; i < ((MultiLineGeometry) geometry).getGeometryCount(); i++) {
                MapPosVector vectorPoses = ((MultiLineGeometry) geometry).getGeometry(i).getPoses();
                length = length + getLengthGeometry(vectorPoses);
                countVertex = countVertex + vectorPoses.size();
            }

            VariantObjectBuilder rLength = new VariantObjectBuilder();
            rLength.setString("[ " + context.getString(R.string.geometry_length) + " ]", geoUtility.formatDistanceUnit(length));
            variantArrayBuilder.addVariant(rLength.buildVariant());


            VariantObjectBuilder rCountVertex = new VariantObjectBuilder();
            rCountVertex.setString("[ " + context.getString(R.string.geometry_vertex_count) + " ]", String.valueOf(countVertex));
            variantArrayBuilder.addVariant(rCountVertex.buildVariant());

            VariantObjectBuilder rType = new VariantObjectBuilder();
            rType.setString("[ " + context.getString(R.string.geometry_type) + " ]", "MultiLine");
            variantArrayBuilder.addVariant(rType.buildVariant());

        } else if (geometry instanceof MultiPolygonGeometry) {
            double peri = 0;
            double area = 0;
            long countVertex = 0;

            // Each part is closed and measured like a single polygon; perimeters and areas are
            // summed, so two parts each returning -1.0 would total -2.0.
            for (int i = 0; i < ((MultiPolygonGeometry) geometry).getGeometryCount(); i++) {
                MapPosVector vectorPoses = ((MultiPolygonGeometry) geometry).getGeometry(i).getPoses();
                countVertex = countVertex + vectorPoses.size();

                MapPosVector mapPosVectorComputerArea = vectorPoses;

                // The vertex count was already taken above, so the closing vertex is not counted;
                // for two triangles the count is 6.
                if (vectorPoses.size() > 0) {
                    mapPosVectorComputerArea.add(new MapPos(vectorPoses.get(0).getX(), vectorPoses.get(0).getY()));
                }

                peri = peri + getPerimeterGeometry(mapPosVectorComputerArea);
                area = area + getAreaGeometry(mapPosVectorComputerArea);
            }


            VariantObjectBuilder rPerimeter = new VariantObjectBuilder();
            rPerimeter.setString("[ " + context.getString(R.string.geometry_perimeter) + " ]", geoUtility.formatDistanceUnit(peri));
            variantArrayBuilder.addVariant(rPerimeter.buildVariant());


            VariantObjectBuilder rArea = new VariantObjectBuilder();
            rArea.setString("[ " + context.getString(R.string.geometry_area) + " ]", geoUtility.formatArea(area));
            variantArrayBuilder.addVariant(rArea.buildVariant());


            VariantObjectBuilder rCountVertex = new VariantObjectBuilder();
            rCountVertex.setString("[ " + context.getString(R.string.geometry_vertex_count) + " ]", String.valueOf(countVertex));
            variantArrayBuilder.addVariant(rCountVertex.buildVariant());

            VariantObjectBuilder rType = new VariantObjectBuilder();
            rType.setString("[ " + context.getString(R.string.geometry_type) + " ]", "MultiPolygon");
            variantArrayBuilder.addVariant(rType.buildVariant());
        } else if (geometry instanceof MultiPointGeometry) {

            // For multi-points the vertex count is the number of parts, and no position or measure
            // rows are added.
            VariantObjectBuilder rCountVertex = new VariantObjectBuilder();
            rCountVertex.setString("[ " + context.getString(R.string.geometry_vertex_count) + " ]", String.valueOf(((MultiPointGeometry) geometry).getGeometryCount()));
            variantArrayBuilder.addVariant(rCountVertex.buildVariant());

            VariantObjectBuilder rType = new VariantObjectBuilder();
            rType.setString("[ " + context.getString(R.string.geometry_type) + " ]", "MultiPoint");
            variantArrayBuilder.addVariant(rType.buildVariant());
        }

        // Built only after all rows are ready; the title is uppercased with the default locale.
        balloonPopup = new BalloonPopup(mapPos, style, title.toUpperCase(), desc);
        balloonPopup.setMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA, variantArrayBuilder.buildVariant());
        // Stored even when empty; the import show methods pass the description string here.
        balloonPopup.setMetaDataElement(PopupDataSourceCustom.KEY_POPUP_LAYERNAME, new Variant(layerName));
        try {
            // Writer failures are caught below so that the popup is still added, just without the
            // shape entry.
            if (geometry instanceof PointGeometry || geometry instanceof LineGeometry || geometry instanceof PolygonGeometry) {
                balloonPopup.setMetaDataElement(PopupDataSourceCustom.KEY_POPUP_GEOMSHAPE, new Variant(geometryWriter.writeGeometry(geometry)));
            } else if (geometry instanceof MultiPointGeometry || geometry instanceof MultiLineGeometry || geometry instanceof MultiPolygonGeometry) {
                // Multi geometries get a shape only when they hold exactly one non-null part, and
                // that part is written as a single geometry; two or more parts leave the shape
                // entry unset.
                if (((MultiGeometry) geometry).getGeometryCount() == 1) {
                    if (((MultiGeometry) geometry).getGeometry(0) != null) {
                        balloonPopup.setMetaDataElement(PopupDataSourceCustom.KEY_POPUP_GEOMSHAPE, new Variant(geometryWriter.writeGeometry(((MultiGeometry) geometry).getGeometry(0))));
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Added last, after makeHighLight, so the highlight and the popup both belong to this
        // source together.
        add(balloonPopup);
    }

    /**
     * Tile features carry ready-made attributes, so the variant is stored as passed with no
     * computed rows and no GeoJSON shape.
     */
    private void notifyPopupTile(@NonNull MapPos mapPos, @NonNull Geometry geometry, @NonNull BalloonPopupStyle style, @NonNull String title, @NonNull String desc, @NonNull Variant varianAttr, @NonNull String layerName) {
        makeHighLight(geometry);
        balloonPopup = new BalloonPopup(mapPos, style, title.toUpperCase(), desc);
        balloonPopup.setMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA, varianAttr);
        balloonPopup.setMetaDataElement(PopupDataSourceCustom.KEY_POPUP_LAYERNAME, new Variant(layerName));
        add(balloonPopup);
    }

    //----------------package-private action popup ----------------------------//
    void clearHighLight() {
        // Elements must be removed from the source before the vector is cleared; clearing first
        // would leave them drawn with no reference to remove them later.
        removeAll(highLightElements);
        highLightElements.clear();
        // Null check so that clearing twice in a row is harmless.
        if (balloonPopup != null) {
            remove(balloonPopup);
            balloonPopup = null;
        }
    }

    /**
     * True when a popup exists or any highlight element is present; false only when both are gone.
     */
    boolean isHighLight() {
        return !(balloonPopup == null && highLightElements.size() <= 0L);
    }

    /**
     * Always clears first, so at most one highlight shape is present; a null or unknown geometry
     * type ends with nothing highlighted.
     */
    void makeHighLight(Geometry geometry) {
        clearHighLight();
        // The single-geometry types are tested before MultiGeometry, so each multi type falls
        // through to the collection branch.
        if (geometry != null) {
            if (geometry instanceof PointGeometry) {
                highLightElements.add(new Point((PointGeometry) geometry, pointStyle));
            } else if (geometry instanceof LineGeometry) {
                highLightElements.add(new Line((LineGeometry) geometry, lineStyle));
            } else if (geometry instanceof PolygonGeometry) {
                highLightElements.add(new Polygon((PolygonGeometry) geometry, polygonStyle));
            } else if (geometry instanceof MultiGeometry) {
                // All multi geometry types share one collection element styled per part.
                highLightElements.add(new GeometryCollection((MultiGeometry) geometry, collectionStyle));
            }
        }
        // Adds whatever the vector holds; when no branch matched the vector is empty and nothing
        // is added.
        addAll(highLightElements);
    }

    /**
     * The only tile path that uses the title as the layer name; the others pass the description.
     */
    void showPopupContourTile (@NonNull MapPos mapPos, @NonNull Geometry geometry, @NonNull String title, @NonNull String desc, @NonNull  Variant variant) {
        notifyPopupTile(mapPos, geometry, balloonPopupStyleContourTile, title, desc, variant, title);
    }

    //table dgn
    void showPopupDgn(@NonNull MapPos mapPos, @NonNull VectorElement elementV) {

        // Every import show method reads the same three entries from the element's details object,
        // so an element missing any of them is not handled here; the layer name is read from the
        // description entry as well.
        Geometry mGeo = elementV.getGeometry();
        String mT = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_TITLE").getString();
        String mD = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_DESC").getString();
        Variant mATTR = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_ATTRIBUTE_ARRAY");
        String layerName = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_DESC").getString();
        notifyPopupImport(mapPos, mGeo, balloonPopupStyleDgn, mT, mD, mATTR, layerName);

    }

    /**
     * Tile variant: the caller supplies the geometry and text directly instead of reading them
     * from an element.
     */
    void showPopupDgnTile(@NonNull MapPos mapPos, @NonNull Geometry geometry, @NonNull String title, @NonNull String desc, @NonNull Variant varianAttr) {
        notifyPopupTile(mapPos, geometry, balloonPopupStyleDgn, title, desc, varianAttr, desc);
    }

    /**
     * Same reads as the DGN case, shown with the DXF left icon.
     */
    void showPopupDxf(@NonNull MapPos mapPos, @NonNull VectorElement elementV) {
        Geometry mGeo = elementV.getGeometry();
        String mT = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_TITLE").getString();
        String mD = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_DESC").getString();
        Variant mATTR = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_ATTRIBUTE_ARRAY");
        String layerName = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_DESC").getString();
        notifyPopupImport(mapPos, mGeo, balloonPopupStyleDxf, mT, mD, mATTR, layerName);
    }


    //table geojson
    void showPopupGeojson(@NonNull MapPos mapPos, @NonNull VectorElement elementV) {
        // Same reads as the DGN case, shown with the GeoJSON left icon.
        Geometry mGeo = elementV.getGeometry();
        String mT = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_TITLE").getString();
        String mD = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_DESC").getString();
        Variant mATTR = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_ATTRIBUTE_ARRAY");
        String layerName = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_DESC").getString();
        notifyPopupImport(mapPos, mGeo, balloonPopupStyleGeojson, mT, mD, mATTR, layerName);
    }

    /**
     * Tile variant for GeoJSON, with the description used as the layer name.
     */
    void showPopupGeojsonTile(@NonNull MapPos mapPos, @NonNull Geometry geometry, @NonNull String title, @NonNull String desc, @NonNull Variant varianAttr) {
        notifyPopupTile(mapPos, geometry, balloonPopupStyleGeojson, title, desc, varianAttr, desc);
    }

    //table gpx
    void showPopupGpx(@NonNull MapPos mapPos, @NonNull VectorElement elementV) {
        // Same reads as the DGN case, shown with the GPX left icon.
        Geometry mGeo = elementV.getGeometry();
        String mT = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_TITLE").getString();
        String mD = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_DESC").getString();
        Variant mATTR = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_ATTRIBUTE_ARRAY");
        String layerName = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_DESC").getString();
        notifyPopupImport(mapPos, mGeo, balloonPopupStyleGpx, mT, mD, mATTR, layerName);
    }

    //table gtp
    void showPopupGtp(@NonNull MapPos mapPos, @NonNull VectorElement elementV) {
        // Same reads as the DGN case, shown with the GTP left icon.
        Geometry mGeo = elementV.getGeometry();
        String mT = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_TITLE").getString();
        String mD = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_DESC").getString();
        Variant mATTR = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_ATTRIBUTE_ARRAY");
        String layerName = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_DESC").getString();
        notifyPopupImport(mapPos, mGeo, balloonPopupStyleGtp, mT, mD, mATTR, layerName);
    }

    /**
     * Tile variant for GTP, with the description used as the layer name.
     */
    void showPopupGtpTile(@NonNull MapPos mapPos, @NonNull Geometry geometry, @NonNull String title, @NonNull String desc, @NonNull Variant varianAttr) {
        notifyPopupTile(mapPos, geometry, balloonPopupStyleGtp, title, desc, varianAttr, desc);
    }

    //table kml
    void showPopupKml(@NonNull MapPos mapPos, @NonNull VectorElement elementV) {
        // Same reads as the DGN case, shown with the KML left icon.
        Geometry mGeo = elementV.getGeometry();
        String mT = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_TITLE").getString();
        String mD = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_DESC").getString();
        Variant mATTR = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_ATTRIBUTE_ARRAY");
        String layerName = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_DESC").getString();
        notifyPopupImport(mapPos, mGeo, balloonPopupStyleKml, mT, mD, mATTR, layerName);
    }

    //mbtile
    void showPopupMbTile(@NonNull MapPos mapPos, @NonNull Geometry geometry, @NonNull String title, @NonNull String desc, @NonNull Variant varianAttr) {
        // Raster tile features use the plain tile path: the caller's attributes are kept with no
        // computed rows.
        notifyPopupTile(mapPos, geometry, balloonPopupStyleMbTile, title, desc, varianAttr, desc);
    }

    /**
     * Markers go through the marker overload, which anchors the popup to the marker and adds no
     * highlight shape.
     */
    void showPopupPoint(@NonNull Marker marker) {
        String mT = marker.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_TITLE").getString();
        String mD = marker.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_DESC").getString();
        notifyPopup(marker, balloonPopupStylePoint, mT, mD);
    }

    /**
     * Drawn polygons and polylines use the plain path: only the title and description are read,
     * and the popup metadata is the element's whole details object.
     */
    void showPopupPolygon(@NonNull MapPos mapPos, @NonNull VectorElement elementV) {
        String mT = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_TITLE").getString();
        String mD = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_DESC").getString();
        notifyPopup(mapPos, elementV, balloonPopupStylePolygon, mT, mD);
    }

    /**
     * Same as the polygon case, with the polyline left icon.
     */
    void showPopupPolyline(@NonNull MapPos mapPos, @NonNull VectorElement elementV) {
        String mT = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_TITLE").getString();
        String mD = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_DESC").getString();
        notifyPopup(mapPos, elementV, balloonPopupStylePolyline, mT, mD);
    }

    //table shp
    void showPopupShp(@NonNull MapPos mapPos, @NonNull VectorElement elementV) {
        // Same reads as the DGN case, shown with the SHP left icon.
        Geometry mGeo = elementV.getGeometry();
        String mT = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_TITLE").getString();
        String mD = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_DESC").getString();
        Variant mATTR = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_ATTRIBUTE_ARRAY");
        String layerName = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_DESC").getString();
        notifyPopupImport(mapPos, mGeo, balloonPopupStyleShp, mT, mD, mATTR, layerName);
    }

    /**
     * Tile variant for SHP, with the description used as the layer name.
     */
    void showPopupShpTile(@NonNull MapPos mapPos, @NonNull Geometry geometry, @NonNull String title, @NonNull String desc, @NonNull Variant varianAttr) {
        notifyPopupTile(mapPos, geometry, balloonPopupStyleShp, title, desc, varianAttr, desc);
    }

    //table tab
    void showPopupTab(@NonNull MapPos mapPos, @NonNull VectorElement elementV) {
        // Same reads as the DGN case, shown with the TAB left icon.
        Geometry mGeo = elementV.getGeometry();
        String mT = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_TITLE").getString();
        String mD = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_DESC").getString();

        Variant mATTR = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_ATTRIBUTE_ARRAY");
        String layerName = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_DESC").getString();
        notifyPopupImport(mapPos, mGeo, balloonPopupStyleTab, mT, mD, mATTR, layerName);
    }

    /**
     * Tile variant for TAB, with the description used as the layer name.
     */
    void showPopupTabTile(@NonNull MapPos mapPos, @NonNull Geometry geometry, @NonNull String title, @NonNull String desc, @NonNull Variant varianAttr) {
        notifyPopupTile(mapPos, geometry, balloonPopupStyleTab, title, desc, varianAttr, desc);
    }

    /**
     * Track logs use the plain path, so the whole track geometry is highlighted and the popup sits
     * at the given position rather than at a vertex.
     */
    void showPopupTracklog(@NonNull MapPos popupPos, @NonNull VectorElement vectorElement) {
        String mT = vectorElement.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_TITLE").getString();
        String mD = vectorElement.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_DESC").getString();
        notifyPopup(popupPos, vectorElement, balloonPopupStyleTracklog, mT, mD);
    }

    /**
     * Like showPopupPoint but with the waypoint left icon.
     */
    void showPopupWaypoint(@NonNull Marker marker) {
        String mT = marker.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_TITLE").getString();
        String mD = marker.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_DESC").getString();
        notifyPopup(marker, balloonPopupStyleWaypoint, mT, mD);
    }

    /**
     * Feature-info results are handled like imported-file features, including computed measure
     * rows, with the WMS left icon.
     */
    void showPopupWmsInfo(@NonNull MapPos mapPos, @NonNull VectorElement elementV) {
        Geometry mGeo = elementV.getGeometry();
        String mT = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_TITLE").getString();
        String mD = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_DESC").getString();
        Variant mATTR = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_ATTRIBUTE_ARRAY");
        String layerName = elementV.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA).getObjectElement("KEY_PROPERTIES_POPUP_DESC").getString();
        notifyPopupImport(mapPos, mGeo, balloonPopupStyleWms, mT, mD, mATTR, layerName);
    }

    /**
     * Clears instead of highlighting, since the marker itself marks the spot.
     */
    private void notifyPopup(@NonNull Marker marker, @NonNull BalloonPopupStyle style, @NonNull String title, @NonNull String desc) {
        clearHighLight();
        // Attached to the marker rather than to a fixed position.
        balloonPopup = new BalloonPopup(marker, style, title.toUpperCase(), desc);
        // Copies the marker's details object as is, so no layer name or shape entry is set on
        // marker popups.
        balloonPopup.setMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA, marker.getMetaDataElement(PopupDataSourceCustom.KEY_POPUP_METADATA));
        add(balloonPopup);
    }

}
