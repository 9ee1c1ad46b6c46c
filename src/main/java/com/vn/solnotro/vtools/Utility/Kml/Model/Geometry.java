package com.vn.solnotro.vtools.Utility.Kml.Model;

/**
 * A KML geometry: Point, LineString, LinearRing, Polygon or MultiGeometry.
 */
public abstract class Geometry {
}
