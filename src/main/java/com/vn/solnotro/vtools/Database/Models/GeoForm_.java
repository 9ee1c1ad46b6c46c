/*
 * Describes the GeoForm entity to ObjectBox: its names and entity id, the five persisted
 * properties, which one is the id, how to read the id from an object, and which CursorFactory
 * builds GeoFormCursor. GeoFormCursor reads its property ids from these static Property fields,
 * and queries use them to refer to GeoForm fields. GeoTracklog_ and GeoWaypoint_ play the same
 * role in the controllers' queries.
 */
package com.vn.solnotro.vtools.Database.Models;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

public final class GeoForm_ implements EntityInfo<GeoForm> {
    public static final String __DB_NAME = "GeoForm";
    public static final int __ENTITY_ID = 5;
    public static final String __ENTITY_NAME = "GeoForm";

    public static final Class<GeoForm> __ENTITY_CLASS = GeoForm.class;
    public static final CursorFactory<GeoForm> __CURSOR_FACTORY = new GeoFormCursor.Factory();

    @Internal
    static final GeoFormIdGetter __ID_GETTER = new GeoFormIdGetter();

    /**
     * Declared before the properties because static fields initialise in textual order and each
     * Property takes __INSTANCE; placed below them, the properties would receive null.
     */
    public final static GeoForm_ __INSTANCE = new GeoForm_();

    /**
     * The true flag marks formId as the id property, the one __ID_PROPERTY also points at.
     */
    public final static Property<GeoForm> formId = new Property<>(__INSTANCE, 0, 1, long.class, "formId", true, "formId");

    public final static Property<GeoForm> formName = new Property<>(__INSTANCE, 1, 2, String.class, "formName");

    public final static Property<GeoForm> formData = new Property<>(__INSTANCE, 2, 3, String.class, "formData");

    public final static Property<GeoForm> formCreated = new Property<>(__INSTANCE, 3, 4, Date.class, "formCreated");

    public final static Property<GeoForm> formUpdated = new Property<>(__INSTANCE, 4, 5, Date.class, "formUpdated");

    /**
     * Lists the properties in the same order as their declarations above.
     */
    public final static Property<GeoForm>[] __ALL_PROPERTIES = new Property[]{
            formId,
            formName,
            formData,
            formCreated,
            formUpdated
    };

    public final static Property<GeoForm> __ID_PROPERTY = formId;

    @SuppressWarnings("unchecked")
    @Override
    public Property<GeoForm>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<GeoForm> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<GeoForm> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<GeoForm> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Class<GeoForm> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Internal
    static final class GeoFormIdGetter implements IdGetter<GeoForm> {
        @Override
        public long getId(GeoForm object) {
            return object.formId;
        }
    }
}
