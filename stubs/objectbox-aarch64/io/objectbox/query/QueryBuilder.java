// Stand-in for ObjectBox (io.objectbox), not the original library: used only where its native library can't load
// (aarch64, or with -Dobjectbox.standin). Gathers a query's conditions, order and filter.
package io.objectbox.query;

import io.objectbox.Box;
import io.objectbox.Property;

import java.util.ArrayList;
import java.util.List;

public class QueryBuilder<T> {
    private final Box<T> box;
    private final List<String> conditions = new ArrayList<>();
    private final List<String> args = new ArrayList<>();
    private final List<String> order = new ArrayList<>();
    private QueryFilter<T> filter;

    public QueryBuilder(Box<T> box) {
        this.box = box;
    }

    public QueryBuilder<T> equal(Property<T> property, boolean value) {
        conditions.add(property.name + " = ?");
        args.add(value ? "1" : "0");
        return this;
    }

    public QueryBuilder<T> orderDesc(Property<T> property) {
        order.add(property.name + " DESC");
        return this;
    }

    public QueryBuilder<T> filter(QueryFilter<T> filter) {
        this.filter = filter;
        return this;
    }

    // Without an order, objects come in id order.
    public Query<T> build() {
        order.add(box.idColumn());
        return new Query<>(box, conditions.isEmpty() ? null : String.join(" AND ", conditions),
                args.toArray(new String[0]), String.join(", ", order), filter);
    }
}
