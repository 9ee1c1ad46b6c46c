// Stand-in for GDAL/OGR's ogr.Layer, not the original library: the features of one layer in
// memory, as a reader loaded them or as the caller creates them for a writer.
package org.gdal.ogr;

import org.gdal.osr.SpatialReference;
import org.locationtech.jts.geom.Envelope;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Layer {
    final String name;
    final SpatialReference srs;
    final int geometryType;
    final Map<String, String> options;
    final FeatureDefn defn = new FeatureDefn();
    final List<Feature> features = new ArrayList<>();
    private int next;

    Layer(String name, SpatialReference srs, int geometryType, Map<String, String> options) {
        this.name = name;
        this.srs = srs;
        this.geometryType = geometryType;
        this.options = options;
    }

    public String GetName() {
        return name;
    }

    public SpatialReference GetSpatialRef() {
        return srs;
    }

    public FeatureDefn GetLayerDefn() {
        return defn;
    }

    public long GetFeatureCount() {
        return features.size();
    }

    /** minX, maxX, minY, maxY of all geometries, or null when there is none. */
    public double[] GetExtent() {
        Envelope e = new Envelope();
        for (Feature f : features) if (f.geometry != null) e.expandToInclude(f.geometry.g.getEnvelopeInternal());
        return e.isNull() ? null : new double[]{e.getMinX(), e.getMaxX(), e.getMinY(), e.getMaxY()};
    }

    /** A copy each time, so changing it leaves the layer as read. */
    public Feature GetNextFeature() {
        if (next >= features.size()) return null;
        Feature f = features.get(next++);
        Feature copy = new Feature(defn);
        System.arraycopy(f.values, 0, copy.values, 0, f.values.length);
        copy.geometry = f.geometry == null ? null : new Geometry(f.geometry.g.copy());
        copy.fid = f.fid;
        return copy;
    }

    public int CreateField(FieldDefn field, int approxOK) {
        defn.fields.add(new FieldDefn(field.name, field.type, field.width, field.precision));
        return 0;
    }

    public int CreateFeature(Feature feature) {
        feature.fid = features.size();
        features.add(feature);
        return 0;
    }

    /** Writes happen when the data source is closed, so a transaction has nothing to hold back. */
    public int StartTransaction() {
        return 0;
    }

    public int CommitTransaction() {
        return 0;
    }

    public void delete() {
    }
}
