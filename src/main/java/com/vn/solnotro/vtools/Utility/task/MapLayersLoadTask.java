/*
 * Builds the tile layers the map should show, one base map plus TMS, WMS and MBTiles overlays, on
 * a background thread. It hands them to a listener without adding them to the map. Each group is
 * rebuilt only when the map currently has no layers or that group's AppPreferences flag is set. A
 * group that is not rebuilt comes back as a null base layer or an empty list. The one zoom bias
 * taken from GeoUtility is applied to the raster layers built here. This task reads the change
 * flags but does not clear them.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.os.AsyncTask;

import com.carto.core.MapRange;
import com.carto.datasources.HTTPTileDataSource;
import com.carto.layers.RasterTileLayer;
import com.carto.layers.TileLayer;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Layer.Basemap.Bing;
import com.vn.solnotro.vtools.Layer.Basemap.Esri;
import com.vn.solnotro.vtools.Layer.Basemap.Google;
import com.vn.solnotro.vtools.Layer.Basemap.Osm;
import com.vn.solnotro.vtools.Layer.Mbtiles.MbtilesItem;
import com.vn.solnotro.vtools.Layer.Tms.TmsItem;
import com.vn.solnotro.vtools.Layer.Tms.TmsTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Tms.TmsTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Wms.WmsItem;
import com.vn.solnotro.vtools.Layer.Wms.WmsTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Wms.WmsTileOnlineCustom;
import com.vn.solnotro.vtools.Layer.Wms.WmsTileSourceCustom;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.MapViewController;

import java.io.File;
import java.util.ArrayList;

public class MapLayersLoadTask extends AsyncTask<Void, Void, Void> {

    private final MapViewController layerManager;
    /**
     * Stays null unless the base map is rebuilt in this run.
     */
    private TileLayer baseLayer;
    private final ArrayList<TileLayer> tmsLayers;
    private final ArrayList<TileLayer> wmsLayers;
    private final ArrayList<TileLayer> mbtilesLayers;
    private final MapLayersListener listener;

    public MapLayersLoadTask(MapViewController layerManager, MapLayersListener listener) {
        this.layerManager = layerManager;
        this.listener = listener;
        this.tmsLayers = new ArrayList<>();
        this.wmsLayers = new ArrayList<>();
        this.mbtilesLayers = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // Get the zoom level bias
        GeoUtility utils = new GeoUtility();
        // Computed once before any group is built, so every layer that receives a bias gets the
        // same value.
        float zoomBias = utils.getZoomLevel(this.layerManager.getMapView());

        // Load Basemap
        if (this.layerManager.getLayers().count() == 0 || AppPreferences.mapBaseChanged) {
            // The stored type selects the base map. For example, 5 picks the Esri satellite layer
            // and 8 builds the Google hybrid layer but hides it. Any value outside 0..8 falls back
            // to the Google hybrid layer.
            int basemapType = PreferencesManager.getInt("KEY_MAP_BASE_TYPE", 0);
            if (basemapType == 0) {
                this.baseLayer = new Google().getGoogleRasterHybirdTileLayer();
            } else if (basemapType == 1) {
                this.baseLayer = new Google().getGoogleRasterSatelliteTileLayer();
            } else if (basemapType == 2) {
                this.baseLayer = new Google().getGoogleRasterTerrainTileLayer();
            } else if (basemapType == 3) {
                this.baseLayer = new Google().getGoogleRasterRoadsTileLayer();
            } else if (basemapType == 4) {
                this.baseLayer = new Bing().getBingRasterSatelliteTileLayer();
            } else if (basemapType == 5) {
                this.baseLayer = new Esri().getEsriRasterSatelliteTileLayer();
            } else if (basemapType == 6) {
                this.baseLayer = new Osm().getOsmRasterStandardTileLayer();
            } else if (basemapType == 7) {
                this.baseLayer = new Osm().getOsmRasterHumanitarianTileLayer();
            } else if (basemapType == 8) {
                this.baseLayer = new Google().getGoogleRasterHybirdTileLayer();
                this.baseLayer.setVisible(false);
            } else {
                this.baseLayer = new Google().getGoogleRasterHybirdTileLayer();
            }

            // Set the zoom level bias
            if (this.baseLayer instanceof RasterTileLayer) {
                // Only raster layers get the bias; a base layer of any other kind keeps its
                // default.
                this.baseLayer.setZoomLevelBias(zoomBias);
            }

            // Set preloading
            this.baseLayer.setPreloading(true);
        }

        // Load TMS Layer
        if (this.layerManager.getLayers().count() == 0 || AppPreferences.tmsLayerChanged) {
            // Cache files are placed under GeoUtility.dataDir, so when it is null no TMS layer is
            // built, not even visible ones.
            if (GeoUtility.dataDir != null) {
                for (TmsItem item : this.layerManager.getLayerHelper().loadTmsLayers()) {
                    // Hidden items are skipped entirely rather than created as invisible layers.
                    if (item.isVisible()) {

                        // Create the tile data source
                        HTTPTileDataSource tileDataSource = new HTTPTileDataSource(item.getMinZoom(), item.getMaxZoom() + 1, item.getTileUrl());

                        // Create the local cache
                        TmsTileSourceCustom localCache = new TmsTileSourceCustom(tileDataSource, GeoUtility.dataDir + File.separator + item.getCacheFileName());

                        // Create the TMS layer
                        TmsTileLayerCustom layer = new TmsTileLayerCustom(localCache);

                        // Set the zoom level bias
                        layer.setZoomLevelBias(zoomBias);

                        // Update opacity
                        layer.setOpacity(item.getOpacity());

                        // Remove under zoom
                        MapRange visibleZoomRange = new MapRange(item.getMinZoom(), item.getMaxZoom() + 1);
                        layer.setVisibleZoomRange(visibleZoomRange);

                        // Save layer
                        this.tmsLayers.add(layer);

                    }
                }
            }
        }

        // Load WMS Layer
        if (this.layerManager.getLayers().count() == 0 || AppPreferences.wmsChanged) {
            // Same dataDir requirement as the TMS group, since the WMS caches live there too.
            if (GeoUtility.dataDir != null) {
                for (WmsItem item : this.layerManager.getLayerHelper().loadWmsLayers()) {
                    if (item.isVisible()) {

                        // Create the tile data source
                        WmsTileOnlineCustom onlineDataSource = new WmsTileOnlineCustom(item.getMinZoom(), item.getMaxZoom() + 1, item.getBaseUrl(), item.getLayerName());

                        // Create the local cache
                        WmsTileSourceCustom localCache = new WmsTileSourceCustom(onlineDataSource, GeoUtility.dataDir + File.separator + item.getCacheFileName());

                        // Create the WMS layer
                        WmsTileLayerCustom layer = new WmsTileLayerCustom(localCache);

                        // Set the zoom level bias
                        layer.setZoomLevelBias(zoomBias);

                        // Update opacity
                        layer.setOpacity(item.getOpacity());

                        // Remove under zoom
                        MapRange visibleZoomRange = new MapRange(item.getMinZoom(), item.getMaxZoom() + 1);
                        layer.setVisibleZoomRange(visibleZoomRange);

                        // Save layer
                        this.wmsLayers.add(layer);

                    }
                }
            }
        }

        // Load MBTiles layers
        if (this.layerManager.getLayers().count() == 0 || AppPreferences.flagN) {

            for (MbtilesItem item : this.layerManager.getLayerHelper().loadMbtilesLayers()) {
                // Items flagged with a file error, and hidden items, produce no layer.
                if (!item.isFileError() && item.isLayerVisible()) {

                    TileLayer mbtilesTileLayer = item.toTileLayer();

                    // toTileLayer can return null, in which case the item is skipped.
                    if (mbtilesTileLayer != null) {

                        // Update zoom level bias
                        if (!item.isVectorTile()) {
                            // Vector tile layers are left with their own zoom bias.
                            mbtilesTileLayer.setZoomLevelBias(zoomBias);
                        }

                        // Remove under zoom
                        if (item.getZoomMin() > 3) {
                            // A layer whose minimum zoom is above 3 becomes visible three levels
                            // earlier and stays visible up to 24; zoom min 10 gives 7 to 24. Items
                            // with zoom min 3 or less keep the default visible range.
                            MapRange visibleZoomRange = new MapRange(item.getZoomMin() - 3, 24f);
                            mbtilesTileLayer.setVisibleZoomRange(visibleZoomRange);
                        }

                        // Save layer
                        this.mbtilesLayers.add(mbtilesTileLayer);

                    }

                }
            }

        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.listener != null) {
            this.listener.onLoadStarted();
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (this.listener != null) {
            // Lists are passed as they are, empty when nothing was built. baseLayer is null when
            // the base map was not rebuilt.
            this.listener.onLayersLoaded(this.baseLayer, this.tmsLayers, this.wmsLayers, this.mbtilesLayers);
        }
    }

    public interface MapLayersListener {

        void onLoadStarted();

        void onLayersLoaded(TileLayer baseLayer, ArrayList<TileLayer> tmsLayers, ArrayList<TileLayer> wmsLayers, ArrayList<TileLayer> mbtilesLayers);

    }

}
