// Stand-in for ObjectBox (io.objectbox), not the original library: used only where its native library can't load
// (aarch64, or with -Dobjectbox.standin). Runs the query on the entity's table; a filter then keeps or
// drops each object found.
package io.objectbox.query;

import io.objectbox.Box;
import io.objectbox.Property;

import java.util.List;

public class Query<T> {
    private final Box<T> box;
    private final String where;
    private final String[] args;
    private final String order;
    private final QueryFilter<T> filter;

    Query(Box<T> box, String where, String[] args, String order, QueryFilter<T> filter) {
        this.box = box;
        this.where = where;
        this.args = args;
        this.order = order;
        this.filter = filter;
    }

    public List<T> find() {
        return find(0, 0);
    }

    // A limit of 0 means no limit.
    public List<T> find(long offset, long limit) {
        List<T> found = box.read(box.rows(null, where, args, order, offset + ", " + (limit > 0 ? limit : Long.MAX_VALUE)));
        if (filter != null) found.removeIf(entity -> !filter.keep(entity));
        return found;
    }

    public long count() {
        if (filter != null) return find().size();
        try (android.database.Cursor rows = box.rows(new String[]{"COUNT(*)"}, where, args, null, null)) {
            rows.moveToFirst();
            return rows.getLong(0);
        }
    }

    public PropertyQuery property(Property<T> property) {
        return new PropertyQuery(box, property.name, where, args);
    }
}
