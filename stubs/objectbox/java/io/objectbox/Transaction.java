// Stand-in for ObjectBox on machines without its native library (Arm): selected by the pom's aarch64 profile, keeps the data in memory.
package io.objectbox;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** Holds the store's lock from begin to close; the cursors it creates end with it. */
public class Transaction {
    private static final AtomicLong HANDLES = new AtomicLong();

    private final BoxStore store;
    private final List<Cursor<?>> cursors = new ArrayList<>();
    private boolean closed;

    Transaction(BoxStore store) {
        this.store = store;
        store.data.lock.lock();
    }

    public <T> Cursor<T> createCursor(Class<T> entityClass) {
        EntityInfo<T> info = store.entityInfo(entityClass);
        Cursor<T> cursor = info.getCursorFactory().createCursor(this, HANDLES.incrementAndGet(), store);
        cursors.add(cursor);
        return cursor;
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        for (Cursor<?> cursor : cursors) {
            cursor.close();
        }
        store.data.lock.unlock();
    }
}
