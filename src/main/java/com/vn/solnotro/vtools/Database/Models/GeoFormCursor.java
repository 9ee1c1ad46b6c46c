/*
 * Moves GeoForm objects between Java and the ObjectBox store inside a transaction. put flattens
 * one entity into a single native collect call, and getId reads the id through GeoForm_'s id
 * getter. Factory is the CursorFactory that GeoForm_ exposes so the store can open this cursor for
 * a transaction.
 */
package com.vn.solnotro.vtools.Database.Models;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

public final class GeoFormCursor extends Cursor<GeoForm> {
    private static final GeoForm_.GeoFormIdGetter ID_GETTER = GeoForm_.__ID_GETTER;

    /**
     * Property ids read from GeoForm_; put uses them to tag each value it writes.
     */
    private static final int __ID_formName = GeoForm_.formName.id;
    private static final int __ID_formData = GeoForm_.formData.id;
    private static final int __ID_formCreated = GeoForm_.formCreated.id;
    private static final int __ID_formUpdated = GeoForm_.formUpdated.id;

    @Override
    public long getId(GeoForm entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(GeoForm entity) {
        String formName = entity.formName;
        // A property id of 0 tells collect to skip that slot, so a null name, data or date is not
        // written.
        int __id1 = formName != null ? __ID_formName : 0;
        String formData = entity.formData;
        int __id2 = formData != null ? __ID_formData : 0;
        Date formCreated = entity.formCreated;
        int __id3 = formCreated != null ? __ID_formCreated : 0;
        Date formUpdated = entity.formUpdated;
        int __id4 = formUpdated != null ? __ID_formUpdated : 0;

        // Slots passed as 0 or null are not used by this entity. The dates are passed as
        // milliseconds since the epoch from getTime. PUT_FLAG_FIRST together with
        // PUT_FLAG_COMPLETE mark this single call as the whole put.
        long __assignedId = collect313311(cursor, entity.formId, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id1, formName, __id2, formData, 0, null, 0, null,
                __id3, __id3 != 0 ? formCreated.getTime() : 0,
                __id4, __id4 != 0 ? formUpdated.getTime() : 0,
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0.0F, 0, 0.0);
        // Writing the assigned id back means saving the same object again updates it instead of
        // inserting a copy.
        entity.formId = __assignedId;
        return __assignedId;
    }

    public GeoFormCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, GeoForm_.__INSTANCE, boxStore);
    }

    @Internal
    static final class Factory implements CursorFactory<GeoForm> {
        @Override
        public Cursor<GeoForm> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new GeoFormCursor(tx, cursor, boxStore);
        }
    }
}
