// Stand-in for GDAL/OGR's osr.SpatialReference, not the original library: keeps a PROJ.4
// definition, parses and writes WKT 1 for the projections below and hands the rest to proj4j.
package org.gdal.osr;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.datum.Ellipsoid;
import org.locationtech.proj4j.proj.LongLatProjection;
import org.locationtech.proj4j.proj.Projection;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SpatialReference {
    private static final CRSFactory FACTORY = new CRSFactory();
    // PROJ.4 name, WKT projection name, WKT parameters in WKT order.
    private static final String[][] PROJECTIONS = {
            {"tmerc", "Transverse_Mercator", "latitude_of_origin central_meridian scale_factor false_easting false_northing"},
            {"utm", "Transverse_Mercator", "latitude_of_origin central_meridian scale_factor false_easting false_northing"},
            {"lcc", "Lambert_Conformal_Conic_2SP", "standard_parallel_1 standard_parallel_2 latitude_of_origin central_meridian false_easting false_northing"},
            {"merc", "Mercator_1SP", "central_meridian scale_factor false_easting false_northing"}};
    private static final String[] PARAMS = {"latitude_of_origin", "lat_0", "central_meridian", "lon_0",
            "scale_factor", "k_0", "false_easting", "x_0", "false_northing", "y_0",
            "standard_parallel_1", "lat_1", "standard_parallel_2", "lat_2"};

    private String proj4 = "";
    CoordinateReferenceSystem crs;

    /** Throws when proj4j cannot read the definition. */
    public int ImportFromProj4(String definition) {
        crs = FACTORY.createFromParameters(null, definition);
        proj4 = definition.trim();
        return 0;
    }

    /**
     * The EPSG code only passes through as a PROJ.4 string, so its name and authority are lost.
     * Later WKT exports show "unknown" or "unnamed" names with no AUTHORITY node, unlike GDAL.
     */
    public int ImportFromEPSG(int code) {
        return ImportFromProj4(FACTORY.createFromName("EPSG:" + code).getParameterString());
    }

    /** Reads OGC or ESRI WKT 1 (GEOGCS or PROJCS of the projections above, or a PROJ4 EXTENSION). */
    public int ImportFromWkt(String wkt) {
        List<Object> root = parse(wkt, new int[]{0});
        List<Object> ext = node(root, "EXTENSION");
        if (ext != null && "PROJ4".equalsIgnoreCase((String) ext.get(1))) return ImportFromProj4((String) ext.get(2));
        boolean projected = "PROJCS".equalsIgnoreCase((String) root.get(0));
        StringBuilder sb = new StringBuilder("+proj=");
        if (projected) {
            String name = key((String) node(root, "PROJECTION").get(1));
            String[] row = null;
            for (String[] r : PROJECTIONS) if (key(r[1]).equals(name) && row == null) row = r;
            // This stub throws an unchecked exception for a projection outside its table. GDAL
            // instead reports failure through the return code, or handles the projection.
            if (row == null) throw new IllegalArgumentException("Unsupported projection " + name);
            double unit = 1;
            for (Object o : root) if (o instanceof List && "UNIT".equalsIgnoreCase((String) ((List<?>) o).get(0))) unit = number(((List<?>) o).get(2));
            sb.append(row[0]);
            for (Object o : root) {
                if (!(o instanceof List) || !"PARAMETER".equalsIgnoreCase((String) ((List<?>) o).get(0))) continue;
                String p = ((String) ((List<?>) o).get(1)).toLowerCase(Locale.ROOT);
                double v = number(((List<?>) o).get(2));
                for (int i = 0; i < PARAMS.length; i += 2) {
                    if (PARAMS[i].equals(p)) sb.append(" +").append(PARAMS[i + 1]).append('=').append(num(PARAMS[i + 1].startsWith("x") || PARAMS[i + 1].startsWith("y") ? v * unit : v));
                }
            }
            sb.append(unit == 1 ? " +units=m" : " +to_meter=" + num(unit));
        } else {
            sb.append("longlat");
        }
        List<Object> sph = node(root, "SPHEROID");
        List<Object> towgs = node(root, "TOWGS84");
        double a = number(sph.get(2)), rf = number(sph.get(3));
        if (towgs == null && a == 6378137 && Math.abs(rf - 298.257223563) < 1e-8) {
            sb.append(" +datum=WGS84");
        } else {
            // proj4j misreads +rf, so the ellipsoid goes in as its two axes.
            sb.append(" +a=").append(num(a)).append(" +b=").append(num(rf == 0 ? a : a * (1 - 1 / rf)));
            if (towgs != null) {
                sb.append(" +towgs84=");
                for (int i = 1; i < towgs.size(); i++) sb.append(i > 1 ? "," : "").append(num(number(towgs.get(i))));
            }
        }
        return ImportFromProj4(sb.append(" +no_defs").toString());
    }

    public String ExportToProj4() {
        // The definition is returned exactly as it was imported or built, not rebuilt from the
        // parsed system as GDAL does. A fresh object gives the empty string.
        return proj4;
    }

    public String ExportToWkt() {
        Ellipsoid e = crs.getDatum().getEllipsoid();
        double[] towgs = GetTOWGS84();
        double rf = e.getA() == e.getB() ? 0 : e.getA() / (e.getA() - e.getB());
        boolean wgs = towgs == null && e.getA() == 6378137 && Math.abs(rf - 298.257223563) < 1e-8;
        StringBuilder sb = new StringBuilder("GEOGCS[\"").append(wgs ? "WGS 84" : "unknown").append("\",DATUM[\"")
                .append(wgs ? "WGS_1984" : "unknown").append("\",SPHEROID[\"").append(e.getName()).append("\",")
                .append(num(e.getA())).append(',').append(num(rf)).append(']');
        if (towgs != null) {
            sb.append(",TOWGS84[");
            for (int i = 0; i < 7; i++) sb.append(i > 0 ? "," : "").append(num(towgs[i]));
            sb.append(']');
        }
        // Greenwich and degrees are written for every system, whatever prime meridian the
        // definition holds. GDAL writes the actual prime meridian.
        sb.append("],PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433]]");
        Projection p = crs.getProjection();
        if (p instanceof LongLatProjection) return sb.toString();
        String name = param("proj");
        String[] row = {name, name, ""};
        for (String[] r : PROJECTIONS) if (r[0].equals(name)) row = r;
        sb.insert(0, "PROJCS[\"unnamed\",").append(",PROJECTION[\"").append(row[1]).append("\"]");
        for (String pn : row[2].split(" ")) {
            if (!pn.isEmpty()) sb.append(",PARAMETER[\"").append(pn).append("\",").append(num(GetProjParm(pn, 0))).append(']');
        }
        sb.append(",UNIT[\"Meter\",").append(num(1 / p.getFromMetres())).append(']');
        if (row[2].isEmpty() || proj4.contains("+wktext")) sb.append(",EXTENSION[\"PROJ4\",\"").append(proj4).append("\"]");
        return sb.append(']').toString();
    }

    /** Takes WKT parameter names; a geographic system has none and gives the default. */
    public double GetProjParm(String name, double defaultValue) {
        Projection p = crs.getProjection();
        if (p instanceof LongLatProjection) return defaultValue;
        double v;
        switch (name.toLowerCase(Locale.ROOT)) {
            case "central_meridian": v = p.getProjectionLongitudeDegrees(); break;
            case "latitude_of_origin": v = p.getProjectionLatitudeDegrees(); break;
            case "scale_factor": v = p.getScaleFactor(); break;
            case "false_easting": v = p.getFalseEasting(); break;
            case "false_northing": v = p.getFalseNorthing(); break;
            case "standard_parallel_1": v = p.getProjectionLatitude1Degrees(); break;
            case "standard_parallel_2": v = p.getProjectionLatitude2Degrees(); break;
            default: return defaultValue;
        }
        // The value is rounded to nine decimals here. GDAL returns the stored parameter unrounded.
        return Math.round(v * 1e9) / 1e9;
    }

    /** The seven +towgs84 values (missing ones 0), or null when the definition has none. */
    public double[] GetTOWGS84() {
        String t = param("towgs84");
        if (t == null) return null;
        double[] v = new double[7];
        String[] s = t.split(",");
        for (int i = 0; i < s.length && i < 7; i++) v[i] = Double.parseDouble(s[i]);
        return v;
    }

    /**
     * This is a no-op, since this stub holds no native memory for delete to free.
     */
    public void delete() {
    }

    private String param(String key) {
        for (String t : proj4.split("\\s+")) {
            if (t.startsWith("+" + key + "=")) return t.substring(key.length() + 2);
        }
        return null;
    }

    private static String key(String wktName) {
        return wktName.toLowerCase(Locale.ROOT).replaceAll("_[12]sp$", "");
    }

    private static double number(Object o) {
        return Double.parseDouble(((String) o).trim());
    }

    private static String num(double d) {
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    /** A WKT node as [keyword, arguments...]; an argument is a String or a nested node. */
    private static List<Object> parse(String s, int[] pos) {
        List<Object> node = new ArrayList<>();
        int start = pos[0];
        while (Character.isLetterOrDigit(s.charAt(pos[0])) || s.charAt(pos[0]) == '_') pos[0]++;
        node.add(s.substring(start, pos[0]).trim());
        if (s.charAt(pos[0]) != '[' && s.charAt(pos[0]) != '(') return node;
        do {
            pos[0]++;
            while (Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
            char c = s.charAt(pos[0]);
            if (c == '"') {
                int end = s.indexOf('"', pos[0] + 1);
                node.add(s.substring(pos[0] + 1, end));
                pos[0] = end + 1;
            } else if (Character.isLetter(c)) {
                node.add(parse(s, pos));
            } else {
                start = pos[0];
                while (",])".indexOf(s.charAt(pos[0])) < 0) pos[0]++;
                node.add(s.substring(start, pos[0]).trim());
            }
            while (Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
        } while (s.charAt(pos[0]) == ',');
        pos[0]++;
        return node;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> node(List<Object> n, String keyword) {
        if (keyword.equalsIgnoreCase((String) n.get(0))) return n;
        for (Object o : n) {
            List<Object> found = o instanceof List ? node((List<Object>) o, keyword) : null;
            if (found != null) return found;
        }
        return null;
    }
}
