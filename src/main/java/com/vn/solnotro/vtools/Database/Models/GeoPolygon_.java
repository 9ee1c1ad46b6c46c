/*
 * Describes the GeoPolygon entity to ObjectBox: its entity id and name, its eight properties with
 * their ids, how to read an object's key, and which cursor factory writes it. GeoPolygonCursor
 * takes its property ids and ID getter from here. The Property constants serve queries, and
 * GeoPolygon.toPropertiesData shows their names as labels. The ids must keep matching the store's
 * model, or existing data is mapped to the wrong properties.
 */
package com.vn.solnotro.vtools.Database.Models;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

/**
 * Properties for entity "GeoPolygon". Can be used for QueryBuilder and for referencing DB names.
 */
public final class GeoPolygon_ implements EntityInfo<GeoPolygon> {

    public static final String __DB_NAME = "GeoPolygon";
    public static final int __ENTITY_ID = 4;
    public static final String __ENTITY_NAME = "GeoPolygon";
    public static final Class<GeoPolygon> __ENTITY_CLASS = GeoPolygon.class;
    /**
     * The store calls this factory to get a GeoPolygonCursor for each transaction.
     */
    public static final CursorFactory<GeoPolygon> __CURSOR_FACTORY = new GeoPolygonCursor.Factory();
    @Internal
    static final GeoPolygonIdGetter __ID_GETTER = new GeoPolygonIdGetter();
    /**
     * __INSTANCE must be initialised before the Property constants below, since each one takes it
     * as its owner and static fields initialise in order.
     */
    public static final GeoPolygon_ __INSTANCE = new GeoPolygon_();
    /**
     * The arguments are owner, ordinal, property id, type and name, and gid also marks itself as
     * the id with database name gid. Ordinals run 0 to 7 in declaration order while the ids
     * differ, so polygon_name is ordinal 4 but id 3.
     */
    public static final Property<GeoPolygon> gid = new Property<>(__INSTANCE, 0, 1, long.class, "gid", true, "gid");
    public static final Property<GeoPolygon> created_date = new Property<>(__INSTANCE, 1, 7, Date.class, "created_date");
    public static final Property<GeoPolygon> updated_date = new Property<>(__INSTANCE, 2, 8, Date.class, "updated_date");
    public static final Property<GeoPolygon> field_photo = new Property<>(__INSTANCE, 3, 9, String.class, "field_photo");
    public static final Property<GeoPolygon> polygon_name = new Property<>(__INSTANCE, 4, 3, String.class, "polygon_name");
    public static final Property<GeoPolygon> polygon_data = new Property<>(__INSTANCE, 5, 4, String.class, "polygon_data");
    public static final Property<GeoPolygon> polygon_form = new Property<>(__INSTANCE, 6, 6, String.class, "polygon_form");
    public static final Property<GeoPolygon> visible = new Property<>(__INSTANCE, 7, 5, boolean.class, "visible");
    /**
     * Listed in ordinal order, matching the ordinal argument of each property.
     */
    public static final Property<GeoPolygon>[] __ALL_PROPERTIES = new Property[]{
            gid,
            created_date,
            updated_date,
            field_photo,
            polygon_name,
            polygon_data,
            polygon_form,
            visible
    };
    public static final Property<GeoPolygon> __ID_PROPERTY = gid;

    @Internal
    static final class GeoPolygonIdGetter implements IdGetter<GeoPolygon> {
        @Override
        public long getId(GeoPolygon object) {
            return object.gid;
        }
    }

    @Override
    public Property<GeoPolygon> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public Property<GeoPolygon>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public CursorFactory<GeoPolygon> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public Class<GeoPolygon> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return "GeoPolygon";
    }

    @Override
    public String getDbName() {
        return "GeoPolygon";
    }

    /**
     * Returns the same entity id as __ENTITY_ID, and the two must agree.
     */
    @Override
    public int getEntityId() {
        return 4;
    }

    @Override
    public IdGetter<GeoPolygon> getIdGetter() {
        return __ID_GETTER;
    }

}
