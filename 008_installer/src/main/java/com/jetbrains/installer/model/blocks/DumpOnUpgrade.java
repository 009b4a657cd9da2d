package com.jetbrains.installer.model.blocks;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean factory method whose {@link DumpableBlock} is persisted when the wizard finishes
 * an upgrade (see {@link BlockService#getBlocks}).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DumpOnUpgrade {
}
