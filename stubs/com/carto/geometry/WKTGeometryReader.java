// Stand-in for the Carto Mobile SDK, not the original library: reads WKT (through JTS) into geometries.
package com.carto.geometry;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WKTGeometryReader {
    public Geometry readGeometry(String wkt) {
        try {
            return convert(new WKTReader().read(wkt));
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Geometry convert(org.locationtech.jts.geom.Geometry g) {
        if (g instanceof Point) return new PointGeometry(pos(g.getCoordinate()));
        if (g instanceof LineString) return new LineGeometry(poses(g.getCoordinates()));
        if (g instanceof Polygon) {
            Polygon p = (Polygon) g;
            List<MapPosVector> holes = new ArrayList<>();
            for (int i = 0; i < p.getNumInteriorRing(); i++) holes.add(ring(p.getInteriorRingN(i).getCoordinates()));
            return new PolygonGeometry(ring(p.getExteriorRing().getCoordinates()), holes);
        }
        GeometryCollection c = (GeometryCollection) g;
        List<Geometry> parts = new ArrayList<>();
        for (int i = 0; i < c.getNumGeometries(); i++) parts.add(convert(c.getGeometryN(i)));
        if (g instanceof MultiPoint) return new MultiPointGeometry(cast(parts));
        if (g instanceof MultiLineString) return new MultiLineGeometry(cast(parts));
        if (g instanceof MultiPolygon) return new MultiPolygonGeometry(cast(parts));
        return new MultiGeometry(parts);
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> cast(List<Geometry> parts) {
        return (List<T>) (List<?>) parts;
    }

    /** A WKT ring ends where it starts; the polygon holds each vertex once. */
    private static MapPosVector ring(Coordinate[] cs) {
        return poses(Arrays.copyOf(cs, cs.length > 1 && cs[0].equals2D(cs[cs.length - 1]) ? cs.length - 1 : cs.length));
    }

    private static MapPosVector poses(Coordinate[] cs) {
        MapPosVector poses = new MapPosVector();
        for (Coordinate c : cs) poses.add(pos(c));
        return poses;
    }

    private static MapPos pos(Coordinate c) {
        return new MapPos(c.getX(), c.getY(), Double.isNaN(c.getZ()) ? 0 : c.getZ());
    }
}
