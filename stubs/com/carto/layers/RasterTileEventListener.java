// Stand-in for the Carto Mobile SDK, not the original library: receives clicks on a raster tile layer.
package com.carto.layers;

import com.carto.ui.RasterTileClickInfo;

public class RasterTileEventListener {
    public boolean onRasterTileClicked(RasterTileClickInfo clickInfo) {
        return false;
    }
}
