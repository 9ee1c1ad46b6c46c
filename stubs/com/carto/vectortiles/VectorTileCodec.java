// Stand-in for the Carto Mobile SDK, not the original library: encodes and decodes Mapbox vector tiles (protobuf,
// spec 2.1) for the tile sources, the decoder and the search service. Geometries are in EPSG3857.
package com.carto.vectortiles;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.MapTile;
import com.carto.core.Variant;
import com.carto.core.VariantObjectBuilder;
import com.carto.geometry.Feature;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.MultiGeometry;
import com.carto.geometry.MultiLineGeometry;
import com.carto.geometry.MultiPointGeometry;
import com.carto.geometry.MultiPolygonGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.geometry.VectorTileFeature;
import com.carto.projections.EPSG3857;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class VectorTileCodec {
    private static final int EXTENT = 4096;
    private static final double WORLD = 2 * Math.PI * 6378137.0;

    private VectorTileCodec() {
    }

    /** Left, top corner and size of a tile in EPSG3857 units. */
    private static double[] frame(MapTile t) {
        double size = WORLD / (1 << t.getZoom());
        return new double[]{-WORLD / 2 + t.getX() * size, WORLD / 2 - t.getY() * size, size};
    }

    // ---- encoding ----

    /** Encodes named layers of features (geometry in EPSG3857) as one tile. */
    public static byte[] encode(Map<String, List<Feature>> layers, MapTile tile) {
        double[] f = frame(tile);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, List<Feature>> layer : layers.entrySet()) {
            ByteArrayOutputStream l = new ByteArrayOutputStream();
            field(l, 15, 0);
            varint(l, 2);
            bytes(l, 1, layer.getKey().getBytes(StandardCharsets.UTF_8));
            Map<String, Integer> keys = new LinkedHashMap<>();
            Map<Object, Integer> values = new LinkedHashMap<>();
            for (Feature feature : layer.getValue()) {
                List<Long> tags = new ArrayList<>();
                Variant props = feature.getProperties();
                if (props != null) {
                    for (String key : props.getObjectKeys()) {
                        Variant v = props.getObjectElement(key);
                        Object value;
                        switch (v.getType()) {
                            case VARIANT_TYPE_NULL: continue;
                            case VARIANT_TYPE_BOOL: value = v.getBool(); break;
                            case VARIANT_TYPE_INTEGER: value = v.getLong(); break;
                            case VARIANT_TYPE_DOUBLE: value = v.getDouble(); break;
                            default: value = v.getString();
                        }
                        tags.add((long) index(keys, key));
                        tags.add((long) index(values, value));
                    }
                }
                for (Geometry g : parts(feature.getGeometry())) {
                    // No feature id (field 1) is written, so a decoded copy of an encoded feature
                    // has id 0, the spec's default.
                    ByteArrayOutputStream fe = new ByteArrayOutputStream();
                    packed(fe, 2, tags);
                    List<Long> cmds = new ArrayList<>();
                    int type = geometry(g, f, cmds, new long[2]);
                    field(fe, 3, 0);
                    varint(fe, type);
                    packed(fe, 4, cmds);
                    bytes(l, 2, fe.toByteArray());
                }
            }
            for (String key : keys.keySet()) bytes(l, 3, key.getBytes(StandardCharsets.UTF_8));
            for (Object value : values.keySet()) {
                ByteArrayOutputStream v = new ByteArrayOutputStream();
                if (value instanceof String) bytes(v, 1, ((String) value).getBytes(StandardCharsets.UTF_8));
                else if (value instanceof Double) {
                    field(v, 3, 1);
                    long bits = Double.doubleToLongBits((Double) value);
                    for (int i = 0; i < 8; i++) v.write((int) (bits >>> (8 * i)));
                } else if (value instanceof Long) {
                    field(v, 6, 0);
                    varint(v, zigzag((Long) value));
                } else {
                    field(v, 7, 0);
                    varint(v, (Boolean) value ? 1 : 0);
                }
                bytes(l, 4, v.toByteArray());
            }
            field(l, 5, 0);
            varint(l, EXTENT);
            bytes(out, 3, l.toByteArray());
        }
        return out.toByteArray();
    }

    private static <T> int index(Map<T, Integer> map, T key) {
        Integer i = map.get(key);
        if (i == null) map.put(key, i = map.size());
        return i;
    }

    /** Splits collections of mixed kinds, which one tile feature cannot hold. */
    private static List<Geometry> parts(Geometry g) {
        List<Geometry> list = new ArrayList<>();
        if (g instanceof MultiGeometry && !(g instanceof MultiPointGeometry || g instanceof MultiLineGeometry || g instanceof MultiPolygonGeometry)) {
            for (int i = 0; i < ((MultiGeometry) g).getGeometryCount(); i++) list.addAll(parts(((MultiGeometry) g).getGeometry(i)));
        } else if (g != null) list.add(g);
        return list;
    }

    /** Appends the commands of g and returns its tile geometry type. */
    private static int geometry(Geometry g, double[] f, List<Long> cmds, long[] cursor) {
        if (g instanceof PointGeometry) {
            ring(single(((PointGeometry) g).getPos()), f, cmds, cursor, 1, false);
            return 1;
        }
        if (g instanceof LineGeometry) {
            ring(((LineGeometry) g).getPoses(), f, cmds, cursor, 2, false);
            return 2;
        }
        if (g instanceof PolygonGeometry) {
            PolygonGeometry p = (PolygonGeometry) g;
            ring(oriented(p.getPoses(), true), f, cmds, cursor, 3, false);
            for (MapPosVector hole : p.getHoles()) ring(oriented(hole, false), f, cmds, cursor, 3, false);
            return 3;
        }
        MultiGeometry m = (MultiGeometry) g;
        if (m instanceof MultiPointGeometry) {
            MapPosVector poses = new MapPosVector();
            for (int i = 0; i < m.getGeometryCount(); i++) poses.add(((PointGeometry) m.getGeometry(i)).getPos());
            ring(poses, f, cmds, cursor, 1, true);
            return 1;
        }
        int type = 0;
        for (int i = 0; i < m.getGeometryCount(); i++) type = geometry(m.getGeometry(i), f, cmds, cursor);
        return type;
    }

    private static MapPosVector single(MapPos p) {
        MapPosVector v = new MapPosVector();
        v.add(p);
        return v;
    }

    /** Exterior rings go clockwise on the map (positive area in tile units, y down), holes the other way. */
    private static MapPosVector oriented(MapPosVector ring, boolean exterior) {
        MapPosVector copy = new MapPosVector();
        copy.addAll(ring);
        if (copy.size() > 1 && copy.get(0).equals(copy.get(copy.size() - 1))) copy.remove(copy.size() - 1);
        if ((area(copy) < 0) != exterior) java.util.Collections.reverse(copy);
        return copy;
    }

    /** Signed area in map units (y up): negative for clockwise rings. */
    private static double area(List<MapPos> ring) {
        double a = 0;
        for (int i = 0; i < ring.size(); i++) {
            MapPos p = ring.get(i), q = ring.get((i + 1) % ring.size());
            a += p.getX() * q.getY() - q.getX() * p.getY();
        }
        return a;
    }

    private static void ring(MapPosVector poses, double[] f, List<Long> cmds, long[] cursor, int type, boolean multiPoint) {
        for (int i = 0; i < poses.size(); i++) {
            long x = Math.round((poses.get(i).getX() - f[0]) / f[2] * EXTENT);
            long y = Math.round((f[1] - poses.get(i).getY()) / f[2] * EXTENT);
            if (i == 0) cmds.add(1L | (multiPoint ? poses.size() : 1) << 3);
            else if (i == 1 && !multiPoint) cmds.add(2L | (poses.size() - 1) << 3);
            cmds.add(zigzag(x - cursor[0]));
            cmds.add(zigzag(y - cursor[1]));
            cursor[0] = x;
            cursor[1] = y;
        }
        if (type == 3) cmds.add(7L | 1 << 3);
    }

    private static long zigzag(long n) {
        return (n << 1) ^ (n >> 63);
    }

    private static void field(ByteArrayOutputStream out, int number, int wireType) {
        varint(out, (long) number << 3 | wireType);
    }

    private static void varint(ByteArrayOutputStream out, long v) {
        while ((v & ~0x7FL) != 0) {
            out.write((int) (v & 0x7F | 0x80));
            v >>>= 7;
        }
        out.write((int) v);
    }

    private static void bytes(ByteArrayOutputStream out, int number, byte[] data) {
        field(out, number, 2);
        varint(out, data.length);
        out.write(data, 0, data.length);
    }

    private static void packed(ByteArrayOutputStream out, int number, List<Long> values) {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        for (long v : values) varint(p, v);
        bytes(out, number, p.toByteArray());
    }

    // ---- decoding ----

    /** Decodes a (possibly gzipped) tile into features with EPSG3857 geometries. */
    public static List<VectorTileFeature> decode(byte[] data, MapTile tile) throws IOException {
        if (data.length > 1 && (data[0] & 255) == 0x1f && (data[1] & 255) == 0x8b) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            data = out.toByteArray();
        }
        List<VectorTileFeature> result = new ArrayList<>();
        ByteBuffer tileBuf = ByteBuffer.wrap(data);
        while (tileBuf.hasRemaining()) {
            long key = readVarint(tileBuf);
            if (key >>> 3 == 3 && (key & 7) == 2) decodeLayer(sub(tileBuf), tile, result);
            else skip(tileBuf, (int) (key & 7));
        }
        return result;
    }

    private static void decodeLayer(ByteBuffer b, MapTile tile, List<VectorTileFeature> result) {
        String name = "";
        int extent = EXTENT;
        List<String> keys = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        List<ByteBuffer> features = new ArrayList<>();
        while (b.hasRemaining()) {
            long key = readVarint(b);
            // Field 15, the layer version, falls through to skip, so a version 1 tile is decoded
            // with the same version 2 winding rules as any other.
            int number = (int) (key >>> 3);
            if (number == 1) name = string(sub(b));
            else if (number == 2) features.add(sub(b));
            else if (number == 3) keys.add(string(sub(b)));
            else if (number == 4) values.add(value(sub(b)));
            else if (number == 5) extent = (int) readVarint(b);
            else skip(b, (int) (key & 7));
        }
        double[] f = frame(tile);
        for (ByteBuffer fb : features) {
            long id = 0;
            int type = 0;
            List<Long> tags = new ArrayList<>(), cmds = new ArrayList<>();
            while (fb.hasRemaining()) {
                long key = readVarint(fb);
                int number = (int) (key >>> 3);
                if (number == 1) id = readVarint(fb);
                else if (number == 2) unpack(fb, tags, key);
                else if (number == 3) type = (int) readVarint(fb);
                else if (number == 4) unpack(fb, cmds, key);
                else skip(fb, (int) (key & 7));
            }
            VariantObjectBuilder props = new VariantObjectBuilder();
            for (int i = 0; i + 1 < tags.size(); i += 2) {
                String k = keys.get(tags.get(i).intValue());
                Object v = values.get(tags.get(i + 1).intValue());
                if (v instanceof String) props.setString(k, (String) v);
                else if (v instanceof Long) props.setLong(k, (Long) v);
                else if (v instanceof Double) props.setDouble(k, (Double) v);
                else props.setBool(k, (Boolean) v);
            }
            Geometry g = geometry(type, cmds, f, extent);
            if (g != null) result.add(new VectorTileFeature(id, tile, name, g, props.buildVariant()));
        }
    }

    private static Geometry geometry(int type, List<Long> cmds, double[] f, int extent) {
        List<MapPosVector> rings = new ArrayList<>();
        long x = 0, y = 0;
        for (int i = 0; i < cmds.size(); ) {
            int id = (int) (cmds.get(i) & 7), count = (int) (cmds.get(i++) >> 3);
            if (id == 7) continue;
            for (int c = 0; c < count && i + 1 < cmds.size(); c++) {
                x += unzigzag(cmds.get(i++));
                y += unzigzag(cmds.get(i++));
                if (id == 1) rings.add(new MapPosVector());
                rings.get(rings.size() - 1).add(new MapPos(f[0] + (double) x / extent * f[2], f[1] - (double) y / extent * f[2]));
            }
        }
        if (rings.isEmpty()) return null;
        if (type == 1) {
            List<PointGeometry> points = new ArrayList<>();
            for (MapPosVector r : rings) for (MapPos p : r) points.add(new PointGeometry(p));
            return points.size() == 1 ? points.get(0) : new MultiPointGeometry(points);
        }
        if (type == 2) {
            List<LineGeometry> lines = new ArrayList<>();
            for (MapPosVector r : rings) lines.add(new LineGeometry(r));
            return lines.size() == 1 ? lines.get(0) : new MultiLineGeometry(lines);
        }
        if (type != 3) return null;
        List<PolygonGeometry> polygons = new ArrayList<>();
        MapPosVector outer = null;
        List<MapPosVector> holes = new ArrayList<>();
        for (MapPosVector r : rings) {
            // The first ring always becomes an outer ring, whatever its winding, though the spec
            // requires it to be exterior. After it, only a ring with negative area in map units
            // starts a new polygon; that is clockwise with y up, the spec's exterior winding in
            // tile units.
            if (area(r) < 0 || outer == null) {
                if (outer != null) polygons.add(new PolygonGeometry(outer, holes));
                outer = r;
                holes = new ArrayList<>();
            } else holes.add(r);
        }
        polygons.add(new PolygonGeometry(outer, holes));
        return polygons.size() == 1 ? polygons.get(0) : new MultiPolygonGeometry(polygons);
    }

    private static long unzigzag(long n) {
        return (n >>> 1) ^ -(n & 1);
    }

    private static Object value(ByteBuffer b) {
        Object v = null;
        while (b.hasRemaining()) {
            long key = readVarint(b);
            switch ((int) (key >>> 3)) {
                case 1: v = string(sub(b)); break;
                // A float value (field 2) widens to a double, so re-encoding it writes field 3,
                // not field 2.
                case 2: v = (double) b.order(ByteOrder.LITTLE_ENDIAN).getFloat(); break;
                case 3: v = b.order(ByteOrder.LITTLE_ENDIAN).getDouble(); break;
                // Both int64 and uint64 values become a Long, which encode writes back as sint64
                // (field 6).
                case 4: case 5: v = readVarint(b); break;
                case 6: v = unzigzag(readVarint(b)); break;
                case 7: v = readVarint(b) != 0; break;
                default: skip(b, (int) (key & 7));
            }
        }
        return v;
    }

    private static void unpack(ByteBuffer b, List<Long> out, long key) {
        if ((key & 7) != 2) {
            out.add(readVarint(b));
            return;
        }
        ByteBuffer p = sub(b);
        while (p.hasRemaining()) out.add(readVarint(p));
    }

    private static String string(ByteBuffer b) {
        return new String(b.array(), b.arrayOffset() + b.position(), b.remaining(), StandardCharsets.UTF_8);
    }

    private static ByteBuffer sub(ByteBuffer b) {
        int len = (int) readVarint(b);
        ByteBuffer s = ByteBuffer.wrap(b.array(), b.arrayOffset() + b.position(), len).slice();
        b.position(b.position() + len);
        return s;
    }

    private static long readVarint(ByteBuffer b) {
        long v = 0;
        for (int shift = 0; ; shift += 7) {
            byte x = b.get();
            v |= (long) (x & 0x7F) << shift;
            if (x >= 0) return v;
        }
    }

    private static void skip(ByteBuffer b, int wireType) {
        if (wireType == 0) readVarint(b);
        else if (wireType == 1) b.position(b.position() + 8);
        else if (wireType == 2) sub(b);
        else if (wireType == 5) b.position(b.position() + 4);
    }
}
