/*
 * Defines the names and defaults for the app's saved settings, and turns stored settings into
 * usable values. Each saved setting is addressed by one of the string key constants and read
 * through PreferencesManager's static getters. The numeric, boolean and color constants supply
 * defaults and option codes, and the public static boolean fields hold flags that live only in
 * memory for the life of the process. Three static lookups map a stored level or type index to a
 * tile size, a marker drawable id or a circle radius, and each falls back to a fixed value for
 * unknown indexes. The instance load methods each parse one JSON array string stored under a layer
 * key into a list of layer items, skipping entries that fail to parse.
 */
package com.vn.solnotro.vtools.Utility;

import android.graphics.Color;

import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Layer.Dgn.DgnItem;
import com.vn.solnotro.vtools.Layer.Dxf.DxfItem;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonItem;
import com.vn.solnotro.vtools.Layer.Gpx.GpxItem;
import com.vn.solnotro.vtools.Layer.Gtp.GtpItem;
import com.vn.solnotro.vtools.Layer.Kml.KmlItem;
import com.vn.solnotro.vtools.Layer.Mbtiles.MbtilesItem;
import com.vn.solnotro.vtools.Layer.Shp.ShpItem;
import com.vn.solnotro.vtools.Layer.Tab.TabItem;
import com.vn.solnotro.vtools.Layer.Tms.TmsItem;
import com.vn.solnotro.vtools.Layer.Wms.WmsItem;
import com.vn.solnotro.vtools.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static except the load methods. Those need an instance but read nothing from it,
 * so any instance made with the default constructor can call them.
 */
public class AppPreferences {

    /**
     * As a static field it holds one value shared by every user of the class. It starts false each
     * time the process starts, and nothing here writes it to preferences.
     */
    public static boolean flagP;

    //GENERAL
    static final String MAPVIEW_LAST_STATE_KEY = "KEY_MAPVIEW_LAST_STATE";
    /**
     * The key strings are the names written to storage. Renaming a constant changes nothing
     * stored, but editing its string value leaves settings saved under the old name unreachable,
     * and readers then get their default instead.
     */
    public static final String MAP_BASE_TYPE_KEY = "KEY_MAP_BASE_TYPE";
    /**
     * Holds a level from 1 to 7, not a size. getTileSize converts it and reads
     * DEFAULT_TILE_SIZE_LEVEL when the key is absent.
     */
    public static final String TILE_SIZE_KEY = "KEY_PREFERENCES_TILE_SIZE";
    public static final String UNIT_LENGTH_KEY = "KEY_PREFERENCES_UNIT_LENGTH";
    public static final String UNIT_AREA_KEY = "KEY_PREFERENCES_UNIT_AREA";
    public static final String POINT_CLUSTER_KEY = "KEY_PREFERENCES_POINT_CLUSTER";
    public static final String WAYPOINT_CLUSTER_KEY = "KEY_PREFERENCES_WAYPOINT_CLUSTER";
    public static final String BACKGROUND_COLOR_KEY = "KEY_PREFERENCES_BACKGROUND_COLOR";
    //LAYER POINT
    public static final String POINT_MARKER_TYPE_KEY = "KEY_PREFERENCES_POINT_MARKER_TYPE";
    /**
     * The point marker type key just above stores an index that getPointMarkerResource resolves to
     * one of eighteen drawables, reading 1 when the key is absent.
     */
    public static final String POINT_SIZE_KEY = "KEY_PREFERENCES_POINT_SIZE";
    public static final String POINT_LABEL_KEY = "KEY_PREFERENCES_POINT_LABEL";
    public static final String POINT_LABEL_SIZE_KEY = "KEY_PREFERENCES_POINT_LABEL_SIZE";
    //LAYER WAYPOINT
    public static final String WAYPOINT_MARKER_TYPE_KEY = "KEY_PREFERENCES_WAYPOINT_MARKER_TYPE";
    /**
     * The waypoint marker type key just above works the same way through
     * getWaypointMarkerResource, also with 18 choices and 1 as the default.
     */
    public static final String WAYPOINT_SIZE_KEY = "KEY_PREFERENCES_WAYPOINT_SIZE";
    public static final String WAYPOINT_LABEL_KEY = "KEY_PREFERENCES_WAYPOINT_LABEL";
    public static final String WAYPOINT_LABEL_SIZE_KEY = "KEY_PREFERENCES_WAYPOINT_LABEL_SIZE";
    //LAYER POLYLINE
    public static final String POLYLINE_STROKE_COLOR_KEY = "KEY_PREFERENCES_POLYLINE_STROKE_COLOR";
    public static final String POLYLINE_STROKE_WIDTH_KEY = "KEY_PREFERENCES_POLYLINE_STROKE_WIDTH";
    public static final String POLYLINE_LABEL_KEY = "KEY_PREFERENCES_POLYLINE_LABEL";
    public static final String POLYLINE_LABEL_SIZE_KEY = "KEY_PREFERENCES_POLYLINE_LABEL_SIZE";
    public static final String POLYLINE_LABEL_LENGTH_KEY = "KEY_PREFERENCES_POLYLINE_LABEL_LENGTH";
    //LAYER POLYGON
    public static final String POLYGON_FILL_COLOR_KEY = "KEY_PREFERENCES_POLYGON_FILL_COLOR";
    public static final String POLYGON_STROKE_COLOR_KEY = "KEY_PREFERENCES_POLYGON_STROKE_COLOR";
    public static final String POLYGON_STROKE_WIDTH_KEY = "KEY_PREFERENCES_POLYGON_STROKE_WIDTH";
    public static final String POLYGON_LABEL_KEY = "KEY_PREFERENCES_POLYGON_LABEL";
    public static final String POLYGON_LABEL_SIZE_KEY = "KEY_PREFERENCES_POLYGON_LABEL_SIZE";
    public static final String POLYGON_LABEL_PERIMETER_KEY = "KEY_PREFERENCES_POLYGON_LABEL_PERIMETER";
    public static final String POLYGON_LABEL_AREA_KEY = "KEY_PREFERENCES_POLYGON_LABEL_AREA";
    //LAYER TRACKLOG
    public static final String TRACKLOG_STROKE_COLOR_KEY = "KEY_PREFERENCES_TRACKLOG_STROKE_COLOR";
    public static final String TRACKLOG_STROKE_WIDTH_KEY = "KEY_PREFERENCES_TRACKLOG_STROKE_WIDTH";
    public static final String TRACKLOG_LABEL_KEY = "KEY_PREFERENCES_TRACKLOG_LABEL";
    public static final String TRACKLOG_LABEL_SIZE_KEY = "KEY_PREFERENCES_TRACKLOG_LABEL_SIZE";
    public static final String TRACKLOG_LABEL_LENGTH_KEY = "KEY_PREFERENCES_TRACKLOG_LABEL_LENGTH";

    /**
     * Its stored name lacks the KEY_PREFERENCES_ prefix that most keys here carry, as do the
     * layer, buffer, project and FRIMS keys below. A lookup that filters saved settings by that
     * prefix would miss them.
     */
    public static final String SIMPLIFY_TOLERANCE_KEY = "KEY_SIMPLIFY_TOLERANCE";
    public static final String KEEP_ON_SCREEN_KEY = "KEY_PREFERENCES_KEEP_ON_SCREEN";

    //SCREEN
    public static final String SHOW_LOCATION_VIEW_KEY = "KEY_PREFERENCES_SHOW_LOCATION_VIEW";
    public static final String SHOW_COMPASS_KEY = "KEY_PREFERENCES_SHOW_COMPASS";
    public static final String SHOW_SATELLITE_KEY = "KEY_PREFERENCES_SHOW_SATELLITE";
    public static final String SHOW_ZOOM_CONTROL_KEY = "KEY_PREFERENCES_SHOW_ZOOM_CONTROL";
    public static final String SHOW_SCALE_BAR_KEY = "KEY_PREFERENCES_SHOW_SCALE_BAR";
    public static final String SHOW_CENTER_MAP_KEY = "KEY_PREFERENCES_SHOW_CENTER_MAP";
    public static final String SHOW_CENTER_COORDINATE_KEY = "KEY_PREFERENCES_SHOW_CENTER_COORDINATE";
    public static final String SHOW_DISTANCE_CENTER_TO_GPS_KEY = "KEY_PREFERENCES_SHOW_DISTANCE_CENTER_TO_GPS";
    public static final String SHOW_ROUND_TO_INTERGER_KEY = "KEY_PREFERENCES_SHOW_ROUND_TO_INTERGER";
    public static final String SHOW_ZOOM_LEVEL_KEY = "KEY_PREFERENCES_SHOW_ZOOM_LEVEL";
    public static final String SHOW_LONGPRESS_GESTURES_KEY = "KEY_PREFERENCES_SHOW_LONGPRESS_GESTURES";
    public static final String SHOW_LONGPRESS_GETADDRESS_KEY = "KEY_PREFERENCES_SHOW_LONGPRESS_GETADDRESS";
    public static final String SHOW_USING_AGPS_KEY = "KEY_PREFERENCES_SHOW_USING_AGPS";
    public static final String SHOW_LOCATION_CIRCLE_DISTANCE_KEY = "KEY_PREFERENCES_SHOW_LOCATION_CIRCLE_DISTANCE";
    /**
     * Holds a level from 1 to 10, not a distance. getLocationCircleRadius turns the level into a
     * radius and reads level 4 when the key is absent.
     */
    public static final String SHOW_LOCATION_CIRCLE_DISTANCE_RADIUS_KEY = "KEY_PREFERENCES_SHOW_LOCATION_CIRCLE_DISTANCE_RADIUS";

    //ENABLE
    public static final String ENABLE_3D_OBJECT_KEY = "KEY_PREFERENCES_ENABLE_3D_OBJECT";
    public final static String ENABLE_SPHERICAL_MODE_KEY = "KEY_PREFERENCES_ENABLE_SPHERICAL_MODE";
    public final static String ENABLE_LOCK_ROTATION_MODE_KEY = "KEY_PREFERENCES_ENABLE_LOCK_ROTATION_MODE";
    //OPACITY
    public static final String OPACITY_POINT_KEY = "KEY_PREFERENCES_OPACITY_POINT";
    public static final String OPACITY_WAYPOINT_KEY = "KEY_PREFERENCES_OPACITY_WAYPOINT";
    public static final String OPACITY_POLYLINE_KEY = "KEY_PREFERENCES_OPACITY_POLYLINE";
    public static final String OPACITY_POLYGON_KEY = "KEY_PREFERENCES_OPACITY_POLYGON";
    public static final String OPACITY_TRACKLOG_KEY = "KEY_PREFERENCES_OPACITY_TRACKLOG";
    public static final String OPACITY_CONTOUR_KEY = "KEY_PREFERENCES_OPACITY_CONTOUR";
    public static final String OPACITY_GTP_KEY = "KEY_PREFERENCES_OPACITY_GTP";
    public static final String OPACITY_SHP_KEY = "KEY_PREFERENCES_OPACITY_SHP";
    public static final String OPACITY_TAB_KEY = "KEY_PREFERENCES_OPACITY_TAB";
    public static final String OPACITY_MBTILES_KEY = "KEY_PREFERENCES_OPACITY_MBTILES";
    public static final String OPACITY_GPX_KEY = "KEY_PREFERENCES_OPACITY_GPX";
    public static final String OPACITY_DXF_KEY = "KEY_PREFERENCES_OPACITY_DXF";
    public static final String OPACITY_DGN_KEY = "KEY_PREFERENCES_OPACITY_DGN";
    public static final String OPACITY_TMS_KEY = "KEY_PREFERENCES_OPACITY_TMS";
    public static final String OPACITY_WMS_KEY = "KEY_PREFERENCES_OPACITY_WMS";
    public static final String OPACITY_SATELLITE_KEY = "KEY_PREFERENCES_OPACITY_SATELLITE";
    public static final String OPACITY_PHOTO_KEY = "KEY_PREFERENCES_OPACITY_PHOTO";
    public static final String OPACITY_KML_KEY = "KEY_PREFERENCES_OPACITY_KML";
    public static final String OPACITY_GEOJSON_KEY = "KEY_PREFERENCES_OPACITY_GEOJSON";
    //CAMERA
    public static final String CAMERA_FLASH_MODE_KEY = "KEY_PREFERENCES_CAMERA_FLASH_MODE";
    public static final String CAMERA_WATER_MASK_INFO_KEY = "KEY_PREFERENCES_CAMERA_WATER_MASK_INFO";
    public static final String CAMERA_WATER_MASK_PROJ_DEFAULT_KEY = "KEY_PREFERENCES_CAMERA_WATER_MASK_PROJ_DEFAULT";
    public static final String CAMERA_WATER_MASK_PROJ_WGS84_KEY = "KEY_PREFERENCES_CAMERA_WATER_MASK_PROJ_WGS84";
    public static final String CAMERA_WATER_MASK_ALTITUDE_KEY = "KEY_PREFERENCES_CAMERA_WATER_MASK_ALTITUDE";
    public static final String CAMERA_WATER_MASK_DIRECTION_KEY = "KEY_PREFERENCES_CAMERA_WATER_MASK_DIRECTION";
    public static final String CAMERA_WATER_MASK_TIME_KEY = "KEY_PREFERENCES_CAMERA_WATER_MASK_TIME";
    public static final String CAMERA_WATER_MASK_MORE_KEY = "KEY_PREFERENCES_CAMERA_WATER_MASK_MORE";
    public static final String CAMERA_WATER_MASK_MORE_LINE_1_KEY = "KEY_PREFERENCES_CAMERA_WATER_MASK_MORE_LINE_1";
    public static final String CAMERA_WATER_MASK_MORE_LINE_2_KEY = "KEY_PREFERENCES_CAMERA_WATER_MASK_MORE_LINE_2";
    public static final String CAMERA_WATER_MASK_COLOR_KEY = "KEY_PREFERENCES_CAMERA_WATER_MASK_COLOR";
    public static final String CAMERA_WATER_MASK_FONT_SIZE_KEY = "KEY_PREFERENCES_CAMERA_WATER_MASK_FONT_SIZE";
    public static final String CAMERA_GPS_ACCURACY_MAXIMUM_LIMIT_KEY = "KEY_PREFERENCES_CAMERA_GPS_ACCURACY_MAXIMUM_LIMIT";
    public static final String CAMERA_LOCATION_VIEW_KEY = "KEY_PREFERENCES_CAMERA_LOCATION_VIEW";
    public static final String CAMERA_SPHERE_VIEW_KEY = "KEY_PREFERENCES_CAMERA_SPHERE_VIEW";
    public static final String CAMERA_GRID_VIEW_KEY = "KEY_PREFERENCES_CAMERA_GRID_VIEW";
    public static final String CAMERA_IMAGE_QUALITY_KEY = "KEY_PREFERENCES_CAMERA_IMAGE_QUALITY";
    public static final String CAMERA_MANUAL_RENAME_PHOTO_KEY = "KEY_PREFERENCES_CAMERA_MANUAL_RENAME_PHOTO";
    public static final String CAMERA_SAVE_GEOTAG_KEY = "KEY_PREFERENCES_CAMERA_SAVE_GEOTAG";
    public static final String CAMERA_SAVE_DIRECTION_KEY = "KEY_PREFERENCES_CAMERA_SAVE_DIRECTION";

    //GPS
    public static final String GPS_FILTER_KEY = "KEY_PREFERENCES_GPS_FILTER";
    public static final String ANTENNA_HEIGHT_KEY = "KEY_PREFERENCES_ANTENNA_HEIGHT";
    public static final String SHAKE_TO_PAN_KEY = "KEY_PREFERENCES_SHAKE_TO_PAN";

    //IMPORT
    public static final String IMPORT_POINT_COLOR_KEY = "KEY_PREFERENCES_IMPORT_POINT_COLOR";
    public static final String IMPORT_POINT_SIZE_KEY = "KEY_PREFERENCES_IMPORT_POINT_SIZE";
    public static final String IMPORT_POLYLINE_STROKE_COLOR_KEY = "KEY_PREFERENCES_IMPORT_POLYLINE_STROKE_COLOR";
    public static final String IMPORT_POLYLINE_STROKE_WIDTH_KEY = "KEY_PREFERENCES_IMPORT_POLYLINE_STROKE_WIDTH";
    public static final String IMPORT_POLYGON_FILL_COLOR_KEY = "KEY_PREFERENCES_IMPORT_POLYGON_FILL_COLOR";
    public static final String IMPORT_POLYGON_STROKE_COLOR_KEY ="KEY_PREFERENCES_IMPORT_POLYGON_STROKE_COLOR";
    public static final String IMPORT_POLYGON_STROKE_WIDTH_KEY = "KEY_PREFERENCES_IMPORT_POLYGON_STROKE_WIDTH";

    //LAYERS
    public static final String PROJECTION_SET_DEFAULT_KEY = "KEY_PROJECTION_SET_DEFAULT";
    /**
     * Each layer key holds one JSON array string with one object per saved layer, read back by the
     * matching load method below. MBTILES entries use MB_PATH, MB_VISIBLE and MB_OPACITY. TMS and
     * WMS objects are handed whole to their item constructors, and the other formats use PATH and
     * VISIBLE.
     */
    public static final String MBTILES_ARRAY_LAYERS_KEY = "KEY_MBTILES_ARRAY_LAYERS";
    public static final String GPX_ARRAY_LAYERS_KEY = "KEY_GPX_ARRAY_LAYERS";
    public static final String KML_ARRAY_LAYERS_KEY = "KEY_KML_ARRAY_LAYERS";
    public static final String GEOJSON_ARRAY_LAYERS_KEY = "KEY_GEOJSON_ARRAY_LAYERS";
    public static final String DXF_ARRAY_LAYERS_KEY = "KEY_DXF_ARRAY_LAYERS";
    public static final String DGN_ARRAY_LAYERS_KEY = "KEY_DGN_ARRAY_LAYERS";
    public static final String SHP_ARRAY_LAYERS_KEY = "KEY_SHP_ARRAY_LAYERS";
    public static final String TAB_ARRAY_LAYERS_KEY = "KEY_TAB_ARRAY_LAYERS";
    public static final String GTP_ARRAY_LAYERS_KEY = "KEY_GTP_ARRAY_LAYERS";
    public static final String TMS_ARRAY_LAYERS_KEY = "KEY_TMS_ARRAY_LAYERS";
    public static final String WMS_ARRAY_LAYERS_KEY = "KEY_WMS_ARRAY_LAYERS";

    //Buffer
    public static final String BUFFER_LAST_UNIT_KEY = "KEY_BUFFER_LAST_UNIT";
    public static final String BUFFER_LAST_DISTANCE_KEY = "KEY_BUFFER_LAST_DISTANCE";

    //Project
    public static final String PROJECT_CURRENT_KEY = "KEY_PROJECT_CURRENT";

    //FRIMS
    public static final String FRIMS_LAST_REGION_KEY = "KEY_FRIMS_LAST_REGION";
    public static final String FRIMS_LAST_IMAGE_KEY = "KEY_FRIMS_LAST_IMAGE";
    public static final String FRIMS_LAST_TIME_KEY = "KEY_FRIMS_LAST_TIME";

    public final static String DEVICE_0_ID = "DEVICE_0";
    public final static String DEVICE_1_ID = "DEVICE_1";
    public final static String DEVICE_2_ID = "DEVICE_2";
    public final static String DEVICE_3_ID = "DEVICE_3";

    /**
     * Default and option values kept as named constants. Several of them share a value, for
     * example SECOND_FIFTY_VALUE and DEFAULT_FIFTY_VALUE are both 50, so two equal numbers here
     * are separate constants, and editing one leaves the other unchanged.
     */
    public static final int SECOND_NEGATIVE_ONE_VALUE = -1;
    public static final int BLUE_STYLE_ONE = 1;
    public static final int SECOND_FIFTY_VALUE = 50;
    public static final int BLUE_STYLE_TWO = 2;
    public static final int DEFAULT_ONE_VALUE = 1;
    public static final int BLUE_STYLE_TEN = 10;
    public static final boolean DEFAULT_FLAG_5 = true;
    public static final boolean DEFAULT_FLAG_6 = true;
    public static final int OPTION_2 = 2;
    public static final boolean DEFAULT_FLAG_7 = true;
    public static final int OPTION_3 = 3;
    public static final int DEFAULT_NEGATIVE_ONE_VALUE = -1;
    public static final int PURPLE_STYLE_TWO = 2;
    public static final int LOCATION_CIRCLE_RADIUS_LEVEL_10 = 10;
    public static final int PURPLE_STYLE_ONE = 1;
    /**
     * Equals LOCATION_CIRCLE_RADIUS_LEVEL_4, but getLocationCircleRadius passes
     * LOCATION_CIRCLE_RADIUS_LEVEL_4 as its default, not this constant. Changing this value alone
     * does not change what that method returns when nothing is stored.
     */
    public static final int DEFAULT_LOCATION_CIRCLE_RADIUS_LEVEL = 4;
    public static final int PURPLE_STYLE_TEN = 10;
    public static final int DEFAULT_FIFTY_VALUE = 50;
    public static final boolean DEFAULT_FLAG_4 = true;
    public static final int OPTION_0 = 0;
    public static final boolean DEFAULT_FLAG_2 = true;
    /**
     * The seven tile size levels are split across two blocks, with 4 to 7 here and 1 to 3 further
     * down. getTileSize compares against all seven, so a new level needs both a constant and a
     * branch there.
     */
    public static final int TILE_SIZE_LEVEL_7 = 7;
    public static final boolean DEFAULT_FLAG_1 = false;
    public static final int TILE_SIZE_LEVEL_6 = 6;
    public static final int TILE_SIZE_LEVEL_5 = 5;
    public static final int TILE_SIZE_LEVEL_4 = 4;
    public static final boolean DEFAULT_FLAG_8 = true;
    public static final int DEFAULT_FORTY_VALUE = 40;
    public static final int DEFAULT_TWENTY_VALUE = 20;
    public static final boolean DEFAULT_FLAG_9 = true;
    public static final boolean DEFAULT_FLAG_10 = true;
    public static final int GREEN_SEA_STYLE_TWO = 2;
    public static final int DEFAULT_THIRTY_TWO_VALUE = 32;
    public static final boolean DEFAULT_FLAG_11 = false;
    public static final int GREEN_SEA_STYLE_ONE = 1;
    public static final int DEFAULT_NINE_VALUE = 9;
    public static final int LOCATION_CIRCLE_RADIUS_LEVEL_3 = 3;
    public static final int LEVEL_2 = 2;
    public static final boolean DEFAULT_FLAG_20 = true;
    public static final int LEVEL_3 = 3;
    public static final int LOCATION_CIRCLE_RADIUS_LEVEL_4 = 4;
    public static final boolean DEFAULT_FLAG_21 = true;
    public static final int LEVEL_4 = 4;
    public static final int LOCATION_CIRCLE_RADIUS_LEVEL_5 = 5;
    public static final boolean DEFAULT_FLAG_22 = true;
    public static final boolean DEFAULT_FLAG_23 = false;
    public static final int LEVEL_5 = 5;
    public static final int LOCATION_CIRCLE_RADIUS_LEVEL_6 = 6;
    public static final boolean DEFAULT_FLAG_24 = false;
    public static final int LEVEL_6 = 6;
    public static final int LOCATION_CIRCLE_RADIUS_LEVEL_7 = 7;
    public static final boolean DEFAULT_FLAG_25 = true;
    public static final int LEVEL_7 = 7;
    public static final int LOCATION_CIRCLE_RADIUS_LEVEL_8 = 8;
    public static final boolean DEFAULT_FLAG_26 = false;
    public static final int DEFAULT_LEVEL = 1;
    public static final int LOCATION_CIRCLE_RADIUS_LEVEL_9 = 9;
    public static final boolean DEFAULT_FLAG_27 = true;
    public static final boolean DEFAULT_FLAG_28 = false;
    public static final boolean DEFAULT_FLAG_29 = false;
    public static final int DEFAULT_TWENTY_SIX_VALUE = 26;
    public static final int CHOICE_3 = 3;
    public static final boolean DEFAULT_FLAG_14 = true;
    public static final int MODE_1 = 1;
    public static final int CHOICE_4 = 4;
    public static final boolean DEFAULT_FLAG_15 = false;
    public static final int MODE_2 = 2;
    public static final int CHOICE_5 = 5;
    public static final boolean DEFAULT_FLAG_16 = true;
    public static final int MODE_3 = 3;
    public static final int CHOICE_6 = 6;
    public static final boolean DEFAULT_FLAG_17 = false;
    public static final int DEFAULT_CHOICE = 1;
    public static final int LOCATION_CIRCLE_RADIUS_LEVEL_1 = 1;
    public static final boolean DEFAULT_FLAG_18 = false;
    public static final int LOCATION_CIRCLE_RADIUS_LEVEL_2 = 2;
    public static final int LEVEL_1 = 1;
    public static final boolean DEFAULT_FLAG_19 = false;
    public static final boolean DEFAULT_FLAG_30 = false;
    public static final float DEFAULT_HALF_VALUE = 0.5f;
    public static final float DEFAULT_ZERO_VALUE = 0.0f;
    public static final float DEFAULT_THIRTY_VALUE = 30.0f;
    public static final boolean DEFAULT_FLAG_3 = false;

    // Runtime state flags
    public static boolean stateFlag10;
    /**
     * These flags, like the ones around them, are plain static fields. They start false whenever
     * the process starts, are never saved to preferences, and are shared by every caller in the
     * process, so a value set in one place is seen everywhere until something sets it back.
     */
    public static boolean stateFlag11;
    public static boolean stateFlag12;
    public static boolean stateFlag13;
    public static boolean stateFlag14;
    public static boolean stateFlag15;
    public static boolean stateFlag16;
    public static boolean stateFlag17;
    public static boolean stateFlag7;
    public static boolean stateFlag8;
    public static boolean stateFlag9;
    public static boolean stateFlag18;
    public static boolean stateFlag19;
    public static boolean stateFlag20;
    public static boolean stateFlag1;
    public static boolean stateFlag2;
    public static boolean stateFlag3;
    public static boolean stateFlag4;
    public static boolean stateFlag5;
    public static boolean stateFlag6;
    public static boolean refreshImportLayer1;
    public static boolean refreshImportLayer2;
    public static boolean refreshImportLayer3;
    public static boolean refreshImportLayer4;
    public static boolean refreshImportLayer5;
    public static boolean refreshImportLayer6;
    public static boolean refreshImportLayer7;
    public static boolean refreshImportLayer8;
    public static boolean refreshPoints;
    public static boolean refreshPolylines;
    public static boolean refreshPolygons;
    public static boolean refreshTracklogs;
    public static boolean refreshWaypoints;
    public static boolean refreshBackgroundColor;
    public static boolean refreshTileSize;
    public static boolean mapBaseChanged;
    public static boolean satelliteImagesChanged;
    public static boolean tmsLayerChanged;
    public static boolean wmsChanged;
    public static boolean flagN;
    public static boolean flagDataChanged;
    public static boolean reloadWaypoint;
    public static boolean reloadPolyline;
    public static boolean dataChanged;

    public static final int DEFAULT_SIXTEEN_VALUE = 16;
    public static final int CHOICE_1 = 1;
    public static final boolean DEFAULT_FLAG_12 = false;
    public static final int DEFAULT_SIX_VALUE = 6;
    public static final int CHOICE_2 = 2;
    public static final boolean DEFAULT_FLAG_13 = true;
    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;
    public static final int TYPE_6 = 6;
    public static final int TYPE_7 = 7;
    public static final int TYPE_8 = 8;

    /**
     * As in the earlier block, prefixed twins hold equal values: DEFAULT_SIXTY_NINE_VALUE and
     * SECOND_SIXTY_NINE_VALUE are both 69, and DEFAULT_THIRTY_EIGHT_VALUE and
     * SECOND_THIRTY_EIGHT_VALUE are both 38. Each is a separate constant.
     */
    public static final int DEFAULT_SIXTY_NINE_VALUE = 69;
    public static final int SECOND_ONE_VALUE = 1;
    public static final int DEFAULT_SIXTY_VALUE = 60;
    public static final int DEFAULT_THIRTY_INT_VALUE = 30;
    public static final int DEFAULT_THIRTY_EIGHT_VALUE = 38;
    public static final int SECOND_NINE_VALUE = 9;
    public static final int SECOND_SIXTY_NINE_VALUE = 69;
    public static final int DEFAULT_EIGHTEEN_VALUE = 18;
    public static final int DEFAULT_EIGHT_VALUE = 8;
    public static final int SECOND_THIRTY_EIGHT_VALUE = 38;
    public static final int TILE_SIZE_LEVEL_1 = 1;
    public static final int TILE_SIZE_LEVEL_2 = 2;
    public static final int TILE_SIZE_LEVEL_3 = 3;
    /**
     * Read by getTileSize when no level is stored. Level 3 maps to 256, which is also the size
     * used for any unknown level.
     */
    public static final int DEFAULT_TILE_SIZE_LEVEL = 3;
    public static final int OPTION_1 = 1;
    public static final int OPTION_4 = 4;
    public static final int OPTION_5 = 5;
    public static final int OPTION_6 = 6;
    public static final int OPTION_7 = 7;
    public static final int GREEN_SEA_STYLE_TEN = 10;
    public static final int RED_STYLE_FIFTEEN = 15;
    public static final int RED_STYLE_ONE = 1;
    public static final int RED_STYLE_THIRTY = 30;
    public static final int ORANGE_STYLE_TWO = 2;
    public static final int ORANGE_STYLE_ONE = 1;
    public static final int ORANGE_STYLE_TEN = 10;
    public static final int LIGHT_GREEN_STYLE_TWO = 2;
    public static final int LIGHT_GREEN_STYLE_ONE = 1;
    public static final int LIGHT_GREEN_STYLE_TEN = 10;

    /**
     * Color.argb packs alpha, red, green and blue, each 0 to 255, into one int. Alpha 255 is fully
     * opaque.
     */
    public static final int PURPLE_COLOR = Color.argb(255, 142, 68, 173);
    public static final int BLUE_COLOR = Color.argb(255, 9, 132, 227);
    /**
     * Alpha 122 gives about 48 percent opacity (122 / 255 ≈ 0.48), so polygon fills drawn with
     * this or TRANSLUCENT_BLUE_COLOR let the map show through.
     */
    public static final int TRANSLUCENT_ORANGE_COLOR = Color.argb(122, 230, 126, 34);
    public static final int GREEN_SEA_COLOR = Color.argb(255, 22, 160, 133);
    public static final int RED_COLOR = Color.argb(255, 255, 0, 0);
    public static final int ORANGE_COLOR = Color.argb(255, 255, 159, 67);
    public static final int LIGHT_GREEN_COLOR = Color.argb(255, 46, 213, 115);
    public static final int TRANSLUCENT_BLUE_COLOR = Color.argb(122, 112, 161, 255);
    /**
     * These defaults alias the named colors above. Color.argb is a method call, so the values are
     * set when the class initializes, in declaration order, and an alias must stay below the color
     * it copies or it will not compile.
     */
    public static final int DEFAULT_POLYLINE_STROKE_COLOR = PURPLE_COLOR;
    public static final int DEFAULT_POLYGON_STROKE_COLOR = BLUE_COLOR;
    public static final int DEFAULT_POLYGON_FILL_COLOR = TRANSLUCENT_ORANGE_COLOR;
    public static final int DEFAULT_IMPORT_POINT_COLOR = RED_COLOR;
    public static final int DEFAULT_IMPORT_POLYLINE_STROKE_COLOR = ORANGE_COLOR;
    public static final int DEFAULT_IMPORT_POLYGON_STROKE_COLOR = LIGHT_GREEN_COLOR;
    public static final int DEFAULT_IMPORT_POLYGON_FILL_COLOR = TRANSLUCENT_BLUE_COLOR;

    /**
     * Reads the stored tile size level and maps it to a size through a fixed chain. For example,
     * no stored value gives level 3 and a size of 256, and a stored 7 gives 512.
     */
    public static int getTileSize() {
        int sizeLevel = PreferencesManager.getInt(TILE_SIZE_KEY, DEFAULT_TILE_SIZE_LEVEL);
        // Starting at 256 means a level outside 1 to 7, such as 0 or 8, gets the same size as the
        // default level instead of an error.
        int _defsize = 256;

        // Each level adds 64 to the size: level 1 gives 128, and level 5 gives 128 + 4 × 64 = 384.
        // The branches list the values out instead of computing level × 64 + 64.
        if (sizeLevel == TILE_SIZE_LEVEL_1) {
            _defsize = 128;
        } else if (sizeLevel == TILE_SIZE_LEVEL_2) {
            _defsize = 192;
        } else if (sizeLevel == TILE_SIZE_LEVEL_3) {
            _defsize = 256;
        } else if (sizeLevel == TILE_SIZE_LEVEL_4) {
            _defsize = 320;
        } else if (sizeLevel == TILE_SIZE_LEVEL_5) {
            _defsize = 384;
        } else if (sizeLevel == TILE_SIZE_LEVEL_6) {
            _defsize = 448;
        } else if (sizeLevel == TILE_SIZE_LEVEL_7) {
            _defsize = 512;
        }
        return _defsize;
    }

    /**
     * Resolves the stored point marker type to a drawable resource id, so callers get an id they
     * can load directly. Types 1 to 18 map to marker_point_1 through marker_point_18 in order.
     */
    public static int getPointMarkerResource() {
        // The default 1 is a literal here, not one of the named constants, so changing a constant
        // does not change this default.
        int markerType = PreferencesManager.getInt(POINT_MARKER_TYPE_KEY, 1);
        // This initial value is overwritten on every path. The final else covers types outside 1
        // to 18, so a stored 0 or 19 shows marker_point_1, the same as the default.
        int marker = R.drawable.marker_point_1;

        if (markerType == 1) {
            marker = R.drawable.marker_point_1;
        } else if (markerType == 2) {
            marker = R.drawable.marker_point_2;
        } else if (markerType == 3) {
            marker = R.drawable.marker_point_3;
        } else if (markerType == 4) {
            marker = R.drawable.marker_point_4;
        } else if (markerType == 5) {
            marker = R.drawable.marker_point_5;
        } else if (markerType == 6) {
            marker = R.drawable.marker_point_6;
        } else if (markerType == 7) {
            marker = R.drawable.marker_point_7;
        } else if (markerType == 8) {
            marker = R.drawable.marker_point_8;
        } else if (markerType == 9) {
            marker = R.drawable.marker_point_9;
        } else if (markerType == 10) {
            marker = R.drawable.marker_point_10;
        } else if (markerType == 11) {
            marker = R.drawable.marker_point_11;
        } else if (markerType == 12) {
            marker = R.drawable.marker_point_12;
        } else if (markerType == 13) {
            marker = R.drawable.marker_point_13;
        } else if (markerType == 14) {
            marker = R.drawable.marker_point_14;
        } else if (markerType == 15) {
            marker = R.drawable.marker_point_15;
        } else if (markerType == 16) {
            marker = R.drawable.marker_point_16;
        } else if (markerType == 17) {
            marker = R.drawable.marker_point_17;
        } else if (markerType == 18) {
            marker = R.drawable.marker_point_18;
        } else {
            marker = R.drawable.marker_point_1;
        }
        return marker;

    }

    /**
     * Resolves the stored waypoint marker type to a drawable resource id, with types 1 to 18
     * mapping to marker_waypoint_1 through marker_waypoint_18.
     */
    public static int getWaypointMarkerResource() {
        int markerType = PreferencesManager.getInt(WAYPOINT_MARKER_TYPE_KEY, 1);
        int marker = R.drawable.marker_waypoint_1;

        if (markerType == 1) {
            marker = R.drawable.marker_waypoint_1;
        } else if (markerType == 2) {
            marker = R.drawable.marker_waypoint_2;
        } else if (markerType == 3) {
            marker = R.drawable.marker_waypoint_3;
        } else if (markerType == 4) {
            marker = R.drawable.marker_waypoint_4;
        } else if (markerType == 5) {
            marker = R.drawable.marker_waypoint_5;
        } else if (markerType == 6) {
            marker = R.drawable.marker_waypoint_6;
        } else if (markerType == 7) {
            marker = R.drawable.marker_waypoint_7;
        } else if (markerType == 8) {
            marker = R.drawable.marker_waypoint_8;
        } else if (markerType == 9) {
            marker = R.drawable.marker_waypoint_9;
        } else if (markerType == 10) {
            marker = R.drawable.marker_waypoint_10;
        } else if (markerType == 11) {
            marker = R.drawable.marker_waypoint_11;
        } else if (markerType == 12) {
            marker = R.drawable.marker_waypoint_12;
        } else if (markerType == 13) {
            marker = R.drawable.marker_waypoint_13;
        } else if (markerType == 14) {
            marker = R.drawable.marker_waypoint_14;
        } else if (markerType == 15) {
            marker = R.drawable.marker_waypoint_15;
        } else if (markerType == 16) {
            marker = R.drawable.marker_waypoint_16;
        } else if (markerType == 17) {
            marker = R.drawable.marker_waypoint_17;
        } else if (markerType == 18) {
            marker = R.drawable.marker_waypoint_18;
        } else {
            // Any type outside 1 to 18 falls back to the first waypoint drawable, matching the
            // default read when nothing is stored.
            marker = R.drawable.marker_waypoint_1;
        }
        return marker;
    }

    /**
     * Maps the stored circle level to a radius. The fallbacks differ: a missing key reads level 4
     * and returns 100, while a stored level outside 1 to 10 returns 500, the same as level 6.
     */
    public static int getLocationCircleRadius() {
        int offset = PreferencesManager.getInt(SHOW_LOCATION_CIRCLE_DISTANCE_RADIUS_KEY, LOCATION_CIRCLE_RADIUS_LEVEL_4);
        int value = 500;

        // The radii repeat a 1, 2, 5 pattern, scaled by ten each round: levels 1 to 3 give 10, 20
        // and 50, and level 7 gives 1000. Level 10 gives 10000, the largest value.
        if (offset == LOCATION_CIRCLE_RADIUS_LEVEL_1) {
            value = 10;
        } else if (offset == LOCATION_CIRCLE_RADIUS_LEVEL_2) {
            value = 20;
        } else if (offset == LOCATION_CIRCLE_RADIUS_LEVEL_3) {
            value = 50;
        } else if (offset == LOCATION_CIRCLE_RADIUS_LEVEL_4) {
            value = 100;
        } else if (offset == LOCATION_CIRCLE_RADIUS_LEVEL_5) {
            value = 200;
        } else if (offset == LOCATION_CIRCLE_RADIUS_LEVEL_6) {
            value = 500;
        } else if (offset == LOCATION_CIRCLE_RADIUS_LEVEL_7) {
            value = 1000;
        } else if (offset == LOCATION_CIRCLE_RADIUS_LEVEL_8) {
            value = 2000;
        } else if (offset == LOCATION_CIRCLE_RADIUS_LEVEL_9) {
            value = 5000;
        } else if (offset == LOCATION_CIRCLE_RADIUS_LEVEL_10) {
            value = 10000;
        } else {
            value = 500;
        }
        return value;
    }

    /**
     * Rebuilds the saved MBTiles layer list from its JSON array string and returns the items in
     * stored order. A missing key or unparseable text yields an empty list, never null.
     */
    public ArrayList<MbtilesItem> loadMbtilesLayers() {
        ArrayList<MbtilesItem> listADT = new ArrayList<>();
        try {
            // A missing key falls back to an empty JSON array, so the loop runs zero times. If the
            // stored text is not a valid JSON array, the constructor throws and the outer catch
            // returns the still empty list.
            JSONArray jsArr = new JSONArray(PreferencesManager.getString(AppPreferences.MBTILES_ARRAY_LAYERS_KEY, "[]"));
            for (int i = 0; i < jsArr.length(); i++) {
                // The catch is inside the loop, so one bad entry is skipped while the entries
                // before and after it still load. Non-object elements and entries missing a field
                // all land here.
                try {
                    JSONObject jsObj = jsArr.getJSONObject(i);
                    // All three MB_ fields are required. A missing path, visibility or opacity
                    // drops the whole entry instead of filling in a default.
                    MbtilesItem item = new MbtilesItem(jsObj.getString("MB_PATH"));
                    item.setLayerVisible(jsObj.getBoolean("MB_VISIBLE"));
                    // getInt throws when the field is absent or cannot be read as a number, which
                    // discards the entry instead of giving it a default opacity.
                    item.setOpacityLevel(jsObj.getInt("MB_OPACITY"));

                    // Nothing checks for duplicates, so two entries with the same path yield two
                    // items.
                    listADT.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            // Reached only when the whole string fails to parse. The error is printed and an empty
            // list is returned, so the caller cannot tell bad data from no data.
            e.printStackTrace();
        }
        return listADT;
    }

    /**
     * Rebuilds the saved GPX layers from the JSON array under GPX_ARRAY_LAYERS_KEY. Unlike MBTiles
     * entries, these carry only a path and a visibility flag, with no opacity.
     */
    public ArrayList<GpxItem> loadGpxLayers() {
        ArrayList<GpxItem> listADT = new ArrayList<>();
        try {
            JSONArray jsArr = new JSONArray(PreferencesManager.getString(AppPreferences.GPX_ARRAY_LAYERS_KEY, "[]"));
            for (int i = 0; i < jsArr.length(); i++) {
                try {
                    JSONObject jsObj = jsArr.getJSONObject(i);
                    // Both PATH and VISIBLE are required. If either is absent, or VISIBLE is not a
                    // boolean, the entry is skipped by the inner catch.
                    GpxItem item = new GpxItem(jsObj.getString("PATH"));
                    item.setVisible(jsObj.getBoolean("VISIBLE"));
                    listADT.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listADT;
    }

    /**
     * Same parsing as loadGpxLayers, applied to KML_ARRAY_LAYERS_KEY. Entries missing PATH or
     * VISIBLE are skipped, and invalid text yields an empty list.
     */
    public ArrayList<KmlItem> loadKmlLayers() {
        ArrayList<KmlItem> listADT = new ArrayList<>();
        try {
            JSONArray jsArr = new JSONArray(PreferencesManager.getString(AppPreferences.KML_ARRAY_LAYERS_KEY, "[]"));
            for (int i = 0; i < jsArr.length(); i++) {
                try {
                    JSONObject jsObj = jsArr.getJSONObject(i);
                    KmlItem item = new KmlItem(jsObj.getString("PATH"));
                    item.setVisible(jsObj.getBoolean("VISIBLE"));
                    listADT.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listADT;
    }

    /**
     * Same parsing as loadGpxLayers, applied to GEOJSON_ARRAY_LAYERS_KEY. Items keep the order of
     * the stored array.
     */
    public ArrayList<GeojsonItem> loadGeojsonLayers() {
        ArrayList<GeojsonItem> listADT = new ArrayList<>();
        try {
            JSONArray jsArr = new JSONArray(PreferencesManager.getString(AppPreferences.GEOJSON_ARRAY_LAYERS_KEY, "[]"));
            for (int i = 0; i < jsArr.length(); i++) {
                try {
                    JSONObject jsObj = jsArr.getJSONObject(i);
                    GeojsonItem item = new GeojsonItem(jsObj.getString("PATH"));
                    item.setVisible(jsObj.getBoolean("VISIBLE"));
                    listADT.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listADT;
    }

    /**
     * Same parsing as loadGpxLayers, applied to DXF_ARRAY_LAYERS_KEY. Duplicate paths produce
     * duplicate items.
     */
    public ArrayList<DxfItem> loadDxfLayers() {
        ArrayList<DxfItem> listADT = new ArrayList<>();
        try {
            JSONArray jsArr = new JSONArray(PreferencesManager.getString(AppPreferences.DXF_ARRAY_LAYERS_KEY, "[]"));
            for (int i = 0; i < jsArr.length(); i++) {
                try {
                    JSONObject jsObj = jsArr.getJSONObject(i);
                    DxfItem item = new DxfItem(jsObj.getString("PATH"));
                    item.setVisible(jsObj.getBoolean("VISIBLE"));
                    listADT.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listADT;
    }

    /**
     * Same parsing as loadGpxLayers, applied to DGN_ARRAY_LAYERS_KEY.
     */
    public ArrayList<DgnItem> loadDgnLayers() {
        ArrayList<DgnItem> listADT = new ArrayList<>();
        try {
            JSONArray jsArr = new JSONArray(PreferencesManager.getString(AppPreferences.DGN_ARRAY_LAYERS_KEY, "[]"));
            for (int i = 0; i < jsArr.length(); i++) {
                try {
                    JSONObject jsObj = jsArr.getJSONObject(i);
                    DgnItem item = new DgnItem(jsObj.getString("PATH"));
                    item.setVisible(jsObj.getBoolean("VISIBLE"));
                    listADT.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listADT;
    }

    /**
     * Same parsing as loadGpxLayers, applied to SHP_ARRAY_LAYERS_KEY.
     */
    public ArrayList<ShpItem> loadShpLayers() {
        ArrayList<ShpItem> listADT = new ArrayList<>();
        try {
            JSONArray jsArr = new JSONArray(PreferencesManager.getString(AppPreferences.SHP_ARRAY_LAYERS_KEY, "[]"));
            for (int i = 0; i < jsArr.length(); i++) {
                try {
                    JSONObject jsObj = jsArr.getJSONObject(i);
                    ShpItem item = new ShpItem(jsObj.getString("PATH"));
                    item.setVisible(jsObj.getBoolean("VISIBLE"));
                    listADT.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listADT;
    }

    /**
     * Rebuilds the saved TMS layers. Unlike the path-based loaders, it hands each whole JSON
     * object to the TmsItem constructor, so the fields an entry needs are set by that constructor,
     * not here.
     */
    public ArrayList<TmsItem> loadTmsLayers() {
        ArrayList<TmsItem> listADT = new ArrayList<>();
        try {
            JSONArray jsArr = new JSONArray(PreferencesManager.getString(AppPreferences.TMS_ARRAY_LAYERS_KEY, "[]"));
            for (int i = 0; i < jsArr.length(); i++) {
                try {
                    JSONObject jsObj = jsArr.getJSONObject(i);
                    // The inner catch also covers a JSONException thrown by the constructor
                    // itself. A malformed entry is then dropped while the rest of the list still
                    // loads.
                    TmsItem item = new TmsItem(jsObj);
                    listADT.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listADT;
    }

    /**
     * Rebuilds the saved WMS layers the same way as loadTmsLayers, passing each whole object to
     * the WmsItem constructor, so any parse error it throws skips just that entry.
     */
    public ArrayList<WmsItem> loadWmsLayers() {
        ArrayList<WmsItem> listADT = new ArrayList<>();
        try {
            JSONArray jsArr = new JSONArray(PreferencesManager.getString(AppPreferences.WMS_ARRAY_LAYERS_KEY, "[]"));
            for (int i = 0; i < jsArr.length(); i++) {
                try {
                    JSONObject jsObj = jsArr.getJSONObject(i);
                    WmsItem item = new WmsItem(jsObj);
                    listADT.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listADT;
    }

    /**
     * Same parsing as loadGpxLayers, applied to GTP_ARRAY_LAYERS_KEY. Each entry needs PATH and
     * VISIBLE.
     */
    public ArrayList<GtpItem> loadGtpLayers() {
        ArrayList<GtpItem> listADT = new ArrayList<>();
        try {
            JSONArray jsArr = new JSONArray(PreferencesManager.getString(AppPreferences.GTP_ARRAY_LAYERS_KEY, "[]"));
            for (int i = 0; i < jsArr.length(); i++) {
                try {
                    JSONObject jsObj = jsArr.getJSONObject(i);
                    GtpItem item = new GtpItem(jsObj.getString("PATH"));
                    item.setVisible(jsObj.getBoolean("VISIBLE"));
                    listADT.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listADT;
    }

    /**
     * Same parsing as loadGpxLayers, applied to TAB_ARRAY_LAYERS_KEY. As with every loader here,
     * invalid stored text yields an empty list, and bad entries are skipped one by one.
     */
    public ArrayList<TabItem> loadTabLayers() {
        ArrayList<TabItem> listADT = new ArrayList<>();
        try {
            JSONArray jsArr = new JSONArray(PreferencesManager.getString(AppPreferences.TAB_ARRAY_LAYERS_KEY, "[]"));
            for (int i = 0; i < jsArr.length(); i++) {
                try {
                    JSONObject jsObj = jsArr.getJSONObject(i);
                    TabItem item = new TabItem(jsObj.getString("PATH"));
                    item.setVisible(jsObj.getBoolean("VISIBLE"));
                    listADT.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listADT;
    }
}
