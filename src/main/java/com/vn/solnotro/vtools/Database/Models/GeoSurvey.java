/*
 * Shared constants for survey objects: numeric type codes 1 to 5 and the key strings used in
 * properties Variants. Each key string equals its constant's name.
 */
package com.vn.solnotro.vtools.Database.Models;

public class GeoSurvey {
    public static final long OBJECT_TYPE_TRACKLOG = 1;
    public static final long OBJECT_TYPE_WAYPOINT = 2;
    public static final long OBJECT_TYPE_POINT = 3;
    /**
     * GeoPolyline puts this value under KEY_PROPERTIES_OBJECT_TYPE, so a reader of the Variant can
     * tell which kind of object it describes.
     */
    public static final long OBJECT_TYPE_POLYLINE = 4;
    public static final long OBJECT_TYPE_POLYGON = 5;

    public static final String KEY_PROPERTIES_OBJECT_GID = "KEY_PROPERTIES_OBJECT_GID";
    public static final String KEY_PROPERTIES_OBJECT_TYPE = "KEY_PROPERTIES_OBJECT_TYPE";
    public static final String KEY_PROPERTIES_POPUP_TITLE = "KEY_PROPERTIES_POPUP_TITLE";
    public static final String KEY_PROPERTIES_POPUP_DESC = "KEY_PROPERTIES_POPUP_DESC";
    public static final String KEY_PROPERTIES_ATTRIBUTE_DESC = "KEY_PROPERTIES_ATTRIBUTE_DESC";
    public static final String KEY_PROPERTIES_ATTRIBUTE_ARRAY = "KEY_PROPERTIES_ATTRIBUTE_ARRAY";
    public static final String KEY_PROPERTIES_ATTRIBUTE_ORDER = "KEY_PROPERTIES_ATTRIBUTE_ORDER";
}
