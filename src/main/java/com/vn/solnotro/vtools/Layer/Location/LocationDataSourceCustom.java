/*
 * Owns the map elements of the location display: location and view markers, an accuracy circle, an
 * adjustable distance circle, a bearing arrow, a navigation target with its line, a line from the
 * view center to the fix, and two fixed markers. The constructor creates and adds them all once,
 * and later calls only restyle, move, reshape, show or hide them. onUpdateNewLocation is the main
 * path: it picks styles by provider, moves markers and rebuilds circles. While a navigation target
 * is shown, it also redraws the line and the distance text. Circle outlines are metre offsets
 * turned into lat/long, then into the source projection.
 */
package com.vn.solnotro.vtools.Layer.Location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.appcompat.widget.AppCompatTextView;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.graphics.Color;
import com.carto.styles.BillboardOrientation;
import com.carto.styles.LineJoinType;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.styles.PolygonStyle;
import com.carto.styles.PolygonStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Polygon;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Extent.DrawablesUtil;
import com.vn.solnotro.vtools.Utility.Geodesy.ComputerPolyline;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.GeoUtility;

public class LocationDataSourceCustom extends LocalVectorDataSource {

    /**
     * Equatorial radius in metres, used by both circle builders to turn metre offsets into
     * degrees; the numerators are doubles, so the division by this int is still done in double.
     */
    private final int EARTH_RADIUS = 6378137;

    /**
     * Stays null until setTextViewNavigation is called, and the navigation distance text is
     * written only once it is set.
     */
    private AppCompatTextView txtNavigation;

    private final GeoUtility global;

    private final Marker markerLocationView;
    private final Marker markerNavigationView;

    private final Line lineNavigationView;

    private final Line lineCenterToGps;

    private final Marker markerBearingView;
    private final Marker markerLocation;

    private final Polygon circleLocationAccuracy;
    private final Polygon circleLocationDistance;

    private final MarkerStyle markerLocationStyleGPS;
    private final MarkerStyle markerLocationStyleNetwork;
    private final MarkerStyle markerLocationStylePassive;
    private final MarkerStyle markerLocationViewStyleGPS;
    private final MarkerStyle markerLocationViewStyleNetwork;
    private final MarkerStyle markerLocationViewStylePassive;

    private final PolygonStyle circleLocationAccuracyStyleGPS;
    private final PolygonStyle circleLocationAccuracyStyleNetwork;
    private final PolygonStyle circleLocationAccuracyStylePassive;

    /**
     * Distance circle radius in metres; zero means no radius has been set, and onUpdateNewLocation
     * then leaves the circle's shape unchanged.
     */
    private int circleLocationDistanceRadius;

    public LocationDataSourceCustom(MapViewCustom mapView) {

        super(mapView.getProjectionBase());

        Context context = mapView.getContext();

        DrawablesUtil drawablesUtil = new DrawablesUtil();

        global = new GeoUtility();

        MarkerStyleBuilder markerCountryStyleBuilder = new MarkerStyleBuilder();
        markerCountryStyleBuilder.setAnchorPointY(0);
        markerCountryStyleBuilder.setSize(32);
        // Placement priorities rank overlapping markers: the location marker uses MAX_VALUE, the
        // view and navigation markers one below, and these fixed markers and the bearing arrow two
        // below.
        markerCountryStyleBuilder.setPlacementPriority(Integer.MAX_VALUE - 2);
        markerCountryStyleBuilder.setOrientationMode(BillboardOrientation.BILLBOARD_ORIENTATION_FACE_CAMERA_GROUND);
        markerCountryStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(drawablesUtil.getBitmap(context, R.drawable.vietnam)));

        MarkerStyle markerCountryStyle = markerCountryStyleBuilder.buildStyle();

        // Both markers share one style and are not kept in fields, so nothing in this class moves
        // or hides them later.
        add(new Marker(mapView.getProjectionBase().fromLatLong(9.6873985, 115.0048828), markerCountryStyle));
        add(new Marker(mapView.getProjectionBase().fromLatLong(16.3412256, 112.0605468), markerCountryStyle));

        MarkerStyleBuilder markerLocationViewStyleBuilder = new MarkerStyleBuilder();
        markerLocationViewStyleBuilder.setAnchorPointY(0);
        markerLocationViewStyleBuilder.setSize(28);
        markerLocationViewStyleBuilder.setPlacementPriority(Integer.MAX_VALUE - 1);
        markerLocationViewStyleBuilder.setOrientationMode(BillboardOrientation.BILLBOARD_ORIENTATION_GROUND);
        markerLocationViewStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(drawablesUtil.getBitmap(context, R.drawable.marker_navigation)));

        // The navigation target starts hidden at the origin; startNavigationMode moves and shows
        // it, and its visibility alone switches on line drawing in onUpdateNewLocation.
        markerNavigationView = new Marker(new MapPos(0, 0), markerLocationViewStyleBuilder.buildStyle());
        markerNavigationView.setVisible(false);

        add(markerNavigationView);

        LineStyleBuilder lineNavigationStyleBuilder = new LineStyleBuilder();
        lineNavigationStyleBuilder.setWidth(3);
        lineNavigationStyleBuilder.setColor(new Color((short) 255, (short) 165, (short) 2, (short) 255));
        lineNavigationStyleBuilder.setLineJoinType(LineJoinType.LINE_JOIN_TYPE_ROUND);
        lineNavigationStyleBuilder.setStretchFactor(2);

        // Both lines start with no points and hidden; they get exactly two points each time they
        // are drawn.
        lineNavigationView = new Line(new MapPosVector(), lineNavigationStyleBuilder.buildStyle());
        lineNavigationView.setVisible(false);

        add(lineNavigationView);

        LineStyleBuilder lineCenterToGpsStyleBuilder = new LineStyleBuilder();
        lineCenterToGpsStyleBuilder.setWidth(3);
        lineCenterToGpsStyleBuilder.setColor(new Color((short) 43, (short) 203, (short) 186, (short) 255));
        lineCenterToGpsStyleBuilder.setLineJoinType(LineJoinType.LINE_JOIN_TYPE_ROUND);
        lineCenterToGpsStyleBuilder.setStretchFactor(2);

        lineCenterToGps = new Line(new MapPosVector(), lineCenterToGpsStyleBuilder.buildStyle());
        lineCenterToGps.setVisible(false);

        add(lineCenterToGps);

        // One builder is reused and each buildStyle call captures its current state, so the three
        // accuracy styles differ only by fill colour, all at alpha 68 of 255.
        PolygonStyleBuilder polygonStyleBuilder = new PolygonStyleBuilder();
        polygonStyleBuilder.setColor(new Color((short) 9, (short) 188, (short) 26, (short) 68));
        circleLocationAccuracyStyleGPS = polygonStyleBuilder.buildStyle();

        polygonStyleBuilder.setColor(new Color((short) 240, (short) 173, (short) 78, (short) 68));
        circleLocationAccuracyStyleNetwork = polygonStyleBuilder.buildStyle();

        polygonStyleBuilder.setColor(new Color((short) 118, (short) 118, (short) 118, (short) 68));
        circleLocationAccuracyStylePassive = polygonStyleBuilder.buildStyle();

        // Starts empty with the passive style until the first fix sets its points and the
        // provider's style.
        circleLocationAccuracy = new Polygon(new MapPosVector(), circleLocationAccuracyStylePassive);

        add(circleLocationAccuracy);

        circleLocationDistanceRadius = 0;

        PolygonStyleBuilder polygonStyleBuilder1 = new PolygonStyleBuilder();

        polygonStyleBuilder1.setColor(new Color((short) 231, (short) 76, (short) 60, (short) 28));

        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();

        lineStyleBuilder.setColor(new Color((short) 231, (short) 76, (short) 60, (short) 168));
        lineStyleBuilder.setWidth(2);

        // The distance circle gets an outline of the same colour at a higher alpha, 168 against
        // the fill's 28, so its edge stays visible over the faint fill.
        polygonStyleBuilder1.setLineStyle(lineStyleBuilder.buildStyle());

        circleLocationDistance = new Polygon(new MapPosVector(), polygonStyleBuilder1.buildStyle());

        add(circleLocationDistance);

        // The three location styles share size, anchor and priority and differ only in bitmap, one
        // for each provider handled in onUpdateNewLocation.
        MarkerStyleBuilder markerLocationStyleBuilder = new MarkerStyleBuilder();
        markerLocationStyleBuilder.setAnchorPointY(0);
        markerLocationStyleBuilder.setSize(22);
        markerLocationStyleBuilder.setPlacementPriority(Integer.MAX_VALUE);
        markerLocationStyleBuilder.setOrientationMode(BillboardOrientation.BILLBOARD_ORIENTATION_GROUND);
        markerLocationStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(drawablesUtil.getBitmap(context, R.drawable.location_icon_gps)));

        markerLocationStyleGPS = markerLocationStyleBuilder.buildStyle();

        markerLocationStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(drawablesUtil.getBitmap(context, R.drawable.location_icon_network)));
        markerLocationStyleNetwork = markerLocationStyleBuilder.buildStyle();

        markerLocationStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(drawablesUtil.getBitmap(context, R.drawable.location_icon_passive)));
        markerLocationStylePassive = markerLocationStyleBuilder.buildStyle();

        // Placed at lat/long 0,0 until the first fix; getFocusLocation and
        // onUpdateNewDistanceRadius read this marker's position as the current location.
        markerLocation = new Marker(mapView.getProjectionBase().fromLatLong(0, 0), markerLocationStylePassive);

        add(markerLocation);

        // Same three-provider pattern as the location marker, but larger at size 100 and one
        // priority step lower, so the smaller location marker wins where they overlap.
        MarkerStyleBuilder markerLocationViewStyleBuilder1 = new MarkerStyleBuilder();
        markerLocationViewStyleBuilder1.setAnchorPointY(0);
        markerLocationViewStyleBuilder1.setSize(100);
        markerLocationViewStyleBuilder1.setPlacementPriority(Integer.MAX_VALUE - 1);
        markerLocationViewStyleBuilder1.setOrientationMode(BillboardOrientation.BILLBOARD_ORIENTATION_GROUND);
        markerLocationViewStyleBuilder1.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(drawablesUtil.getBitmap(context, R.drawable.location_view_gps)));

        markerLocationViewStyleGPS = markerLocationViewStyleBuilder1.buildStyle();

        markerLocationViewStyleBuilder1.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(drawablesUtil.getBitmap(context, R.drawable.location_view_network)));
        markerLocationViewStyleNetwork = markerLocationViewStyleBuilder1.buildStyle();

        markerLocationViewStyleBuilder1.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(drawablesUtil.getBitmap(context, R.drawable.location_view_passive)));
        markerLocationViewStylePassive = markerLocationViewStyleBuilder1.buildStyle();

        markerLocationView = new Marker(mapView.getProjectionBase().fromLatLong(0, 0), markerLocationViewStylePassive);

        add(markerLocationView);

        MarkerStyleBuilder markerBearingStyleBuilder = new MarkerStyleBuilder();
        // An anchor Y of -1.1 puts the point just beyond the bitmap's bottom edge, so the arrow is
        // drawn off to one side of the location instead of centred on it.
        markerBearingStyleBuilder.setAnchorPointY(-1.1f);
        markerBearingStyleBuilder.setSize(38);
        markerBearingStyleBuilder.setPlacementPriority(Integer.MAX_VALUE - 2);
        markerBearingStyleBuilder.setOrientationMode(BillboardOrientation.BILLBOARD_ORIENTATION_GROUND);
        markerBearingStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(drawablesUtil.getBitmap(context, R.drawable.marker_bearing)));

        markerBearingView = new Marker(new MapPos(0, 0), markerBearingStyleBuilder.buildStyle());
        markerBearingView.setVisible(false);

        add(markerBearingView);

    }

    /**
     * Builds a closed ring of segments+1 points around the location at the given radius in metres,
     * using more segments for bigger circles so the outline stays smooth. Example: radius 5000
     * passes the 2000 and 4000 checks but not 6000, giving 80 segments and 81 points.
     */
    private MapPosVector makeDistanceCircle(Location location, float radius) {

        int segments = 50;

        // number of segments depends on the radius
        if (radius >= 2000) segments = 60;
        if (radius >= 4000) segments = 80;
        if (radius >= 6000) segments = 100;
        if (radius >= 8000) segments = 120;

        double center_lat = location.getLatitude();
        double center_lon = location.getLongitude();

        MapPosVector mapPosVector = new MapPosVector();

        // i runs up to segments inclusive, and i % segments maps the last index back to angle 0,
        // so the first point repeats and the ring closes.
        for (int i = 0; i <= segments; ++i) {

            double r = (i % segments) * 2 * Math.PI / segments;

            double x = radius * Math.cos(r);
            double y = radius * Math.sin(r);

            // convert the metre offsets to degrees around the center
            double latitude = y / EARTH_RADIUS * 180 / Math.PI + center_lat;
            // A degree of longitude shrinks with cos(latitude), so the x offset is divided by it.
            // Example: 1000 m east at latitude 60 gives 1000 / 6378137 * 180 / π ≈ 0.00898
            // degrees, divided by 0.5, which is about 0.018 degrees.
            double longitude = x / EARTH_RADIUS * 180 / Math.PI / Math.cos(center_lat * Math.PI / 180) + center_lon;

            // Each point is converted from WGS84 lat/long into this source's projection before it
            // is stored.
            mapPosVector.add(getProjection().fromLatLong(latitude, longitude));

        }

        return mapPosVector;

    }

    /**
     * Uses the same ring construction with a fixed 60 segments, taking the fix's reported accuracy
     * in metres as the radius; an accuracy of 0 puts all 61 points on the center.
     */
    private MapPosVector makeLocationCircle(Location location) {

        int segments = 60;

        float radius = location.getAccuracy();

        double center_lat = location.getLatitude();
        double center_lon = location.getLongitude();

        MapPosVector mapPosVector = new MapPosVector();

        for (int i = 0; i <= segments; ++i) {

            double r = (i % segments) * 2 * Math.PI / segments;

            double x = radius * Math.cos(r);
            double y = radius * Math.sin(r);

            // convert the metre offsets to degrees around the center
            double latitude = y / EARTH_RADIUS * 180 / Math.PI + center_lat;
            double longitude = x / EARTH_RADIUS * 180 / Math.PI / Math.cos(center_lat * Math.PI / 180) + center_lon;

            mapPosVector.add(getProjection().fromLatLong(latitude, longitude));

        }

        return mapPosVector;

    }

    /**
     * Only sets the two points; the line appears only after showCenterToGps is called.
     */
    void drawCenterToGps(MapPos posCenterView, MapPos posGps) {

        MapPosVector mapPosVector = new MapPosVector();
        mapPosVector.add(posCenterView);
        mapPosVector.add(posGps);

        lineCenterToGps.setPoses(mapPosVector);

    }

    /**
     * Returns the location marker's position in the source projection, not WGS84; before any fix
     * this is the projected 0,0 lat/long, and it is null only when the marker has no geometry.
     */
    MapPos getFocusLocation() {

        if(markerLocation.getGeometry() != null) return markerLocation.getGeometry().getCenterPos();

        return null;

    }

    void hideCenterToGps() {

        if (lineCenterToGps.isVisible()) lineCenterToGps.setVisible(false);

    }

    boolean lineCenterToGpsIsVisible() {

        return this.lineCenterToGps.isVisible();

    }

    /**
     * Stores the radius first so later fixes reuse it, then redraws the circle at once around the
     * marker's current position, whether or not the circle is visible.
     */
    void onUpdateNewDistanceRadius(int newDistanceRadius) {

        circleLocationDistanceRadius = newDistanceRadius;

        if(markerLocation.getGeometry() != null) {

            // makeDistanceCircle expects lat/long, so the projected marker position is converted
            // back to WGS84, where x is longitude and y is latitude.
            MapPos mapPosCenterLocation = getProjection().toWgs84(markerLocation.getGeometry().getCenterPos());

            // A throwaway Location carries just the center coordinates, because the circle builder
            // reads only latitude and longitude from it.
            Location location = new Location("passive");
            location.setAltitude(0);
            location.setLatitude(mapPosCenterLocation.getY());
            location.setLongitude(mapPosCenterLocation.getX());

            circleLocationDistance.setPoses(makeDistanceCircle(location, newDistanceRadius));

        }

    }

    /**
     * Called for each new fix. A provider other than GPS, network or passive matches no case and
     * leaves the previous styles in place.
     */
    void onUpdateNewLocation(Location location) {

        switch (location.getProvider()) {

            case LocationManager.GPS_PROVIDER:

                markerLocation.setStyle(markerLocationStyleGPS);
                markerLocationView.setStyle(markerLocationViewStyleGPS);
                circleLocationAccuracy.setStyle(circleLocationAccuracyStyleGPS);

                break;

            case LocationManager.NETWORK_PROVIDER:

                markerLocation.setStyle(markerLocationStyleNetwork);
                markerLocationView.setStyle(markerLocationViewStyleNetwork);
                circleLocationAccuracy.setStyle(circleLocationAccuracyStyleNetwork);

                break;

            case LocationManager.PASSIVE_PROVIDER:

                markerLocation.setStyle(markerLocationStylePassive);
                markerLocationView.setStyle(markerLocationViewStylePassive);
                circleLocationAccuracy.setStyle(circleLocationAccuracyStylePassive);

                break;

        }

        MapPos posCurrentGps = getProjection().fromLatLong(location.getLatitude(), location.getLongitude());

        // draw location
        if (markerLocation != null)
            markerLocation.setPos(posCurrentGps);

        // The view marker follows the fix only while it is shown; while hidden, its position is
        // left to setMarkerLocationViewPosition.
        if (markerLocationView != null && markerLocationView.isVisible()) {

            markerLocationView.setPos(posCurrentGps);


        }

        // The accuracy ring is rebuilt on every fix, so its size tracks the accuracy reported by
        // the latest fix.
        if (circleLocationAccuracy != null)
            circleLocationAccuracy.setPoses(makeLocationCircle(location));

        // The distance circle is reshaped only while it is visible and has a nonzero radius;
        // otherwise its last outline is kept.
        if (circleLocationDistance != null && circleLocationDistance.isVisible()) {

            if(circleLocationDistanceRadius != 0) {

                circleLocationDistance.setPoses(makeDistanceCircle(location, circleLocationDistanceRadius));

            }

        }

        // Navigation mode is signalled only by the target marker's visibility; the line runs from
        // the target to the current fix and appears on the first fix after startNavigationMode.
        if (this.markerNavigationView.isVisible()) {

            MapPos posNavigationTo = this.markerNavigationView.getGeometry().getCenterPos();

            MapPosVector mapPosVector = new MapPosVector();

            mapPosVector.add(posNavigationTo);
            mapPosVector.add(posCurrentGps);

            lineNavigationView.setPoses(mapPosVector);

            if (!lineNavigationView.isVisible()) lineNavigationView.setVisible(true);

            if (txtNavigation != null) {

                try {

                    // The distance is the length of the two-point polyline between target and fix,
                    // with both ends built as LatLng through the projection; any failure is
                    // printed and the previous text stays.
                    double distance = (new ComputerPolyline(new LatLng(getProjection(), posNavigationTo), new LatLng(getProjection(), posCurrentGps))).getLength();

                    txtNavigation.setText(global.formatDistanceUnit(distance));

                } catch (Exception e) {

                    e.printStackTrace();

                }

            }

        }

        if (location.hasBearing()) {

            if (!markerBearingView.isVisible()) markerBearingView.setVisible(true);

            // Android bearing is in degrees clockwise from north, and it is negated before being
            // applied as the arrow's marker rotation.
            markerBearingView.setRotation(-location.getBearing());

            markerBearingView.setPos(posCurrentGps);

        } else if (markerBearingView.isVisible()) {

            // With no bearing in the fix the arrow is hidden, so a direction from an older fix is
            // not left on screen.
            markerBearingView.setVisible(false);

        }

    }

    /**
     * Applied only while the view marker is shown; a rotation that arrives while it is hidden is
     * dropped, not stored.
     */
    void onUpdatedNewRotationView(float newRotation) {

        if (markerLocationView != null && markerLocationView.isVisible()) {

            markerLocationView.setRotation(newRotation);

        }

    }

    /**
     * Showing the circle does not redraw it; its shape changes only on the next fix or radius
     * change.
     */
    void setCircleLocationDistanceVisible(boolean flag) {

        circleLocationDistance.setVisible(flag);

    }

    void setMarkerLocationViewPosition(MapPos pos) {

        markerLocationView.setPos(pos);

    }

    void setMarkerLocationViewVisible(boolean visible) {

        markerLocationView.setVisible(visible);

    }

    void setTextViewNavigation(AppCompatTextView textViewNavigation) {

        txtNavigation = textViewNavigation;

    }

    void showCenterToGps() {

        if (!lineCenterToGps.isVisible()) lineCenterToGps.setVisible(true);

    }

    /**
     * The line is hidden here and redrawn on the next fix between the new target and the current
     * position, so a line to a previous target is not shown in the meantime.
     */
    void startNavigationMode(MapPos posGoto) {

        markerNavigationView.setPos(posGoto);

        markerNavigationView.setVisible(true);

        lineNavigationView.setVisible(false);

    }

    /**
     * Hides both elements; onUpdateNewLocation then stops updating the line and the distance text,
     * and the text keeps its last value.
     */
    void stopNavigationMode() {

        markerNavigationView.setVisible(false);
        lineNavigationView.setVisible(false);

    }

}
