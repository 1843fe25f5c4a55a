// Stand-in for ObjectBox on machines without its native library (Arm): selected by the pom's aarch64 profile, keeps the data in memory.
package io.objectbox.query;

import io.objectbox.Box;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Query<T> {
    private final Box<T> box;
    private final List<Predicate<Map<Integer, Object>>> conditions;

    Query(Box<T> box, List<Predicate<Map<Integer, Object>>> conditions) {
        this.box = box;
        this.conditions = conditions;
    }

    /** All matching objects, by ascending id. */
    public List<T> find() {
        return box.internalFind(row -> conditions.stream().allMatch(c -> c.test(row)));
    }

    /** Nothing is held outside the store's memory, so there is nothing to release. */
    public void close() {
    }
}
