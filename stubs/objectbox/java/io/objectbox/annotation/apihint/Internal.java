// Stand-in for ObjectBox on machines without its native library (Arm): selected by the pom's aarch64 profile, keeps the data in memory.
package io.objectbox.annotation.apihint;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Internal {
}
