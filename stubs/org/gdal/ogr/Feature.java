// Stand-in for GDAL/OGR's ogr.Feature, not the original library: field values (Long, Double,
// or text kept as the file's bytes or as a String), a geometry and a feature id.
package org.gdal.ogr;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Feature {
    private static final Pattern NUMBER = Pattern.compile("^\\s*[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
    final FeatureDefn defn;
    final Object[] values;
    Geometry geometry;
    long fid = -1;

    public Feature(FeatureDefn defn) {
        this.defn = defn;
        values = new Object[defn.GetFieldCount()];
    }

    public int GetFieldCount() {
        return values.length;
    }

    public FieldDefn GetFieldDefnRef(int i) {
        return defn.GetFieldDefn(i);
    }

    public int GetFieldType(int i) {
        return defn.GetFieldDefn(i).type;
    }

    public int GetFieldType(String name) {
        return GetFieldType(defn.index(name));
    }

    /** Text comes back as stored: the file's own bytes when read without recoding. */
    public byte[] GetFieldAsBinary(int i) {
        return values[i] instanceof byte[] ? (byte[]) values[i] : GetFieldAsString(i).getBytes(StandardCharsets.UTF_8);
    }

    public String GetFieldAsString(int i) {
        Object v = values[i];
        if (v == null) return "";
        if (v instanceof byte[]) return new String((byte[]) v, StandardCharsets.UTF_8);
        if (v instanceof Double) {
            FieldDefn f = defn.GetFieldDefn(i);
            return f.width > 0 && f.precision > 0 ? String.format(java.util.Locale.ROOT, "%." + f.precision + "f", v) : Io.num((Double) v);
        }
        return v.toString();
    }

    public int GetFieldAsInteger(int i) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, GetFieldAsInteger64(i)));
    }

    public long GetFieldAsInteger64(int i) {
        return values[i] instanceof Number ? ((Number) values[i]).longValue() : (long) GetFieldAsDouble(i);
    }

    public double GetFieldAsDouble(int i) {
        if (values[i] instanceof Number) return ((Number) values[i]).doubleValue();
        Matcher m = NUMBER.matcher(GetFieldAsString(i));
        return m.find() ? Double.parseDouble(m.group()) : 0;
    }

    public int SetField(String name, int value) {
        return set(name, (long) value);
    }

    public int SetField(String name, long value) {
        return set(name, value);
    }

    public int SetField(String name, double value) {
        return set(name, value);
    }

    public int SetField(String name, String value) {
        return set(name, value);
    }

    /** Converts the value to the field's type, as OGR does. */
    private int set(String name, Object value) {
        int i = defn.index(name);
        if (i < 0) return 6;
        values[i] = value;
        int type = defn.GetFieldDefn(i).type;
        if (type == ogr.OFTInteger || type == ogr.OFTInteger64) values[i] = GetFieldAsInteger64(i);
        else if (type == ogr.OFTReal) values[i] = GetFieldAsDouble(i);
        else values[i] = GetFieldAsString(i);
        return 0;
    }

    public Geometry GetGeometryRef() {
        return geometry;
    }

    public int SetGeometry(Geometry geometry) {
        this.geometry = geometry;
        return 0;
    }

    public long GetFID() {
        return fid;
    }

    /**
     * Does nothing in this stub; in the GDAL bindings delete() frees the native feature at once,
     * and the object must not be used afterwards.
     */
    public void delete() {
    }
}
