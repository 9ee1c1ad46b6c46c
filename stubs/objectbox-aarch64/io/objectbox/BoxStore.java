// Stand-in for ObjectBox (io.objectbox), not the original library: used only where its native library can't load
// (aarch64, or with -Dobjectbox.standin). The store is one file in the store's directory, named data.mdb as
// ObjectBox names its own but holding SQLite; opening a directory again finds what was put there before.
package io.objectbox;

import android.database.sqlite.SQLiteDatabase;

import java.io.Closeable;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoxStore implements Closeable {
    final SQLiteDatabase db;
    private final Map<Class<?>, Box<?>> boxes = new HashMap<>();

    BoxStore(File directory, byte[] model, List<EntityInfo<?>> entities) {
        directory.mkdirs();
        db = SQLiteDatabase.openOrCreateDatabase(new File(directory, "data.mdb"), null);
        for (String table : new String(model, StandardCharsets.UTF_8).split("\n")) db.execSQL(table);
        for (EntityInfo<?> entity : entities) boxes.put(entity.getEntityClass(), new Box<>(this, entity));
    }

    @SuppressWarnings("unchecked")
    public <T> Box<T> boxFor(Class<T> entityClass) {
        Box<T> box = (Box<T>) boxes.get(entityClass);
        if (box == null) throw new IllegalArgumentException(entityClass + " is not an entity of this store");
        return box;
    }

    public boolean isClosed() {
        return !db.isOpen();
    }

    @Override
    public void close() {
        db.close();
    }
}
