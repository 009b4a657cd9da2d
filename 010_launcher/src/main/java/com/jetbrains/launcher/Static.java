package com.jetbrains.launcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static field that holds state shared by all launchers in the JVM (not kept per
 * ProcessContext), so it must hold nothing that differs between embedded launchers.
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.FIELD)
public @interface Static {
}
