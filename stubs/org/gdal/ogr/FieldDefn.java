// Stand-in for GDAL/OGR's ogr.FieldDefn, not the original library: name, type, width, precision.
package org.gdal.ogr;

public class FieldDefn {
    /**
     * A new field gets an empty name in this stub, unlike GDAL's "unnamed".
     */
    String name = "";
    int type = ogr.OFTString;
    int width;
    int precision;

    public FieldDefn() {
    }

    FieldDefn(String name, int type, int width, int precision) {
        this.name = name;
        this.type = type;
        this.width = width;
        this.precision = precision;
    }

    public String GetName() {
        return name;
    }

    public void SetName(String name) {
        this.name = name;
    }

    public int GetFieldType() {
        return type;
    }

    public void SetType(int type) {
        this.type = type;
    }

    public void SetWidth(int width) {
        this.width = width;
    }

    public void SetPrecision(int precision) {
        this.precision = precision;
    }
}
