// Stand-in for GDAL/OGR's ogr.DataSource, not the original library: the layers read from one
// file, or the single layer to be written to one file when the data source is closed.
package org.gdal.ogr;

import org.gdal.osr.SpatialReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DataSource {
    final List<Layer> layers = new ArrayList<>();
    private final String driver;
    private final String path;
    private final Map<String, String> options;

    DataSource(String driver, String path, Map<String, String> options) {
        this.driver = driver;
        this.path = path;
        this.options = options;
    }

    public int GetLayerCount() {
        return layers.size();
    }

    public Layer GetLayerByIndex(int i) {
        return i >= 0 && i < layers.size() ? layers.get(i) : null;
    }

    /** A file holds one layer: a second one, or one on a data source opened for reading, is refused. */
    public Layer CreateLayer(String name, SpatialReference srs, int geometryType, Vector options) {
        if (this.options == null || !layers.isEmpty()) return null;
        Layer layer = new Layer(name, srs, geometryType, Io.options(options));
        layers.add(layer);
        return layer;
    }

    /** Closes the data source: a created layer is written out now. */
    public void delete() {
        if (options == null || layers.isEmpty()) return;
        try {
            if (driver.equals("ESRI Shapefile")) Shapefile.write(layers.get(0), path);
            else MapInfo.write(layers.get(0), path, "MIF".equalsIgnoreCase(options.get("FORMAT")) || path.toLowerCase().endsWith(".mif"));
        } catch (java.io.IOException | RuntimeException e) {
            // As in OGR, a failed write leaves files missing or short; callers check the files.
        }
        layers.clear();
    }
}
