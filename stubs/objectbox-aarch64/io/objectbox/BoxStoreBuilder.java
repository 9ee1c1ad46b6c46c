// Stand-in for ObjectBox (io.objectbox), not the original library: used only where its native library can't load
// (aarch64, or with -Dobjectbox.standin). Collects the model, the entities and the store's directory.
package io.objectbox;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BoxStoreBuilder {
    private final byte[] model;
    private final List<EntityInfo<?>> entities = new ArrayList<>();
    private Object context;
    private File baseDirectory;
    private String name = "objectbox";

    public BoxStoreBuilder(byte[] model) {
        this.model = model;
    }

    public BoxStoreBuilder androidContext(Object context) {
        this.context = context;
        return this;
    }

    public BoxStoreBuilder baseDirectory(File baseDirectory) {
        this.baseDirectory = baseDirectory;
        return this;
    }

    public BoxStoreBuilder name(String name) {
        this.name = name;
        return this;
    }

    public void entity(EntityInfo<?> entityInfo) {
        entities.add(entityInfo);
    }

    // The store lives in baseDirectory/name, or without a base directory in the app's files/objectbox/name.
    public BoxStore build() {
        File base = baseDirectory != null ? baseDirectory : new File(((Context) context).getFilesDir(), "objectbox");
        return new BoxStore(new File(base, name), model, entities);
    }
}
