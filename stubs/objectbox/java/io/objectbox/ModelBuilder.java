// Stand-in for ObjectBox on machines without its native library (Arm): selected by the pom's aarch64 profile, keeps the data in memory.
package io.objectbox;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes the generated model calls. Of the model only what the in-memory store enforces is kept:
 * the unique properties (flag 32) of each entity and each relation's source and target entity,
 * written as text lines "unique ENTITY PROPERTY" and "relation ID SOURCE TARGET".
 */
public class ModelBuilder {
    static final int UNIQUE = 32;

    private final StringBuilder model = new StringBuilder();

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
        return new EntityBuilder();
    }

    public byte[] build() {
        return model.toString().getBytes(StandardCharsets.UTF_8);
    }

    public class EntityBuilder {
        private int entityId;
        private final List<PropertyBuilder> properties = new ArrayList<>();

        public EntityBuilder id(int id, long uid) {
            entityId = id;
            return this;
        }

        public EntityBuilder lastPropertyId(int id, long uid) {
            return this;
        }

        public EntityBuilder flags(int flags) {
            return this;
        }

        public PropertyBuilder property(String name, int type) {
            PropertyBuilder property = new PropertyBuilder();
            properties.add(property);
            return property;
        }

        public EntityBuilder relation(String name, int relationId, long relationUid, int targetEntityId,
                                      long targetEntityUid) {
            model.append("relation ").append(relationId).append(' ').append(entityId).append(' ')
                    .append(targetEntityId).append('\n');
            return this;
        }

        public ModelBuilder entityDone() {
            for (PropertyBuilder p : properties) {
                if ((p.flags & UNIQUE) != 0) {
                    model.append("unique ").append(entityId).append(' ').append(p.id).append('\n');
                }
            }
            return ModelBuilder.this;
        }
    }

    public class PropertyBuilder {
        private int id;
        private int flags;

        public PropertyBuilder id(int id, long uid) {
            this.id = id;
            return this;
        }

        public PropertyBuilder indexId(int id, long uid) {
            return this;
        }

        public PropertyBuilder flags(int flags) {
            this.flags = flags;
            return this;
        }
    }
}
