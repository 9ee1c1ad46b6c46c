/*
 * Builds a raster satellite layer whose tiles come over HTTP for zoom levels 1 to 19 and pass
 * through a disk cache named BingSatellite.db in GeoUtility.dataDir. The constructor fills the
 * subdomain list once, and every source this class creates reuses it.
 */
package com.vn.solnotro.vtools.Layer.Basemap;

import com.carto.core.StringVector;
import com.carto.datasources.HTTPTileDataSource;
import com.carto.layers.RasterTileLayer;
import com.carto.layers.TileLayer;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.io.File;

public class Bing {
    private final String CACHE_FILE_BING_SATELLITE = "BingSatellite.db";
    private final String bingSatelliteUrl = "http://ecn.t{s}.tiles.virtualearth.net/tiles/a{quadkey}.jpeg?g=0&dir=dir_n";
    private final StringVector stringVector = new StringVector();

    public Bing() {
        stringVector.add("0");
        stringVector.add("1");
        stringVector.add("2");
        stringVector.add("3");
    }

    public TileLayer getBingRasterSatelliteTileLayer() {
        return new RasterTileLayer(getBingSatelliteSourceCache());
    }

    public BaseTileSourceCustom getBingSatelliteSourceCache() {
        // Each {s} in the URL is replaced by one of the four subdomains set on the next line.
        HTTPTileDataSource htpTileSource = new HTTPTileDataSource(1, 19, bingSatelliteUrl);
        htpTileSource.setSubdomains(stringVector);
        return new BaseTileSourceCustom(htpTileSource, GeoUtility.dataDir + File.separator + CACHE_FILE_BING_SATELLITE);
    }

}
