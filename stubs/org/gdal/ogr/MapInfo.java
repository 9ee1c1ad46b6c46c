// Part of the stand-in for GDAL/OGR, not the original library: the "MapInfo File" driver for
// points, polylines and regions with attributes, as MIF/MID text and as native TAB
// (.tab/.dat/.map/.id, map version 300: header, coordinate, object, spatial index and drawing
// tool blocks). The reader also takes the compressed object types; other objects (text, arcs,
// rectangles, ellipses, collections) are read without a geometry. The coordinate system is kept
// as MapInfo projection 1 (longitude/latitude), 3 (Lambert), 8 (Transverse Mercator) or
// 10 (Mercator) on datum 104 (WGS 84), 999 or 9999, in metres.
package org.gdal.ogr;

import org.gdal.osr.SpatialReference;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes one layer of points, lines and regions with attributes, either as MapInfo
 * MIF/MID text or as native TAB files. read chooses the reader by the .mif extension. Both readers
 * turn the column lines into FieldDefns through fields, turn the stored coordinate system into a
 * PROJ.4 SpatialReference, and add features with fids counted from 1. write maps the field types
 * and the SpatialReference to MapInfo's forms, then writes either the .mif/.mid pair or the .tab,
 * .dat, .map and .id files. In the .map, coordinate blocks come first, then the object blocks that
 * point into them, then the spatial index and drawing tools; the header in block 0 is filled in
 * last.
 */
final class MapInfo {
    private static final int BLOCK = 512;
    // MapInfo projection number, PROJ.4 name, PROJ.4 parameters in MapInfo order.
    private static final String[][] PROJECTIONS = {{"1", "longlat", ""}, {"8", "tmerc", "lon_0 lat_0 k_0 x_0 y_0"},
            {"8", "utm", "lon_0 lat_0 k_0 x_0 y_0"}, {"3", "lcc", "lon_0 lat_0 lat_1 lat_2 x_0 y_0"}, {"10", "merc", "lon_0"}};
    private static final Map<String, String> WKT = Map.of("lon_0", "central_meridian", "lat_0", "latitude_of_origin",
            "k_0", "scale_factor", "x_0", "false_easting", "y_0", "false_northing", "lat_1", "standard_parallel_1", "lat_2", "standard_parallel_2");
    // MapInfo ellipsoid number, semi-major axis, inverse flattening.
    private static final double[][] ELLIPSOIDS = {{28, 6378137, 298.257223563}, {0, 6378137, 298.257222101},
            {3, 6378245, 298.3}, {4, 6378388, 297}, {7, 6378206.4, 294.9786982}, {6, 6378249.145, 293.465}, {10, 6377397.155, 299.1528128}};
    // MapInfo charset names and the Java charsets they stand for.
    private static final String[][] CHARSETS = {{"WindowsLatin1", "windows-1252"}, {"ISO8859_1", "ISO-8859-1"},
            {"WindowsVietnamese", "windows-1258"}, {"UTF-8", "UTF-8"}, {"WindowsLatin2", "windows-1250"}, {"WindowsCyrillic", "windows-1251"}};
    // Object length table the .map header starts with (one byte per object type, 0x80 = uses coordinate blocks).
    private static final String OBJECT_LENGTHS = "000a0e150e161ba2a6ab1a2a2fa5a9b5a7b5d90f17231f2b0f17234f57639ca4a9a0a8ada4a8ad161a390d1137a5a9b5a4a8adb2b6dcbdbdf4";

    private MapInfo() {
    }

    /** A coordinate system as MapInfo keeps it: projection, ellipsoid, units, 6 parameters, datum shift and 5 datum parameters. */
    private static final class CoordSys {
        int projection, ellipsoid = 28, datum = 104;
        double[] params = new double[6], shift = new double[8];
    }

    static Layer read(String path) throws IOException {
        return path.toLowerCase(Locale.ROOT).endsWith(".mif") ? readMif(path) : readTab(path);
    }

    static void write(Layer layer, String path, boolean mif) throws IOException {
        String encoding = layer.options.get("ENCODING");
        String charset = "Neutral";
        for (String[] c : CHARSETS) if (encoding != null && Charset.forName(c[1]).equals(Charset.forName(encoding))) charset = c[0];
        Charset cs = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        List<String> types = new ArrayList<>();
        StringBuilder columns = new StringBuilder();
        for (FieldDefn f : layer.defn.fields) {
            // Only integer, 64-bit integer and real fields keep a numeric MapInfo type. Date,
            // time, datetime and every other field type are written as Char, so they read back as
            // strings. GDAL's MapInfo driver writes Date, Time and DateTime columns.
            String t = f.type == ogr.OFTInteger ? "Integer" : f.type == ogr.OFTInteger64 ? "Decimal (20,0)" : f.type == ogr.OFTReal ? "Float"
                    : "Char (" + (f.width > 0 ? Math.min(f.width, 254) : 254) + ")";
            types.add(t.toLowerCase(Locale.ROOT));
            columns.append(mif ? "  " : "    ").append(f.name).append(' ').append(t).append(mif ? "\n" : " ;\n");
        }
        CoordSys coordSys = coordSys(layer.srs);
        if (mif) {
            writeMif(layer, path, charset, cs, columns.toString(), coordSys);
            return;
        }
        String tab = "!table\n!version 300\n!charset " + charset + "\n\nDefinition Table\n  Type NATIVE Charset \"" + charset
                + "\"\n  Fields " + types.size() + "\n" + columns;
        Files.write(new File(path).toPath(), tab.getBytes(cs));
        Files.write(Io.sibling(path, "dat").toPath(), Io.writeTable(layer.defn, layer.features, types, cs));
        writeMap(layer, path, coordSys);
    }

    // ---- coordinate systems

    private static CoordSys coordSys(SpatialReference srs) {
        CoordSys c = new CoordSys();
        if (srs == null) return c;
        String proj = srs.ExportToProj4().replaceAll(".*\\+proj=(\\S+).*", "$1").replaceAll("^(latlong|lonlat|latlon)$", "longlat");
        // Only five PROJ.4 projection names map to a MapInfo projection. Any other projection, or
        // a null SpatialReference, leaves projection 0, so the layer is written as NonEarth.
        // GDAL's MapInfo driver supports many more projections.
        for (String[] row : PROJECTIONS) {
            if (!row[1].equals(proj)) continue;
            c.projection = Integer.parseInt(row[0]);
            String[] names = row[2].isEmpty() ? new String[0] : row[2].split(" ");
            for (int i = 0; i < names.length; i++) c.params[i] = srs.GetProjParm(WKT.get(names[i]), 0);
        }
        double[] towgs = srs.GetTOWGS84();
        Matcher sph = Pattern.compile("SPHEROID\\[\"[^\"]*\",([^,]+),([^,\\]]+)").matcher(srs.ExportToWkt());
        for (double[] e : ELLIPSOIDS) {
            if (sph.find(0) && Math.abs(e[1] - Double.parseDouble(sph.group(1))) < 1e-3 && Math.abs(e[2] - Double.parseDouble(sph.group(2))) < 1e-6) c.ellipsoid = (int) e[0];
        }
        if (towgs != null || c.ellipsoid != 28) {
            c.datum = towgs != null && (towgs[3] != 0 || towgs[4] != 0 || towgs[5] != 0 || towgs[6] != 0) ? 9999 : 999;
            for (int i = 0; towgs != null && i < 7; i++) c.shift[i] = i >= 3 && i <= 5 ? -towgs[i] : towgs[i];
        }
        return c;
    }

    /** The PROJ.4 definition of a MapInfo coordinate system; null for NonEarth or an unknown projection. */
    private static SpatialReference spatialReference(CoordSys c) {
        for (String[] row : PROJECTIONS) {
            if (!row[0].equals(String.valueOf(c.projection))) continue;
            StringBuilder sb = new StringBuilder("+proj=").append(row[1]);
            String[] names = row[2].isEmpty() ? new String[0] : row[2].split(" ");
            for (int i = 0; i < names.length; i++) sb.append(" +").append(names[i]).append('=').append(Io.num(c.params[i]));
            boolean shifted = false;
            for (double s : c.shift) shifted |= s != 0;
            if (c.ellipsoid == 28 && !shifted) {
                sb.append(" +datum=WGS84");
            } else {
                double[] e = ELLIPSOIDS[0];
                for (double[] x : ELLIPSOIDS) if (x[0] == c.ellipsoid) e = x;
                sb.append(" +a=").append(Io.num(e[1])).append(" +b=").append(Io.num(e[1] * (1 - 1 / e[2])));
                if (shifted) {
                    sb.append(" +towgs84=");
                    for (int i = 0; i < 7; i++) sb.append(i > 0 ? "," : "").append(Io.num(i >= 3 && i <= 5 ? -c.shift[i] : c.shift[i]));
                }
            }
            SpatialReference srs = new SpatialReference();
            srs.ImportFromProj4(sb.append(c.projection == 1 ? "" : " +units=m").append(" +no_defs").toString());
            return srs;
        }
        return null;
    }

    private static String mifCoordSys(CoordSys c) {
        if (c.projection == 0) return "CoordSys NonEarth Units \"m\"";
        StringBuilder sb = new StringBuilder("CoordSys Earth Projection ").append(c.projection).append(", ").append(c.datum);
        for (int i = 0; c.datum >= 999 && i < (c.datum == 999 ? 3 : 8); i++) sb.append(", ").append(i == 0 ? c.ellipsoid + ", " : "").append(Io.num(c.shift[i]));
        if (c.projection != 1) sb.append(", \"m\"");
        int n = 0;
        for (String[] row : PROJECTIONS) if (row[0].equals(String.valueOf(c.projection))) n = row[2].isEmpty() ? 0 : row[2].split(" ").length;
        for (int i = 0; i < n; i++) sb.append(", ").append(Io.num(c.params[i]));
        return sb.toString();
    }

    private static CoordSys parseCoordSys(String line) {
        CoordSys c = new CoordSys();
        Matcher m = Pattern.compile("(?i)Earth\\s+Projection\\s+(.*?)(\\s+Bounds.*)?$").matcher(line);
        if (!m.find()) return c;
        String[] v = m.group(1).replace("\"", "").split("\\s*,\\s*");
        c.projection = Integer.parseInt(v[0].trim()) % 1000;
        c.datum = Integer.parseInt(v[1]);
        int i = 2;
        if (c.datum == 999 || c.datum == 9999) {
            c.ellipsoid = Integer.parseInt(v[i++]);
            for (int k = 0; k < (c.datum == 999 ? 3 : 8); k++) c.shift[k] = Double.parseDouble(v[i++]);
        } else {
            // Datum numbers other than 999 and 9999 are not looked up here. Datums 74 and 33 get
            // ellipsoid 0, every other datum gets ellipsoid 28, and none gets a shift. GDAL's
            // driver gives each known datum its own ellipsoid and shift parameters.
            c.ellipsoid = c.datum == 74 || c.datum == 33 ? 0 : 28;
        }
        if (c.projection != 1) i++;
        for (int k = 0; i < v.length && k < 6; k++) c.params[k] = Double.parseDouble(v[i++]);
        return c;
    }

    // ---- MIF/MID

    private static void writeMif(Layer layer, String path, String charset, Charset cs, String columns, CoordSys c) throws IOException {
        StringBuilder mif = new StringBuilder("Version 300\nCharset \"").append(charset).append("\"\nDelimiter \",\"\n")
                .append(mifCoordSys(c)).append("\nColumns ").append(layer.defn.fields.size()).append('\n').append(columns).append("Data\n\n");
        StringBuilder mid = new StringBuilder();
        for (Feature f : layer.features) {
            for (int i = 0; i < f.values.length; i++) {
                int t = f.GetFieldType(i);
                boolean text = t != ogr.OFTInteger && t != ogr.OFTInteger64 && t != ogr.OFTReal;
                String v = f.values[i] == null ? "" : f.GetFieldAsString(i);
                mid.append(i > 0 ? "," : "").append(text ? "\"" + v.replace("\"", "\"\"") + "\"" : v);
            }
            mid.append('\n');
            org.locationtech.jts.geom.Geometry g = f.geometry == null ? null : f.geometry.g;
            if (g == null || g.isEmpty()) {
                mif.append("none\n");
            } else if (g instanceof Point) {
                mif.append("Point ").append(Io.num(g.getCoordinate().x)).append(' ').append(Io.num(g.getCoordinate().y)).append("\n    Symbol (35,0,12)\n");
            } else {
                List<Coordinate[]> sections = sections(g, new ArrayList<>());
                boolean region = g instanceof Polygon || g.getGeometryN(0) instanceof Polygon;
                mif.append(region ? "Region " + sections.size() + "\n" : sections.size() > 1 ? "Pline Multiple " + sections.size() + "\n" : "Pline ");
                for (Coordinate[] s : sections) {
                    mif.append(region || sections.size() > 1 ? "  " : "").append(s.length).append('\n');
                    for (Coordinate p : s) mif.append(Io.num(p.x)).append(' ').append(Io.num(p.y)).append('\n');
                }
                mif.append("    Pen (1,2,0)\n").append(region ? "    Brush (1,0,16777215)\n" : "");
            }
        }
        Files.write(new File(path).toPath(), mif.toString().getBytes(cs));
        Files.write(Io.sibling(path, "mid").toPath(), mid.toString().getBytes(cs));
    }

    /** Rings or lines of a geometry in MapInfo order; holes[i] is the number of holes after a polygon's outer ring. */
    private static List<Coordinate[]> sections(org.locationtech.jts.geom.Geometry g, List<Integer> holes) {
        List<Coordinate[]> s = new ArrayList<>();
        for (int i = 0; i < g.getNumGeometries(); i++) {
            org.locationtech.jts.geom.Geometry part = g.getGeometryN(i);
            if (part instanceof LineString) {
                s.add(part.getCoordinates());
                holes.add(0);
            } else if (part instanceof Polygon) {
                Polygon p = (Polygon) part;
                s.add(p.getExteriorRing().getCoordinates());
                holes.add(p.getNumInteriorRing());
                for (int k = 0; k < p.getNumInteriorRing(); k++) {
                    s.add(p.getInteriorRingN(k).getCoordinates());
                    holes.add(0);
                }
            }
        }
        return s;
    }

    private static Layer readMif(String path) throws IOException {
        String header = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
        Matcher dataLine = Pattern.compile("(?im)^\\s*data\\s*$").matcher(header);
        if (!header.trim().toLowerCase(Locale.ROOT).startsWith("version") || !dataLine.find()) throw new IOException("Not a MIF file: " + path);
        int data = dataLine.start();
        Charset cs = null;
        String delimiter = "\t";
        CoordSys c = null;
        List<String> columns = new ArrayList<>();
        Layer layer = null;
        String[] lines = header.substring(0, data).split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String l = lines[i].trim(), lower = l.toLowerCase(Locale.ROOT);
            if (lower.startsWith("charset")) cs = charset(l.replaceAll("(?i)charset|\"", "").trim());
            if (lower.startsWith("delimiter")) delimiter = l.replaceAll("(?i)delimiter\\s*\"(.*)\".*", "$1");
            if (lower.startsWith("coordsys")) c = parseCoordSys(l);
            if (lower.startsWith("columns")) {
                layer = new Layer(Io.baseName(path), c == null ? null : spatialReference(c), 0, null);
                for (int k = 0; k < Integer.parseInt(l.substring(7).trim()); k++) columns.add(lines[++i].trim());
            }
        }
        if (layer == null) layer = new Layer(Io.baseName(path), c == null ? null : spatialReference(c), 0, null);
        fields(layer, columns, cs);
        File midFile = Io.sibling(path, "mid");
        List<String> mid = midFile.exists() ? Files.readAllLines(midFile.toPath(), StandardCharsets.ISO_8859_1) : new ArrayList<>();
        List<String> tokens = new ArrayList<>();
        Matcher m = Pattern.compile("\"[^\"]*\"|\\S+").matcher(header.substring(dataLine.end()));
        while (m.find()) tokens.add(m.group());
        List<String> kinds = Arrays.asList("point", "line", "pline", "region", "text", "none", "multipoint", "collection", "arc", "ellipse", "rect", "roundrect");
        int t = 0;
        for (int row = 0; t < tokens.size(); row++) {
            while (t < tokens.size() && !kinds.contains(tokens.get(t).toLowerCase(Locale.ROOT))) t++;
            if (t >= tokens.size()) break;
            String kind = tokens.get(t++).toLowerCase(Locale.ROOT);
            List<List<Coordinate>> parts = new ArrayList<>();
            // Only point, line, multipoint, pline and region objects get a geometry. Text, arc,
            // ellipse, rect, roundrect and collection objects give a feature with a null geometry.
            // GDAL's MIF reader builds geometries for these objects.
            if (kind.equals("point") || kind.equals("line") || kind.equals("multipoint")) {
                parts.add(new ArrayList<>());
                int n = kind.equals("point") ? 1 : kind.equals("line") ? 2 : Integer.parseInt(tokens.get(t++));
                for (int k = 0; k < n; k++, t += 2) parts.get(0).add(xy(tokens, t));
            } else if (kind.equals("pline") || kind.equals("region")) {
                int n = 1;
                if (kind.equals("region")) n = Integer.parseInt(tokens.get(t++));
                else if (tokens.get(t).equalsIgnoreCase("multiple")) n = Integer.parseInt(tokens.get((t += 2) - 1));
                for (int s = 0; s < n; s++) {
                    List<Coordinate> part = new ArrayList<>();
                    for (int k = Integer.parseInt(tokens.get(t++)); k > 0; k--, t += 2) part.add(xy(tokens, t));
                    parts.add(part);
                }
            }
            Feature f = new Feature(layer.defn);
            if (row < mid.size()) values(f, split(mid.get(row), delimiter), cs);
            f.geometry = parts.isEmpty() ? null : new Geometry(kind.equals("point") ? Io.GF.createPoint(parts.get(0).get(0))
                    : kind.equals("multipoint") ? Io.GF.createMultiPointFromCoords(parts.get(0).toArray(new Coordinate[0]))
                    : kind.equals("region") ? Io.polygons(parts) : Io.lines(parts));
            f.fid = row + 1;
            layer.features.add(f);
        }
        return layer;
    }

    private static Coordinate xy(List<String> tokens, int t) {
        return new Coordinate(Double.parseDouble(tokens.get(t)), Double.parseDouble(tokens.get(t + 1)));
    }

    private static List<String> split(String line, String delimiter) {
        List<String> values = new ArrayList<>();
        StringBuilder v = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') v.append(line.charAt(++i));
            else if (ch == '"') quoted = !quoted;
            else if (!quoted && line.startsWith(delimiter, i)) {
                values.add(v.toString());
                v.setLength(0);
            } else v.append(ch);
        }
        values.add(v.toString());
        return values;
    }

    private static void values(Feature f, List<String> text, Charset cs) {
        for (int i = 0; i < f.values.length && i < text.size(); i++) {
            String s = text.get(i).trim();
            int t = f.GetFieldType(i);
            if (t == ogr.OFTInteger || t == ogr.OFTInteger64) f.values[i] = s.isEmpty() ? null : (Object) Long.parseLong(s);
            else if (t == ogr.OFTReal) f.values[i] = s.isEmpty() ? null : (Object) Double.parseDouble(s);
            else if (t == ogr.OFTDate && s.matches("\\d{8}")) f.values[i] = (s.substring(0, 4) + "/" + s.substring(4, 6) + "/" + s.substring(6)).getBytes(StandardCharsets.US_ASCII);
            else f.values[i] = Io.text(text.get(i).getBytes(StandardCharsets.ISO_8859_1), cs);
        }
    }

    /** Fields from "name type" column lines of a MIF or .tab; returns the lower-case MapInfo types. */
    private static List<String> fields(Layer layer, List<String> columns, Charset cs) {
        List<String> types = new ArrayList<>();
        for (String col : columns) {
            String[] w = col.replace(";", "").trim().split("\\s+", 2);
            String type = w[1].toLowerCase(Locale.ROOT).replaceAll("\\s*index\\s+\\d+", "").trim();
            Matcher m = Pattern.compile("\\((\\d+)(?:\\s*,\\s*(\\d+))?\\)").matcher(type);
            boolean sized = m.find();
            int width = sized ? Integer.parseInt(m.group(1)) : 0, precision = sized && m.group(2) != null ? Integer.parseInt(m.group(2)) : 0;
            int ogrType = type.startsWith("integer") || type.startsWith("smallint") ? ogr.OFTInteger : type.startsWith("largeint") ? ogr.OFTInteger64
                    : type.startsWith("float") || type.startsWith("decimal") ? ogr.OFTReal : type.startsWith("date") && !type.startsWith("datetime") ? ogr.OFTDate
                    : type.startsWith("datetime") ? ogr.OFTDateTime : type.startsWith("time") ? ogr.OFTTime : ogr.OFTString;
            layer.defn.fields.add(new FieldDefn(new String(Io.text(w[0].getBytes(StandardCharsets.ISO_8859_1), cs), StandardCharsets.UTF_8), ogrType, width, precision));
            types.add(type);
        }
        return types;
    }

    private static Charset charset(String mapInfoName) {
        for (String[] c : CHARSETS) if (c[0].equalsIgnoreCase(mapInfoName)) return Charset.forName(c[1]);
        return null;
    }

    // ---- native TAB

    private static Layer readTab(String path) throws IOException {
        List<String> lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.ISO_8859_1);
        if (lines.isEmpty() || !lines.get(0).trim().equalsIgnoreCase("!table")) throw new IOException("Not a TAB file: " + path);
        Charset cs = null;
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String l = lines.get(i).trim();
            if (l.toLowerCase(Locale.ROOT).startsWith("!charset")) cs = charset(l.substring(8).trim());
            if (l.toLowerCase(Locale.ROOT).startsWith("fields")) {
                for (int k = Integer.parseInt(l.substring(6).trim()); k > 0; k--) columns.add(lines.get(++i));
            }
        }
        File mapFile = Io.sibling(path, "map");
        ByteBuffer map = mapFile.exists() ? Io.bytes(mapFile) : null;
        CoordSys c = new CoordSys();
        if (map != null) {
            c.projection = map.get(0x16d);
            c.ellipsoid = map.get(0x16e);
            for (int i = 0; i < 6; i++) c.params[i] = map.getDouble(0x190 + 8 * i);
            for (int i = 0; i < 8; i++) c.shift[i] = map.getDouble(0x1c0 + 8 * i);
        }
        Layer layer = new Layer(Io.baseName(path), map == null ? null : spatialReference(c), 0, null);
        List<String> types = fields(layer, columns, cs);
        List<Object[]> rows = Io.readTable(Io.bytes(Io.sibling(path, "dat")), layer.defn, types, cs);
        ByteBuffer ids = map == null ? null : Io.bytes(Io.sibling(path, "id"));
        for (int r = 0; r < rows.size(); r++) {
            if (rows.get(r) == null) continue;
            Feature f = new Feature(layer.defn);
            System.arraycopy(rows.get(r), 0, f.values, 0, f.values.length);
            try {
                int offset = ids == null || 4 * r + 4 > ids.limit() ? 0 : ids.getInt(4 * r);
                org.locationtech.jts.geom.Geometry g = offset > 0 ? object(map, offset) : null;
                f.geometry = g == null ? null : new Geometry(g);
            } catch (RuntimeException e) {
                f.geometry = null;
            }
            f.fid = r + 1;
            layer.features.add(f);
        }
        return layer;
    }

    /** Reads the map object at offset; compressed types (1, 4, 7, ...) hold 16-bit offsets. */
    private static org.locationtech.jts.geom.Geometry object(ByteBuffer b, int offset) {
        int type = b.get(offset) & 0xff, block = offset - offset % (b.getShort(0x106) & 0xffff);
        boolean compressed = type % 3 == 1;
        int base = compressed ? type + 1 : type, p = offset + 5;
        int[] center = {b.getInt(block + 4), b.getInt(block + 8)};
        if (base == 0x02 || base == 0x29 || base == 0x2c) {
            return Io.GF.createPoint(coordinate(b, point(b, p + (base == 0x29 ? 12 : base == 0x2c ? 2 : 0), compressed, center)));
        }
        if (base == 0x05) {
            int[] a = point(b, p, compressed, center), z = point(b, p + (compressed ? 4 : 8), compressed, center);
            return Io.line(Arrays.asList(coordinate(b, a), coordinate(b, z)));
        }
        // In native TAB, only points, lines, polylines and regions are decoded. Every other object
        // type gives a null geometry, whereas GDAL's driver also reads text, arcs, rectangles,
        // ellipses and collections.
        if (base != 0x08 && base != 0x0e && base != 0x26 && base != 0x2f && base != 0x32) return null;
        int coordinates = b.getInt(p), size = b.getInt(p + 4) & 0x7fffffff;
        int sections = base == 0x08 ? 1 : b.getShort(p + 8);
        int q = p + (base == 0x08 ? 8 : 10);
        int[] origin = compressed ? new int[]{b.getInt(q + 4), b.getInt(q + 8)} : new int[]{0, 0};
        int[] cursor = {coordinates, coordinates - coordinates % BLOCK + 8 + (b.getShort(coordinates - coordinates % BLOCK + 2) & 0xffff)};
        boolean v450 = base == 0x2f || base == 0x32;
        int[][] headers = new int[sections][];
        int total = 0;
        for (int s = 0; base != 0x08 && s < sections; s++) {
            int vertices = v450 ? next(b, cursor, 4) : next(b, cursor, 2);
            next(b, cursor, 2);
            for (int k = 0; k < 4; k++) next(b, cursor, compressed ? 2 : 4);
            headers[s] = new int[]{vertices, (next(b, cursor, 4) - (v450 ? 28 : 24) * sections) / 8};
            total += vertices;
        }
        if (base == 0x08) {
            total = size / (compressed ? 4 : 8);
            headers[0] = new int[]{total, 0};
        }
        Coordinate[] all = new Coordinate[total];
        for (int i = 0; i < total; i++) {
            int x = next(b, cursor, compressed ? 2 : 4), y = next(b, cursor, compressed ? 2 : 4);
            all[i] = coordinate(b, new int[]{x + origin[0], y + origin[1]});
        }
        List<List<Coordinate>> parts = new ArrayList<>();
        for (int[] h : headers) parts.add(Arrays.asList(Arrays.copyOfRange(all, h[1], h[1] + h[0])));
        return base == 0x0e || base == 0x2f ? Io.polygons(parts) : Io.lines(parts);
    }

    private static int[] point(ByteBuffer b, int p, boolean compressed, int[] center) {
        return compressed ? new int[]{center[0] + b.getShort(p), center[1] + b.getShort(p + 2)} : new int[]{b.getInt(p), b.getInt(p + 4)};
    }

    /** A value from a chain of coordinate blocks; cursor holds the position and the end of the current block's data. */
    private static int next(ByteBuffer b, int[] cursor, int size) {
        if (cursor[0] + size > cursor[1]) {
            int block = b.getInt(cursor[1] - (cursor[1] - 1) % BLOCK - 1 + 4);
            cursor[0] = block + 8;
            cursor[1] = block + 8 + (b.getShort(block + 2) & 0xffff);
        }
        int v = size == 2 ? b.getShort(cursor[0]) : b.getInt(cursor[0]);
        cursor[0] += size;
        return v;
    }

    private static Coordinate coordinate(ByteBuffer b, int[] xy) {
        int quadrant = b.get(0x161);
        double x = (xy[0] - b.getDouble(0x180)) / b.getDouble(0x170), y = (xy[1] - b.getDouble(0x188)) / b.getDouble(0x178);
        if (quadrant == 2 || quadrant == 3 || quadrant == 0) x = -(xy[0] + b.getDouble(0x180)) / b.getDouble(0x170);
        if (quadrant == 3 || quadrant == 4 || quadrant == 0) y = -(xy[1] + b.getDouble(0x188)) / b.getDouble(0x178);
        return new Coordinate(x, y);
    }

    /**
     * Writes the .map and .id: uncompressed points (type 2), polylines (8), multiple polylines
     * (0x26) and regions (0x0e); coordinate blocks first, then object blocks, the spatial index
     * and one drawing tool block with the default pen, brush and symbol.
     */
    private static void writeMap(Layer layer, String path, CoordSys c) throws IOException {
        double extent = 1;
        Envelope all = new Envelope();
        for (Feature f : layer.features) {
            if (f.geometry == null) continue;
            Envelope e = f.geometry.g.getEnvelopeInternal();
            all.expandToInclude(e);
            extent = Math.max(extent, Math.max(Math.max(Math.abs(e.getMinX()), Math.abs(e.getMaxX())), Math.max(Math.abs(e.getMinY()), Math.abs(e.getMaxY()))));
        }
        double scale = Math.pow(10, Math.floor(Math.log10(1e9 / extent)));
        List<ByteBuffer> blocks = new ArrayList<>();
        ByteBuffer header = block(blocks, -1);
        // Coordinate blocks: for each object, its coordinate address and data size.
        int[][] coords = new int[layer.features.size()][];
        int maxCoordSize = 0;
        ByteBuffer cb = null;
        for (int i = 0; i < coords.length; i++) {
            org.locationtech.jts.geom.Geometry g = layer.features.get(i).geometry == null ? null : layer.features.get(i).geometry.g;
            if (g == null || g.isEmpty() || g instanceof Point) continue;
            List<Integer> holes = new ArrayList<>();
            List<Coordinate[]> sections = sections(g, holes);
            boolean single = sections.size() == 1 && g instanceof LineString;
            List<Integer> values = new ArrayList<>();
            int vertex = 0;
            for (int s = 0; !single && s < sections.size(); vertex += sections.get(s++).length) {
                Envelope e = new Envelope();
                for (Coordinate p : sections.get(s)) e.expandToInclude(p);
                values.addAll(Arrays.asList(sections.get(s).length, holes.get(s), toInt(e.getMinX(), scale), toInt(e.getMinY(), scale),
                        toInt(e.getMaxX(), scale), toInt(e.getMaxY(), scale), 24 * sections.size() + 8 * vertex));
            }
            for (Coordinate[] s : sections) for (Coordinate p : s) values.addAll(Arrays.asList(toInt(p.x, scale), toInt(p.y, scale)));
            int size = single ? values.size() * 4 : 24 * sections.size() + 8 * vertex;
            maxCoordSize = Math.max(maxCoordSize, size);
            for (int k = 0; k < values.size(); k++) {
                boolean shorts = !single && k < 7 * sections.size() && k % 7 < 2;
                if (cb == null || cb.remaining() < (shorts ? 2 : 4)) {
                    ByteBuffer next = block(blocks, 3);
                    if (cb != null) cb.putInt(4, address(blocks, next));
                    cb = next;
                }
                if (k == 0) coords[i] = new int[]{address(blocks, cb) + cb.position(), size, address(blocks, cb), 0};
                if (shorts) cb.putShort((short) (int) values.get(k));
                else cb.putInt(values.get(k));
                cb.putShort(2, (short) (cb.position() - 8));
            }
            if (coords[i] != null) coords[i][3] = address(blocks, cb);
        }
        // Object blocks, and the .id file with each row's object address.
        ByteBuffer ids = ByteBuffer.allocate(4 * layer.features.size()).order(ByteOrder.LITTLE_ENDIAN);
        List<int[]> index = new ArrayList<>();
        ByteBuffer ob = null;
        Envelope blockBox = new Envelope();
        int[] counts = new int[3];
        for (int i = 0; i < coords.length; i++) {
            org.locationtech.jts.geom.Geometry g = layer.features.get(i).geometry == null ? null : layer.features.get(i).geometry.g;
            if (g == null || g.isEmpty() || !(g instanceof Point) && coords[i] == null) {
                ids.putInt(0);
                continue;
            }
            boolean region = g instanceof Polygon || g.getGeometryN(0) instanceof Polygon;
            int type = g instanceof Point ? 0x02 : region ? 0x0e : g instanceof LineString ? 0x08 : 0x26;
            counts[type == 0x02 ? 0 : region ? 2 : 1]++;
            int length = Integer.parseInt(OBJECT_LENGTHS.substring(2 * type, 2 * type + 2), 16) & 0x7f;
            if (ob == null || ob.remaining() < length) {
                if (ob != null) index.add(finish(ob, blockBox, blocks, scale));
                ob = block(blocks, 2);
                blockBox = new Envelope();
            }
            Envelope e = g.getEnvelopeInternal();
            blockBox.expandToInclude(e);
            ids.putInt(address(blocks, ob) + ob.position());
            ob.put((byte) type).putInt(i + 1);
            if (type == 0x02) {
                ob.putInt(toInt(e.getMinX(), scale)).putInt(toInt(e.getMinY(), scale)).put((byte) 1);
            } else {
                ob.putInt(coords[i][0]).putInt(coords[i][1]);
                if (type != 0x08) ob.putShort((short) sections(g, new ArrayList<>()).size());
                ob.putInt(toInt(e.centre().x, scale)).putInt(toInt(e.centre().y, scale));
                ob.putInt(toInt(e.getMinX(), scale)).putInt(toInt(e.getMinY(), scale)).putInt(toInt(e.getMaxX(), scale)).putInt(toInt(e.getMaxY(), scale));
                ob.put((byte) 1);
                if (region) ob.put((byte) 1);
                ob.putInt(12, ob.getInt(12) == 0 ? coords[i][2] : Math.min(ob.getInt(12), coords[i][2])).putInt(16, Math.max(ob.getInt(16), coords[i][3]));
            }
            ob.putShort(2, (short) (ob.position() - 20));
        }
        if (ob != null) index.add(finish(ob, blockBox, blocks, scale));
        // Spatial index: 25 entries a block, up to a single root.
        int depth = 0;
        while (index.size() > 1 || depth == 0 && !index.isEmpty()) {
            List<int[]> upper = new ArrayList<>();
            for (int k = 0; k < index.size(); k += 25) {
                ByteBuffer ib = block(blocks, 1);
                int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, address(blocks, ib)};
                for (int[] entry : index.subList(k, Math.min(k + 25, index.size()))) {
                    for (int v : entry) ib.putInt(v);
                    for (int d = 0; d < 4; d++) box[d] = d < 2 ? Math.min(box[d], entry[d]) : Math.max(box[d], entry[d]);
                }
                ib.putShort(2, (short) ((ib.position() - 4) / 20));
                upper.add(box);
            }
            index = upper;
            depth++;
        }
        ByteBuffer tools = block(blocks, 5);
        tools.put(new byte[]{1, 1, 0, 0, 0, 1, 2, 0, 0, 0, 0}).put(new byte[]{2, 1, 0, 0, 0, 1, 0, 0, 0, 0, (byte) 255, (byte) 255, (byte) 255})
                .put(new byte[]{4, 1, 0, 0, 0, 35, 0, 12, 0, 0, 0, 0, 0});
        tools.putShort(2, (short) (tools.position() - 8));
        // Header block.
        for (int i = 0; i < OBJECT_LENGTHS.length() / 2; i++) header.put(i, (byte) Integer.parseInt(OBJECT_LENGTHS.substring(2 * i, 2 * i + 2), 16));
        header.position(0x100);
        header.putInt(42424242).putShort((short) 300).putShort((short) BLOCK).putDouble(1.0);
        int[] box = all.isNull() ? new int[4] : new int[]{toInt(all.getMinX(), scale), toInt(all.getMinY(), scale), toInt(all.getMaxX(), scale), toInt(all.getMaxY(), scale)};
        for (int round = 0; round < 2; round++) for (int v : box) header.putInt(v);
        header.putInt(index.isEmpty() ? 0 : index.get(0)[4]).putInt(0).putInt(address(blocks, tools));
        header.putInt(counts[0]).putInt(counts[1]).putInt(counts[2]).putInt(0).putInt(maxCoordSize);
        header.position(0x15e);
        header.put((byte) 7).put((byte) depth).put((byte) 3).put((byte) 1).put((byte) 0).put((byte) (OBJECT_LENGTHS.length() / 2 - 1));
        header.put((byte) 1).put((byte) 1).put((byte) 1).put((byte) 0).putShort((short) 1);
        header.position(0x16d);
        header.put((byte) c.projection).put((byte) c.ellipsoid).put((byte) (c.projection == 1 ? 13 : 7));
        header.putDouble(scale).putDouble(scale).putDouble(0).putDouble(0);
        for (double v : c.params) header.putDouble(v);
        for (double v : c.shift) header.putDouble(v);
        ByteBuffer out = ByteBuffer.allocate(BLOCK * blocks.size());
        for (ByteBuffer blockBuffer : blocks) out.put(blockBuffer.array());
        Files.write(Io.sibling(path, "map").toPath(), out.array());
        Files.write(Io.sibling(path, "id").toPath(), ids.array());
    }

    private static ByteBuffer block(List<ByteBuffer> blocks, int type) {
        ByteBuffer b = ByteBuffer.allocate(BLOCK).order(ByteOrder.LITTLE_ENDIAN);
        if (type >= 0) b.putShort((short) type).position(type == 2 ? 20 : type == 1 ? 4 : 8);
        blocks.add(b);
        return b;
    }

    /** The block's file offset (found by identity: ByteBuffer.equals compares contents). */
    private static int address(List<ByteBuffer> blocks, ByteBuffer b) {
        int i = 0;
        while (blocks.get(i) != b) i++;
        return i * BLOCK;
    }

    /** Sets an object block's centre and returns its spatial index entry. */
    private static int[] finish(ByteBuffer ob, Envelope box, List<ByteBuffer> blocks, double scale) {
        ob.putInt(4, toInt(box.centre().x, scale)).putInt(8, toInt(box.centre().y, scale));
        return new int[]{toInt(box.getMinX(), scale), toInt(box.getMinY(), scale), toInt(box.getMaxX(), scale), toInt(box.getMaxY(), scale), address(blocks, ob)};
    }

    private static int toInt(double v, double scale) {
        return (int) Math.round(v * scale);
    }
}
