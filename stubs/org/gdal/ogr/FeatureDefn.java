// Stand-in for GDAL/OGR's ogr.FeatureDefn, not the original library: the ordered field list.
package org.gdal.ogr;

import java.util.ArrayList;
import java.util.List;

public class FeatureDefn {
    final List<FieldDefn> fields = new ArrayList<>();

    public int GetFieldCount() {
        return fields.size();
    }

    public FieldDefn GetFieldDefn(int i) {
        return fields.get(i);
    }

    /** Case-insensitive, like OGR; -1 when there is no such field. */
    int index(String name) {
        for (int i = 0; i < fields.size(); i++) if (fields.get(i).name.equalsIgnoreCase(name)) return i;
        return -1;
    }
}
