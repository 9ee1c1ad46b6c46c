/*
 * Writes GeoPolyline objects into ObjectBox. put copies the entity's fields into two native
 * collect calls in a fixed order and stores the id the store used back on the entity. Property ids
 * come from GeoPolyline_, and Factory lets the store build a cursor from a transaction handle.
 */
package com.vn.solnotro.vtools.Database.Models;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

public final class GeoPolylineCursor extends Cursor<GeoPolyline> {
    private static final GeoPolyline_.GeoPolylineIdGetter ID_GETTER = GeoPolyline_.__ID_GETTER;

    /**
     * Property ids are read once from GeoPolyline_, and put passes them to say which property each
     * value fills.
     */
    private final static int __ID_created_date = GeoPolyline_.created_date.id;
    private final static int __ID_updated_date = GeoPolyline_.updated_date.id;
    private final static int __ID_field_photo = GeoPolyline_.field_photo.id;
    private final static int __ID_polyline_name = GeoPolyline_.polyline_name.id;
    private final static int __ID_polyline_data = GeoPolyline_.polyline_data.id;
    private final static int __ID_polyline_form = GeoPolyline_.polyline_form.id;
    private final static int __ID_visible = GeoPolyline_.visible.id;

    public GeoPolylineCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, GeoPolyline_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(GeoPolyline entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(GeoPolyline entity) {
        String field_photo = entity.field_photo;
        // A null value gets id 0, which makes the collect call skip that slot, so null strings and
        // dates are not written.
        int __id_field_photo = field_photo != null ? __ID_field_photo : 0;

        String polyline_name = entity.polyline_name;
        int __id_polyline_name = polyline_name != null ? __ID_polyline_name : 0;

        String polyline_data = entity.polyline_data;
        int __id_polyline_data = polyline_data != null ? __ID_polyline_data : 0;

        String polyline_form = entity.polyline_form;
        int __id_polyline_form = polyline_form != null ? __ID_polyline_form : 0;

        // The first call carries the four strings and PUT_FLAG_FIRST. It must come before the
        // second call, which carries PUT_FLAG_COMPLETE and finishes the put.
        collect400000(this.cursor, 0, PUT_FLAG_FIRST, __id_field_photo, field_photo, __id_polyline_name, polyline_name, __id_polyline_data, polyline_data, __id_polyline_form, polyline_form);

        Date created_date = entity.created_date;
        int __id_created_date = created_date != null ? __ID_created_date : 0;

        Date updated_date = entity.updated_date;
        int __id_updated_date = updated_date != null ? __ID_updated_date : 0;

        // Dates are sent as epoch milliseconds and the boolean as 1 or 0, and the trailing 0, 0
        // fills an unused slot. entity.gid is the key, and 0 means a new object.
        long __id = collect004000(this.cursor, entity.gid, PUT_FLAG_COMPLETE, __id_created_date, __id_created_date != 0 ? created_date.getTime() : 0, __id_updated_date, __id_updated_date != 0 ? updated_date.getTime() : 0, __ID_visible, entity.visible ? 1 : 0, 0, 0);
        // Writing the id back means later puts of the same instance update that object rather than
        // adding a new one.
        entity.gid = __id;

        return __id;
    }

    @Internal
    static final class Factory implements CursorFactory<GeoPolyline> {
        @Override
        public Cursor<GeoPolyline> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new GeoPolylineCursor(tx, cursor, boxStore);
        }
    }


}
