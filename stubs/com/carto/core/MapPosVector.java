// Stand-in for the Carto Mobile SDK, not the original library: a list of MapPoss.
package com.carto.core;

import java.util.ArrayList;

public class MapPosVector extends ArrayList<MapPos> {
}
