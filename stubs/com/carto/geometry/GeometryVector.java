// Stand-in for the Carto Mobile SDK, not the original library: a list of geometries.
package com.carto.geometry;

import java.util.ArrayList;

public class GeometryVector extends ArrayList<Geometry> {
}
