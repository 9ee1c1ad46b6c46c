// Stand-in for ObjectBox (io.objectbox), not the original library: used only where its native library can't load
// (aarch64, or with -Dobjectbox.standin). Reads an entity's id.
package io.objectbox.internal;

public interface IdGetter<T> {
    long getId(T object);
}
