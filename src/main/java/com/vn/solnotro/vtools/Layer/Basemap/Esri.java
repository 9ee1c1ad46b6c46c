/*
 * Builds a raster map layer of World Imagery tiles. An HTTP tile source for zooms 1 to 19 is
 * wrapped in BaseTileSourceCustom with a database file under GeoUtility.dataDir.
 */
package com.vn.solnotro.vtools.Layer.Basemap;

import com.carto.datasources.HTTPTileDataSource;
import com.carto.layers.RasterTileLayer;
import com.carto.layers.TileLayer;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.io.File;

public class Esri {
    private final String CACHE_FILE_ESRI_SATELLITE = "EsriSatellite.db";
    /**
     * The template puts the row {y} before the column {x}.
     */
    private final String esriSatelliteUrl = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{zoom}/{y}/{x}";

    public Esri() {
    }

    public TileLayer getEsriRasterSatelliteTileLayer() {
        // Each call builds a new HTTP source and a new BaseTileSourceCustom over the same cache
        // file.
        return new RasterTileLayer(getEsriSatelliteSourceCache());
    }

    /**
     * World Imagery tiles for zoom 1 to 19, cached in EsriSatellite.db. The server has no
     * subdomains.
     */
    public BaseTileSourceCustom getEsriSatelliteSourceCache() {
        HTTPTileDataSource htpTileSource = new HTTPTileDataSource(1, 19, esriSatelliteUrl);
        return new BaseTileSourceCustom(htpTileSource, GeoUtility.dataDir + File.separator + CACHE_FILE_ESRI_SATELLITE);
    }
}
