// Part of the stand-in for GDAL/OGR, not the original library: the ESRI Shapefile driver
// (.shp/.shx/.dbf with .prj and .cpg). Text is read with the SHAPE_ENCODING option ("" keeps
// the file's bytes, unset uses the .cpg) and written in the layer's ENCODING.
package org.gdal.ogr;

import org.gdal.gdal.gdal;
import org.gdal.osr.SpatialReference;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

final class Shapefile {
    private Shapefile() {
    }

    static Layer read(String path) throws IOException {
        ByteBuffer shp = Io.bytes(new File(path));
        if (shp.order(ByteOrder.BIG_ENDIAN).getInt(0) != 9994) throw new IOException("Not a shapefile: " + path);
        File prj = Io.sibling(path, "prj"), cpg = Io.sibling(path, "cpg");
        SpatialReference srs = null;
        if (prj.exists()) {
            srs = new SpatialReference();
            srs.ImportFromWkt(new String(Files.readAllBytes(prj.toPath()), StandardCharsets.ISO_8859_1));
        }
        String encoding = gdal.GetConfigOption("SHAPE_ENCODING", null);
        // When SHAPE_ENCODING is unset and there is no .cpg, this stub falls back to ISO-8859-1
        // without reading the code page mark in the .dbf header, which GDAL's Shapefile driver
        // consults.
        if (encoding == null) encoding = cpg.exists() ? new String(Files.readAllBytes(cpg.toPath()), StandardCharsets.ISO_8859_1).trim() : "ISO-8859-1";
        Layer layer = new Layer(Io.baseName(path), srs, 0, null);
        List<Object[]> rows = Io.readTable(Io.bytes(Io.sibling(path, "dbf")), layer.defn, null, Io.charset(encoding));
        int end = Math.min(shp.limit(), shp.getInt(24) * 2);
        for (int p = 100, r = 0; p + 8 <= end; p += 8 + shp.order(ByteOrder.BIG_ENDIAN).getInt(p + 4) * 2, r++) {
            if (r >= rows.size() || rows.get(r) == null) continue;
            Feature f = new Feature(layer.defn);
            System.arraycopy(rows.get(r), 0, f.values, 0, f.values.length);
            try {
                org.locationtech.jts.geom.Geometry g = shape(shp.order(ByteOrder.LITTLE_ENDIAN), p + 8);
                f.geometry = g == null ? null : new Geometry(g);
            } catch (RuntimeException e) {
                f.geometry = null;
            }
            f.fid = r;
            layer.features.add(f);
        }
        return layer;
    }

    private static org.locationtech.jts.geom.Geometry shape(ByteBuffer b, int p) {
        int type = b.getInt(p);
        boolean z = type == 11 || type == 13 || type == 15 || type == 18;
        if (type == 1 || type == 11 || type == 21) {
            return Io.GF.createPoint(new Coordinate(b.getDouble(p + 4), b.getDouble(p + 12), z ? b.getDouble(p + 20) : Double.NaN));
        }
        if (type % 10 == 8) {
            int n = b.getInt(p + 36);
            Coordinate[] c = new Coordinate[n];
            for (int i = 0; i < n; i++) {
                c[i] = new Coordinate(b.getDouble(p + 40 + 16 * i), b.getDouble(p + 48 + 16 * i), z ? b.getDouble(p + 56 + 16 * n + 8 * i) : Double.NaN);
            }
            return Io.GF.createMultiPointFromCoords(c);
        }
        if (type % 10 != 3 && type % 10 != 5) return null;
        int parts = b.getInt(p + 36), points = b.getInt(p + 40), xy = p + 44 + 4 * parts;
        List<List<Coordinate>> rings = new ArrayList<>();
        for (int k = 0; k < parts; k++) {
            int last = k + 1 < parts ? b.getInt(p + 48 + 4 * k) : points;
            List<Coordinate> c = new ArrayList<>();
            for (int i = b.getInt(p + 44 + 4 * k); i < last; i++) {
                c.add(new Coordinate(b.getDouble(xy + 16 * i), b.getDouble(xy + 8 + 16 * i), z ? b.getDouble(xy + 16 * points + 16 + 8 * i) : Double.NaN));
            }
            rings.add(c);
        }
        return type % 10 == 3 ? Io.lines(rings) : Io.polygons(rings);
    }

    /** Geometry type 1/4 point/multipoint, 2/5 line, 3/6 polygon; 0 takes the first geometry's. */
    static void write(Layer layer, String path) throws IOException {
        // Masking with 0xff drops the 2.5D flag, so only 2D shape types are written and any Z
        // values are lost. GDAL writes PointZ, PolyLineZ and the other Z types for 2.5D layers.
        int ogrType = layer.geometryType & 0xff;
        for (Feature f : layer.features) if (ogrType == 0 && f.geometry != null) ogrType = f.geometry.GetGeometryType() & 0xff;
        int shapeType = ogrType == 1 ? 1 : ogrType == 4 ? 8 : ogrType == 2 || ogrType == 5 ? 3 : 5;
        List<Feature> written = new ArrayList<>();
        List<byte[]> records = new ArrayList<>();
        Envelope box = new Envelope();
        for (Feature f : layer.features) {
            org.locationtech.jts.geom.Geometry g = f.geometry == null ? null : f.geometry.g;
            byte[] record = record(g, shapeType);
            // A geometry of the wrong kind is dropped here silently, together with its attributes,
            // when the file is written. GDAL instead rejects such a feature with an error when it
            // is created.
            if (record == null) continue;
            written.add(f);
            records.add(record);
            if (g != null) box.expandToInclude(g.getEnvelopeInternal());
        }
        int length = 100;
        for (byte[] r : records) length += 8 + r.length;
        ByteBuffer shp = header(length, shapeType, box), shx = header(100 + 8 * records.size(), shapeType, box);
        for (int i = 0, offset = 100; i < records.size(); offset += 8 + records.get(i++).length) {
            shp.order(ByteOrder.BIG_ENDIAN).putInt(i + 1).putInt(records.get(i).length / 2).put(records.get(i));
            shx.order(ByteOrder.BIG_ENDIAN).putInt(offset / 2).putInt(records.get(i).length / 2);
        }
        String encoding = layer.options.get("ENCODING");
        Files.write(new File(path).toPath(), shp.array());
        Files.write(Io.sibling(path, "shx").toPath(), shx.array());
        Charset charset = encoding == null ? StandardCharsets.ISO_8859_1 : Io.charset(encoding);
        Files.write(Io.sibling(path, "dbf").toPath(), Io.writeTable(layer.defn, written, null, charset == null ? StandardCharsets.UTF_8 : charset));
        if (encoding != null) Files.write(Io.sibling(path, "cpg").toPath(), encoding.getBytes(StandardCharsets.US_ASCII));
        // The .prj gets the OGC WKT from ExportToWkt as it stands. GDAL converts the .prj to
        // ESRI-style WKT before writing it.
        if (layer.srs != null) Files.write(Io.sibling(path, "prj").toPath(), layer.srs.ExportToWkt().getBytes(StandardCharsets.US_ASCII));
    }

    private static ByteBuffer header(int length, int shapeType, Envelope box) {
        ByteBuffer b = ByteBuffer.allocate(length).order(ByteOrder.BIG_ENDIAN);
        b.putInt(9994).position(24);
        b.putInt(length / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(shapeType);
        if (!box.isNull()) b.putDouble(box.getMinX()).putDouble(box.getMinY()).putDouble(box.getMaxX()).putDouble(box.getMaxY());
        b.position(100);
        return b;
    }

    /** The record content, or null when the geometry does not fit the shape type (not written). */
    private static byte[] record(org.locationtech.jts.geom.Geometry g, int shapeType) {
        if (g == null || g.isEmpty()) return ByteBuffer.allocate(4).array();
        List<Coordinate[]> parts = new ArrayList<>();
        for (int i = 0; i < g.getNumGeometries(); i++) {
            org.locationtech.jts.geom.Geometry part = g.getGeometryN(i);
            if (shapeType == 3 && part instanceof LineString) parts.add(part.getCoordinates());
            if (shapeType == 5 && part instanceof Polygon) {
                Polygon p = (Polygon) part;
                for (int k = 0; k <= p.getNumInteriorRing(); k++) {
                    Coordinate[] c = (k == 0 ? p.getExteriorRing() : p.getInteriorRingN(k - 1)).getCoordinates().clone();
                    // Outer rings clockwise, holes counter-clockwise.
                    if (Orientation.isCCW(c) == (k == 0)) org.locationtech.jts.geom.CoordinateArrays.reverse(c);
                    parts.add(c);
                }
            }
            if ((shapeType == 1 && g instanceof org.locationtech.jts.geom.Point) || shapeType == 8) parts.add(part.getCoordinates());
        }
        if (parts.size() != g.getNumGeometries() && shapeType != 5 || parts.isEmpty()) return null;
        if (shapeType == 1) {
            Coordinate c = parts.get(0)[0];
            return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putDouble(c.x).putDouble(c.y).array();
        }
        int points = 0;
        for (Coordinate[] c : parts) points += c.length;
        boolean multipoint = shapeType == 8;
        ByteBuffer b = ByteBuffer.allocate(40 + (multipoint ? 0 : 4 + 4 * parts.size()) + 16 * points).order(ByteOrder.LITTLE_ENDIAN);
        Envelope e = g.getEnvelopeInternal();
        b.putInt(shapeType).putDouble(e.getMinX()).putDouble(e.getMinY()).putDouble(e.getMaxX()).putDouble(e.getMaxY());
        if (!multipoint) b.putInt(parts.size());
        b.putInt(points);
        for (int k = 0, start = 0; !multipoint && k < parts.size(); start += parts.get(k++).length) b.putInt(start);
        for (Coordinate[] part : parts) for (Coordinate c : part) b.putDouble(c.x).putDouble(c.y);
        return b.array();
    }
}
