// Stand-in for the Carto Mobile SDK, not the original library: receives clicks on vector tile features.
package com.carto.layers;

import com.carto.ui.VectorTileClickInfo;

public class VectorTileEventListener {
    public boolean onVectorTileClicked(VectorTileClickInfo clickInfo) {
        return false;
    }
}
