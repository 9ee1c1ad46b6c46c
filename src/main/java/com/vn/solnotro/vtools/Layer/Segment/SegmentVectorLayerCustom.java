/*
 * Draws a measured outline of a line or polygon on the map: an optional line, optional vertex
 * markers and a distance label at the middle of each edge. setGeometry writes the geometry to
 * GeoJSON in longitude/latitude and passes it to setGeoJSONData. setGeoJSONData clears the data
 * source, turns the positions into LatLng points, adds the line, vertex and label elements, and
 * can zoom the map. Styles are built once in the constructor and reused for every element. Each
 * label's midpoint is either averaged in the projected plane or computed on the great circle,
 * chosen from the size of the geometry's bounds.
 */
package com.vn.solnotro.vtools.Layer.Segment;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.geometry.GeoJSONGeometryReader;
import com.carto.geometry.GeoJSONGeometryWriter;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.graphics.Color;
import com.carto.layers.VectorLayer;
import com.carto.projections.Projection;
import com.carto.styles.BillboardOrientation;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.PointStyle;
import com.carto.styles.PointStyleBuilder;
import com.carto.styles.TextStyle;
import com.carto.styles.TextStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.Text;
import com.carto.vectorelements.VectorElementVector;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Extent.DrawablesUtil;
import com.vn.solnotro.vtools.Utility.Geodesy.ComputerPolyline;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.util.ArrayList;

public class SegmentVectorLayerCustom extends VectorLayer {
    private final SegmentDataSourceCustom segmentDataSource;
    private final Projection projectionBase;
    private final GeoUtility global;
    /**
     * No projection is set on the reader; positions it returns are treated below with X as
     * longitude and Y as latitude.
     */
    private final GeoJSONGeometryReader geometryReader;
    private final GeoJSONGeometryWriter geometryWriter;
    private final LineStyle lineStyle;
    private final PointStyle vertexStyle;
    private final TextStyle valueStyle;

    public SegmentVectorLayerCustom(SegmentDataSourceCustom dataSource) {
        super(dataSource);
        this.segmentDataSource = dataSource;
        this.projectionBase = dataSource.getProjection();
        this.global = new GeoUtility();
        this.geometryReader = new GeoJSONGeometryReader();
        this.geometryWriter = new GeoJSONGeometryWriter();
        // With the source projection set, written GeoJSON holds longitude/latitude, which is what
        // setGeoJSONData expects when called from setGeometry.
        this.geometryWriter.setSourceProjection(this.projectionBase);
        LineStyleBuilder lineBuilder = new LineStyleBuilder();
        lineBuilder.setWidth(2.3f);
        lineBuilder.setColor(new Color(android.graphics.Color.parseColor("#E352FFFF")));
        this.lineStyle = lineBuilder.buildStyle();
        PointStyleBuilder vertexBuilder = new PointStyleBuilder();
        vertexBuilder.setSize(13.3f);
        // The vertex bitmap is loaded through the map view's context, so the data source must have
        // a map controller when the layer is built.
        vertexBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(new DrawablesUtil().getBitmap(this.segmentDataSource.getMapManager().getMapView().getContext(), R.drawable.vertex_segment)));
        this.vertexStyle = vertexBuilder.buildStyle();
        TextStyleBuilder valueBuilder = new TextStyleBuilder();
        valueBuilder.setColor(new Color(android.graphics.Color.parseColor("#F44336")));
        valueBuilder.setFontSize(13.3f);
        valueBuilder.setStrokeWidth(2.3f);
        valueBuilder.setOrientationMode(BillboardOrientation.BILLBOARD_ORIENTATION_FACE_CAMERA);
        valueBuilder.setScaleWithDPI(false);
        this.valueStyle = valueBuilder.buildStyle();
    }

    // Great-circle midpoint of two coordinates given in degrees
    private LatLng getMidLatLng(double lat1, double lng1, double lat2, double lng2) {
        // Example: (0,0) and (0,90) give dLon 90°, Bx 0 and By 1, so latitude is atan2(0, √2) = 0
        // and longitude is 0 + atan2(1, 1) = 45°, the midpoint on the equator.
        double dLon = Math.toRadians(lng2 - lng1);
        double lat1Rad = Math.toRadians(lat1);
        double lat2Rad = Math.toRadians(lat2);
        double lon1Rad = Math.toRadians(lng1);
        double Bx = Math.cos(lat2Rad) * Math.cos(dLon);
        double By = Math.cos(lat2Rad) * Math.sin(dLon);
        return new LatLng(Math.toDegrees(Math.atan2(Math.sin(lat1Rad) + Math.sin(lat2Rad), Math.sqrt(((Math.cos(lat1Rad) + Bx) * (Math.cos(lat1Rad) + Bx)) + (By * By)))), Math.toDegrees(lon1Rad + Math.atan2(By, Math.cos(lat1Rad) + Bx)));
    }

    /**
     * Chooses the great-circle or the projected-average midpoint; setGeoJSONData makes this choice
     * once per geometry through needCalBest, not per edge.
     */
    private MapPos getMidPoint(LatLng pos1, LatLng pos2, Projection projection, boolean isBest) {
        return isBest ? getMidPointBest(pos1, pos2, projection) : getMidPointFast(pos1, pos2, projection);
    }

    private MapPos getMidPointBest(LatLng pos1, LatLng pos2, Projection projection) {
        LatLng mid = getMidLatLng(pos1.getLat(), pos1.getLng(), pos2.getLat(), pos2.getLng());
        return projection.fromLatLong(mid.getLat(), mid.getLng());
    }

    /**
     * Projects both ends and takes the plain average of X and Y, so X values 100 and 300 give 200.
     */
    private MapPos getMidPointFast(LatLng pos1, LatLng pos2, Projection projection) {
        MapPos P1 = projection.fromLatLong(pos1.getLat(), pos1.getLng());
        MapPos P2 = projection.fromLatLong(pos2.getLat(), pos2.getLng());
        return new MapPos((P1.getX() + P2.getX()) / 2.0d, (P1.getY() + P2.getY()) / 2.0d);
    }

    // Large extents need the great-circle midpoint instead of the projected average
    private boolean needCalBest(MapBounds bounds) {
        // Bounds corners are read as longitude/latitude, and 12321 is compared in the unit that
        // ComputerPolyline.getLength returns, the same unit the labels format as a distance.
        LatLng southWest = new LatLng(bounds.getMin().getY(), bounds.getMin().getX());
        LatLng northEast = new LatLng(bounds.getMax().getY(), bounds.getMax().getX());
        return new ComputerPolyline(southWest, northEast).getLength() > 12321.0d;
    }

    public void clearElementSegments() {
        // Removes every element the layer drew: line, vertices and labels alike.
        this.segmentDataSource.clear();
    }

    public boolean isShowing() {
        // True while anything is drawn; an empty or too-short geometry leaves nothing and reads as
        // not showing.
        return this.segmentDataSource.getAll().size() > 0;
    }

    public void setGeoJSONData(String geoJson, boolean zoomTo, boolean showLine, boolean showVertex) {
        // Old elements are cleared first, so a null string simply empties the layer.
        clearElementSegments();
        if (geoJson != null) {
            int i;
            ArrayList<LatLng> latLngs = new ArrayList<>();
            // Only polygons and lines are handled; any other geometry type leaves latLngs empty,
            // yet the zoom below still runs.
            Geometry geometry = this.geometryReader.readGeometry(geoJson);
            if (geometry instanceof PolygonGeometry) {
                MapPosVector outer = ((PolygonGeometry) geometry).getPoses();
                // Only the outer ring is used, and a ring with at most 2 positions is skipped. The
                // first position is appended again to close the ring, so a triangle A,B,C becomes
                // A,B,C,A and its closing edge C–A is drawn and labelled.
                if (outer.size() > 2) {
                    outer.add(new MapPos(outer.get(0).getX(), outer.get(0).getY()));
                    for (i = 0; i < outer.size(); i++) {
                        MapPos locationCurrent = outer.get(i);
                        latLngs.add(new LatLng(locationCurrent.getY(), locationCurrent.getX()));
                    }
                }
            } else if (geometry instanceof LineGeometry) {
                MapPosVector linePoses = ((LineGeometry) geometry).getPoses();
                // A line with a single position has no edge, so it is left out.
                if (linePoses.size() > 1) {
                    for (i = 0; i < linePoses.size(); i++) {
                        MapPos locationCurrent = linePoses.get(i);
                        latLngs.add(new LatLng(locationCurrent.getY(), locationCurrent.getX()));
                    }
                }
            }
            // At least two points are needed to form one edge; otherwise nothing is drawn or
            // labelled.
            if (latLngs.size() > 1) {
                if (showLine || showVertex) {
                    Point vertex;
                    Line line;
                    MapPos mapPos;
                    LatLng currentPos;
                    MapPosVector pos = new MapPosVector();
                    VectorElementVector points = new VectorElementVector();
                    // Each point is projected once and the result is reused for both the vertex
                    // marker and the line path.
                    for (int i2 = 0; i2 < latLngs.size(); i2++) {
                        currentPos = latLngs.get(i2);
                        mapPos = this.projectionBase.fromLatLong(currentPos.getLat(), currentPos.getLng());
                        if (showVertex) {
                            vertex = new Point(mapPos, this.vertexStyle);
                            points.add(vertex);
                        }
                        if (showLine) {
                            pos.add(mapPos);
                        }
                    }
                    if (showLine) {
                        line = new Line(pos, this.lineStyle);
                        this.segmentDataSource.add(line);
                    }
                    if (showVertex) {
                        this.segmentDataSource.addAll(points);
                    }
                }
                // Decided once from the whole geometry's bounds, so every label in this call uses
                // the same midpoint method.
                boolean calBest = needCalBest(geometry.getBounds());
                VectorElementVector segments = new VectorElementVector();
                // Edge i joins point i and point i+1, so n points give up to n−1 labels; a closed
                // triangle of 4 points gives 3.
                for (i = 0; i < latLngs.size() - 1; i++) {
                    LatLng orgPos = latLngs.get(i);
                    LatLng desPos = latLngs.get(i + 1);
                    ComputerPolyline segment = new ComputerPolyline(orgPos, desPos);
                    double lengthInMeter = segment.getLength();
                    // Edges of 0.1 or less, such as repeated vertices, get no label, which keeps
                    // zero-length text from stacking on one spot.
                    if (lengthInMeter > 0.1d) {
                        // Any parentheses in the formatted distance are removed before it becomes
                        // the label text.
                        Text text = new Text(getMidPoint(orgPos, desPos, this.projectionBase, calBest), this.valueStyle, this.global.formatDistanceUnit(lengthInMeter).replace("(", "").replace(")", ""));
                        segments.add(text);
                    }
                }
                this.segmentDataSource.addAll(segments);
            }
            // The zoom uses the original GeoJSON and needs a map controller; it runs even when no
            // elements were drawn.
            if (zoomTo && this.segmentDataSource.getMapManager() != null) {
                this.segmentDataSource.getMapManager().zoomToGeometry(geoJson);
            }
        }
    }

    public void setGeometry(Geometry geometry, boolean zoomTo, boolean showLine, boolean showVertex) {
        // A null geometry is ignored and, unlike a null string passed to setGeoJSONData, leaves
        // the current elements in place.
        if (geometry != null) {
            setGeoJSONData(this.geometryWriter.writeGeometry(geometry), zoomTo, showLine, showVertex);
        }
    }
}
