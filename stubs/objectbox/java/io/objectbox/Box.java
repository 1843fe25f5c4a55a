// Stand-in for ObjectBox on machines without its native library (Arm): selected by the pom's aarch64 profile, keeps the data in memory.
package io.objectbox;

import io.objectbox.converter.PropertyConverter;
import io.objectbox.query.QueryBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The objects of one entity. Puts go through the generated cursor; reads build the object with
 * its no-arg constructor and set its fields by property name, through the property's converter
 * where it has one.
 */
public class Box<T> {
    private final BoxStore store;
    private final EntityInfo<T> info;
    private final Map<String, Field> fields = new HashMap<>();
    private final Map<Class<?>, PropertyConverter<Object, Object>> converters = new HashMap<>();

    Box(BoxStore store, EntityInfo<T> info) {
        this.store = store;
        this.info = info;
    }

    public long put(T entity) {
        Transaction tx = store.beginTx();
        try {
            return tx.createCursor(info.getEntityClass()).put(entity);
        } finally {
            tx.close();
        }
    }

    public boolean remove(T entity) {
        store.data.lock.lock();
        try {
            return store.removeRow(info.getEntityId(), info.getIdGetter().getId(entity));
        } finally {
            store.data.lock.unlock();
        }
    }

    public void removeAll() {
        store.data.lock.lock();
        try {
            for (Long id : new ArrayList<>(store.table(info.getEntityId()).keySet())) {
                store.removeRow(info.getEntityId(), id);
            }
        } finally {
            store.data.lock.unlock();
        }
    }

    public QueryBuilder<T> query() {
        return new QueryBuilder<>(this);
    }

    /** Lets the entity's relations reach this store. */
    public void attach(T entity) {
        try {
            Field f = field("__boxStore");
            if (f != null) {
                f.set(entity, store);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The objects whose stored values pass the filter, by ascending id (for Query). */
    public List<T> internalFind(Predicate<Map<Integer, Object>> filter) {
        store.data.lock.lock();
        try {
            List<T> result = new ArrayList<>();
            for (Map.Entry<Long, Map<Integer, Object>> row : store.table(info.getEntityId()).entrySet()) {
                if (filter.test(row.getValue())) {
                    result.add(read(row.getKey(), row.getValue()));
                }
            }
            return result;
        } finally {
            store.data.lock.unlock();
        }
    }

    /**
     * The objects of this box linked from key by the relation, or for a backlink the objects of
     * this box that link to key (for ToMany).
     */
    public List<T> internalGetRelationEntities(int sourceEntityId, int relationId, long key, boolean backlink) {
        store.data.lock.lock();
        try {
            List<T> result = new ArrayList<>();
            for (long id : store.linked(relationId, key, backlink)) {
                Map<Integer, Object> row = store.table(info.getEntityId()).get(id);
                if (row != null) {
                    result.add(read(id, row));
                }
            }
            return result;
        } finally {
            store.data.lock.unlock();
        }
    }

    private T read(long id, Map<Integer, Object> row) {
        try {
            // Only a no-argument constructor is used here, so an entity without one fails with
            // IllegalStateException, whereas ObjectBox can also build an entity through a
            // constructor that takes all its properties.
            Constructor<T> constructor = info.getEntityClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = constructor.newInstance();
            for (Property<T> p : info.getAllProperties()) {
                Object value = p.isId ? Long.valueOf(id) : row.get(p.id);
                Field f = field(p.name);
                if (value == null || f == null) {
                    continue;
                }
                if (p.converterClass != null) {
                    value = converter(p.converterClass).convertToEntityProperty(value);
                } else if (f.getType() == boolean.class) {
                    value = ((Number) value).longValue() != 0;
                } else if (f.getType() == int.class) {
                    value = ((Number) value).intValue();
                } else if (f.getType() == long.class) {
                    value = ((Number) value).longValue();
                }
                f.set(entity, value);
            }
            attach(entity);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + info.getEntityName() + " " + id, e);
        }
    }

    private synchronized Field field(String name) {
        if (!fields.containsKey(name)) {
            Field found = null;
            for (Class<?> c = info.getEntityClass(); c != null && found == null; c = c.getSuperclass()) {
                try {
                    found = c.getDeclaredField(name);
                    found.setAccessible(true);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
            fields.put(name, found);
        }
        return fields.get(name);
    }

    @SuppressWarnings("unchecked")
    private synchronized PropertyConverter<Object, Object> converter(Class<?> converterClass) throws ReflectiveOperationException {
        PropertyConverter<Object, Object> converter = converters.get(converterClass);
        if (converter == null) {
            Constructor<?> constructor = converterClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            converter = (PropertyConverter<Object, Object>) constructor.newInstance();
            converters.put(converterClass, converter);
        }
        return converter;
    }
}
