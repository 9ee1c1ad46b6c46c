// Part of the stand-in for GDAL/OGR, not the original library: the GeoJSON reader (Jackson
// parses). Field types are found over all features as OGR does: integers, 64-bit integers,
// reals, dates and times (written back as OGR writes them), else strings; the "crs" member
// names an EPSG code, else WGS 84 longitude/latitude. An integer "id" gives the feature id.
package org.gdal.ogr;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.gdal.osr.SpatialReference;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GeoJson {
    private static final Pattern TEMPORAL = Pattern.compile("(?:(\\d{4})[-/](\\d{2})[-/](\\d{2}))?[T ]?"
            + "(?:(\\d{2}):(\\d{2})(?::(\\d{2}(?:\\.\\d+)?))?(Z|[+-]\\d{2}(?::?\\d{2})?)?)?");
    private GeoJson() {
    }

    static Layer read(String path) throws IOException {
        JsonNode root = new ObjectMapper().readTree(new File(path));
        if (!root.isObject()) throw new IOException("Not GeoJSON: " + path);
        List<JsonNode> features = new ArrayList<>();
        if (root.has("features")) root.get("features").forEach(features::add);
        else if ("Feature".equals(root.path("type").asText())) features.add(root);
        else throw new IOException("No features in " + path);
        SpatialReference srs = new SpatialReference();
        Matcher epsg = Pattern.compile("EPSG:+(\\d+)").matcher(root.path("crs").path("properties").path("name").asText());
        if (epsg.find() && !epsg.group(1).equals("4326")) srs.ImportFromEPSG(Integer.parseInt(epsg.group(1)));
        else srs.ImportFromProj4("+proj=longlat +datum=WGS84 +no_defs");
        Layer layer = new Layer(root.has("name") ? root.get("name").asText() : Io.baseName(path), srs, 0, null);
        Map<String, Integer> types = new LinkedHashMap<>();
        for (JsonNode f : features) {
            for (Iterator<Map.Entry<String, JsonNode>> it = f.path("properties").fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                JsonNode v = e.getValue();
                Matcher m = TEMPORAL.matcher(v.asText());
                // Arrays and objects fall to OFTString here and keep their JSON text, whereas GDAL
                // gives list types such as OFTIntegerList or OFTStringList for arrays whose items
                // share one kind, and a string with the JSON subtype for objects.
                int type = v.isNull() ? -1 : v.canConvertToInt() && v.isIntegralNumber() || v.isBoolean() ? ogr.OFTInteger
                        : v.isIntegralNumber() ? ogr.OFTInteger64 : v.isNumber() ? ogr.OFTReal
                        : !v.isTextual() || !m.matches() || m.group(1) == null && m.group(4) == null ? ogr.OFTString
                        : m.group(1) == null ? ogr.OFTTime : m.group(4) == null ? ogr.OFTDate : ogr.OFTDateTime;
                int old = types.getOrDefault(e.getKey(), -1);
                boolean numbers = old != ogr.OFTString && type != ogr.OFTString && temporal(old) == temporal(type);
                if (old != -1 && type != -1 && type != old) {
                    type = !numbers ? ogr.OFTString : old == ogr.OFTReal || type == ogr.OFTReal ? ogr.OFTReal
                            : old == ogr.OFTTime || type == ogr.OFTTime ? ogr.OFTString : Math.max(old, type);
                }
                types.put(e.getKey(), type == -1 ? old : type);
            }
        }
        types.forEach((name, type) -> layer.defn.fields.add(new FieldDefn(name, type == -1 ? ogr.OFTString : type, 0, 0)));
        for (JsonNode f : features) {
            Feature feature = new Feature(layer.defn);
            for (int i = 0; i < feature.values.length; i++) {
                FieldDefn d = layer.defn.fields.get(i);
                JsonNode v = f.path("properties").path(d.name);
                if (v.isMissingNode() || v.isNull()) continue;
                String text = v.isTextual() ? v.asText() : v.toString();
                if (temporal(d.type)) text = temporal(text, d.type);
                feature.values[i] = d.type == ogr.OFTReal ? (Object) v.asDouble() : d.type == ogr.OFTInteger || d.type == ogr.OFTInteger64
                        ? (Object) v.asLong() : text.getBytes(StandardCharsets.UTF_8);
            }
            try {
                feature.geometry = f.path("geometry").isObject() ? new Geometry(geometry(f.get("geometry"))) : null;
            } catch (RuntimeException e) {
                feature.geometry = null;
            }
            JsonNode id = f.has("id") ? f.get("id") : f.path("properties").path("id");
            feature.fid = id.isIntegralNumber() && id.canConvertToLong() ? id.asLong() : layer.features.size();
            layer.features.add(feature);
        }
        return layer;
    }

    /** A date and/or time as OGR prints it: 2024/01/31 08:05:00+07. */
    private static String temporal(String s, int type) {
        Matcher m = TEMPORAL.matcher(s);
        if (!m.matches()) return s;
        if (type == ogr.OFTDateTime && m.group(4) == null) return temporal(s + " 00:00", type);
        String seconds = m.group(6) == null ? "00" : m.group(6).contains(".") ? String.format(Locale.ROOT, "%06.3f", Double.parseDouble(m.group(6))) : m.group(6);
        String zone = m.group(7) == null ? "" : m.group(7).equals("Z") ? "+00" : m.group(7).replace(":", "").replaceFirst("^([+-]\\d\\d)00$", "$1");
        return ((m.group(1) == null ? "" : m.group(1) + "/" + m.group(2) + "/" + m.group(3)) + " "
                + (m.group(4) == null ? "" : m.group(4) + ":" + m.group(5) + ":" + seconds + zone)).trim();
    }

    private static boolean temporal(int type) {
        return type >= ogr.OFTDate && type <= ogr.OFTDateTime;
    }

    private static org.locationtech.jts.geom.Geometry geometry(JsonNode g) {
        JsonNode c = g.path("coordinates");
        switch (g.path("type").asText()) {
            case "Point": return Io.GF.createPoint(coordinate(c));
            case "LineString": return Io.line(coordinates(c));
            case "Polygon": return polygon(c);
            case "MultiPoint": return Io.GF.createMultiPointFromCoords(coordinates(c).toArray(new Coordinate[0]));
            case "MultiLineString": {
                LineString[] parts = new LineString[c.size()];
                for (int i = 0; i < parts.length; i++) parts[i] = Io.line(coordinates(c.get(i)));
                return Io.GF.createMultiLineString(parts);
            }
            case "MultiPolygon": {
                Polygon[] parts = new Polygon[c.size()];
                for (int i = 0; i < parts.length; i++) parts[i] = polygon(c.get(i));
                return Io.GF.createMultiPolygon(parts);
            }
            case "GeometryCollection": {
                org.locationtech.jts.geom.Geometry[] parts = new org.locationtech.jts.geom.Geometry[g.path("geometries").size()];
                for (int i = 0; i < parts.length; i++) parts[i] = geometry(g.get("geometries").get(i));
                return Io.GF.createGeometryCollection(parts);
            }
            default: throw new IllegalArgumentException("Unknown geometry " + g.path("type"));
        }
    }

    private static Polygon polygon(JsonNode rings) {
        org.locationtech.jts.geom.LinearRing[] holes = new org.locationtech.jts.geom.LinearRing[Math.max(0, rings.size() - 1)];
        for (int i = 0; i < holes.length; i++) holes[i] = Io.ring(coordinates(rings.get(i + 1)));
        return rings.size() == 0 ? Io.GF.createPolygon() : Io.GF.createPolygon(Io.ring(coordinates(rings.get(0))), holes);
    }

    private static List<Coordinate> coordinates(JsonNode array) {
        List<Coordinate> list = new ArrayList<>();
        for (JsonNode p : array) list.add(coordinate(p));
        return list;
    }

    private static Coordinate coordinate(JsonNode p) {
        return p.size() < 2 ? null : new Coordinate(p.get(0).asDouble(), p.get(1).asDouble(), p.size() > 2 ? p.get(2).asDouble() : Double.NaN);
    }
}
