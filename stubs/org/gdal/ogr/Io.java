// Part of the stand-in for GDAL/OGR, not the original library: helpers the format readers and
// writers share, among them the dBase table code used for both the shapefile .dbf and the
// MapInfo native .dat (which keeps Integer, SmallInt, Float and Date fields in binary).
package org.gdal.ogr;

import org.locationtech.jts.algorithm.Area;
import org.locationtech.jts.algorithm.PointLocation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Io {
    static final GeometryFactory GF = new GeometryFactory();

    private Io() {
    }

    /** KEY=VALUE options; keys upper-cased. */
    static Map<String, String> options(List<?> options) {
        Map<String, String> map = new HashMap<>();
        if (options != null) {
            for (Object o : options) {
                String s = String.valueOf(o);
                int eq = s.indexOf('=');
                if (eq > 0) map.put(s.substring(0, eq).trim().toUpperCase(Locale.ROOT), s.substring(eq + 1).trim());
            }
        }
        return map;
    }

    /** Shortest decimal text of a number, without exponent. */
    static String num(double d) {
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : BigDecimal.valueOf(d).toPlainString();
    }

    static ByteBuffer bytes(File f) throws IOException {
        return ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The file next to path with the same base name and the given extension, in either case. */
    static File sibling(String path, String extension) {
        File f = new File(path);
        String base = f.getName().replaceAll("\\.[^.]*$", "");
        File[] all = f.getAbsoluteFile().getParentFile().listFiles();
        for (File s : all == null ? new File[0] : all) {
            if (s.getName().equalsIgnoreCase(base + "." + extension)) return s;
        }
        return new File(f.getAbsoluteFile().getParentFile(), base + "." + extension);
    }

    static String baseName(String path) {
        return new File(path).getName().replaceAll("\\.[^.]*$", "");
    }

    /** Null for "" (keep the file's bytes), else the named charset, ISO-8859-1 when unknown. */
    static Charset charset(String name) {
        if (name == null || name.isEmpty()) return null;
        try {
            return Charset.forName(name.matches("\\d+") ? "windows-" + name : name);
        } catch (RuntimeException e) {
            return StandardCharsets.ISO_8859_1;
        }
    }

    static byte[] text(byte[] raw, Charset charset) {
        return charset == null ? raw : new String(raw, charset).getBytes(StandardCharsets.UTF_8);
    }

    static LineString line(List<Coordinate> c) {
        return GF.createLineString(c.toArray(new Coordinate[0]));
    }

    static org.locationtech.jts.geom.Geometry lines(List<List<Coordinate>> parts) {
        if (parts.size() == 1) return line(parts.get(0));
        LineString[] ls = new LineString[parts.size()];
        for (int i = 0; i < ls.length; i++) ls[i] = line(parts.get(i));
        return GF.createMultiLineString(ls);
    }

    static LinearRing ring(List<Coordinate> c) {
        List<Coordinate> r = new ArrayList<>(c);
        if (!r.isEmpty() && !r.get(0).equals2D(r.get(r.size() - 1))) r.add(r.get(0).copy());
        return GF.createLinearRing(r.toArray(new Coordinate[0]));
    }

    /**
     * Rings to a Polygon or MultiPolygon: a ring inside an odd number of others is a hole of the
     * smallest of them, as OGR sorts shapefile and MapInfo rings.
     */
    static org.locationtech.jts.geom.Geometry polygons(List<List<Coordinate>> parts) {
        int n = parts.size();
        LinearRing[] rings = new LinearRing[n];
        double[] area = new double[n];
        for (int i = 0; i < n; i++) {
            rings[i] = ring(parts.get(i));
            area[i] = Math.abs(Area.ofRing(rings[i].getCoordinates()));
        }
        int[] owner = new int[n];
        List<Integer> shells = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int depth = 0;
            owner[i] = -1;
            for (int j = 0; j < n; j++) {
                if (j != i && area[j] > area[i] && PointLocation.isInRing(rings[i].getCoordinateN(0), rings[j].getCoordinates())) {
                    depth++;
                    if (owner[i] < 0 || area[j] < area[owner[i]]) owner[i] = j;
                }
            }
            if (depth % 2 == 0) shells.add(i);
        }
        Polygon[] polygons = new Polygon[shells.size()];
        for (int k = 0; k < polygons.length; k++) {
            int s = shells.get(k);
            List<LinearRing> holes = new ArrayList<>();
            for (int i = 0; i < n; i++) if (!shells.contains(i) && owner[i] == s) holes.add(rings[i]);
            polygons[k] = GF.createPolygon(rings[s], holes.toArray(new LinearRing[0]));
        }
        return polygons.length == 1 ? polygons[0] : GF.createMultiPolygon(polygons);
    }

    /**
     * Reads a dBase table. Without native types the fields come from its descriptors (.dbf);
     * with them (MapInfo .dat) defn already holds the fields of the .tab.
     */
    static List<Object[]> readTable(ByteBuffer b, FeatureDefn defn, List<String> nativeTypes, Charset charset) {
        int records = b.getInt(4), headerLength = b.getShort(8) & 0xffff, recordLength = b.getShort(10) & 0xffff;
        List<int[]> columns = new ArrayList<>();
        for (int p = 32; p + 32 <= headerLength && b.get(p) != 0x0d; p += 32) {
            int length = b.get(p + 16) & 0xff, decimals = b.get(p + 17) & 0xff;
            columns.add(new int[]{b.get(p + 11), length, decimals});
            if (nativeTypes != null) continue;
            byte[] name = Arrays.copyOfRange(b.array(), p, p + 11);
            int end = 0;
            while (end < 11 && name[end] != 0) end++;
            char t = (char) b.get(p + 11);
            int type = t == 'N' || t == 'F' ? decimals > 0 || length > 18 ? ogr.OFTReal : length < 10 ? ogr.OFTInteger : ogr.OFTInteger64
                    : t == 'D' ? ogr.OFTDate : ogr.OFTString;
            defn.fields.add(new FieldDefn(new String(Io.text(Arrays.copyOf(name, end), charset), StandardCharsets.UTF_8), type, length, decimals));
        }
        List<Object[]> rows = new ArrayList<>();
        for (int r = 0; r < records && headerLength + (r + 1) * recordLength <= b.limit(); r++) {
            int p = headerLength + r * recordLength;
            Object[] row = new Object[columns.size()];
            rows.add(b.get(p) == '*' ? null : row);
            p++;
            for (int j = 0; j < row.length; p += columns.get(j++)[1]) {
                String nt = nativeTypes == null ? "" : nativeTypes.get(j);
                int type = defn.fields.get(j).type;
                if (nt.startsWith("integer")) row[j] = (long) b.getInt(p);
                else if (nt.startsWith("smallint")) row[j] = (long) b.getShort(p);
                else if (nt.startsWith("largeint")) row[j] = b.getLong(p);
                else if (nt.startsWith("float")) row[j] = b.getDouble(p);
                else if (nt.startsWith("date") && !nt.startsWith("datetime")) row[j] = b.getShort(p) == 0 ? null : String.format(Locale.ROOT, "%04d/%02d/%02d", b.getShort(p), b.get(p + 2), b.get(p + 3)).getBytes(StandardCharsets.US_ASCII);
                else {
                    int end = p + columns.get(j)[1];
                    while (end > p && (b.get(end - 1) == ' ' || b.get(end - 1) == 0)) end--;
                    byte[] raw = Arrays.copyOfRange(b.array(), p, end);
                    String s = new String(raw, StandardCharsets.ISO_8859_1).trim();
                    if ((type == ogr.OFTInteger || type == ogr.OFTInteger64 || type == ogr.OFTReal) && !s.matches("\\**")) {
                        row[j] = type == ogr.OFTReal ? (Object) Double.parseDouble(s) : (Object) (long) Double.parseDouble(s);
                    } else if (type == ogr.OFTDate && s.length() == 8) {
                        row[j] = (s.substring(0, 4) + "/" + s.substring(4, 6) + "/" + s.substring(6)).getBytes(StandardCharsets.US_ASCII);
                    } else if (type != ogr.OFTInteger && type != ogr.OFTInteger64 && type != ogr.OFTReal) {
                        row[j] = text(raw, charset);
                    }
                }
            }
        }
        return rows;
    }

    /**
     * Writes a dBase table. With native types ("integer" and "float" binary, "decimal (w,d)" and
     * "char (w)" as text) this is a MapInfo .dat, else a .dbf. Text is encoded with charset.
     */
    static byte[] writeTable(FeatureDefn defn, List<Feature> rows, List<String> nativeTypes, Charset charset) {
        int n = defn.fields.size(), recordLength = 1;
        int[][] columns = new int[n][];
        for (int j = 0; j < n; j++) {
            FieldDefn f = defn.fields.get(j);
            String nt = nativeTypes == null ? "" : nativeTypes.get(j);
            int[] wd = nt.isEmpty() ? null : Arrays.stream(nt.replaceAll("[^0-9,]", "").split(",")).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray();
            boolean integer = f.type == ogr.OFTInteger || f.type == ogr.OFTInteger64;
            if (nt.equals("integer")) columns[j] = new int[]{'C', 4, 0};
            else if (nt.equals("float")) columns[j] = new int[]{'C', 8, 0};
            else if (nt.startsWith("decimal")) columns[j] = new int[]{'N', wd[0], wd[1]};
            else if (nt.startsWith("char")) columns[j] = new int[]{'C', wd[0], 0};
            else if (integer) columns[j] = new int[]{'N', f.width > 0 ? f.width : f.type == ogr.OFTInteger ? 9 : 18, 0};
            else if (f.type == ogr.OFTReal) columns[j] = new int[]{'N', f.width > 0 ? f.width : 24, f.width > 0 ? f.precision : 15};
            else columns[j] = new int[]{'C', f.width > 0 ? Math.min(f.width, 254) : 80, 0};
            recordLength += columns[j][1];
        }
        int headerLength = 32 + 32 * n + 1;
        ByteBuffer b = ByteBuffer.allocate(headerLength + rows.size() * recordLength + 1).order(ByteOrder.LITTLE_ENDIAN);
        java.time.LocalDate today = java.time.LocalDate.now();
        b.put((byte) 3).put((byte) (today.getYear() - 1900)).put((byte) today.getMonthValue()).put((byte) today.getDayOfMonth());
        b.putInt(rows.size()).putShort((short) headerLength).putShort((short) recordLength);
        for (int j = 0; j < n; j++) {
            // Names longer than ten bytes are cut to ten here with no renaming, so two long names
            // can end up the same; GDAL's shapefile driver changes a cut name that would repeat
            // another so that each stays unique.
            byte[] name = Arrays.copyOf(defn.fields.get(j).name.getBytes(charset), 11);
            name[10] = 0;
            b.position(32 + 32 * j);
            b.put(name).put((byte) columns[j][0]).position(32 + 32 * j + 16);
            b.put((byte) columns[j][1]).put((byte) columns[j][2]);
        }
        b.position(headerLength - 1);
        b.put((byte) 0x0d);
        for (Feature f : rows) {
            b.put((byte) ' ');
            for (int j = 0; j < n; j++) {
                int width = columns[j][1], start = b.position();
                Object v = f.values[j];
                String nt = nativeTypes == null ? "" : nativeTypes.get(j);
                byte[] out;
                if (nt.equals("integer")) {
                    b.putInt(v == null ? 0 : f.GetFieldAsInteger(j));
                    continue;
                } else if (nt.equals("float")) {
                    b.putDouble(v == null ? 0 : f.GetFieldAsDouble(j));
                    continue;
                } else if (v == null) {
                    out = new byte[0];
                } else if (columns[j][0] == 'N') {
                    String s = columns[j][2] > 0 ? String.format(Locale.ROOT, "%." + columns[j][2] + "f", f.GetFieldAsDouble(j)) : String.valueOf(f.GetFieldAsInteger64(j));
                    out = String.format("%" + width + "s", s).getBytes(StandardCharsets.US_ASCII);
                } else {
                    out = f.GetFieldAsString(j).getBytes(charset);
                }
                b.put(out, 0, Math.min(width, out.length));
                // MapInfo pads text with NULs, dBase with spaces.
                while (b.position() < start + width) b.put(nativeTypes == null || columns[j][0] == 'N' ? (byte) ' ' : 0);
            }
        }
        b.put((byte) 0x1a);
        return b.array();
    }
}
