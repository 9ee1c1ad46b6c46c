// Stand-in for the Carto Mobile SDK, not the original library: a layer of vector tiles; a click is offered for each
// feature under it, topmost first, as decoded from the tile at that position.
package com.carto.layers;

import com.carto.core.MapPos;
import com.carto.core.MapTile;
import com.carto.datasources.TileDataSource;
import com.carto.geometry.VectorTileFeature;
import com.carto.ui.ClickType;
import com.carto.ui.VectorTileClickInfo;
import com.carto.vectortiles.VectorTileDecoder;

import java.io.IOException;
import java.util.List;

public class VectorTileLayer extends TileLayer {
    private final VectorTileDecoder decoder;
    private VectorTileEventListener listener;

    public VectorTileLayer(TileDataSource dataSource, VectorTileDecoder decoder) {
        super(dataSource);
        this.decoder = decoder;
    }

    public VectorTileDecoder getTileDecoder() {
        return decoder;
    }

    public VectorTileEventListener getVectorTileEventListener() {
        return listener;
    }

    public void setVectorTileEventListener(VectorTileEventListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean processClick(ClickType type, MapPos pos, float zoom, double unitsPerPixel) {
        if (listener == null) return false;
        // This stub loads and decodes the tile again on each click, whereas the Carto SDK
        // hit-tests the features it has already drawn.
        MapTile tile = tileAt(pos, zoom);
        byte[] data = getDataSource().loadTile(tile);
        if (data == null) return false;
        try {
            List<VectorTileFeature> features = decoder.decodeFeatures(data, tile);
            for (int i = features.size() - 1; i >= 0; i--) {
                if (hit(features.get(i).getGeometry(), pos, CLICK_TOLERANCE_PX * unitsPerPixel)
                        && listener.onVectorTileClicked(new VectorTileClickInfo(type, pos, features.get(i), this))) return true;
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }
}
