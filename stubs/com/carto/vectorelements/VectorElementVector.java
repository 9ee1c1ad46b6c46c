// Stand-in for the Carto Mobile SDK, not the original library: a list of vector elements.
package com.carto.vectorelements;

import java.util.ArrayList;

public class VectorElementVector extends ArrayList<VectorElement> {
}
