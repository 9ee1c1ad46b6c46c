/*
 * Writes GeoWaypoint entities into ObjectBox. The nested Factory creates one cursor per
 * transaction and native cursor handle. put maps each field to its property id from GeoWaypoint_,
 * passes the values to the native collect call, then stores the returned id in the entity.
 */
package com.vn.solnotro.vtools.Database.Models;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

/**
 * ObjectBox cursor for GeoWaypoint entities.
 */
public final class GeoWaypointCursor extends Cursor<GeoWaypoint> {
    @Internal
    static final class Factory implements CursorFactory<GeoWaypoint> {
        @Override
        public Cursor<GeoWaypoint> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new GeoWaypointCursor(tx, cursor, boxStore);
        }
    }

    /**
     * The id getter and property ids are read once from GeoWaypoint_ and reused on every put.
     */
    private static final GeoWaypoint_.GeoWaypointIdGetter ID_GETTER = GeoWaypoint_.__ID_GETTER;

    private static final int __ID_created_time = GeoWaypoint_.created_time.id;
    private static final int __ID_waypoint_name = GeoWaypoint_.waypoint_name.id;
    private static final int __ID_waypoint_data = GeoWaypoint_.waypoint_data.id;
    private static final int __ID_waypoint_attribute = GeoWaypoint_.waypoint_attribute.id;
    private static final int __ID_visible = GeoWaypoint_.visible.id;

    public GeoWaypointCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, GeoWaypoint_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(GeoWaypoint entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(GeoWaypoint entity) {
        // A null field gets property id 0, which marks its slot as unused, so that value is
        // skipped rather than written.
        int __id2 = entity.waypoint_name != null ? __ID_waypoint_name : 0;
        int __id3 = entity.waypoint_data != null ? __ID_waypoint_data : 0;
        int __id4 = entity.waypoint_attribute != null ? __ID_waypoint_attribute : 0;
        int __id5 = entity.created_time != null ? __ID_created_time : 0;
        // Three of the four string slots are used here, for the name, the geometry text and the
        // attributes; created_time goes in as epoch milliseconds and visible as 1 or 0, with zeros
        // filling the unused numeric slots.
        long __assignedId = collect313311(cursor, entity.gid,
                3, __id2, entity.waypoint_name, __id3, entity.waypoint_data,
                __id4, entity.waypoint_attribute, 0, null,
                __id5,__id5 != 0 ? entity.created_time.getTime() : 0,
                __ID_visible, entity.visible ? 1 : 0,
                0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0);
        // Writing the id back means a waypoint stored with gid 0 afterwards holds the id it
        // received, which getGid then reports.
        entity.gid = __assignedId;
        return __assignedId;
    }
}
