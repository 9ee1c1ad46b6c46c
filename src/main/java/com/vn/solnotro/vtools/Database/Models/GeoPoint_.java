/*
 * Describes the GeoPoint entity to ObjectBox: its name, entity id, class, cursor factory, id
 * getter and one Property per stored field. GeoPointCursor copies the ids from these Property
 * objects for put, and GeoPoint.toPropertiesData reads their name field for labels. Each
 * EntityInfo method returns one of these static values.
 */
package com.vn.solnotro.vtools.Database.Models;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

public final class GeoPoint_ implements EntityInfo<GeoPoint> {
    public static final String __ENTITY_NAME = "GeoPoint";

    public static final int __ENTITY_ID = 1;

    public static final String __DB_NAME = "GeoPoint";

    public static final Class<GeoPoint> __ENTITY_CLASS = GeoPoint.class;

    public static final CursorFactory<GeoPoint> __CURSOR_FACTORY = new GeoPointCursor.Factory();

    @Internal
    static final GeoPointIdGetter __ID_GETTER = new GeoPointIdGetter();

    /**
     * This must be declared before the Property fields. Static fields initialize in textual order
     * and each Property receives __INSTANCE, so if it were moved below them they would get null.
     */
    public final static GeoPoint_ __INSTANCE = new GeoPoint_();
    
    /**
     * The arguments are the owning entity, ordinal, property id, type and name. gid's true flag
     * marks it as the id property, matching __ID_PROPERTY.
     */
    public final static Property<GeoPoint> gid = new Property<>(__INSTANCE, 0, 1, long.class, "gid", true, "gid");
    /**
     * Ordinals run 0 to 7 in declaration order, but the property ids do not; for example, visible
     * has ordinal 7 but id 10.
     */
    public final static Property<GeoPoint> created_date = new Property<>(__INSTANCE, 1, 12, Date.class, "created_date");
    public final static Property<GeoPoint> updated_date = new Property<>(__INSTANCE, 2, 13, Date.class, "updated_date");
    public final static Property<GeoPoint> field_photo = new Property<>(__INSTANCE, 3, 14, String.class, "field_photo");
    public final static Property<GeoPoint> point_name = new Property<>(__INSTANCE, 4, 8, String.class, "point_name");
    public final static Property<GeoPoint> point_data = new Property<>(__INSTANCE, 5, 9, String.class, "point_data");
    public final static Property<GeoPoint> point_form = new Property<>(__INSTANCE, 6, 11, String.class, "point_form");
    public final static Property<GeoPoint> visible = new Property<>(__INSTANCE, 7, 10, boolean.class, "visible");
    
    /**
     * The properties are listed in ordinal order, 0 through 7.
     */
    @SuppressWarnings("unchecked")
    public final static Property<GeoPoint>[] __ALL_PROPERTIES = new Property[]{
        gid,
        created_date,
        updated_date,
        field_photo,
        point_name,
        point_data,
        point_form,
        visible
    };
    
    public final static Property<GeoPoint> __ID_PROPERTY = gid;
    

    @Internal
    static final class GeoPointIdGetter implements IdGetter<GeoPoint> {
        public long getId(GeoPoint object) {
            return object.gid;
        }
    }

    @Override
    public Property<GeoPoint>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<GeoPoint> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public IdGetter<GeoPoint> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<GeoPoint> getCursorFactory() {
        return __CURSOR_FACTORY;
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
    public Class<GeoPoint> getEntityClass() {
        return __ENTITY_CLASS;
    }
}
