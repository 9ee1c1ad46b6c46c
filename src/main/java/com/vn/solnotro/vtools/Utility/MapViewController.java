/*
 * Wraps one map view to manage its layer stack, its camera and its saved view state. Layers are
 * recognised only by the type of their data source. The add helpers set a cull delay and an update
 * priority, then insert the layer at an index found by scanning for the location, popup or
 * satellite layer. The remove helpers collect every layer of one source type before deleting them
 * in one call, and the opacity helpers walk the same list, gated by per-format preference
 * switches. Camera helpers convert coordinates into the base projection and animate focus and
 * zoom, while saveMapState and the two restore methods round-trip tilt, rotation, zoom and focus
 * through one JSON preference string.
 */
package com.vn.solnotro.vtools.Utility;

import android.location.Location;

import com.carto.components.Layers;
import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.ScreenBounds;
import com.carto.core.ScreenPos;
import com.carto.datasources.TileDataSource;
import com.carto.datasources.VectorDataSource;
import com.carto.geometry.GeoJSONGeometryReader;
import com.carto.geometry.Geometry;
import com.carto.geometry.PointGeometry;
import com.carto.layers.Layer;
import com.carto.layers.LayerVector;
import com.carto.layers.RasterTileEventListener;
import com.carto.layers.RasterTileLayer;
import com.carto.layers.TileLayer;
import com.carto.layers.VectorLayer;
import com.carto.layers.VectorTileEventListener;
import com.carto.layers.VectorTileLayer;
import com.carto.projections.Projection;
import com.carto.vectorelements.Marker;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Layer.Basemap.BaseTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Contour.ContourTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Dgn.DgnDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Dgn.DgnTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Dxf.DxfDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Dxf.DxfTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Exif.ExifDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Firms.FirmsDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Firms.FirmsLabelSourceCustom;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Gpx.GpxDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Gpx.GpxTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Gtp.GtpDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Gtp.GtpTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Kml.KmlDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Kml.KmlTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Location.LocationDataSourceCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Mbtiles.MbtilesDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Point.PointDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Point.PointLabelSourceCustom;
import com.vn.solnotro.vtools.Layer.Polygon.PolygonDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Polygon.PolygonLabelSourceCustom;
import com.vn.solnotro.vtools.Layer.Polyline.PolylineDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Polyline.PolylineLabelSourceCustom;
import com.vn.solnotro.vtools.Layer.Popup.PopupDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Satellite.SatelliteTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Shp.ShpDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Shp.ShpTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Tab.TabDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Tab.TabTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Tms.TmsTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Tracklog.TracklogDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Tracklog.TracklogLabelSourceCustom;
import com.vn.solnotro.vtools.Layer.Waypoint.WaypointDataSourceCustom;
import com.vn.solnotro.vtools.Layer.Waypoint.WaypointLabelSourceCustom;
import com.vn.solnotro.vtools.Layer.Wms.WmsTileSourceCustom;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no layers of its own: every query and change goes straight to the view's Layers object, so
 * each result depends on the list's order at the moment of the call. The projection field is read
 * once in the constructor, while the camera helpers fetch the base projection from the view's
 * options on each call.
 */
public class MapViewController {

    // CULL delays
    public static final int CULL_DELAY_SHORT = 300;
    /**
     * Passed to setCullDelay, which the Carto SDK takes in milliseconds. Single vector layers and
     * the plain tile and raster batches get the long 900, VectorTileLayers in a batch get 600, and
     * single tile layers get 300.
     */
    public static final int CULL_DELAY_MEDIUM = 600;
    public static final int CULL_DELAY_LONG = 900;

    /**
     * Fed to setUpdatePriority, where the Carto SDK updates layers with higher values first.
     * Single vector layers use 9400 and single tile layers use 8000, while 6000, 3000 and 1000 are
     * the bases for the vector-tile, plain tile and raster batches. As long as a batch holds fewer
     * than 2000 layers, the refresh order follows that same sequence.
     */
    public static final int PRIORITY_10000 = 10000;

    public static final int PRIORITY_9800 = 9800;
    public static final int PRIORITY_9700 = 9700;
    public static final int PRIORITY_9600 = 9600;
    public static final int PRIORITY_9500 = 9500;
    private static final int PRIORITY_9400 = 9400;
    public static final int PRIORITY_9300 = 9300;
    public static final int PRIORITY_9200 = 9200;
    public static final int PRIORITY_9900 = 9900;
    private static final int PRIORITY_8000 = 8000;
    private static final int PRIORITY_6000 = 6000;
    public static final int PRIORITY_5000 = 5000;
    private static final int PRIORITY_3000 = 3000;
    private static final int PRIORITY_1000 = 1000;
    /**
     * These are the keys inside the JSON object that saveMapState writes and both restore methods
     * read; the whole object is stored as one string under KEY_MAPVIEW_LAST_STATE.
     */
    private static final String STATE_CENTER_X_KEY = "MAP_STATE_CENTER_X";
    private static final String STATE_CENTER_Y_KEY = "MAP_STATE_CENTER_Y";
    private static final String STATE_ZOOM_KEY = "MAP_STATE_ZOOM";
    private static final String STATE_TILT_KEY = "MAP_STATE_TILT";
    private static final String STATE_ROTATION_KEY = "MAP_STATE_ROTATION";
    public static final int DEFAULT_STEP = 1;
    public static final int MAX_HOURS = 24;
    /**
     * This is integer division, so both zoom durations evaluate to 20. The batch sizes below
     * evaluate to 6 and 22, because the multiplier is 1.
     */
    public static final int ZOOM_DURATION_SHORT = 200 / 10;
    public static final int ZOOM_DURATION_LONG = 200 / 10;
    public static final int MIN_BATCH_SIZE = 6 * 1;
    public static final int MAX_BATCH_SIZE = 22 * 1;
    /**
     * The view every method reads and changes. The constructor calls a method on it, so it must be
     * non-null when the controller is created.
     */
    private final MapViewCustom mapView;
    public static final int DEFAULT_PRIORITY = 1;
    /**
     * Base projection captured at construction and returned unchanged by getProjection. The camera
     * helpers ask the view's options for it instead.
     */
    private final Projection projection;
    /**
     * Built on the first zoomToGeometry call and kept afterwards, so its target projection is the
     * base projection as it was at that first call.
     */
    private GeoJSONGeometryReader geoJsonReader;
    /**
     * Created lazily by getLayerHelper and reused for the rest of the controller's lifetime.
     */
    private AppPreferences layerHelper;

    /**
     * Keeps the given view and reads its base projection once through getProjectionBase, so the
     * view must already be able to answer that call.
     */
    public MapViewController(MapViewCustom mapView) {
        this.mapView = mapView;
        this.projection = mapView.getProjectionBase();
    }

    /**
     * Returns the index of the first vector layer whose source is a LocationDataSourceCustom, or
     * the layer count when there is none. An insert at the result therefore lands just before the
     * location layer, or at the end of the list. Example: layers [base, kml, location, popup] give
     * 2, and inserting there moves the location layer to 3.
     */
    private int findLocationLayerIndex() {
        Layers layers = mapView.getLayers();
        for (int i = 0; i < layers.count(); i++) {
            Layer layer = layers.get(i);
            if (layer instanceof VectorLayer) {
                VectorLayer vectorLayer = (VectorLayer) layer;
                if (vectorLayer.getDataSource() instanceof LocationDataSourceCustom) {
                    return i;
                }
            }
        }
        return layers.count();
    }

    /**
     * Same scan as findLocationLayerIndex, but it looks for a vector layer backed by
     * PopupDataSourceCustom.
     */
    private int findPopupLayerIndex() {
        Layers layers = mapView.getLayers();
        for (int i = 0; i < layers.count(); i++) {
            Layer layer = layers.get(i);
            if (layer instanceof VectorLayer) {
                VectorLayer vectorLayer = (VectorLayer) layer;
                if (vectorLayer.getDataSource() instanceof PopupDataSourceCustom) {
                    return i;
                }
            }
        }
        // → tới điểm PopupLayer để được thêm lên cuối cùng luôn hoặc gần cuối
        return layers.count();
    }

    /**
     * Scans tile layers for a SatelliteTileSourceCustom source and returns its index, or the count
     * when absent. addVectorTileLayers offsets its insert position from this value.
     */
    private int findSatelliteLayerIndex() {
        Layers layers = mapView.getLayers();
        for (int i = 0; i < layers.count(); i++) {
            Layer layer = layers.get(i);
            if (layer instanceof TileLayer) {
                TileLayer tileLayer = (TileLayer) layer;
                if (tileLayer.getDataSource() instanceof SatelliteTileSourceCustom) {
                    return i;
                }
            }
        }
        return layers.count();
    }

    /**
     * Sets the long cull delay and priority 9400, then inserts just before the location layer. The
     * index is recomputed on every call, so adding A and then B to [x, location] gives [x, A, B,
     * location]: each new layer takes the slot directly in front of location.
     */
    public void addVectorLayerBelowLocation(VectorLayer layer) {
        layer.setCullDelay(CULL_DELAY_LONG);
        layer.setUpdatePriority(PRIORITY_9400);
        mapView.getLayers().insert(findLocationLayerIndex(), layer);
    }

    /**
     * Uses the same delay, priority and anchor as addVectorLayerBelowLocation; GTP layers get no
     * separate treatment here.
     */
    public void addGtpLayer(VectorLayer layer) {
        layer.setCullDelay(CULL_DELAY_LONG);
        layer.setUpdatePriority(PRIORITY_9400);
        mapView.getLayers().insert(findLocationLayerIndex(), layer);
    }

    /**
     * Inserts before the popup layer with the short cull delay and priority 8000. If the popup
     * layer comes after the location layer, the tile layer ends up after location too, unlike the
     * vector helpers, which always stay in front of it.
     */
    public void addTileLayerBelowPopup(TileLayer layer) {
        layer.setCullDelay(CULL_DELAY_SHORT);
        layer.setUpdatePriority(PRIORITY_8000);
        mapView.getLayers().insert(findPopupLayerIndex(), layer);
    }

    /**
     * publicFlag picks the anchor: true inserts before the location layer, false before the popup
     * layer. The delay and priority are the same in both cases.
     */
    public void addTileLayerByFlag(TileLayer layer, boolean publicFlag) {
        layer.setCullDelay(CULL_DELAY_SHORT);
        layer.setUpdatePriority(PRIORITY_8000);
        if (publicFlag) {
            mapView.getLayers().insert(findLocationLayerIndex(), layer);
        } else {
            mapView.getLayers().insert(findPopupLayerIndex(), layer);
        }
    }

    /**
     * Repeats the three steps of addVectorLayerBelowLocation exactly. Any change to vector
     * placement has to be made in each of these matching helpers to keep them in step.
     */
    public void attachVectorLayerBelowLocation(VectorLayer layer) {
        layer.setCullDelay(CULL_DELAY_LONG);
        layer.setUpdatePriority(PRIORITY_9400);
        mapView.getLayers().insert(findLocationLayerIndex(), layer);
    }

    /**
     * Identical to addTileLayerByFlag, including the anchor chosen by publicFlag.
     */
    public void attachTileLayerByFlag(TileLayer layer, boolean publicFlag) {
        layer.setCullDelay(CULL_DELAY_SHORT);
        layer.setUpdatePriority(PRIORITY_8000);
        if (publicFlag) {
            mapView.getLayers().insert(findLocationLayerIndex(), layer);
        } else {
            mapView.getLayers().insert(findPopupLayerIndex(), layer);
        }
    }

    /**
     * Another copy of the below-location vector placement: long cull delay, priority 9400,
     * inserted in front of the location layer or appended when there is none.
     */
    public void insertVectorLayerBelowLocation(VectorLayer layer) {
        layer.setCullDelay(CULL_DELAY_LONG);
        layer.setUpdatePriority(PRIORITY_9400);
        mapView.getLayers().insert(findLocationLayerIndex(), layer);
    }

    /**
     * Returns true as soon as either FIRMS form is found: a tile layer on FirmsLabelSourceCustom
     * or a vector layer on FirmsDataSourceCustom. The break ends the scan at the first match, and
     * an empty list gives false. removeFirmsLayers tests the same two pairs, so this returns false
     * right after it runs.
     */
    public boolean hasFirmsLayer() {
        boolean found = false;
        Layers layers = mapView.getLayers();
        for (int i = 0; i < layers.count(); i++) {
            Layer layer = layers.get(i);
            if (layer instanceof TileLayer) {
                TileLayer tileLayer = (TileLayer) layer;
                if (tileLayer.getDataSource() instanceof FirmsLabelSourceCustom) {
                    found = true;
                    break;
                }
            } else if (layer instanceof VectorLayer) {
                VectorLayer vectorLayer = (VectorLayer) layer;
                if (vectorLayer.getDataSource() instanceof FirmsDataSourceCustom) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Parses the saved state, applies focus, tilt and rotation at once, then animates only the
     * zoom over 3 seconds (Carto durations are in seconds). Text that is not JSON, a missing key
     * or a non-numeric value raises JSONException. The catch then applies a fixed view: latitude
     * 16.8 and longitude 106.8 converted through the base projection, tilt 90, rotation 0 and zoom
     * 2.
     */
    public void restoreMapStateAnimated() {
        if (this.mapView != null) {
            try {
                // The stored focus x and y are base-projection coordinates, not latitude and
                // longitude, so they go into a MapPos without conversion. Restoring is only
                // meaningful under the same base projection that saveMapState used.
                JSONObject json = new JSONObject(PreferencesManager.getString("KEY_MAPVIEW_LAST_STATE"));
                MapPos createFocusPos = new MapPos(json.getDouble(STATE_CENTER_X_KEY), json.getDouble(STATE_CENTER_Y_KEY));
                this.mapView.setFocusPos(createFocusPos, 0.0f);
                this.mapView.setTilt((float) json.getDouble(STATE_TILT_KEY), 0.0f);
                // Rotation turns around the restored focus position, which was set first so that
                // the pivot and the centre agree.
                this.mapView.setMapRotation((float) json.getDouble(STATE_ROTATION_KEY), createFocusPos, 0.0f);
                // Zoom comes last and is the only animated step. The earlier calls use duration 0,
                // so the camera is already in place when the zoom starts.
                this.mapView.setZoom((float) json.getDouble(STATE_ZOOM_KEY), 3.0f);
            } catch (JSONException e) {
                // Also reached when a key is missing after the focus has already been applied,
                // such as an absent tilt entry. The defaults then overwrite every value set so
                // far.
                MapPos createFocusPos = this.mapView.getOptions().getBaseProjection().fromLatLong(16.8, 106.8);
                this.mapView.setFocusPos(createFocusPos, 0.0f);
                this.mapView.setTilt((float) 90.0, 0.0f);
                this.mapView.setMapRotation((float) 0.0, createFocusPos, 0.0f);
                this.mapView.setZoom((float) 2, 3.0f);
            }
        }
    }

    /**
     * Same parsing and fallback as restoreMapStateAnimated, except that the zoom also uses
     * duration 0, so the whole view changes in a single step.
     */
    public void restoreMapState() {
        if (this.mapView != null) {
            try {
                JSONObject json = new JSONObject(PreferencesManager.getString("KEY_MAPVIEW_LAST_STATE"));
                MapPos createFocusPos = new MapPos(json.getDouble(STATE_CENTER_X_KEY), json.getDouble(STATE_CENTER_Y_KEY));
                this.mapView.setFocusPos(createFocusPos, 0.0f);
                this.mapView.setTilt((float) json.getDouble(STATE_TILT_KEY), 0.0f);
                this.mapView.setMapRotation((float) json.getDouble(STATE_ROTATION_KEY), createFocusPos, 0.0f);
                this.mapView.setZoom((float) json.getDouble(STATE_ZOOM_KEY), 0.0f);
            } catch (JSONException e) {
                MapPos createFocusPos = this.mapView.getOptions().getBaseProjection().fromLatLong(16.8, 106.8);
                this.mapView.setFocusPos(createFocusPos, 0.0f);
                this.mapView.setTilt((float) 90.0, 0.0f);
                this.mapView.setMapRotation((float) 0.0, createFocusPos, 0.0f);
                this.mapView.setZoom((float) 2, 0.0f);
            }
        }
    }

    /**
     * Stores tilt, rotation, zoom and the focus x and y in base-projection units as one JSON
     * string, in the shape both restore methods read. org.json rejects NaN or infinite numbers
     * with JSONException. Because the exception comes before putString, the stack trace is printed
     * and the previously saved state stays unchanged.
     */
    public void saveMapState() {
        if (this.mapView != null) {
            try {
                JSONObject json = new JSONObject();
                json.put(STATE_TILT_KEY, this.mapView.getTilt());
                json.put(STATE_ROTATION_KEY, this.mapView.getMapRotation());
                json.put(STATE_ZOOM_KEY, this.mapView.getZoom());
                json.put(STATE_CENTER_X_KEY, this.mapView.getFocusPos().getX());
                json.put(STATE_CENTER_Y_KEY, this.mapView.getFocusPos().getY());
                PreferencesManager.putString("KEY_MAPVIEW_LAST_STATE", json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts latitude and longitude through the view's base projection and pans there over 1.2
     * seconds, leaving zoom, tilt and rotation as they are. A null view or null latLng makes the
     * call a no-op.
     */
    public void moveToLatLng(LatLng latLng) {
        if (this.mapView != null && latLng != null) {
            Projection baseProjection = this.mapView.getOptions().getBaseProjection();
            MapPos fromLatLong = baseProjection.fromLatLong(latLng.getLat(), latLng.getLng());
            this.mapView.setFocusPos(fromLatLong, 1.2f);
        }
    }

    /**
     * Same 1.2-second pan as moveToLatLng, taking the coordinates from an Android Location; only
     * latitude and longitude are used.
     */
    public void moveToLocation(Location location) {
        if (this.mapView != null && location != null) {
            this.mapView.setFocusPos(this.mapView.getOptions().getBaseProjection().fromLatLong(location.getLatitude(), location.getLongitude()), 1.2f);
        }
    }

    /**
     * The position is assumed to be in base-projection coordinates already, so it is passed on
     * without conversion.
     */
    public void moveToPos(MapPos pos) {
        if (this.mapView != null && pos != null) {
            this.mapView.setFocusPos(pos, 1.2f);
        }
    }

    /**
     * Matches are collected first and removed afterwards, because deleting inside the index loop
     * would shift later layers down and skip the layer after each removal. Only tile layers are
     * tested, since this matches BaseTileSourceCustom against tile sources. With no match,
     * removeAll gets an empty vector and the list stays as it was.
     */
    public void removeBaseLayers() {
        LayerVector removeBaseLayers = new LayerVector();
        Layers layers = this.mapView.getLayers();
        for (int i = 0; i < layers.count(); i++) {
            Layer layer = layers.get(i);
            if (layer instanceof TileLayer) {
                TileLayer tileLayer = (TileLayer) layer;
                if (tileLayer.getDataSource() instanceof BaseTileSourceCustom) {
                    removeBaseLayers.add(layer);
                }
            }
        }
        layers.removeAll(removeBaseLayers);
        // Empties the temporary vector once the matching layers are out of the map.
        removeBaseLayers.clear();
    }

    /**
     * Removes both layer forms a DGN file can take here, tile layers on DgnTileSourceCustom and
     * vector layers on DgnDataSourceCustom, using the collect-then-remove pattern described in
     * removeBaseLayers.
     */
    public void removeDgnLayers() {
        LayerVector removeDgnLayers = new LayerVector();
        Layers layers = this.mapView.getLayers();
        for (int i = 0; i < layers.count(); i++) {
            Layer layer = layers.get(i);
            if (layer instanceof TileLayer) {
                TileLayer tileLayer = (TileLayer) layer;
                if (tileLayer.getDataSource() instanceof DgnTileSourceCustom) {
                    removeDgnLayers.add(layer);
                }
            } else if (layer instanceof VectorLayer) {
                VectorLayer vectorLayer = (VectorLayer) layer;
                if (vectorLayer.getDataSource() instanceof DgnDataSourceCustom) {
                    removeDgnLayers.add(layer);
                }
            }
        }
        layers.removeAll(removeDgnLayers);
        removeDgnLayers.clear();
    }

    /**
     * Same two-form removal for DXF: DxfTileSourceCustom tile layers and DxfDataSourceCustom
     * vector layers are gathered first and deleted together.
     */
    public void removeDxfLayers() {
        LayerVector removeDxfLayers = new LayerVector();
        Layers layers = this.mapView.getLayers();
        for (int i = 0; i < layers.count(); i++) {
            Layer layer = layers.get(i);
            if (layer instanceof TileLayer) {
                TileLayer tileLayer = (TileLayer) layer;
                if (tileLayer.getDataSource() instanceof DxfTileSourceCustom) {
                    removeDxfLayers.add(layer);
                }
            } else if (layer instanceof VectorLayer) {
                VectorLayer vectorLayer = (VectorLayer) layer;
                if (vectorLayer.getDataSource() instanceof DxfDataSourceCustom) {
                    removeDxfLayers.add(layer);
                }
            }
        }
        layers.removeAll(removeDxfLayers);
        removeDxfLayers.clear();
    }

    /**
     * Removes FIRMS tile layers on FirmsLabelSourceCustom and vector layers on
     * FirmsDataSourceCustom, the same pairs hasFirmsLayer tests, so that check reports false
     * afterwards.
     */
    public void removeFirmsLayers() {
        LayerVector removeFirmsLayers = new LayerVector();
        Layers layers = this.mapView.getLayers();
        for (int i = 0; i < layers.count(); i++) {
            Layer layer = layers.get(i);
            if (layer instanceof TileLayer) {
                TileLayer tileLayer = (TileLayer) layer;
                if (tileLayer.getDataSource() instanceof FirmsLabelSourceCustom) {
                    removeFirmsLayers.add(layer);
                }
            } else if (layer instanceof VectorLayer) {
                VectorLayer vectorLayer = (VectorLayer) layer;
                if (vectorLayer.getDataSource() instanceof FirmsDataSourceCustom) {
                    removeFirmsLayers.add(layer);
                }
            }
        }
        layers.removeAll(removeFirmsLayers);
        removeFirmsLayers.clear();
    }

    /**
     * Gathers GeoJSON layers in both forms, GeojsonTileSourceCustom tiles and
     * GeojsonDataSourceCustom vectors, and removes them in one call.
     */
    public void removeGeojsonLayers() {
        LayerVector removeGeojsonLayers = new LayerVector();
        Layers layers = this.mapView.getLayers();
        for (int i = 0; i < layers.count(); i++) {
            Layer layer = layers.get(i);
            if (layer instanceof TileLayer) {
                TileLayer tileLayer = (TileLayer) layer;
                if (tileLayer.getDataSource() instanceof GeojsonTileSourceCustom) {
                    removeGeojsonLayers.add(layer);
                }
            } else if (layer instanceof VectorLayer) {
                VectorLayer vectorLayer = (VectorLayer) layer;
                if (vectorLayer.getDataSource() instanceof GeojsonDataSourceCustom) {
                    removeGeojsonLayers.add(layer);
                }
            }
        }
        layers.removeAll(removeGeojsonLayers);
        removeGeojsonLayers.clear();
    }

    /**
     * Removes GPX tile layers and GPX vector layers together; every matching layer goes, however
     * many there are.
     */
    public void removeGpxLayers() {
        LayerVector removeGpxLayers = new LayerVector();
        Layers layers = this.mapView.getLayers();
        for (int i = 0; i < layers.count(); i++) {
            Layer layer = layers.get(i);
            if (layer instanceof TileLayer) {
                TileLayer tileLayer = (TileLayer) layer;
                if (tileLayer.getDataSource() instanceof GpxTileSourceCustom) {
                    removeGpxLayers.add(layer);
                }
            } else if (layer instanceof VectorLayer) {
                VectorLayer vectorLayer = (VectorLayer) layer;
                if (vectorLayer.getDataSource() instanceof GpxDataSourceCustom) {
                    removeGpxLayers.add(layer);
                }
            }
        }
        layers.removeAll(removeGpxLayers);
        removeGpxLayers.clear();
    }

    /**
     * Collects GTP layers of both kinds before removal, so indices stay valid while the loop runs.
     */
    public void removeGtpLayers() {
        LayerVector removeGtpLayers = new LayerVector();
        Layers layers = this.mapView.getLayers();
        for (int i = 0; i < layers.count(); i++) {
            Layer layer = layers.get(i);
            if (layer instanceof TileLayer) {
                TileLayer tileLayer = (TileLayer) layer;
                if (tileLayer.getDataSource() instanceof GtpTileSourceCustom) {
                    removeGtpLayers.add(layer);
                }
            } else if (layer instanceof VectorLayer) {
                VectorLayer vectorLayer = (VectorLayer) layer;
                if (vectorLayer.getDataSource() instanceof GtpDataSourceCustom) {
                    removeGtpLayers.add(layer);
                }
            }
        }
        layers.removeAll(removeGtpLayers);
        removeGtpLayers.clear();
    }

    /**
     * KML counterpart of the two-form removal: KmlTileSourceCustom tile layers and
     * KmlDataSourceCustom vector layers.
     */
    public void removeKmlLayers() {
        LayerVector removeKmlLayers = new LayerVector();
        Layers layers = this.mapView.getLayers();
        for (int i = 0; i < layers.count(); i++) {
            Layer layer = layers.get(i);
            if (layer instanceof TileLayer) {
                TileLayer tileLayer = (TileLayer) layer;
                if (tileLayer.getDataSource() instanceof KmlTileSourceCustom) {
                    removeKmlLayers.add(layer);
                }
            } else if (layer instanceof VectorLayer) {
                VectorLayer vectorLayer = (VectorLayer) layer;
                if (vectorLayer.getDataSource() instanceof KmlDataSourceCustom) {
                    removeKmlLayers.add(layer);
                }
            }
        }
        layers.removeAll(removeKmlLayers);
        removeKmlLayers.clear();
    }

    /**
     * Only tile layers are examined, because MbtilesDataSourceCustom is tested against tile
     * sources alone; a vector layer is never collected here.
     */
    public void removeMbtilesLayers() {
        LayerVector removeMbtilesLayers = new LayerVector();
        Layers layers = this.mapView.getLayers();
        for (int i = 0; i < layers.count(); i++) {
            Layer layer = layers.get(i);
            if (layer instanceof TileLayer) {
                TileLayer tileLayer = (TileLayer) layer;
                if (tileLayer.getDataSource() instanceof MbtilesDataSourceCustom) {
                    removeMbtilesLayers.add(layer);
                }
            }
        }
        layers.removeAll(removeMbtilesLayers);
        removeMbtilesLayers.clear();
    }

    /**
     * Removes shapefile layers in both forms, ShpTileSourceCustom and ShpDataSourceCustom, with
     * the collect-then-remove pattern.
     */
    public void removeShpLayers() {
        LayerVector removeShpLayers = new LayerVector();
        Layers layers = this.mapView.getLayers();
        for (int i = 0; i < layers.count(); i++) {
            Layer layer = layers.get(i);
            if (layer instanceof TileLayer) {
                TileLayer tileLayer = (TileLayer) layer;
                if (tileLayer.getDataSource() instanceof ShpTileSourceCustom) {
                    removeShpLayers.add(layer);
                }
            } else if (layer instanceof VectorLayer) {
                VectorLayer vectorLayer = (VectorLayer) layer;
                if (vectorLayer.getDataSource() instanceof ShpDataSourceCustom) {
                    removeShpLayers.add(layer);
                }
            }
        }
        layers.removeAll(removeShpLayers);
        removeShpLayers.clear();
    }

    /**
     * Removes TAB layers of both kinds in one removeAll call after the scan is finished.
     */
    public void removeTabLayers() {
        LayerVector removeTabLayers = new LayerVector();
        Layers layers = this.mapView.getLayers();
        for (int i = 0; i < layers.count(); i++) {
            Layer layer = layers.get(i);
            if (layer instanceof TileLayer) {
                TileLayer tileLayer = (TileLayer) layer;
                if (tileLayer.getDataSource() instanceof TabTileSourceCustom) {
                    removeTabLayers.add(layer);
                }
            } else if (layer instanceof VectorLayer) {
                VectorLayer vectorLayer = (VectorLayer) layer;
                if (vectorLayer.getDataSource() instanceof TabDataSourceCustom) {
                    removeTabLayers.add(layer);
                }
            }
        }
        layers.removeAll(removeTabLayers);
        removeTabLayers.clear();
    }

    /**
     * TMS sources are checked on tile layers only, so only tile layers backed by
     * TmsTileSourceCustom are removed.
     */
    public void removeTmsLayers() {
        LayerVector removeTmsLayers = new LayerVector();
        Layers layers = this.mapView.getLayers();
        for (int i = 0; i < layers.count(); i++) {
            Layer layer = layers.get(i);
            if (layer instanceof TileLayer) {
                TileLayer tileLayer = (TileLayer) layer;
                if (tileLayer.getDataSource() instanceof TmsTileSourceCustom) {
                    removeTmsLayers.add(layer);
                }
            }
        }
        layers.removeAll(removeTmsLayers);
        removeTmsLayers.clear();
    }

    /**
     * Removes every tile layer backed by WmsTileSourceCustom; vector layers are not examined.
     */
    public void removeWmsLayers() {
        LayerVector removeWmsLayers = new LayerVector();
        Layers layers = this.mapView.getLayers();
        for (int i = 0; i < layers.count(); i++) {
            Layer layer = layers.get(i);
            if (layer instanceof TileLayer) {
                TileLayer tileLayer = (TileLayer) layer;
                if (tileLayer.getDataSource() instanceof WmsTileSourceCustom) {
                    removeWmsLayers.add(layer);
                }
            }
        }
        layers.removeAll(removeWmsLayers);
        removeWmsLayers.clear();
    }

    /**
     * Appends at the very end of the list, after any location or popup layer, unlike the placement
     * helpers, which insert in front of those layers.
     */
    public void addLayer(Layer layer) {
        getLayers().add(layer);
    }

    /**
     * Removes only the label tile layers on PointLabelSourceCustom. Vector layers on
     * PointDataSourceCustom are left in place.
     */
    public void removePointLabelLayers() {
        LayerVector removePointLabelLayers = new LayerVector();
        Layers layers = this.mapView.getLayers();
        for (int i = 0; i < layers.count(); i++) {
            Layer layer = layers.get(i);
            if (layer instanceof TileLayer) {
                TileLayer tileLayer = (TileLayer) layer;
                if (tileLayer.getDataSource() instanceof PointLabelSourceCustom) {
                    removePointLabelLayers.add(layer);
                }
            }
        }
        layers.removeAll(removePointLabelLayers);
        removePointLabelLayers.clear();
    }

    /**
     * Returns the same AppPreferences on every call after the first. It is built with no
     * arguments, so nothing from this controller is passed into it.
     */
    public AppPreferences getLayerHelper() {
        if (this.layerHelper == null) {
            this.layerHelper = new AppPreferences();
        }
        return this.layerHelper;
    }

    /**
     * Removes tile layers on PolygonLabelSourceCustom only; PolygonDataSourceCustom vector layers
     * stay in the map.
     */
    public void removePolygonLabelLayers() {
        LayerVector removePolygonLabelLayers = new LayerVector();
        Layers layers = this.mapView.getLayers();
        for (int i = 0; i < layers.count(); i++) {
            Layer layer = layers.get(i);
            if (layer instanceof TileLayer) {
                TileLayer tileLayer = (TileLayer) layer;
                if (tileLayer.getDataSource() instanceof PolygonLabelSourceCustom) {
                    removePolygonLabelLayers.add(layer);
                }
            }
        }
        layers.removeAll(removePolygonLabelLayers);
        removePolygonLabelLayers.clear();
    }

    /**
     * Removes polyline label tile layers only, leaving any PolylineDataSourceCustom vector layers
     * in place.
     */
    public void removePolylineLabelLayers() {
        LayerVector removePolylineLabelLayers = new LayerVector();
        Layers layers = this.mapView.getLayers();
        for (int i = 0; i < layers.count(); i++) {
            Layer layer = layers.get(i);
            if (layer instanceof TileLayer) {
                TileLayer tileLayer = (TileLayer) layer;
                if (tileLayer.getDataSource() instanceof PolylineLabelSourceCustom) {
                    removePolylineLabelLayers.add(layer);
                }
            }
        }
        layers.removeAll(removePolylineLabelLayers);
        removePolylineLabelLayers.clear();
    }

    /**
     * Maps the view's top-left pixel (0, 0) and bottom-right pixel (width, height) to map
     * coordinates and builds bounds from those two points. Example: a 1080x1920 view uses screen
     * corners (0, 0) and (1080, 1920). Before Android lays out the view, its width and height are
     * 0, and both corners then come from the same pixel.
     */
    public MapBounds getVisibleBounds() {
        if (this.mapView == null) {
            return null;
        }
        ScreenPos topLeft = new ScreenPos(0, 0);
        ScreenPos bottomRight = new ScreenPos(mapView.getWidth(), mapView.getHeight());
        MapPos mapTopLeft = mapView.screenToMap(topLeft);
        MapPos mapBottomRight = mapView.screenToMap(bottomRight);
        return new MapBounds(mapTopLeft, mapBottomRight);
    }

    /**
     * Removes tracklog label tile layers on TracklogLabelSourceCustom; TracklogDataSourceCustom
     * vector layers are not touched.
     */
    public void removeTracklogLabelLayers() {
        LayerVector removeTracklogLabelLayers = new LayerVector();
        Layers layers = this.mapView.getLayers();
        for (int i = 0; i < layers.count(); i++) {
            Layer layer = layers.get(i);
            if (layer instanceof TileLayer) {
                TileLayer tileLayer = (TileLayer) layer;
                if (tileLayer.getDataSource() instanceof TracklogLabelSourceCustom) {
                    removeTracklogLabelLayers.add(layer);
                }
            }
        }
        layers.removeAll(removeTracklogLabelLayers);
        removeTracklogLabelLayers.clear();
    }

    /**
     * Hands out the view's Layers object, the same one addLayer appends to and every scan in this
     * class walks.
     */
    public Layers getLayers() {
        return this.mapView.getLayers();
    }

    /**
     * Removes waypoint label tile layers only; vector layers on WaypointDataSourceCustom remain.
     */
    public void removeWaypointLabelLayers() {
        LayerVector removeWaypointLabelLayers = new LayerVector();
        Layers layers = this.mapView.getLayers();
        for (int i = 0; i < layers.count(); i++) {
            Layer layer = layers.get(i);
            if (layer instanceof TileLayer) {
                TileLayer tileLayer = (TileLayer) layer;
                if (tileLayer.getDataSource() instanceof WaypointLabelSourceCustom) {
                    removeWaypointLabelLayers.add(layer);
                }
            }
        }
        layers.removeAll(removeWaypointLabelLayers);
        removeWaypointLabelLayers.clear();
    }

    /**
     * Exposes the wrapped view for operations this class does not cover.
     */
    public MapViewCustom getMapView() {
        return this.mapView;
    }

    /**
     * Sets opacity back to 1.0 on tile and vector layers of the listed source types. Base map tile
     * layers are not in the list, so the opacity set through setBaseLayerOpacity stays as it is.
     * MBTiles, TMS and WMS tile layers keep their opacity; instead, a static flag on
     * AppPreferences is raised, once per matching layer, with the same result whether there is one
     * such layer or several.
     */
    public void resetLayerOpacities() {
        Layer layer;
        Layers layers = this.mapView.getLayers();
        for (int i = 0; i < layers.count(); i++) {
            layer = layers.get(i);
            if (layer instanceof TileLayer) {
                TileDataSource dataSource = ((TileLayer) layer).getDataSource();
                // Satellite and contour appear only in this tile branch and the Exif source only
                // in the vector branch below, because each of these is tested in one layer form
                // only.
                if ((dataSource instanceof SatelliteTileSourceCustom) || (dataSource instanceof GeojsonTileSourceCustom) || (dataSource instanceof KmlTileSourceCustom) || (dataSource instanceof GpxTileSourceCustom) || (dataSource instanceof DxfTileSourceCustom) || (dataSource instanceof DgnTileSourceCustom) || (dataSource instanceof ShpTileSourceCustom) || (dataSource instanceof TabTileSourceCustom) || (dataSource instanceof GtpTileSourceCustom) || (dataSource instanceof ContourTileSourceCustom) || (dataSource instanceof TracklogLabelSourceCustom) || (dataSource instanceof PolygonLabelSourceCustom) || (dataSource instanceof PolylineLabelSourceCustom) || (dataSource instanceof PointLabelSourceCustom) || (dataSource instanceof WaypointLabelSourceCustom)) {
                    layer.setOpacity(1.0f);
                } else if (dataSource instanceof MbtilesDataSourceCustom) {
                    // These flags are static, so they are shared by every controller instance;
                    // this method only ever sets them to true.
                    AppPreferences.flagN = true;
                } else if (dataSource instanceof TmsTileSourceCustom) {
                    AppPreferences.tmsLayerChanged = true;
                } else if (dataSource instanceof WmsTileSourceCustom) {
                    AppPreferences.wmsChanged = true;
                }
            } else if (layer instanceof VectorLayer) {
                VectorDataSource dataSource2 = ((VectorLayer) layer).getDataSource();
                if ((dataSource2 instanceof GeojsonDataSourceCustom) || (dataSource2 instanceof KmlDataSourceCustom) || (dataSource2 instanceof GpxDataSourceCustom) || (dataSource2 instanceof DxfDataSourceCustom) || (dataSource2 instanceof DgnDataSourceCustom) || (dataSource2 instanceof ShpDataSourceCustom) || (dataSource2 instanceof TabDataSourceCustom) || (dataSource2 instanceof GtpDataSourceCustom) || (dataSource2 instanceof TracklogDataSourceCustom) || (dataSource2 instanceof PolygonDataSourceCustom) || (dataSource2 instanceof PolylineDataSourceCustom) || (dataSource2 instanceof PointDataSourceCustom) || (dataSource2 instanceof WaypointDataSourceCustom) || (dataSource2 instanceof ExifDataSourceCustom)) {
                    layer.setOpacity(1.0f);
                }
            }
        }
    }

    /**
     * Applies the given value to every tile layer backed by BaseTileSourceCustom and to nothing
     * else. The value goes straight to setOpacity; resetLayerOpacities uses 1.0 as full opacity.
     */
    public void setBaseLayerOpacity(float opacity) {
        Layer layer;
        Layers layers = this.mapView.getLayers();
        for (int i = 0; i < layers.count(); i++) {
            layer = layers.get(i);
            if (layer instanceof TileLayer) {
                TileDataSource dataSource = ((TileLayer) layer).getDataSource();
                if ((dataSource instanceof BaseTileSourceCustom)) {
                    layer.setOpacity(opacity);
                }
            }
        }
    }

    public Projection getProjection() {
        return this.projection;
    }

    /**
     * Animates tilt back to 90 and rotation back to 0 over the same duration. These are the same
     * tilt and rotation the restore fallbacks apply.
     */
    public void resetTiltAndRotation(float duration) {
        this.mapView.setTilt(90.0f, duration);
        this.mapView.setMapRotation(0.0f, duration);
    }

    /**
     * Gives the same opacity to every layer whose source type has its preference switch on. Each
     * switch is read with default true, so a format with no stored preference is included. A
     * format with both layer forms shares one key, so KEY_PREFERENCES_OPACITY_KML controls
     * KmlTileSourceCustom and KmlDataSourceCustom together. Base map, location and popup sources
     * are not among the tested types, so their layers keep their opacity.
     */
    public void applyLayerOpacities(float opacity) {
        Layers layers = this.mapView.getLayers();
        for (int i = 0; i < layers.count(); i++) {
            Layer layer = layers.get(i);
            if (layer instanceof TileLayer) {
                TileDataSource dataSource = ((TileLayer) layer).getDataSource();
                if (dataSource instanceof WmsTileSourceCustom) {
                    // Each switch is read again for every matching layer on every call, so a
                    // changed preference takes effect the next time this runs.
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_WMS", true)) {
                        ((TileLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource instanceof TmsTileSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_TMS", true)) {
                        ((TileLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource instanceof SatelliteTileSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_SATELLITE", true)) {
                        ((TileLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource instanceof MbtilesDataSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_MBTILES", true)) {
                        ((TileLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource instanceof GeojsonTileSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_GEOJSON", true)) {
                        ((TileLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource instanceof KmlTileSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_KML", true)) {
                        ((TileLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource instanceof GpxTileSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_GPX", true)) {
                        ((TileLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource instanceof DxfTileSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_DXF", true)) {
                        ((TileLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource instanceof DgnTileSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_DGN", true)) {
                        ((TileLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource instanceof ShpTileSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_SHP", true)) {
                        ((TileLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource instanceof TabTileSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_TAB", true)) {
                        ((TileLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource instanceof GtpTileSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_GTP", true)) {
                        ((TileLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource instanceof ContourTileSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_CONTOUR", true)) {
                        ((TileLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource instanceof TracklogLabelSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_TRACKLOG", true)) {
                        ((TileLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource instanceof PolygonLabelSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_POLYGON", true)) {
                        ((TileLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource instanceof PolylineLabelSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_POLYLINE", true)) {
                        ((TileLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource instanceof PointLabelSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_POINT", true)) {
                        ((TileLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource instanceof WaypointLabelSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_WAYPOINT", true)) {
                        ((TileLayer) layer).setOpacity(opacity);
                    }
                }
            } else if (layer instanceof VectorLayer) {
                // The vector branch mirrors the tile branch and adds the Exif source, which is
                // gated by its own KEY_PREFERENCES_OPACITY_PHOTO switch.
                VectorDataSource dataSource2 = ((VectorLayer) layer).getDataSource();
                if (dataSource2 instanceof GeojsonDataSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_GEOJSON", true)) {
                        ((VectorLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource2 instanceof KmlDataSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_KML", true)) {
                        ((VectorLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource2 instanceof GpxDataSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_GPX", true)) {
                        ((VectorLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource2 instanceof DxfDataSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_DXF", true)) {
                        ((VectorLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource2 instanceof DgnDataSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_DGN", true)) {
                        ((VectorLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource2 instanceof ShpDataSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_SHP", true)) {
                        ((VectorLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource2 instanceof TabDataSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_TAB", true)) {
                        ((VectorLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource2 instanceof GtpDataSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_GTP", true)) {
                        ((VectorLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource2 instanceof TracklogDataSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_TRACKLOG", true)) {
                        ((VectorLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource2 instanceof PolygonDataSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_POLYGON", true)) {
                        ((VectorLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource2 instanceof PolylineDataSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_POLYLINE", true)) {
                        ((VectorLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource2 instanceof PointDataSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_POINT", true)) {
                        ((VectorLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource2 instanceof WaypointDataSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_WAYPOINT", true)) {
                        ((VectorLayer) layer).setOpacity(opacity);
                    }
                } else if (dataSource2 instanceof ExifDataSourceCustom) {
                    if (PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_PHOTO", true)) {
                        ((VectorLayer) layer).setOpacity(opacity);
                    }
                }
            }
        }
    }

    /**
     * Inserts a batch of tile layers after the satellite layer. VectorTileLayers receive the
     * listener and the medium cull delay, other tile layers the short one, and every layer gets
     * priority 6000 plus its position in the list. An empty list changes nothing.
     */
    public void addVectorTileLayers(ArrayList<TileLayer> layers, VectorTileEventListener listener) {
        // The offset is applied twice, +1 here and +1 at the insert, so with the satellite at
        // index 2 every layer goes in at 4, leaving one slot between the satellite and the batch.
        int startIndex = findSatelliteLayerIndex() + 1;
        int count = 0;
        for (TileLayer layer : layers) {
            if (layer instanceof VectorTileLayer) {
                ((VectorTileLayer) layer).setVectorTileEventListener(listener);
                layer.setCullDelay(CULL_DELAY_MEDIUM);
            } else layer.setCullDelay(CULL_DELAY_SHORT);
            layer.setUpdatePriority(PRIORITY_6000 + count);
            // Every layer goes in at the same index and pushes the one before it up. Input [A, B]
            // ends as B at 4 and A at 5, the reverse of the list order, while priorities still
            // rise in input order (A 6000, B 6001).
            // Without a satellite layer startIndex is past the end, so the layers go in at the end.
            mapView.getLayers().insert(Math.min(startIndex + 1, mapView.getLayers().count()), layer);
            count++;
        }
    }

    /**
     * Fits the bounds inside the whole view rectangle, from (0, 0) to (width, height), animating
     * over 1.2 seconds. The false argument is Carto's integerZoom flag, so the resulting zoom may
     * be fractional.
     */
    public void zoomToBounds(MapBounds bounds) {
        if (this.mapView != null && bounds != null) {
            ScreenBounds newScreenBounds = new ScreenBounds(new ScreenPos(0.0f, 0.0f), new ScreenPos((float) this.mapView.getWidth(), (float) this.mapView.getHeight()));
            this.mapView.moveToFitBounds(bounds, newScreenBounds, false, 1.2f);
        }
    }

    /**
     * Inserts each layer at index 1, so whatever sits at index 0 keeps its place and the batch
     * follows it in reverse order. Input [A, B] ends as B at 1 and A at 2, with priorities 3000
     * and 3001. Every layer gets the long cull delay and no listener.
     */
    public void addTileLayers(ArrayList<TileLayer> layers) {
        int count = 0;
        for (TileLayer layer : layers) {
            layer.setCullDelay(CULL_DELAY_LONG);
            layer.setUpdatePriority(PRIORITY_3000 + count);
            mapView.getLayers().insert(1, layer);
            count++;
        }
    }

    /**
     * Reads GeoJSON geometry text into the base projection. A point has bounds of zero size, so it
     * is centred at zoom 20 instead; any other geometry is fitted to its bounding box through
     * zoomToBounds. A null string is ignored.
     */
    public void zoomToGeometry(String geoJsonData) {
        if (geoJsonData != null) {
            // The reader is built once and its target projection is set only then, so the base
            // projection in force at the first call is used for every later one.
            if (geoJsonReader == null) {
                geoJsonReader = new GeoJSONGeometryReader();
                geoJsonReader.setTargetProjection(mapView.getOptions().getBaseProjection());
            }
            Geometry geom = geoJsonReader.readGeometry(geoJsonData);
            if (geom instanceof PointGeometry)
                moveToPosWithZoom(((PointGeometry) geom).getPos(), 20.0f);
            else zoomToBounds(geom.getBounds());
        }
    }

    /**
     * Uses the same index-1 insertion as addTileLayers, so the order is reversed, but priorities
     * start at 1000 and the listener is attached only to RasterTileLayer instances. Example: [R1,
     * R2] ends as R2 at 1 and R1 at 2 with priorities 1000 and 1001. A later addTileLayers call
     * also inserts at 1, so its layers take lower indices than this batch.
     */
    public void addRasterTileLayers(ArrayList<TileLayer> layers, RasterTileEventListener listener) {
        int count = 0;
        for (TileLayer layer : layers) {
            if (layer instanceof RasterTileLayer) {
                ((RasterTileLayer) layer).setRasterTileEventListener(listener);
            }
            layer.setCullDelay(CULL_DELAY_LONG);
            layer.setUpdatePriority(PRIORITY_1000 + count);
            mapView.getLayers().insert(1, layer);
            count++;
        }
    }

    /**
     * Truncates the current zoom before adding 1, so 7.6 becomes 8 rather than 8.6, and animates
     * over 0.1 seconds.
     */
    public void zoomIn() {
        if (mapView != null) {
            mapView.setZoom((int) mapView.getZoom() + 1, 0.1f);
        }
    }

    /**
     * Index 0 puts the layer before everything else. It keeps that slot when addTileLayers or
     * addRasterTileLayers later insert at index 1.
     */
    public void insertLayerAtBottom(Layer layer) {
        mapView.getLayers().insert(0, layer);
    }

    /**
     * Truncation here makes 7.6 drop to 6, a step of 1.6; at whole zoom levels, zoomIn and zoomOut
     * both move by exactly 1.
     */
    public void zoomOut() {
        if (mapView != null) {
            mapView.setZoom((int) mapView.getZoom() - 1, 0.1f);
        }
    }

    /**
     * Same steps as addTileLayerBelowPopup: short cull delay, priority 8000, inserted before the
     * popup layer or appended when there is none.
     */
    public void attachTileLayerBelowPopup(TileLayer layer) {
        layer.setCullDelay(CULL_DELAY_SHORT);
        layer.setUpdatePriority(PRIORITY_8000);
        mapView.getLayers().insert(findPopupLayerIndex(), layer);
    }

    /**
     * Pans to the converted position over 1.2 seconds and then sets an absolute zoom level over
     * 1.8 seconds; both calls are issued back to back.
     */
    public void moveToLatLngWithZoom(LatLng latLng, float zoomLevel) {
        if (this.mapView != null && latLng != null) {
            this.mapView.setFocusPos(this.mapView.getOptions().getBaseProjection().fromLatLong(latLng.getLat(), latLng.getLng()), 1.2f);
            this.mapView.setZoom(zoomLevel, 1.8f);
        }
    }

    /**
     * Another below-location vector helper that matches addVectorLayerBelowLocation in delay,
     * priority and anchor.
     */
    public void placeVectorLayerBelowLocation(VectorLayer layer) {
        layer.setCullDelay(CULL_DELAY_LONG);
        layer.setUpdatePriority(PRIORITY_9400);
        mapView.getLayers().insert(findLocationLayerIndex(), layer);
    }

    /**
     * Centres on the middle of the marker's geometry, which for a point marker is its position,
     * then zooms with the same 1.2 and 1.8 second durations as moveToLatLngWithZoom.
     */
    public void moveToMarkerWithZoom(Marker marker, float zoomLevel) {
        if (this.mapView != null && marker != null) {
            this.mapView.setFocusPos(marker.getGeometry().getCenterPos(), 1.2f);
            this.mapView.setZoom(zoomLevel, 1.8f);
        }
    }

    /**
     * Matches addTileLayerBelowPopup; the popup index is looked up again on each call.
     */
    public void insertTileLayerBelowPopup(TileLayer layer) {
        layer.setCullDelay(CULL_DELAY_SHORT);
        layer.setUpdatePriority(PRIORITY_8000);
        mapView.getLayers().insert(findPopupLayerIndex(), layer);
    }

    /**
     * Same pan-then-zoom sequence as moveToLatLngWithZoom, for a position already in
     * base-projection coordinates.
     */
    public void moveToPosWithZoom(MapPos pos, float zoomLevel) {
        if (this.mapView != null && pos != null) {
            this.mapView.setFocusPos(pos, 1.2f);
            this.mapView.setZoom(zoomLevel, 1.8f);
        }
    }

    /**
     * Places the vector layer in front of the location layer with the long cull delay and priority
     * 9400, as the other below-location helpers do.
     */
    public void stackVectorLayerBelowLocation(VectorLayer layer) {
        layer.setCullDelay(CULL_DELAY_LONG);
        layer.setUpdatePriority(PRIORITY_9400);
        mapView.getLayers().insert(findLocationLayerIndex(), layer);
    }

    /**
     * Another copy of the below-popup tile placement with the short cull delay and priority 8000.
     */
    public void placeTileLayerBelowPopup(TileLayer layer) {
        layer.setCullDelay(CULL_DELAY_SHORT);
        layer.setUpdatePriority(PRIORITY_8000);
        mapView.getLayers().insert(findPopupLayerIndex(), layer);
    }

    /**
     * Inserts before the location layer rather than at the end of the list, so the location layer
     * keeps its place after the new layer.
     */
    public void appendVectorLayerBelowLocation(VectorLayer layer) {
        layer.setCullDelay(CULL_DELAY_LONG);
        layer.setUpdatePriority(PRIORITY_9400);
        mapView.getLayers().insert(findLocationLayerIndex(), layer);
    }

    /**
     * Same choice as addTileLayerByFlag: true anchors on the location layer, false on the popup
     * layer.
     */
    public void insertTileLayerByFlag(TileLayer layer, boolean publicFlag) {
        layer.setCullDelay(CULL_DELAY_SHORT);
        layer.setUpdatePriority(PRIORITY_8000);
        if (publicFlag) {
            mapView.getLayers().insert(findLocationLayerIndex(), layer);
        } else {
            mapView.getLayers().insert(findPopupLayerIndex(), layer);
        }
    }

    /**
     * Repeats the below-location vector placement; the result is the same as calling
     * addVectorLayerBelowLocation.
     */
    public void registerVectorLayerBelowLocation(VectorLayer layer) {
        layer.setCullDelay(CULL_DELAY_LONG);
        layer.setUpdatePriority(PRIORITY_9400);
        mapView.getLayers().insert(findLocationLayerIndex(), layer);
    }

    /**
     * Inserts before the popup layer with the short cull delay and priority 8000, like the other
     * below-popup helpers.
     */
    public void stackTileLayerBelowPopup(TileLayer layer) {
        layer.setCullDelay(CULL_DELAY_SHORT);
        layer.setUpdatePriority(PRIORITY_8000);
        mapView.getLayers().insert(findPopupLayerIndex(), layer);
    }

    /**
     * One more below-location vector helper with identical steps, so all of these helpers place
     * layers the same way.
     */
    public void includeVectorLayerBelowLocation(VectorLayer layer) {
        layer.setCullDelay(CULL_DELAY_LONG);
        layer.setUpdatePriority(PRIORITY_9400);
        mapView.getLayers().insert(findLocationLayerIndex(), layer);
    }

    /**
     * Places the tile layer before the popup layer or at the end of the list, using the same delay
     * and priority as addTileLayerBelowPopup.
     */
    public void appendTileLayerBelowPopup(TileLayer layer) {
        layer.setCullDelay(CULL_DELAY_SHORT);
        layer.setUpdatePriority(PRIORITY_8000);
        mapView.getLayers().insert(findPopupLayerIndex(), layer);
    }

    /**
     * Below-location vector placement again: long cull delay, priority 9400, inserted at the
     * location layer's current index.
     */
    public void layerVectorBelowLocation(VectorLayer layer) {
        layer.setCullDelay(CULL_DELAY_LONG);
        layer.setUpdatePriority(PRIORITY_9400);
        mapView.getLayers().insert(findLocationLayerIndex(), layer);
    }

    /**
     * Last of the below-popup tile helpers; it behaves exactly like addTileLayerBelowPopup.
     */
    public void registerTileLayerBelowPopup(TileLayer layer) {
        layer.setCullDelay(CULL_DELAY_SHORT);
        layer.setUpdatePriority(PRIORITY_8000);
        mapView.getLayers().insert(findPopupLayerIndex(), layer);
    }
}
