// Stand-in for ObjectBox on machines without its native library (Arm): selected by the pom's aarch64 profile, keeps the data in memory.
package io.objectbox;

import io.objectbox.converter.PropertyConverter;

/**
 * One stored property: its id keys the stored value, its name is the entity's field, and a
 * converted property names its converter.
 */
public class Property<ENTITY> {
    public final int id;
    public final Class<?> type;
    public final String name;
    public final boolean isId;
    public final Class<? extends PropertyConverter> converterClass;

    public Property(EntityInfo<ENTITY> entity, int ordinal, int id, Class<?> type, String name) {
        this(entity, ordinal, id, type, name, false, name, null, null);
    }

    public Property(EntityInfo<ENTITY> entity, int ordinal, int id, Class<?> type, String name, boolean isId,
                    String dbName) {
        this(entity, ordinal, id, type, name, isId, dbName, null, null);
    }

    public Property(EntityInfo<ENTITY> entity, int ordinal, int id, Class<?> type, String name, boolean isId,
                    String dbName, Class<? extends PropertyConverter> converterClass, Class<?> customType) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.isId = isId;
        this.converterClass = converterClass;
    }
}
