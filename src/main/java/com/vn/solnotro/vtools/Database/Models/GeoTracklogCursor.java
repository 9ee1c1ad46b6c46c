/*
 * Writes GeoTracklog entities into ObjectBox. The nested Factory creates one cursor per
 * transaction and native cursor handle, and GeoTracklog_ returns that factory. put maps each field
 * to its property id from GeoTracklog_, hands the values to the native collect call, then stores
 * the returned id in the entity.
 */
package com.vn.solnotro.vtools.Database.Models;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

/**
 * ObjectBox cursor for GeoTracklog entities.
 */
public final class GeoTracklogCursor extends Cursor<GeoTracklog> {
    @Internal
    static final class Factory implements CursorFactory<GeoTracklog> {
        @Override
        public Cursor<GeoTracklog> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new GeoTracklogCursor(tx, cursor, boxStore);
        }
    }

    /**
     * Property ids are read once from GeoTracklog_ so that put matches each value to the right
     * stored property.
     */
    private static final GeoTracklog_.GeoTracklogIdGetter ID_GETTER = GeoTracklog_.__ID_GETTER;

    private static final int __ID_start_time = GeoTracklog_.start_time.id;
    private static final int __ID_end_time = GeoTracklog_.end_time.id;
    private static final int __ID_track_name = GeoTracklog_.track_name.id;
    private static final int __ID_track_data = GeoTracklog_.track_data.id;
    private static final int __ID_visible = GeoTracklog_.visible.id;

    public GeoTracklogCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, GeoTracklog_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(GeoTracklog entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(GeoTracklog entity) {
        // A null string or date gets property id 0, which marks its slot as unused, so that field
        // is not written for this put.
        int __id2 = entity.track_name != null ? __ID_track_name : 0;
        int __id3 = entity.track_data != null ? __ID_track_data : 0;
        int __id5 = entity.start_time != null ? __ID_start_time : 0;
        int __id6 = entity.end_time != null ? __ID_end_time : 0;
        // After the cursor and id come the flag 3, two string slots, two unused string slots, the
        // dates as epoch milliseconds, and visible as 1 or 0; the trailing zeros fill unused
        // numeric slots.
        long __assignedId = collect313311(cursor, entity.gid,
                3, __id2, entity.track_name, __id3, entity.track_data,
                0, null, 0, null,
                __id5,__id5 != 0 ? entity.start_time.getTime() : 0,
                __id6, __id6 != 0 ? entity.end_time.getTime() : 0,
                __ID_visible, entity.visible ? 1 : 0,
                0, 0, 0, 0, 0, 0,
                0, 0, 0, 0);
        // Writing the id back means an entity stored with gid 0 afterwards holds the id it
        // received.
        entity.gid = __assignedId;
        return __assignedId;
    }
}
