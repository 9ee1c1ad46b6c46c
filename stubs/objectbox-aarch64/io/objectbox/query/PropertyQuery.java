// Stand-in for ObjectBox (io.objectbox), not the original library: used only where its native library can't load
// (aarch64, or with -Dobjectbox.standin). Aggregates one property over the objects a query matches.
package io.objectbox.query;

import io.objectbox.Box;

public class PropertyQuery {
    private final Box<?> box;
    private final String column;
    private final String where;
    private final String[] args;

    PropertyQuery(Box<?> box, String column, String where, String[] args) {
        this.box = box;
        this.column = column;
        this.where = where;
        this.args = args;
    }

    // Long.MIN_VALUE when no object has a value.
    public long max() {
        try (android.database.Cursor rows = box.rows(new String[]{"MAX(" + column + ")"}, where, args, null, null)) {
            rows.moveToFirst();
            return rows.isNull(0) ? Long.MIN_VALUE : rows.getLong(0);
        }
    }
}
