/*
 * Provides two raster base layers, standard and humanitarian, each served over HTTP for zoom
 * levels 1 to 19 and cached in its own file under GeoUtility.dataDir. The layer getters delegate
 * to the source getters. Each source getter builds a new HTTP source with the shared subdomain
 * list and wraps it in BaseTileSourceCustom.
 */
package com.vn.solnotro.vtools.Layer.Basemap;

import com.carto.core.StringVector;
import com.carto.datasources.HTTPTileDataSource;
import com.carto.layers.RasterTileLayer;
import com.carto.layers.TileLayer;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.io.File;

public class Osm {

    private final String CACHE_FILE_OSM_STANDARD = "OsmStandard.db";
    private final String CACHE_FILE_OSM_HUMANITARIAN = "OsmHumanitarian.db";
    private final String osmStandardUrl = "https://{s}.tile.openstreetmap.org/{zoom}/{x}/{y}.png";
    private final String osmHumanitarianUrl = "https://tile-{s}.openstreetmap.fr/hot/{zoom}/{x}/{y}.png";
    /**
     * Holds a, b and c; each {s} placeholder becomes one of these letters, which spreads requests
     * over three hosts.
     */
    private final StringVector stringVector = new StringVector();

    public Osm() {
        stringVector.add("a");
        stringVector.add("b");
        stringVector.add("c");
    }

    public BaseTileSourceCustom getOsmHumanitarianSourceCache() {
        // This URL puts tile- in front of the letter, giving hosts tile-a to tile-c.
        HTTPTileDataSource htpTileSource = new HTTPTileDataSource(1, 19, osmHumanitarianUrl);
        htpTileSource.setSubdomains(stringVector);
        return new BaseTileSourceCustom(htpTileSource, GeoUtility.dataDir + File.separator + CACHE_FILE_OSM_HUMANITARIAN);
    }

    public TileLayer getOsmRasterHumanitarianTileLayer() {
        return new RasterTileLayer(getOsmHumanitarianSourceCache());
    }

    public TileLayer getOsmRasterStandardTileLayer() {
        return new RasterTileLayer(getOsmStandardSourceCache());
    }

    public BaseTileSourceCustom getOsmStandardSourceCache() {
        HTTPTileDataSource htpTileSource = new HTTPTileDataSource(1, 19, osmStandardUrl);
        htpTileSource.setSubdomains(stringVector);
        return new BaseTileSourceCustom(htpTileSource, GeoUtility.dataDir + File.separator + CACHE_FILE_OSM_STANDARD);
    }
}
