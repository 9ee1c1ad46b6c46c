/*
 * An HTTP tile source for zoom levels 1 to 24 that uses a fixed tile URL template until
 * updateTileUrl sets a new base URL.
 */
package com.vn.solnotro.vtools.Layer.Satellite;

import com.carto.datasources.HTTPTileDataSource;

public class SatelliteTileSourceCustom extends HTTPTileDataSource
{
    public SatelliteTileSourceCustom()
    {
        super(1, 24, "https://earthengine.googleapis.com/v1alpha/projects/earthengine-legacy/maps/null/tiles/{zoom}/{x}/{y}");
    }

    /**
     * Replaces the whole URL template, which keeps its zoom, x and y placeholders.
     */
    void updateTileUrl(String base)
    {
        this.setBaseURL(base);
    }
}
