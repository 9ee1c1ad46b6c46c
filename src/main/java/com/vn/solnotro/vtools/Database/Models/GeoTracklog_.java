/*
 * Describes the GeoTracklog entity to ObjectBox: its database and entity names, entity id 2,
 * class, cursor factory, id getter and one Property per stored field. GeoTracklogCursor reads the
 * property ids from here to place values in put, and GeoTracklog.toPropertiesData uses the
 * property names in its labels. The interface methods at the bottom only return these static
 * values.
 */
package com.vn.solnotro.vtools.Database.Models;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

/**
 * Properties for entity "GeoTracklog". Can be used for QueryBuilder and for referencing DB names.
 * ObjectBox Data Object for GeoTracklog.java
 */
public final class GeoTracklog_ implements EntityInfo<GeoTracklog> {

    public static final String __DB_NAME = "GeoTracklog";

    /**
     * This number identifies the entity type within the ObjectBox model.
     */
    public static final int __ENTITY_ID = 2;

    public static final String __ENTITY_NAME = "GeoTracklog";

    public static final Class<GeoTracklog> __ENTITY_CLASS = GeoTracklog.class;

    public static final CursorFactory<GeoTracklog> __CURSOR_FACTORY = new GeoTracklogCursor.Factory();

    @Internal
    static final GeoTracklogIdGetter __ID_GETTER = new GeoTracklogIdGetter();

    public static final GeoTracklog_ __INSTANCE = new GeoTracklog_();

    /**
     * The arguments are the ordinal, the property id, the Java type, the name, true marking the id
     * property, and the database name.
     */
    public static final Property<GeoTracklog> gid = new Property<>(__INSTANCE, 0, 1, long.class, "gid", true, "gid");

    public static final Property<GeoTracklog> start_time = new Property<>(__INSTANCE, 1, 2, Date.class, "start_time");

    public static final Property<GeoTracklog> end_time = new Property<>(__INSTANCE, 2, 3, Date.class, "end_time");

    public static final Property<GeoTracklog> track_name = new Property<>(__INSTANCE, 3, 4, String.class, "track_name");

    public static final Property<GeoTracklog> track_data = new Property<>(__INSTANCE, 4, 5, String.class, "track_data");

    /**
     * visible has ordinal 5 but property id 7, so ids are not contiguous; the cursor writes by id,
     * not by ordinal.
     */
    public static final Property<GeoTracklog> visible = new Property<>(__INSTANCE, 5, 7, boolean.class, "visible");

    /**
     * Listed in ordinal order, 0 through 5, the same order as the Property fields above.
     */
    public static final Property<GeoTracklog>[] __ALL_PROPERTIES = new Property[]{
            gid,
            start_time,
            end_time,
            track_name,
            track_data,
            visible
    };

    public static final Property<GeoTracklog> __ID_PROPERTY = gid;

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

    @Override
    public Class<GeoTracklog> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public CursorFactory<GeoTracklog> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public IdGetter<GeoTracklog> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public Property<GeoTracklog>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<GeoTracklog> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Internal
    static final class GeoTracklogIdGetter implements IdGetter<GeoTracklog> {
        @Override
        public long getId(GeoTracklog entity) {
            return entity.gid;
        }
    }
}
