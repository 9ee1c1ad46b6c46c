/*
 * Describes the GeoWaypoint entity to ObjectBox: its database name, numeric entity id, cursor
 * factory, id getter and one Property handle per stored field. All of these are static fields
 * built once when the class loads, and the EntityInfo methods hand back those same instances, so
 * the store and any query share them. MyObjectBox registers __INSTANCE when it sets up the store
 * builder.
 */
package com.vn.solnotro.vtools.Database.Models;

import io.objectbox.EntityInfo;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class GeoWaypoint_ implements EntityInfo<GeoWaypoint> {
    public static final String __DB_NAME = "GeoWaypoint";
    /**
     * Matches the entity id 6 passed for GeoWaypoint in MyObjectBox.buildEntityGeoWaypoint, so
     * this metadata and the model describe the same entity.
     */
    public static final int __ENTITY_ID = 6;

    public static final String __ENTITY_NAME = "GeoWaypoint";
    public static final Class<GeoWaypoint> __ENTITY_CLASS = GeoWaypoint.class;
    public static final CursorFactory<GeoWaypoint> __CURSOR_FACTORY = new GeoWaypointCursor.Factory();
    @Internal
    static final GeoWaypointIdGetter __ID_GETTER = new GeoWaypointIdGetter();
    /**
     * Declared before the Property fields because each of them passes it to its constructor;
     * static fields initialise in textual order, so moving this below them would hand them null.
     */
    public static final GeoWaypoint_ __INSTANCE = new GeoWaypoint_();
    /**
     * Arguments are entity, ordinal, property id, Java type and name; ordinals 0–5 follow the
     * order of __ALL_PROPERTIES and ids 1–6 match the property ids in
     * MyObjectBox.buildEntityGeoWaypoint. The extra true marks gid as the id property.
     */
    public static final io.objectbox.Property<GeoWaypoint> gid = new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class, "gid", true, "gid");
    public static final io.objectbox.Property<GeoWaypoint> created_time = new io.objectbox.Property<>(__INSTANCE, 1, 2, java.util.Date.class, "created_time");
    public static final io.objectbox.Property<GeoWaypoint> waypoint_name = new io.objectbox.Property<>(__INSTANCE, 2, 3, String.class, "waypoint_name");
    public static final io.objectbox.Property<GeoWaypoint> waypoint_data = new io.objectbox.Property<>(__INSTANCE, 3, 4, String.class, "waypoint_data");
    public static final io.objectbox.Property<GeoWaypoint> waypoint_attribute = new io.objectbox.Property<>(__INSTANCE, 4, 5, String.class, "waypoint_attribute");
    public static final io.objectbox.Property<GeoWaypoint> visible = new io.objectbox.Property<>(__INSTANCE, 5, 6, boolean.class, "visible");
    /**
     * Kept in ordinal order, so index i holds the property whose ordinal is i, for example
     * created_time at index 1 with ordinal 1.
     */
    public static final io.objectbox.Property<GeoWaypoint>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
            gid,
            created_time,
            waypoint_name,
            waypoint_data,
            waypoint_attribute,
            visible
    };
    /**
     * Must be declared after gid, since a static field read before its initialiser runs would
     * still be null here.
     */
    public static final io.objectbox.Property<GeoWaypoint> __ID_PROPERTY = gid;

    @Override
    public io.objectbox.Property<GeoWaypoint>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public io.objectbox.internal.CursorFactory<GeoWaypoint> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public Class<GeoWaypoint> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public io.objectbox.internal.IdGetter<GeoWaypoint> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public io.objectbox.Property<GeoWaypoint> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Internal
    static final class GeoWaypointIdGetter implements io.objectbox.internal.IdGetter<GeoWaypoint> {
        @Override
        public long getId(GeoWaypoint object) {
            return object.gid;
        }
    }
}
