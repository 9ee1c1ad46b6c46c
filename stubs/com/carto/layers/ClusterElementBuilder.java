// Stand-in for the Carto Mobile SDK, not the original library: builds the element that stands for a cluster.
package com.carto.layers;

import com.carto.core.MapPos;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;

public class ClusterElementBuilder {
    public VectorElement buildClusterElement(MapPos mapPos, VectorElementVector elements) {
        return null;
    }
}
