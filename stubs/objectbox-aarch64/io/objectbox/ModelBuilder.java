// Stand-in for ObjectBox (io.objectbox), not the original library: used only where its native library can't load
// (aarch64, or with -Dobjectbox.standin). Builds the model as the SQLite schema of the store: one table
// per entity, one column per property (the property flagged ID, 1, is the row id); ids and uids are not kept.
package io.objectbox;

import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

public class ModelBuilder {
    private final StringBuilder schema = new StringBuilder();

    public ModelBuilder lastEntityId(int id, long uid) {
        return this;
    }

    public ModelBuilder lastIndexId(int id, long uid) {
        return this;
    }

    public ModelBuilder lastRelationId(int id, long uid) {
        return this;
    }

    public EntityBuilder entity(String name) {
        return new EntityBuilder(name);
    }

    public byte[] build() {
        return schema.toString().getBytes(StandardCharsets.UTF_8);
    }

    public class EntityBuilder {
        private final String name;
        private final StringJoiner columns = new StringJoiner(", ");
        private PropertyBuilder property;

        EntityBuilder(String name) {
            this.name = name;
        }

        public EntityBuilder id(int id, long uid) {
            return this;
        }

        public EntityBuilder lastPropertyId(int id, long uid) {
            return this;
        }

        public EntityBuilder flags(int flags) {
            return this;
        }

        public PropertyBuilder property(String name, int type) {
            if (property != null) columns.add(property.column());
            return property = new PropertyBuilder(name, type);
        }

        public ModelBuilder entityDone() {
            if (property != null) columns.add(property.column());
            schema.append("CREATE TABLE IF NOT EXISTS ").append(name).append(" (").append(columns).append(")\n");
            return ModelBuilder.this;
        }
    }

    public class PropertyBuilder {
        private final String name;
        private final int type;
        private int flags;

        PropertyBuilder(String name, int type) {
            this.name = name;
            this.type = type;
        }

        public PropertyBuilder id(int id, long uid) {
            return this;
        }

        public PropertyBuilder flags(int flags) {
            this.flags = flags;
            return this;
        }

        String column() {
            return name + ((flags & 1) != 0 ? " INTEGER PRIMARY KEY AUTOINCREMENT" : type == 9 ? " TEXT" : " INTEGER");
        }
    }
}
