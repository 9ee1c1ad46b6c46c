// Stand-in for the Carto Mobile SDK, not the original library: a layer of raster tiles.
package com.carto.layers;

import com.carto.core.MapPos;
import com.carto.datasources.TileDataSource;
import com.carto.ui.ClickType;
import com.carto.ui.RasterTileClickInfo;

public class RasterTileLayer extends TileLayer {
    private RasterTileEventListener listener;

    public RasterTileLayer(TileDataSource dataSource) {
        super(dataSource);
    }

    public RasterTileEventListener getRasterTileEventListener() {
        return listener;
    }

    public void setRasterTileEventListener(RasterTileEventListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean processClick(ClickType type, MapPos pos, float zoom, double unitsPerPixel) {
        // This stub picks the tile from the view zoom plus bias when the click arrives and never
        // reads its data, whereas the Carto SDK reports the colour of the drawn pixel.
        return listener != null && listener.onRasterTileClicked(new RasterTileClickInfo(type, pos, tileAt(pos, zoom), this));
    }
}
