// Stand-in for ObjectBox on machines without its native library (Arm): selected by the pom's aarch64 profile, keeps the data in memory.
package io.objectbox.internal;

public interface IdGetter<T> {
    long getId(T entity);
}
