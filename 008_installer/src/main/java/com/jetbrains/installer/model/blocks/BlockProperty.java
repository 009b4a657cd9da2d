package com.jetbrains.installer.model.blocks;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a dumpable block as written by {@link AbstractDumpableBlock#dump}. With a
 * value, the field's text is stored under that property name (a null field is skipped). Without a
 * value, the field holds a nested {@link DumpableBlock}, which dumps itself.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BlockProperty {
  String value() default "";
}
