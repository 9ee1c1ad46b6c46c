// Stand-in for the Carto Mobile SDK, not the original library: receives clicks on vector elements.
package com.carto.layers;

import com.carto.ui.VectorElementClickInfo;

public class VectorElementEventListener {
    public boolean onVectorElementClicked(VectorElementClickInfo clickInfo) {
        return false;
    }
}
