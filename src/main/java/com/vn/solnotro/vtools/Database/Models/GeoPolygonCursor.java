/*
 * Writes GeoPolygon objects into the ObjectBox store. It looks up the property ids once from
 * GeoPolygon_ and passes field values to the native collect calls. Each put sends the four string
 * properties in a first call. A second call sends the dates, the visible flag and the key and
 * completes the record. The key the store returns is then written back into the entity.
 */
package com.vn.solnotro.vtools.Database.Models;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

/**
 * Cursor for entity "GeoPolygon".
 */
public final class GeoPolygonCursor extends Cursor<GeoPolygon> {

    /**
     * Lets GeoPolygon_ give the store a way to create this cursor for a given transaction.
     */
    @Internal
    static final class Factory implements CursorFactory<GeoPolygon> {
        @Override
        public Cursor<GeoPolygon> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new GeoPolygonCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    /**
     * Reads the key straight from the gid field.
     */
    private static final GeoPolygon_.GeoPolygonIdGetter ID_GETTER = GeoPolygon_.__ID_GETTER;

    /**
     * The collect calls take property ids, and these come from GeoPolygon_ so both classes use the
     * same numbers.
     */
    private final static int __ID_created_date = GeoPolygon_.created_date.id;
    private final static int __ID_updated_date = GeoPolygon_.updated_date.id;
    private final static int __ID_field_photo = GeoPolygon_.field_photo.id;
    private final static int __ID_polygon_name = GeoPolygon_.polygon_name.id;
    private final static int __ID_polygon_data = GeoPolygon_.polygon_data.id;
    private final static int __ID_polygon_form = GeoPolygon_.polygon_form.id;
    private final static int __ID_visible = GeoPolygon_.visible.id;

    public GeoPolygonCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, GeoPolygon_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(GeoPolygon entity) {
        return ID_GETTER.getId(entity);
    }

    /** Puts an object into its database and also fills out properties annotated with {@link io.objectbox.annotation.Id}. */
    @Override
    public final long put(GeoPolygon entity) {
        // A property id of 0 makes the collect call skip that slot, which is how null strings and
        // dates are left unstored. field_photo is read from the field because its getter is
        // private and would turn null into "[]".
        String field_photo = entity.field_photo;
        int __id8 = field_photo != null ? __ID_field_photo : 0;
        String polygon_name = entity.getPolygon_name();
        int __id2 = polygon_name != null ? __ID_polygon_name : 0;
        String polygon_data = entity.getPolygon_data();
        int __id3 = polygon_data != null ? __ID_polygon_data : 0;
        String polygon_form = entity.getPolygon_form();
        int __id6 = polygon_form != null ? __ID_polygon_form : 0;

        // PUT_FLAG_FIRST starts the record, and nothing is finished until the call flagged
        // PUT_FLAG_COMPLETE below.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id8, field_photo,
                __id2, polygon_name,
                __id3, polygon_data,
                __id6, polygon_form);

        Date created_date = entity.getCreated_date();
        int __id1 = created_date != null ? __ID_created_date : 0;
        Date updated_date = entity.updated_date;
        int __id7 = updated_date != null ? __ID_updated_date : 0;

        // Dates are passed as epoch milliseconds and visible as 1 or 0. Passing getGid lets an
        // existing key be updated, while 0 asks the store for a new key.
        long __key = collect004000(cursor, entity.getGid(), PUT_FLAG_COMPLETE,
                __id1, __id1 != 0 ? created_date.getTime() : 0,
                __id7, __id7 != 0 ? updated_date.getTime() : 0,
                __ID_visible, entity.isVisible() ? 1 : 0,
                0, 0);
        // Because the key is written back, a later put of the same object updates the record
        // instead of inserting a new one.
        entity.setGid(__key);
        return __key;
    }
}
