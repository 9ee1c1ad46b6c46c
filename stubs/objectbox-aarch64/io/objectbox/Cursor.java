// Stand-in for ObjectBox (io.objectbox), not the original library: used only where its native library can't load
// (aarch64, or with -Dobjectbox.standin). A generated cursor's collect calls hand it (property id, value)
// pairs; the call flagged PUT_FLAG_COMPLETE writes them as one row of the entity's table and returns its id.
package io.objectbox;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;

import java.io.Closeable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public abstract class Cursor<T> implements Closeable {
    protected static final int PUT_FLAG_FIRST = 1;
    protected static final int PUT_FLAG_COMPLETE = 2;
    private static final AtomicLong HANDLES = new AtomicLong();
    private static final Map<Long, Cursor<?>> OPEN = new ConcurrentHashMap<>();

    protected final Transaction tx;
    protected final long cursor;
    protected final EntityInfo<T> entityInfo;
    protected final BoxStore boxStoreForEntities;
    private final Map<String, Object> values = new LinkedHashMap<>();

    protected Cursor(Transaction tx, long cursor, EntityInfo<T> entityInfo, BoxStore boxStore) {
        this.tx = tx;
        this.cursor = cursor;
        this.entityInfo = entityInfo;
        this.boxStoreForEntities = boxStore;
        OPEN.put(cursor, this);
    }

    static long nextHandle() {
        return HANDLES.incrementAndGet();
    }

    protected abstract long getId(T entity);

    public abstract long put(T entity);

    @Override
    public void close() {
        // Closing only drops the handle from OPEN here; there is no native cursor to free as in
        // ObjectBox.
        OPEN.remove(cursor);
    }

    /**
     * These collect methods run in plain Java here rather than natively as in ObjectBox, and only
     * these three of ObjectBox's many collect signatures exist, so a generated cursor that calls
     * any other one will not compile against this stub.
     */
    protected static long collect313311(long cursor, long keyIfComplete, int flags,
            int idStr1, String valueStr1, int idStr2, String valueStr2, int idStr3, String valueStr3,
            int idBA1, byte[] valueBA1, int idLong1, long valueLong1, int idLong2, long valueLong2,
            int idLong3, long valueLong3, int idInt1, int valueInt1, int idInt2, int valueInt2,
            int idInt3, int valueInt3, int idFloat1, float valueFloat1, int idDouble1, double valueDouble1) {
        return collect(cursor, keyIfComplete, flags, idStr1, valueStr1, idStr2, valueStr2, idStr3, valueStr3,
                idBA1, valueBA1, idLong1, valueLong1, idLong2, valueLong2, idLong3, valueLong3, idInt1, valueInt1,
                idInt2, valueInt2, idInt3, valueInt3, idFloat1, valueFloat1, idDouble1, valueDouble1);
    }

    protected static long collect400000(long cursor, long keyIfComplete, int flags,
            int idStr1, String valueStr1, int idStr2, String valueStr2, int idStr3, String valueStr3, int idStr4, String valueStr4) {
        return collect(cursor, keyIfComplete, flags, idStr1, valueStr1, idStr2, valueStr2, idStr3, valueStr3, idStr4, valueStr4);
    }

    protected static long collect004000(long cursor, long keyIfComplete, int flags,
            int idLong1, long valueLong1, int idLong2, long valueLong2, int idLong3, long valueLong3, int idLong4, long valueLong4) {
        return collect(cursor, keyIfComplete, flags, idLong1, valueLong1, idLong2, valueLong2, idLong3, valueLong3, idLong4, valueLong4);
    }

    // Property id 0 marks an unused slot.
    private static long collect(long cursor, long key, int flags, Object... idsAndValues) {
        Cursor<?> open = OPEN.get(cursor);
        if ((flags & PUT_FLAG_FIRST) != 0) open.values.clear();
        for (int i = 0; i < idsAndValues.length; i += 2) {
            int id = (Integer) idsAndValues[i];
            if (id != 0) open.values.put(open.column(id), idsAndValues[i + 1]);
        }
        return (flags & PUT_FLAG_COMPLETE) != 0 ? open.write(key) : 0;
    }

    private String column(int propertyId) {
        for (Property<T> property : entityInfo.getAllProperties()) {
            if (property.id == propertyId) return property.name;
        }
        throw new IllegalArgumentException("No property " + propertyId + " in " + entityInfo.getEntityName());
    }

    // Key 0 inserts a new row, whose id SQLite takes after the highest ever given (AUTOINCREMENT never reuses one);
    // another key replaces that row whole.
    private long write(long key) {
        values.put(entityInfo.getIdProperty().name, key == 0 ? null : key);
        String sql = "INSERT OR REPLACE INTO " + entityInfo.getDbName() + " (" + String.join(", ", values.keySet())
                + ") VALUES (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
        try (SQLiteStatement insert = boxStoreForEntities.db.compileStatement(sql)) {
            int index = 0;
            for (Object value : values.values()) DatabaseUtils.bindObjectToProgram(insert, ++index, value);
            return insert.executeInsert();
        }
    }
}
