// Stand-in for GDAL/OGR's ogr.Driver, not the original library. Reads ESRI Shapefile, GeoJSON,
// MapInfo File (TAB and MIF), DXF and DGN (V7); writes ESRI Shapefile and MapInfo File.
package org.gdal.ogr;

import java.util.Vector;

public class Driver {
    private final String name;

    Driver(String name) {
        this.name = name;
    }

    public DataSource Open(String path) {
        return Open(path, 0);
    }

    /** Null when the file cannot be read by this driver. */
    public DataSource Open(String path, int update) {
        try {
            DataSource ds = new DataSource(name, path, null);
            switch (name) {
                case "ESRI Shapefile": ds.layers.add(Shapefile.read(path)); break;
                case "GeoJSON": ds.layers.add(GeoJson.read(path)); break;
                case "MapInfo File": ds.layers.add(MapInfo.read(path)); break;
                case "DXF": ds.layers.add(Dxf.read(path)); break;
                default: ds.layers.add(Dgn.read(path));
            }
            return ds;
        } catch (Exception e) {
            return null;
        }
    }

    /** Null for the drivers that only read here. */
    public DataSource CreateDataSource(String path, Vector options) {
        boolean writable = name.equals("ESRI Shapefile") || name.equals("MapInfo File");
        return writable ? new DataSource(name, path, Io.options(options)) : null;
    }

    public void delete() {
    }
}
