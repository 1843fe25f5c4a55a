// Stand-in for ObjectBox on machines without its native library (Arm): selected by the pom's aarch64 profile, keeps the data in memory.
package io.objectbox;

import io.objectbox.exception.UniqueViolationException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The store: per entity a table of rows (object id -> property id -> value), per relation its
 * links. The tables live in a static map keyed by the store directory, so a store opened again
 * for the same directory in this process sees the same data.
 */
public class BoxStore {
    private static final Map<String, Data> DATA = new HashMap<>();

    /** The tables of one store directory; every access holds its lock. */
    static final class Data {
        final ReentrantLock lock = new ReentrantLock();
        final Map<Integer, TreeMap<Long, Map<Integer, Object>>> tables = new HashMap<>();
        final Map<Integer, Long> lastIds = new HashMap<>();
        /** relation id -> source object id -> target object ids */
        final Map<Integer, TreeMap<Long, TreeSet<Long>>> links = new HashMap<>();
    }

    final Data data;
    private final Map<Class<?>, EntityInfo<?>> entities;
    /** entity id -> ids of its unique properties */
    private final Map<Integer, Set<Integer>> uniques = new HashMap<>();
    /** relation id -> {source entity id, target entity id} */
    private final Map<Integer, int[]> relations = new HashMap<>();
    private final Map<Class<?>, Box<?>> boxes = new HashMap<>();

    BoxStore(BoxStoreBuilder builder) {
        String key = builder.directory != null ? builder.directory.getAbsolutePath() : "objectbox";
        synchronized (DATA) {
            data = DATA.computeIfAbsent(key, k -> new Data());
        }
        entities = builder.entities;
        for (String line : new String(builder.model, StandardCharsets.UTF_8).split("\n")) {
            String[] f = line.split(" ");
            if (f[0].equals("unique")) {
                uniques.computeIfAbsent(Integer.parseInt(f[1]), k -> new HashSet<>()).add(Integer.parseInt(f[2]));
            } else if (f[0].equals("relation")) {
                relations.put(Integer.parseInt(f[1]), new int[]{Integer.parseInt(f[2]), Integer.parseInt(f[3])});
            }
        }
    }

    /** The stand-in store is never closed. */
    public boolean isClosed() {
        return false;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> Box<T> boxFor(Class<T> entityClass) {
        return (Box<T>) boxes.computeIfAbsent(entityClass, c -> new Box<>(this, entityInfo(entityClass)));
    }

    /** A write transaction holds the store's lock until it is closed. */
    public Transaction beginTx() {
        return new Transaction(this);
    }

    @SuppressWarnings("unchecked")
    <T> EntityInfo<T> entityInfo(Class<T> entityClass) {
        EntityInfo<T> info = (EntityInfo<T>) entities.get(entityClass);
        if (info == null) {
            throw new IllegalArgumentException(entityClass + " is not an entity of this store");
        }
        return info;
    }

    TreeMap<Long, Map<Integer, Object>> table(int entityId) {
        return data.tables.computeIfAbsent(entityId, k -> new TreeMap<>());
    }

    /** Writes one object's values; id 0 takes the next id. Returns the object's id. */
    long putRow(EntityInfo<?> info, long id, Map<Integer, Object> values) {
        int entityId = info.getEntityId();
        TreeMap<Long, Map<Integer, Object>> table = table(entityId);
        for (int unique : uniques.getOrDefault(entityId, Collections.emptySet())) {
            Object value = values.get(unique);
            if (value == null) {
                continue;
            }
            for (Map.Entry<Long, Map<Integer, Object>> row : table.entrySet()) {
                if (row.getKey() != id && value.equals(row.getValue().get(unique))) {
                    throw new UniqueViolationException("Unique constraint for " + info.getEntityName()
                            + " would be violated by putting value '" + value + "'");
                }
            }
        }
        long last = data.lastIds.getOrDefault(entityId, 0L);
        if (id == 0) {
            id = last + 1;
        }
        data.lastIds.put(entityId, Math.max(last, id));
        table.put(id, values);
        return id;
    }

    /** Removes one object and the relation links it is part of. */
    boolean removeRow(int entityId, long id) {
        if (table(entityId).remove(id) == null) {
            return false;
        }
        for (Map.Entry<Integer, int[]> relation : relations.entrySet()) {
            TreeMap<Long, TreeSet<Long>> links = data.links.get(relation.getKey());
            if (links == null) {
                continue;
            }
            if (relation.getValue()[0] == entityId) {
                links.remove(id);
            }
            if (relation.getValue()[1] == entityId) {
                for (TreeSet<Long> targets : links.values()) {
                    targets.remove(id);
                }
            }
        }
        return true;
    }

    void modifyLink(int relationId, long sourceId, long targetId, boolean remove) {
        TreeMap<Long, TreeSet<Long>> links = data.links.computeIfAbsent(relationId, k -> new TreeMap<>());
        if (remove) {
            TreeSet<Long> targets = links.get(sourceId);
            if (targets != null) {
                targets.remove(targetId);
            }
        } else {
            links.computeIfAbsent(sourceId, k -> new TreeSet<>()).add(targetId);
        }
    }

    /** The targets linked from key, or for a backlink the sources linked to key, by ascending id. */
    List<Long> linked(int relationId, long key, boolean backlink) {
        TreeMap<Long, TreeSet<Long>> links = data.links.getOrDefault(relationId, new TreeMap<>());
        if (!backlink) {
            return new ArrayList<>(links.getOrDefault(key, new TreeSet<>()));
        }
        List<Long> sources = new ArrayList<>();
        for (Map.Entry<Long, TreeSet<Long>> e : links.entrySet()) {
            if (e.getValue().contains(key)) {
                sources.add(e.getKey());
            }
        }
        return sources;
    }
}
