/*
 * Describes GeoPolyline to ObjectBox: entity name and id, one Property per stored field, which
 * property is the id, the cursor factory and an id getter. GeoPolylineCursor takes its property
 * ids from here, and GeoPolyline.toPropertiesData uses the property names as labels.
 */
package com.vn.solnotro.vtools.Database.Models;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

public final class GeoPolyline_ implements EntityInfo<GeoPolyline> {


    public static final Class<GeoPolyline> __ENTITY_CLASS = GeoPolyline.class;
    public static final String __DB_NAME = "GeoPolyline";
    public static final String __ENTITY_NAME = "GeoPolyline";
    /**
     * The entity id the store matches this class against.
     */
    public static final int __ENTITY_ID = 3;
    public static final CursorFactory<GeoPolyline> __CURSOR_FACTORY = new GeoPolylineCursor.Factory();
    @Internal
    static final GeoPolylineIdGetter __ID_GETTER = new GeoPolylineIdGetter();


    public final static GeoPolyline_ __INSTANCE = new GeoPolyline_();

    /**
     * The arguments are entity, ordinal, property id, type and name. gid is also flagged as the id
     * property, with database name "gid".
     */
    public static final Property<GeoPolyline> gid = new Property<>(__INSTANCE, 0, 1,
            long.class, "gid", true, "gid");

    /**
     * Property ids do not follow ordinal order (created_date is 7, polyline_name is 3). Stored
     * values are matched by these ids, so changing them would stop existing data from loading into
     * the right fields.
     */
    public static final Property<GeoPolyline> created_date = new Property<>(__INSTANCE,
            1, 7, Date.class, "created_date");

    public static final Property<GeoPolyline> updated_date = new Property<>(__INSTANCE,
            2, 8, Date.class, "updated_date");

    public static final Property<GeoPolyline> field_photo = new Property<>(__INSTANCE, 3, 9,
            String.class, "field_photo");

    public static final Property<GeoPolyline> polyline_name = new Property<>(__INSTANCE,
            4, 3, String.class, "polyline_name");

    public static final Property<GeoPolyline> polyline_data = new Property<>(__INSTANCE
            , 5, 4, String.class, "polyline_data");

    public static final Property<GeoPolyline> polyline_form = new Property<>(__INSTANCE,
            6, 6, String.class, "polyline_form");

    public static final Property<GeoPolyline> visible = new Property<>(__INSTANCE,
            7, 5, boolean.class, "visible");

    /**
     * This array lists the properties in ordinal order, 0 through 7.
     */
    @SuppressWarnings("unchecked")
    public static final Property<GeoPolyline>[] __ALL_PROPERTIES = new Property[]{
            gid,
            created_date,
            updated_date,
            field_photo,
            polyline_name,
            polyline_data,
            polyline_form,
            visible
    };

    public static final Property<GeoPolyline> __ID_PROPERTY = gid;

    @Override
    public Property<GeoPolyline>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<GeoPolyline> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Class<GeoPolyline> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public CursorFactory<GeoPolyline> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public IdGetter<GeoPolyline> getIdGetter() {
        return __ID_GETTER;
    }

    /**
     * Reads gid straight from the field through package access, so an unsaved object reports 0.
     */
    @Internal
    static final class GeoPolylineIdGetter implements IdGetter<GeoPolyline> {
        @Override
        public long getId(GeoPolyline object) {
            return object.gid;
        }
    }
}
