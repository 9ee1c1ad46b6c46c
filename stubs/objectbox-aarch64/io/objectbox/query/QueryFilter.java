// Stand-in for ObjectBox (io.objectbox), not the original library: used only where its native library can't load
// (aarch64, or with -Dobjectbox.standin). Keeps or drops each object a query finds.
package io.objectbox.query;

public interface QueryFilter<T> {
    boolean keep(T entity);
}
