// Stand-in for the Carto Mobile SDK, not the original library: a list of layers.
package com.carto.layers;

import java.util.ArrayList;

public class LayerVector extends ArrayList<Layer> {
}
