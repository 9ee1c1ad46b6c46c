/*
 * Shows photo locations on the map, together with one survey point, line or polygon, as elements
 * of a local vector data source. Each photo becomes either a numbered badge, plus a rotated
 * direction arrow when a bearing is known, or a marker made from a small thumbnail of the photo.
 * Line, polygon and point styles and the shared animation come from preferences once, in the
 * constructor. Marker styles are built lazily and cached, per badge number and per photo path. The
 * two staging vectors exist only after clearMarkerGeotag or clearMarkerThumbnail runs, so a clear
 * call must come before the matching add calls; the draw calls then push the staged markers into
 * the source. Every photo marker carries its path as metadata, which is how the remove methods
 * find it.
 */
package com.vn.solnotro.vtools.Layer.Exif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.util.SparseArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.carto.core.Variant;
import com.carto.datasources.LocalSpatialIndexType;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.geometry.GeoJSONGeometryReader;
import com.carto.geometry.GeoJSONGeometryWriter;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.styles.AnimationStyle;
import com.carto.styles.AnimationStyleBuilder;
import com.carto.styles.AnimationType;
import com.carto.styles.BillboardOrientation;
import com.carto.styles.LineJoinType;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.styles.PolygonStyle;
import com.carto.styles.PolygonStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Database.Models.GeoPoint;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;
import com.vn.solnotro.vtools.Database.Models.GeoSurvey;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Extent.DrawablesUtil;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.io.File;
import java.util.HashMap;

/**
 * Keeps its elements in a KD-tree spatial index, in the projection of the given map view, so
 * getProjection() returns the map's base projection for every coordinate conversion below.
 */
public class ExifDataSourceCustom extends LocalVectorDataSource {
    /** .
     * variable
     * */
    // key content photo path exif
    public static final String KEY_PHOTO_PATH_METADATA = "KEY_PHOTO_PATH_METADATA";

    // cho vao
    private final MapViewCustom mapView;
    /**
     * Taken from the map view; used to inflate the thumbnail layout and to load drawables.
     */
    private final Context context;
    /**
     * Badge styles keyed by the number drawn on them. The priority passed on first creation stays
     * with that number for as long as this source lives.
     */
    private final SparseArray<MarkerStyle> markerStylesGeoTagStore;
    /**
     * Thumbnail styles keyed by photo path string, so a photo shown again is not decoded a second
     * time. Entries are never removed.
     */
    private final HashMap<String, MarkerStyle> markerStylesThumbnailStore;

    // cai dat text level
    private final int textSizeLevel_1;
    /**
     * Text sizes in pixels, one per digit count of the badge number, so longer numbers are drawn
     * smaller.
     */
    private final int textSizeLevel_2;
    private final int textSizeLevel_3;
    private final int textSizeLevel_4;

    private final Typeface typeface;
    private final int colorText;

    /**
     * Template for the numbered badges. Each number draws on its own mutable copy, so this bitmap
     * stays blank.
     */
    private final Bitmap bitmapGeoTag;
    private final Bitmap bitmapDirection;
    private final AnimationStyle animationStyle;
    private final MarkerStyle pointStyle;
    private final PolygonStyle polygonStyle;
    private final LineStyle lineStyle;

    private final GeoJSONGeometryReader geometryReader;
    private final GeoJSONGeometryWriter geometryWriter;

    /**
     * Built on the first direction arrow and then shared by all arrows.
     */
    private MarkerStyle markerStylesDirection;
    /**
     * Staged markers not yet in the data source. They stay null until the matching clear method
     * runs.
     */
    private VectorElementVector vectorGeoTag, vectorThumbnail;

    /** .
     * Contructor
     * @param mapView mapview
     * */
    public ExifDataSourceCustom(MapViewCustom mapView) {
        // khai bao
        super(mapView.getProjectionBase(), LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_KDTREE);

        // cho vao
        this.mapView = mapView;
        // The context is read once here and reused for layout inflation and bitmap loading.
        context = mapView.getContext();
        GeoUtility geoUtility = new GeoUtility();
        markerStylesGeoTagStore = new SparseArray<>();
        markerStylesThumbnailStore = new HashMap<>();

        // khai bao text size level
        textSizeLevel_1 = geoUtility.dpToPx(19);
        // Each extra digit takes one dp off the text size: 19, 18, 17, then 16 dp.
        textSizeLevel_2 = geoUtility.dpToPx(18);
        textSizeLevel_3 = geoUtility.dpToPx(17);
        textSizeLevel_4 = geoUtility.dpToPx(16);

        // khai bao properties
        typeface = geoUtility.getFontsUtil().getTypefaceRobotoCondensedBold(context);
        // Badge numbers are drawn in white over the geotag bitmap.
        colorText = Color.parseColor("#FFFFFF");

        // cai dat
        DrawablesUtil drawablesUtil = new DrawablesUtil();
        bitmapGeoTag = drawablesUtil.getBitmap(context, R.drawable.marker_geotag);
        bitmapDirection = drawablesUtil.getBitmap(context, R.drawable.location_exif_direction);

        // cai dat animation style
        AnimationStyleBuilder animationStyleBuilder = new AnimationStyleBuilder();
        animationStyleBuilder.setFadeAnimationType(AnimationType.ANIMATION_TYPE_SMOOTHSTEP);
        animationStyleBuilder.setSizeAnimationType(AnimationType.ANIMATION_TYPE_SPRING);
        // One animation style shared by badges, arrows and thumbnails.
        animationStyle = animationStyleBuilder.buildStyle();

        // cai dat point style
        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
        // Survey point size comes from preferences, 40 when unset.
        markerStyleBuilder.setSize(PreferencesManager.getInt("KEY_PREFERENCES_POINT_SIZE", 40));
        // Near-maximum placement priority, so the survey point is placed ahead of every photo
        // marker when labels collide.
        markerStyleBuilder.setPlacementPriority(Integer.MAX_VALUE - 1);
        markerStyleBuilder.setAnimationStyle(animationStyleBuilder.buildStyle());
        markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(
                new DrawablesUtil().getBitmap(context, AppPreferences.getPointMarkerResource())));
        // Marker types below 7 (the default is 1) are anchored at bottom centre and face the
        // camera like a pin. Types 7 and up are centred and tilt toward the ground. For example,
        // type 3 takes the (0, -1) branch and type 8 takes the (0, 0) branch.
        if(PreferencesManager.getInt("KEY_PREFERENCES_POINT_MARKER_TYPE", 1) < 7){
            markerStyleBuilder.setAnchorPoint(0, -1);
            markerStyleBuilder.setOrientationMode(BillboardOrientation.BILLBOARD_ORIENTATION_FACE_CAMERA);
        }else{
            markerStyleBuilder.setAnchorPoint(0, 0);
            markerStyleBuilder.setOrientationMode(BillboardOrientation.BILLBOARD_ORIENTATION_FACE_CAMERA_GROUND);
        }
        pointStyle = markerStyleBuilder.buildStyle();

        // cai dat polygon style
        LineStyleBuilder lineStylePolygon = new LineStyleBuilder();
        lineStylePolygon.setLineJoinType(LineJoinType.LINE_JOIN_TYPE_ROUND);
        lineStylePolygon.setStretchFactor(2f);
        lineStylePolygon.setWidth(PreferencesManager.getInt("KEY_PREFERENCES_POLYGON_STROKE_WIDTH", 2));
        // Stored preference colours are ARGB ints wrapped in Carto colours; the AppPreferences
        // defaults apply when unset.
        lineStylePolygon.setColor(new com.carto.graphics.Color(
                PreferencesManager.getInt("KEY_PREFERENCES_POLYGON_STROKE_COLOR",
                        AppPreferences.DEFAULT_POLYGON_STROKE_COLOR)));

        PolygonStyleBuilder polygonStyleBuilder = new PolygonStyleBuilder();
        polygonStyleBuilder.setLineStyle(lineStylePolygon.buildStyle());
        polygonStyleBuilder.setColor(new com.carto.graphics.Color(
                PreferencesManager.getInt("KEY_PREFERENCES_POLYGON_FILL_COLOR",
                        AppPreferences.DEFAULT_POLYGON_FILL_COLOR)));
        polygonStyle = polygonStyleBuilder.buildStyle();

        // cai dat polyline style
        LineStyleBuilder lineStylePolyline = new LineStyleBuilder();
        // Polylines use the same join and stretch setup as polygon outlines but take their own
        // width and colour preferences.
        lineStylePolyline.setLineJoinType(LineJoinType.LINE_JOIN_TYPE_ROUND);
        lineStylePolyline.setStretchFactor(2f);
        lineStylePolyline.setWidth(PreferencesManager.getInt("KEY_PREFERENCES_POLYLINE_STROKE_WIDTH", 2));
        lineStylePolyline.setColor(new com.carto.graphics.Color(
                PreferencesManager.getInt("KEY_PREFERENCES_POLYLINE_STROKE_COLOR",
                        AppPreferences.DEFAULT_POLYLINE_STROKE_COLOR)));
        lineStyle = lineStylePolyline.buildStyle();

        // cai dat geo json geometry reader
        geometryReader = new GeoJSONGeometryReader();
        // Reads GeoJSON coordinates as longitude and latitude and converts them into this source's
        // projection.
        geometryReader.setTargetProjection(getProjection());

        // cai dat geo json geometry writer
        geometryWriter = new GeoJSONGeometryWriter();
        geometryWriter.setSourceProjection(getProjection());
        // With Z disabled the writer drops height values, which setGeoSurveyObject relies on when
        // it round-trips geometries.
        geometryWriter.setZ(false);
    }

    /** .
     * getCustomBitmapFromView : ve item
     * @param bitmap bitmap truyen vao
     * */
    private Bitmap getCustomBitmapFromView(Bitmap bitmap) {
        // khai bao
        View markerView = View.inflate(context, R.layout.item_exif_marker, null);

        // cho vao
        AppCompatImageView imgThumbnail = markerView.findViewById(R.id.imgThumbnail);
        // The layout's image view shows the 100 by 100 thumbnail handed in by getMarkerThumbnail.
        imgThumbnail.setImageBitmap(bitmap);

        // cai dat
        markerView.measure(
                View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED
        );
        // Measuring with UNSPECIFIED gives the layout its natural size. The layout call must
        // follow it, or the view would draw with zero bounds.
        markerView.layout(
                0, 0,
                markerView.getMeasuredWidth(),
                markerView.getMeasuredHeight()
        );
        markerView.buildDrawingCache();
        // The target bitmap is exactly the measured size, so the whole inflated view fits with no
        // scaling.
        Bitmap returnedBitmap = Bitmap.createBitmap(
                markerView.getMeasuredWidth(),
                markerView.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888
        );

        // draw len canvas
        Canvas canvas = new Canvas(returnedBitmap);
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
        Drawable backgroundMarkerView = markerView.getBackground();
        if (backgroundMarkerView != null) {
            // The view's background is painted onto the canvas before the view draws itself on
            // top.
            backgroundMarkerView.draw(canvas);
        }
        markerView.draw(canvas);

        // return
        return returnedBitmap;
    }

    /** .
     * getMarkerDirection : tao goc dinh huong cho image
     * @param direction goc dinh huong chup anh
     * @param lng kinh do
     * @param lat vi do
     * @param photoPath duong dan photo path
     * @return marker user point of this event
     * */
    private Marker getMarkerDirection(double lat, double lng, int direction, String photoPath) {
        // cai dat
        if(markerStylesDirection == null) {
            // Built only once, on the first call, and then reused for every photo with a bearing.
            MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
            // A Y anchor of 0 puts the pivot at the bitmap's centre, so the arrow turns around the
            // photo's own location.
            markerStyleBuilder.setAnchorPointY(0);
            markerStyleBuilder.setSize(110f);
            // Ground orientation keeps the arrow flat on the map, so its angle stays tied to map
            // north as the map rotates.
            markerStyleBuilder.setOrientationMode(BillboardOrientation.BILLBOARD_ORIENTATION_GROUND);
            markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(bitmapDirection));
            // Lowest placement priority, so arrows give way to badges and thumbnails.
            markerStyleBuilder.setPlacementPriority(0);
            markerStyleBuilder.setAnimationStyle(animationStyle);
            markerStylesDirection = markerStyleBuilder.buildStyle();
        }
        Marker markerDirection = new Marker(getProjection().fromLatLong(lat, lng), markerStylesDirection);
        // Turns the clockwise bearing into 360 minus itself. For example, a bearing of 90 gives
        // 270, and bearings of 0 and 360 give 360 and 0, which are the same orientation.
        markerDirection.setRotation(360 - direction); // chiều kim đồng hồ
        // The path lets removeMarkerGeotag find this arrow along with its badge.
        markerDirection.setMetaDataElement(KEY_PHOTO_PATH_METADATA,new Variant(photoPath));

        // return marker
        return markerDirection;
    }

    /** .
     * getMarkerGeoTag : tao cho marker user point
     * @param index  chi so
     * @param priority do uu tien
     * @param lng kinh do
     * @param lat vi do
     * @param photoPath duong dan photo path
     * @return marker user point of this event
     * */
    private Marker getMarkerGeoTag(int index, int priority, double lat, double lng, String photoPath) {
        // lay marker style
        MarkerStyle markerStyle = markerStylesGeoTagStore.get(index);
        // Only the first request for an index renders a bitmap; later ones reuse the cached style,
        // whatever priority they pass.
        if(markerStyle == null){
            // khai bao
            Bitmap bitmap = bitmapGeoTag.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(bitmap);

            // khai bao text size
            int textSizeLevel;
            // Picked by digit count. For example, index 7 uses 19 dp, 42 uses 18 dp, 512 uses 17
            // dp and 1500 uses 16 dp; a negative index falls into the first branch.
            if (index<10) textSizeLevel = textSizeLevel_1;
            else if (index<100) textSizeLevel = textSizeLevel_2;
            else if (index<1000) textSizeLevel = textSizeLevel_3;
            else textSizeLevel = textSizeLevel_4;

            // khai bao paint
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(textSizeLevel);
            paint.setColor(colorText);
            paint.setTypeface(typeface);

            // lay text position
            float xPos = (canvas.getWidth() / 2f);
            // Centres the text vertically, since ascent is negative and descent positive. For
            // example, ascent -40 and descent 10 give a height/2 + 15 baseline.
            float yPos = (canvas.getHeight() / 2f) - ((paint.descent() + paint.ascent()) / 2);

            // cai dat cho canvas
            canvas.drawText(String.valueOf(index), xPos, yPos, paint);

            // cai dat
            MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
            markerStyleBuilder.setSize(38f);
            markerStyleBuilder.setAnchorPointY(0);
            // Stays upright to the camera yet tilts with the ground, unlike the flat direction
            // arrow.
            markerStyleBuilder.setOrientationMode(BillboardOrientation.BILLBOARD_ORIENTATION_FACE_CAMERA_GROUND);
            markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(bitmap));
            // The caller's priority is kept, so badges can outrank one another.
            markerStyleBuilder.setPlacementPriority(priority);
            markerStyleBuilder.setAnimationStyle(animationStyle);
            markerStyle = markerStyleBuilder.buildStyle();
            // Cached under the number itself, so two photos with the same index share one style.
            markerStylesGeoTagStore.put(index, markerStyle);
        }

        // tao
        Marker marker = new Marker(getProjection().fromLatLong(lat, lng), markerStyle);
        // Every badge records its photo path for later removal by file.
        marker.setMetaDataElement(KEY_PHOTO_PATH_METADATA,new Variant(photoPath));

        // return marker
        return marker;
    }

    /** .
     * getMarkerThumbnail : tao cho marker
     * @param lng kinh do
     * @param lat vi do
     * @param priority do uu tien
     * @param photoPath duong dan photo path
     * @return marker user point of this event
     * */
    private Marker getMarkerThumbnail(int priority,double lat, double lng, String photoPath) {
        // lay marker style
        MarkerStyle markerStyle = markerStylesThumbnailStore.get(photoPath);
        // A hit means this photo was already decoded, or already failed; the cached style is
        // reused either way.
        if(markerStyle == null){
            // khai bao marker style builder
            MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
            markerStyleBuilder.setSize(48f);
            // One above the item's priority, so a thumbnail wins over a badge that was given the
            // same priority.
            markerStyleBuilder.setPlacementPriority(priority + 1);
            markerStyleBuilder.setAnimationStyle(animationStyle);
            // Any exception is caught and logged. If it happens before the bitmap is set, the
            // style is still built and cached with the builder's default bitmap, and later calls
            // for that path reuse it.
            try {
                // tao cho bitmap
                Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
                // Centre-cropped and scaled to 100 by 100 pixels before it is framed by the
                // layout.
                Bitmap ThumbnailImage = ThumbnailUtils.extractThumbnail(bitmap, 100, 100);
                // get marker thumbnail
                Bitmap markerThumbnail = getCustomBitmapFromView(ThumbnailImage);

                // cai dat
                markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(markerThumbnail));

                // recycle
                if(!markerThumbnail.isRecycled()){
                    // Each intermediate Android bitmap is recycled after the Carto bitmap has been
                    // made from the framed one.
                    markerThumbnail.recycle();
                }
                if(!ThumbnailImage.isRecycled()){
                    ThumbnailImage.recycle();
                }
                if(!bitmap.isRecycled()){
                    bitmap.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            markerStyle = markerStyleBuilder.buildStyle();
            // Cached even after a failure, so a path that failed once is not decoded again.
            markerStylesThumbnailStore.put(photoPath, markerStyle);
        }
        // tao
        Marker marker = new Marker(getProjection().fromLatLong(lat, lng), markerStyle);
        // The path metadata is what removeMarkerThumbnail matches against.
        marker.setMetaDataElement(KEY_PHOTO_PATH_METADATA,new Variant(photoPath));

        // return marker
        return marker;
    }

    /** .
     * addMarkerGeotag : them marker geotag
     * @param exifItem dinh dang exif
     * */
    void addMarkerGeotag(ExifItem exifItem) {
        // lay thong tin position
        double latitude = exifItem.getLat();
        double longitude = exifItem.getLng();
        // ExifItem starts direction at -9999, so a photo whose bearing was never set gets only the
        // numbered badge.
        int direction = exifItem.getDirection();

        // thuc hien add
        vectorGeoTag.add(getMarkerGeoTag(
                exifItem.getIndex(), exifItem.getPriority(),
                latitude, longitude,
                exifItem.getUriPhoto().getPath()));
        // Bearings from 0 to 360 inclusive add an arrow at the same point; any other value adds
        // none.
        if(direction >= 0 && direction <= 360){
            vectorGeoTag.add(getMarkerDirection(
                    latitude, longitude,
                    direction, exifItem.getUriPhoto().getPath()));
        }
    }

    /** .
     * addMarkerThumbnail : them marker thumbnail
     * @param exifItem dinh dang exif
     * */
    void addMarkerThumbnail(ExifItem exifItem){
        // thuc thi hanh dong
        vectorThumbnail.add(getMarkerThumbnail(
                exifItem.getPriority(),
                exifItem.getLat(), exifItem.getLng(),
                exifItem.getUriPhoto().getPath()));
    }

    /** .
     * clearMarkerGeotag : xoa marker geotag
     * */
    void clearMarkerGeotag(){
        // remove all va clear
        if(vectorGeoTag != null){
            // Takes the staged markers out of the data source before emptying the vector, so
            // nothing drawn earlier is left behind on the map.
            removeAll(vectorGeoTag);
            vectorGeoTag.clear();
        }
        // khai bao lai
        vectorGeoTag = new VectorElementVector();
    }

    /** .
     * clearMarkerThumbnail : xoa marker thumbnail
     * */
    void clearMarkerThumbnail(){
        // remove all va clear
        if(vectorThumbnail != null){
            // Same order as for badges: remove from the source first, then empty the vector and
            // replace it.
            removeAll(vectorThumbnail);
            vectorThumbnail.clear();
        }
        // khai bao lai
        vectorThumbnail = new VectorElementVector();
    }

    /** .
     * drawMarkerGeotag : ve markers geotag len
     * */
    void drawMarkerGeotag(){
        // Pushes every staged badge and arrow into the source in one call. An empty or missing
        // vector is skipped.
        if (vectorGeoTag != null && vectorGeoTag.size() > 0){
            addAll(vectorGeoTag);
        }
    }

    /** .
     * drawMarkerThumbnail : ve marker thumbnail
     * */
    void drawMarkerThumbnail(){
        // Pushes the staged thumbnails into the source. Nothing happens before a clear call or
        // when none were added.
        if (vectorThumbnail != null && vectorThumbnail.size() > 0){
            addAll(vectorThumbnail);
        }
    }

    /** .
     * getMapView
     * @return map view
     * */
    public MapViewCustom getMapView() {
        // Used by the layer wrapper to hand callers the map this source was built for.
        return mapView;
    }

    /** .
     * removeMarkerGeotag : xoa marker geotag
     * @param fileImage file image
     * */
    void removeMarkerGeotag(File fileImage) {
        // clear metadata
        if(vectorGeoTag != null && vectorGeoTag.size() > 0){
            // Compares absolute paths ignoring case, so "/x/A.JPG" matches "/x/a.jpg". The badge
            // and the arrow of that photo both carry the path, so both leave the source, while the
            // staged vector keeps them.
            for (int i=0; i<vectorGeoTag.size(); i++){
                VectorElement mElement = vectorGeoTag.get(i);
                if(mElement != null){
                    if(mElement.containsMetaDataKey(KEY_PHOTO_PATH_METADATA)){
                        if(fileImage.getAbsolutePath().equalsIgnoreCase(
                                new File(mElement.getMetaDataElement(KEY_PHOTO_PATH_METADATA)
                                        .getString()).getAbsolutePath())){
                            remove(mElement);
                        }
                    }
                }
            }
        }
    }

    /** .
     * removeMarkerThumbnail : xoa marker thumbnail
     * @param fileImage file image
     * */
    void removeMarkerThumbnail(File fileImage){
        // clear metadata
        if(vectorThumbnail != null && vectorThumbnail.size() > 0){
            // Same matching as for badges, applied to the thumbnail markers.
            for (int i=0; i<vectorThumbnail.size(); i++){
                VectorElement mElement = vectorThumbnail.get(i);
                if(mElement != null){
                    if(mElement.containsMetaDataKey(KEY_PHOTO_PATH_METADATA)){
                        if(fileImage.getAbsolutePath().equalsIgnoreCase(
                                new File(mElement.getMetaDataElement(KEY_PHOTO_PATH_METADATA)
                                        .getString()).getAbsolutePath())){
                            remove(mElement);
                        }
                    }
                }
            }
        }
    }

    /** .
     * setGeoSurveyObject : dat doi tuong geo survey
     * @param geoSurvey  doi tuong geo survey
     * */
    void setGeoSurveyObject(GeoSurvey geoSurvey) {
        // A null object is ignored, as is any subclass other than the three handled below.
        if(geoSurvey != null){
            // point
            if(geoSurvey instanceof GeoPoint){
                GeoPoint geoPoint = (GeoPoint) geoSurvey;
                Geometry geometryPoint = geometryReader.readGeometry(geoPoint.getPoint_data());
                // Written back out in WGS84 without Z and read again, so the geometry that reaches
                // the layer has no height values.
                geometryPoint = geometryReader.readGeometry(geometryWriter.writeGeometry(geometryPoint));
                // Only a point geometry is shown; stored data of another type adds nothing.
                if(geometryPoint instanceof PointGeometry){
                    // add to layer
                    add(new Marker(geometryPoint.getCenterPos(), pointStyle));
                }
            }
            // polyline
            else if(geoSurvey instanceof GeoPolyline){
                // Polyline data goes through the same read, write and reread steps before being
                // drawn with the preference line style.
                GeoPolyline geoPolyline = (GeoPolyline) geoSurvey;
                Geometry geometryPolyline = geometryReader.readGeometry(geoPolyline.getPolyline_data());
                geometryPolyline = geometryReader.readGeometry(geometryWriter.writeGeometry(geometryPolyline));
                if(geometryPolyline instanceof LineGeometry){
                    // add to layer
                    add(new Line((LineGeometry) geometryPolyline, lineStyle));
                }
            }
            // polygon
            else if(geoSurvey instanceof GeoPolygon){
                // Polygon data is handled the same way and drawn with the preference fill and
                // outline.
                GeoPolygon geoPolygon = (GeoPolygon) geoSurvey;
                Geometry geometryPolygon = geometryReader.readGeometry(geoPolygon.getPolygon_data());
                geometryPolygon = geometryReader.readGeometry(geometryWriter.writeGeometry(geometryPolygon));
                if(geometryPolygon instanceof PolygonGeometry){
                    // add to layer
                    add(new Polygon((PolygonGeometry) geometryPolygon, polygonStyle));
                }
            }
        }
    }

    /** .
     * zoomToMainElement : zoom to main element
     * */
    void zoomToMainElement(){
        // Counts every element, survey geometry included. With zero or one element the map view is
        // left unchanged; otherwise it zooms to the extent of all data.
        if(getAll().size() >= 2){
            mapView.getMapManager().zoomToBounds(getDataExtent());
        }
    }
}
