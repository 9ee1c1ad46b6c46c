// Stand-in for GDAL/OGR's osr.CoordinateTransformation, not the original library: hands the
// transformation to proj4j (geographic coordinates in degrees, longitude first).
package org.gdal.osr;

import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class CoordinateTransformation {
    private final CoordinateTransform transform;

    public CoordinateTransformation(SpatialReference source, SpatialReference target) {
        transform = new CoordinateTransformFactory().createTransform(source.crs, target.crs);
    }

    /** Returns {x, y, z}; z is 0 for a 2D point. */
    public double[] TransformPoint(double x, double y) {
        ProjCoordinate out = transform.transform(new ProjCoordinate(x, y), new ProjCoordinate());
        return new double[]{out.x, out.y, 0};
    }

    public void delete() {
    }
}
