// Stand-in for ObjectBox on machines without its native library (Arm): selected by the pom's aarch64 profile, keeps the data in memory.
package io.objectbox.relation;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.EntityInfo;
import io.objectbox.Transaction;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * The to-many list of an entity. It loads its targets from the store on first use when the
 * entity is stored and attached (its __boxStore is set), and keeps the added and removed targets
 * until a put of the entity or applyChangesToDb writes them; new targets (id 0) are put then.
 * equals, hashCode and toString stay those of Object, so entities that print their relations do
 * not print the related objects.
 */
public class ToMany<TARGET> extends AbstractList<TARGET> {
    private final Object entity;
    private final RelationInfo<?, TARGET> relationInfo;
    private List<TARGET> targets;
    private List<TARGET> added;
    private List<TARGET> removed;

    public ToMany(Object sourceEntity, RelationInfo<?, TARGET> relationInfo) {
        this.entity = sourceEntity;
        this.relationInfo = relationInfo;
    }

    private List<TARGET> targets() {
        if (targets == null) {
            BoxStore store = store();
            long id = ownerId();
            if (store != null && id != 0) {
                targets = new ArrayList<>(store.boxFor(relationInfo.targetInfo.getEntityClass())
                        .internalGetRelationEntities(relationInfo.sourceInfo.getEntityId(),
                                relationInfo.relationId, id, relationInfo.isBacklink()));
            } else {
                targets = new ArrayList<>();
            }
        }
        if (added == null) {
            added = new ArrayList<>();
            removed = new ArrayList<>();
        }
        return targets;
    }

    private BoxStore store() {
        if (entity == null) {
            return null;
        }
        for (Class<?> c = entity.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("__boxStore");
                f.setAccessible(true);
                return (BoxStore) f.get(entity);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private long ownerId() {
        return entity == null || relationInfo == null ? 0
                : ((EntityInfo<Object>) relationInfo.sourceInfo).getIdGetter().getId(entity);
    }

    @Override
    public TARGET get(int index) {
        return targets().get(index);
    }

    @Override
    public int size() {
        return targets().size();
    }

    @Override
    public TARGET set(int index, TARGET element) {
        TARGET old = remove(index);
        add(index, element);
        return old;
    }

    @Override
    public void add(int index, TARGET element) {
        targets().add(index, element);
        if (!removed.remove(element)) {
            added.add(element);
        }
    }

    @Override
    public TARGET remove(int index) {
        TARGET old = targets().remove(index);
        if (!added.remove(old)) {
            removed.add(old);
        }
        return old;
    }

    /** Removes the target with this id, if the list holds one; returns it or null. */
    public TARGET removeById(long id) {
        List<TARGET> list = targets();
        for (int i = 0; i < list.size(); i++) {
            if (relationInfo.targetInfo.getIdGetter().getId(list.get(i)) == id) {
                return remove(i);
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return getClass().getName() + "@" + Integer.toHexString(hashCode());
    }

    /** Writes the pending changes now; the entity must be stored and attached. */
    public void applyChangesToDb() {
        BoxStore store = store();
        if (store == null || ownerId() == 0 || !internalCheckApplyToDbRequired()) {
            return;
        }
        Transaction tx = store.beginTx();
        try {
            internalApplyToDb(tx.createCursor(relationInfo.sourceInfo.getEntityClass()),
                    tx.createCursor(relationInfo.targetInfo.getEntityClass()));
        } finally {
            tx.close();
        }
    }

    public boolean internalCheckApplyToDbRequired() {
        return added != null && (!added.isEmpty() || !removed.isEmpty()) && ownerId() != 0;
    }

    public void internalApplyToDb(Cursor<?> sourceCursor, Cursor<TARGET> targetCursor) {
        long ownerId = ownerId();
        int relationId = relationInfo.relationId;
        for (TARGET target : added) {
            if (target == null) {
                continue;
            }
            long targetId = relationInfo.targetInfo.getIdGetter().getId(target);
            if (targetId == 0) {
                targetId = targetCursor.put(target);
            }
            if (relationInfo.isBacklink()) {
                targetCursor.modifyRelationsSingle(relationId, targetId, ownerId, false);
            } else {
                sourceCursor.modifyRelationsSingle(relationId, ownerId, targetId, false);
            }
        }
        for (TARGET target : removed) {
            long targetId = target == null ? 0 : relationInfo.targetInfo.getIdGetter().getId(target);
            if (targetId == 0) {
                continue;
            }
            if (relationInfo.isBacklink()) {
                targetCursor.modifyRelationsSingle(relationId, targetId, ownerId, true);
            } else {
                sourceCursor.modifyRelationsSingle(relationId, ownerId, targetId, true);
            }
        }
        added.clear();
        removed.clear();
    }
}
