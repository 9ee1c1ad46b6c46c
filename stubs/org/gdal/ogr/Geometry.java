// Stand-in for GDAL/OGR's ogr.Geometry, not the original library: wraps a JTS geometry; OGR
// type codes, envelope, reprojection through osr and GeoJSON output.
package org.gdal.ogr;

import org.gdal.osr.CoordinateTransformation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateSequenceFilter;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.Polygon;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class Geometry {
    private static final List<String> TYPES = Arrays.asList("Point", "LineString", "Polygon", "MultiPoint",
            "MultiLineString", "MultiPolygon", "GeometryCollection");
    org.locationtech.jts.geom.Geometry g;

    Geometry(org.locationtech.jts.geom.Geometry g) {
        this.g = g;
    }

    /** wkbPoint 1 ... wkbGeometryCollection 7, with the 0x80000000 flag when there is a Z. */
    public int GetGeometryType() {
        int type = TYPES.indexOf(g.getGeometryType().replace("LinearRing", "LineString")) + 1;
        for (Coordinate c : g.getCoordinates()) if (!Double.isNaN(c.getZ())) return type | 0x80000000;
        return type;
    }

    /** Fills minX, maxX, minY, maxY. */
    public void GetEnvelope(double[] envelope) {
        Envelope e = g.getEnvelopeInternal();
        envelope[0] = e.getMinX();
        envelope[1] = e.getMaxX();
        envelope[2] = e.getMinY();
        envelope[3] = e.getMaxY();
    }

    /** Reprojects in place; on failure the geometry is left as it was and 1 is returned. */
    public int Transform(CoordinateTransformation ct) {
        org.locationtech.jts.geom.Geometry copy = g.copy();
        try {
            copy.apply(new CoordinateSequenceFilter() {
                public void filter(CoordinateSequence seq, int i) {
                    double[] p = ct.TransformPoint(seq.getX(i), seq.getY(i));
                    seq.setOrdinate(i, 0, p[0]);
                    seq.setOrdinate(i, 1, p[1]);
                }

                public boolean isDone() {
                    return false;
                }

                public boolean isGeometryChanged() {
                    return true;
                }
            });
        } catch (RuntimeException e) {
            return 1;
        }
        g = copy;
        return 0;
    }

    public String ExportToJson() {
        return ExportToJson(null);
    }

    /** Takes the COORDINATE_PRECISION=n option (decimals kept). */
    public String ExportToJson(Vector options) {
        String p = Io.options(options).get("COORDINATE_PRECISION");
        StringBuilder sb = new StringBuilder();
        json(g, sb, p == null ? -1 : Integer.parseInt(p));
        return sb.toString();
    }

    /**
     * Writes compact JSON, such as {"type":"Point","coordinates":[1,2]}, whereas GDAL puts spaces
     * around brackets and after colons and commas and writes whole numbers with a decimal point,
     * as in { "type": "Point", "coordinates": [ 1.0, 2.0 ] }.
     */
    private static void json(org.locationtech.jts.geom.Geometry g, StringBuilder sb, int precision) {
        sb.append("{\"type\":\"").append(g.getGeometryType()).append(g.getClass() == GeometryCollection.class ? "\",\"geometries\":[" : "\",\"coordinates\":");
        if (g.getClass() == GeometryCollection.class) {
            for (int i = 0; i < g.getNumGeometries(); i++) {
                if (i > 0) sb.append(',');
                json(g.getGeometryN(i), sb, precision);
            }
            sb.append(']');
        } else {
            coordinates(g, sb, precision);
        }
        sb.append('}');
    }

    private static void coordinates(org.locationtech.jts.geom.Geometry g, StringBuilder sb, int precision) {
        if (g instanceof org.locationtech.jts.geom.Point) {
            if (g.isEmpty()) sb.append("[]");
            else position(g.getCoordinate(), sb, precision);
            return;
        }
        sb.append('[');
        if (g instanceof Polygon) {
            Polygon p = (Polygon) g;
            for (int i = 0; i <= p.getNumInteriorRing() && !p.isEmpty(); i++) {
                if (i > 0) sb.append(',');
                coordinates(i == 0 ? p.getExteriorRing() : p.getInteriorRingN(i - 1), sb, precision);
            }
        } else if (g instanceof GeometryCollection) {
            for (int i = 0; i < g.getNumGeometries(); i++) {
                if (i > 0) sb.append(',');
                coordinates(g.getGeometryN(i), sb, precision);
            }
        } else {
            Coordinate[] cs = g.getCoordinates();
            for (int i = 0; i < cs.length; i++) {
                if (i > 0) sb.append(',');
                position(cs[i], sb, precision);
            }
        }
        sb.append(']');
    }

    private static void position(Coordinate c, StringBuilder sb, int precision) {
        sb.append('[').append(format(c.x, precision)).append(',').append(format(c.y, precision));
        if (!Double.isNaN(c.getZ())) sb.append(',').append(format(c.getZ(), precision));
        sb.append(']');
    }

    private static String format(double d, int precision) {
        return precision < 0 ? Io.num(d) : BigDecimal.valueOf(d).setScale(precision, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
