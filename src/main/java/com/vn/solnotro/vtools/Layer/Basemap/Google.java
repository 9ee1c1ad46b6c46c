/*
 * Provides four raster base layers, one per URL template, each fetched over HTTP for zoom levels 1
 * to 19 and stored in its own cache file under GeoUtility.dataDir. Each layer getter calls the
 * matching source getter. That getter builds a fresh HTTP source, attaches the shared subdomain
 * list and wraps the source in BaseTileSourceCustom. Every call creates new objects on the same
 * file name, so calling a getter twice yields two sources that point at one cache database.
 */
package com.vn.solnotro.vtools.Layer.Basemap;

import com.carto.core.StringVector;
import com.carto.datasources.HTTPTileDataSource;
import com.carto.layers.RasterTileLayer;
import com.carto.layers.TileLayer;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.io.File;

public class Google {

    private final String CACHE_FILE_GOOGLE_HYBIRD = "GoogleHybird.db";
    private final String CACHE_FILE_GOOGLE_SATELLITE = "GoogleSatellite.db";
    private final String CACHE_FILE_GOOGLE_TERRAIN = "GoogleTerrain.db";
    private final String CACHE_FILE_GOOGLE_ROADS = "GoogleRoads.db";
    private final String googleHybirdUrl = "https://mt{s}.google.com/vt/lyrs=y&x={x}&y={y}&z={zoom}";
    private final String googleSatelliteUrl = "https://mts{s}.google.com/vt/lyrs=s@186112443&x={x}&y={y}&z={zoom}";
    private final String googleTerrainUrl = "https://mt{s}.googleapis.com/vt?lyrs=t@131,r@231000000&x={x}&y={y}&z={zoom}";
    private final String googleRoadsUrl = "https://mts{s}.googleapis.com/vt?x={x}&y={y}&z={zoom}";
    /**
     * The constructor fills this with 0 to 3, and each {s} in a URL takes one of these values, so
     * tiles are requested from mt0 to mt3 or from mts0 to mts3.
     */
    private final StringVector stringVector = new StringVector();

    public Google() {
        stringVector.add("0");
        stringVector.add("1");
        stringVector.add("2");
        stringVector.add("3");
    }

    public BaseTileSourceCustom getGoogleHybirdSourceCache() {
        // Zoom 1 is the lowest level this source requests and 19 the highest; the {x}, {y} and
        // {zoom} placeholders are filled in for each tile.
        HTTPTileDataSource htpTileSource = new HTTPTileDataSource(1, 19,
                googleHybirdUrl);
        htpTileSource.setSubdomains(stringVector);
        return new BaseTileSourceCustom(htpTileSource, GeoUtility.dataDir + File.separator + CACHE_FILE_GOOGLE_HYBIRD);
    }

    /**
     * The cache file name decides which stored tiles get reused, so each of the four styles keeps
     * its own file and none reads another's tiles.
     */
    public TileLayer getGoogleRasterHybirdTileLayer() {
        return new RasterTileLayer(getGoogleHybirdSourceCache());
    }

    public TileLayer getGoogleRasterRoadsTileLayer() {
        return new RasterTileLayer(getGoogleRoadsSourceCache());
    }

    public TileLayer getGoogleRasterSatelliteTileLayer() {
        return new RasterTileLayer(getGoogleSatelliteSourceCache());
    }

    public TileLayer getGoogleRasterTerrainTileLayer() {
        return new RasterTileLayer(getGoogleTerrainSourceCache());
    }

    public BaseTileSourceCustom getGoogleRoadsSourceCache() {
        HTTPTileDataSource htpTileSource = new HTTPTileDataSource(1, 19,
                googleRoadsUrl);
        htpTileSource.setSubdomains(stringVector);
        return new BaseTileSourceCustom(htpTileSource, GeoUtility.dataDir + File.separator + CACHE_FILE_GOOGLE_ROADS);
    }

    public BaseTileSourceCustom getGoogleSatelliteSourceCache() {
        HTTPTileDataSource htpTileSource = new HTTPTileDataSource(1, 19,
                googleSatelliteUrl);
        htpTileSource.setSubdomains(stringVector);
        return new BaseTileSourceCustom(htpTileSource, GeoUtility.dataDir + File.separator + CACHE_FILE_GOOGLE_SATELLITE);
    }

    public BaseTileSourceCustom getGoogleTerrainSourceCache() {
        HTTPTileDataSource htpTileSource = new HTTPTileDataSource(1, 19,
                googleTerrainUrl);
        htpTileSource.setSubdomains(stringVector);
        return new BaseTileSourceCustom(htpTileSource, GeoUtility.dataDir + File.separator + CACHE_FILE_GOOGLE_TERRAIN);
    }
}
