// Stand-in for ObjectBox on machines without its native library (Arm): selected by the pom's aarch64 profile, keeps the data in memory.
package io.objectbox;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class BoxStoreBuilder {
    final byte[] model;
    final Map<Class<?>, EntityInfo<?>> entities = new LinkedHashMap<>();
    File directory;

    public BoxStoreBuilder(byte[] model) {
        this.model = model;
    }

    public void entity(EntityInfo<?> entityInfo) {
        entities.put(entityInfo.getEntityClass(), entityInfo);
    }

    public BoxStoreBuilder directory(File directory) {
        this.directory = directory;
        return this;
    }

    public BoxStore build() {
        return new BoxStore(this);
    }
}
