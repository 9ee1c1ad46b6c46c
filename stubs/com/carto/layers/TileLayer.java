// Stand-in for the Carto Mobile SDK, not the original library: a layer of tiles from a tile data source.
package com.carto.layers;

import com.carto.core.MapPos;
import com.carto.core.MapTile;
import com.carto.datasources.TileDataSource;

public abstract class TileLayer extends Layer {
    private final TileDataSource dataSource;
    private boolean preloading;
    private float zoomLevelBias;
    private TileSubstitutionPolicy tileSubstitutionPolicy = TileSubstitutionPolicy.TILE_SUBSTITUTION_POLICY_ALL;

    TileLayer(TileDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public TileDataSource getDataSource() {
        return dataSource;
    }

    public boolean isPreloading() {
        return preloading;
    }

    public void setPreloading(boolean preloading) {
        this.preloading = preloading;
    }

    public float getZoomLevelBias() {
        return zoomLevelBias;
    }

    public void setZoomLevelBias(float zoomLevelBias) {
        this.zoomLevelBias = zoomLevelBias;
    }

    public TileSubstitutionPolicy getTileSubstitutionPolicy() {
        return tileSubstitutionPolicy;
    }

    public void setTileSubstitutionPolicy(TileSubstitutionPolicy tileSubstitutionPolicy) {
        this.tileSubstitutionPolicy = tileSubstitutionPolicy;
    }

    /** The layer keeps no tiles (nothing is drawn), so there is nothing to clear. */
    public void clearTileCaches(boolean all) {
    }

    /** Nothing is drawn, so there is nothing to redraw. */
    public void refresh() {
    }

    /** The tile shown at a position for a view zoom (view zoom plus bias, within the source's levels). */
    MapTile tileAt(MapPos pos, float zoom) {
        int z = Math.max(dataSource.getMinZoom(), Math.min(dataSource.getMaxZoom(), (int) Math.floor(zoom + zoomLevelBias)));
        return dataSource.getTile(pos, z);
    }
}
