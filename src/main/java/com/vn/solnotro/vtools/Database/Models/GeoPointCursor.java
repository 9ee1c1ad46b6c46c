/*
 * Writes GeoPoint entities into the ObjectBox store. The static block copies each property id from
 * GeoPoint_ once. put splits the entity over two native collect calls: the first carries the four
 * string fields, and the second carries the id, both dates and the visible flag. The second call
 * returns the id the store assigned, which put writes back into gid. Factory lets GeoPoint_ hand
 * out a new cursor for each transaction.
 */
package com.vn.solnotro.vtools.Database.Models;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

public final class GeoPointCursor extends Cursor<GeoPoint> {
    /**
     * These values are filled from GeoPoint_ in the static block below.
     */
    private static final GeoPoint_.GeoPointIdGetter ID_GETTER;
    private static final int __ID_created_date;
    private static final int __ID_updated_date;
    private static final int __ID_field_photo;
    private static final int __ID_point_name;
    private static final int __ID_point_data;
    private static final int __ID_point_form;
    private static final int __ID_visible;

    public GeoPointCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, GeoPoint_.__INSTANCE, boxStore);
    }

    public final long getId(GeoPoint entity) {
        return ID_GETTER.getId(entity);
    }

    public final long put(GeoPoint entity) {
        String field_photo = entity.field_photo;
        // A null string passes property id 0 in place of its real id, so that slot carries no
        // value.
        int __id14 = field_photo != null ? __ID_field_photo : 0;
        String point_name = entity.point_name;
        int __id8 = point_name != null ? __ID_point_name : 0;
        String point_data = entity.point_data;
        int __id9 = point_data != null ? __ID_point_data : 0;
        String point_form = entity.point_form;
        int __id11 = point_form != null ? __ID_point_form : 0;
        // This call passes id 0 and flag 1 and carries only the strings; the entity id goes with
        // the next call.
        collect400000(this.cursor, 0L, 1, __id14, field_photo, __id8, point_name, __id9, point_data, __id11, point_form);
        Date created_date = entity.created_date;
        int __id12 = created_date != null ? __ID_created_date : 0;
        Date updated_date = entity.updated_date;
        int __id13 = updated_date != null ? __ID_updated_date : 0;
        // Dates go in as epoch milliseconds from getTime, and visible goes in as 1 or 0; the last
        // slot is unused (0 with 0L). A gid of 0 lets the store choose a new id.
        long __assignedId = collect004000(this.cursor, entity.gid, 2, __id12, __id12 != 0 ? created_date.getTime() : 0L, __id13, __id13 != 0 ? updated_date.getTime() : 0L, __ID_visible, (long)(entity.visible ? 1 : 0), 0, 0L);
        // Writing the id back means a later put of the same object targets the same record.
        entity.gid = __assignedId;
        return __assignedId;
    }

    static {
        // Each id is the one declared in GeoPoint_; for example, field_photo maps to 14, so both
        // classes agree on the numbers.
        ID_GETTER = GeoPoint_.__ID_GETTER;
        __ID_created_date = GeoPoint_.created_date.id;
        __ID_updated_date = GeoPoint_.updated_date.id;
        __ID_field_photo = GeoPoint_.field_photo.id;
        __ID_point_name = GeoPoint_.point_name.id;
        __ID_point_data = GeoPoint_.point_data.id;
        __ID_point_form = GeoPoint_.point_form.id;
        __ID_visible = GeoPoint_.visible.id;
    }

    /**
     * Reached through GeoPoint_.__CURSOR_FACTORY to create a cursor bound to a transaction and
     * native cursor handle.
     */
    @Internal
    static final class Factory implements CursorFactory<GeoPoint> {
        public Cursor<GeoPoint> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new GeoPointCursor(tx, cursor, boxStore);
        }
    }
}
