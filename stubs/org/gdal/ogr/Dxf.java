// Part of the stand-in for GDAL/OGR, not the original library: the DXF reader for the ENTITIES
// section (POINT, LINE, LWPOLYLINE, POLYLINE/VERTEX, TEXT, MTEXT) into one layer "entities"
// with the Layer, SubClasses, Linetype, EntityHandle and Text fields. Text is recoded from
// $DWGCODEPAGE (UTF-8 from AutoCAD 2007 on); other entities are skipped.
package org.gdal.ogr;

import org.locationtech.jts.geom.Coordinate;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Dxf {
    private static final String[] FIELDS = {"Layer", "SubClasses", "Linetype", "EntityHandle", "Text"};

    private Dxf() {
    }

    static Layer read(String path) throws IOException {
        List<String> lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.ISO_8859_1);
        Layer layer = new Layer("entities", null, 0, null);
        for (String f : FIELDS) layer.defn.fields.add(new FieldDefn(f, ogr.OFTString, 0, 0));
        String version = "", codepage = "ANSI_1252", section = "", variable = "";
        List<String[]> entity = null, polyline = null;
        List<Coordinate> vertices = new ArrayList<>();
        for (int i = 0; i + 1 < lines.size(); i += 2) {
            int code = Integer.parseInt(lines.get(i).trim());
            String value = lines.get(i + 1), trimmed = value.trim();
            if (code != 0) {
                if (section == null && code == 2) section = trimmed;
                else if ("HEADER".equals(section) && code == 9) variable = trimmed;
                else if ("HEADER".equals(section) && variable.equals("$ACADVER")) version = trimmed;
                else if ("HEADER".equals(section) && variable.equals("$DWGCODEPAGE")) codepage = trimmed;
                else if (entity != null) entity.add(new String[]{String.valueOf(code), value});
                continue;
            }
            if (entity != null) {
                Charset cs = version.compareTo("AC1021") >= 0 ? StandardCharsets.UTF_8 : Io.charset(codepage.replaceFirst("(?i)ANSI_", "windows-"));
                String type = entity.get(0)[1];
                if (type.equals("POLYLINE")) {
                    polyline = entity;
                    vertices.clear();
                } else if (type.equals("VERTEX") && polyline != null) {
                    vertices.add(point(entity, 10, null));
                } else if (type.equals("SEQEND") && polyline != null) {
                    if ((flags(polyline) & 1) != 0 && !vertices.isEmpty()) vertices.add(vertices.get(0));
                    // Polygon-mesh (16) and polyface-mesh (64) polylines give no feature in this
                    // stub, whereas GDAL's DXF driver also reads polyface meshes.
                    if ((flags(polyline) & 80) == 0) add(layer, polyline, Io.line(vertices), cs);
                    polyline = null;
                } else {
                    org.locationtech.jts.geom.Geometry g = geometry(type, entity);
                    if (g != null) add(layer, entity, g, cs);
                }
            }
            section = trimmed.equals("SECTION") ? null : trimmed.equals("ENDSEC") ? "" : section;
            entity = "ENTITIES".equals(section) ? new ArrayList<>(Collections.singletonList(new String[]{"0", trimmed})) : null;
        }
        return layer;
    }

    private static org.locationtech.jts.geom.Geometry geometry(String type, List<String[]> e) {
        switch (type) {
            case "POINT":
            case "TEXT":
            case "MTEXT":
                return Io.GF.createPoint(point(e, 10, null));
            case "LINE":
                return Io.line(java.util.Arrays.asList(point(e, 10, null), point(e, 11, null)));
            case "LWPOLYLINE": {
                String elevation = value(e, 38);
                List<Coordinate> c = new ArrayList<>();
                for (int i = 0; i < e.size(); i++) {
                    if (e.get(i)[0].equals("10")) c.add(point(e.subList(i, e.size()), 10, elevation));
                }
                if ((flags(e) & 1) != 0 && !c.isEmpty()) c.add(c.get(0));
                return Io.line(c);
            }
            default:
                // ARC, CIRCLE, ELLIPSE, SPLINE, HATCH, INSERT and every other entity type not
                // named above give null, and so no feature, in this stub, whereas GDAL's DXF
                // driver turns such entities into features.
                return null;
        }
    }

    private static void add(Layer layer, List<String[]> e, org.locationtech.jts.geom.Geometry g, Charset cs) {
        Feature f = new Feature(layer.defn);
        StringBuilder subclasses = new StringBuilder(), text = new StringBuilder();
        for (String[] pair : e) {
            if (pair[0].equals("100")) subclasses.append(subclasses.length() > 0 ? ":" : "").append(pair[1]);
            if (pair[0].equals("3") || pair[0].equals("1")) text.append(pair[1]);
        }
        String[] values = {value(e, 8), subclasses.toString(), value(e, 6), value(e, 5), text.toString().replace("\\P", "\n")};
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && !values[i].isEmpty()) f.values[i] = Io.text(values[i].getBytes(StandardCharsets.ISO_8859_1), cs);
        }
        f.geometry = new Geometry(g);
        f.fid = layer.features.size();
        layer.features.add(f);
    }

    /** The point of group codes code, code+10 and code+20, up to the next such point; z only when given. */
    private static Coordinate point(List<String[]> e, int code, String z) {
        double[] xy = {Double.NaN, Double.NaN};
        for (String[] pair : e) {
            int c = Integer.parseInt(pair[0]);
            if (c == code && !Double.isNaN(xy[0])) break;
            if (c == code || c == code + 10 && !Double.isNaN(xy[0])) xy[c == code ? 0 : 1] = Double.parseDouble(pair[1]);
            if (c == code + 20 && !Double.isNaN(xy[0])) z = pair[1];
        }
        return new Coordinate(xy[0], xy[1], z == null ? Double.NaN : Double.parseDouble(z));
    }

    private static String value(List<String[]> e, int code) {
        for (String[] pair : e) if (pair[0].equals(String.valueOf(code))) return pair[1];
        return null;
    }

    private static int flags(List<String[]> e) {
        String f = value(e, 70);
        return f == null ? 0 : Integer.parseInt(f.trim());
    }
}
