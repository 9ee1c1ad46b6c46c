// Stand-in for ObjectBox (io.objectbox), not the original library: used only where its native library can't load
// (aarch64, or with -Dobjectbox.standin). A box puts objects through the entity's generated cursor and reads
// them back from its table, creating each object and setting its fields by the property names.
package io.objectbox;

import io.objectbox.query.QueryBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class Box<T> {
    private final BoxStore store;
    private final EntityInfo<T> entityInfo;

    Box(BoxStore store, EntityInfo<T> entityInfo) {
        this.store = store;
        this.entityInfo = entityInfo;
    }

    public long put(T entity) {
        try (Transaction tx = new Transaction(store.db); Cursor<T> cursor = cursor(tx)) {
            long id = cursor.put(entity);
            tx.commit();
            return id;
        }
    }

    public void put(Collection<T> entities) {
        try (Transaction tx = new Transaction(store.db); Cursor<T> cursor = cursor(tx)) {
            for (T entity : entities) cursor.put(entity);
            tx.commit();
        }
    }

    private Cursor<T> cursor(Transaction tx) {
        return entityInfo.getCursorFactory().createCursor(tx, Cursor.nextHandle(), store);
    }

    public T get(long id) {
        List<T> found = read(rows(null, idColumn() + " = ?", new String[]{String.valueOf(id)}, null, null));
        return found.isEmpty() ? null : found.get(0);
    }

    public long count() {
        return query().build().count();
    }

    public boolean remove(long id) {
        return store.db.delete(entityInfo.getDbName(), idColumn() + " = ?", new String[]{String.valueOf(id)}) > 0;
    }

    public void remove(Collection<T> entities) {
        // Each object is deleted by a separate statement here, not in one transaction as in
        // ObjectBox, so a failure part way through leaves the earlier objects already removed.
        for (T entity : entities) remove(entityInfo.getIdGetter().getId(entity));
    }

    public void removeAll() {
        store.db.delete(entityInfo.getDbName(), null, null);
    }

    public QueryBuilder<T> query() {
        return new QueryBuilder<>(this);
    }

    // Not in ObjectBox's API: what the stand-in's queries read through.
    public String idColumn() {
        return entityInfo.getIdProperty().name;
    }

    public android.database.Cursor rows(String[] columns, String selection, String[] args, String orderBy, String limit) {
        return store.db.query(entityInfo.getDbName(), columns, selection, args, null, null, orderBy, limit);
    }

    public List<T> read(android.database.Cursor rows) {
        List<T> entities = new ArrayList<>();
        try (rows) {
            Constructor<T> constructor = entityInfo.getEntityClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            Property<T>[] properties = entityInfo.getAllProperties();
            Field[] fields = new Field[properties.length];
            int[] columns = new int[properties.length];
            for (int i = 0; i < properties.length; i++) {
                fields[i] = entityInfo.getEntityClass().getDeclaredField(properties[i].name);
                fields[i].setAccessible(true);
                columns[i] = rows.getColumnIndexOrThrow(properties[i].name);
            }
            while (rows.moveToNext()) {
                T entity = constructor.newInstance();
                for (int i = 0; i < properties.length; i++) {
                    int column = columns[i];
                    if (rows.isNull(column)) continue;
                    Field field = fields[i];
                    Class<?> type = field.getType();
                    // Only String, Date, boolean and long fields are filled here; a field of
                    // another type, such as int or double, is handed a Long and Field.set throws,
                    // unlike ObjectBox, which reads all its property types.
                    field.set(entity, type == String.class ? rows.getString(column)
                            : type == Date.class ? new Date(rows.getLong(column))
                            : type == boolean.class ? (Object) (rows.getLong(column) != 0) : (Object) rows.getLong(column));
                }
                entities.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return entities;
    }
}
