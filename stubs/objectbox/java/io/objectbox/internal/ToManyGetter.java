// Stand-in for ObjectBox on machines without its native library (Arm): selected by the pom's aarch64 profile, keeps the data in memory.
package io.objectbox.internal;

import java.util.List;

public interface ToManyGetter<SOURCE, TARGET> {
    List<TARGET> getToMany(SOURCE entity);
}
