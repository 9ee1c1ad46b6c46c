/*
 * A raster tile layer over SatelliteTileSourceCustom with preloading on, whose tile URL can be
 * swapped at runtime. It remembers the last URL it set.
 */
package com.vn.solnotro.vtools.Layer.Satellite;

import com.carto.layers.RasterTileLayer;

public class SatelliteTileLayerCustom extends RasterTileLayer
{
    private final SatelliteTileSourceCustom satelliteDataSource;
    /**
     * Null until updateTileUrl is first called.
     */
    private String tileUrl;

    public SatelliteTileLayerCustom(SatelliteTileSourceCustom dataSource)
    {
        super(dataSource);
        this.setPreloading(true);
        this.satelliteDataSource = dataSource;
    }

    public String getTileUrl()
    {
        return tileUrl;
    }

    /**
     * Caches are cleared before the source URL changes so tiles from the previous imagery are not
     * reused. refresh then reloads the visible tiles from the new URL.
     */
    public void updateTileUrl(String tileUrl)
    {
        this.clearTileCaches(true);
        this.satelliteDataSource.updateTileUrl(tileUrl);
        this.tileUrl = tileUrl;
        this.refresh();
    }
}
