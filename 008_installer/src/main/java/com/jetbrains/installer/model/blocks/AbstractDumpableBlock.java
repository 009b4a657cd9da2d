/*
 * Copies a block's annotated fields into a Properties object by reflection. It walks the class
 * chain from the runtime class up to just below Object, then reverses it. Named fields become
 * string properties. Unnamed fields must hold another DumpableBlock, which gets the same
 * Properties and config and writes into it in turn.
 */
package com.jetbrains.installer.model.blocks;

import com.jetbrains.installer.model.WizardBackendConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * A block that dumps its {@link BlockProperty} fields: superclass fields first, then the
 * subclass's, so a subclass writing the same name wins.
 */
public abstract class AbstractDumpableBlock implements DumpableBlock {
  @Override
  public void dump(@NotNull Properties properties, WizardBackendConfig wizardBackendConfig) {
    final List<Class<?>> hierarchy = new ArrayList<>();
    // Adding each class at index 0 turns the upward walk into top-down order. For
    // HttpsModeSettings, the list starts with its superclasses and ends with HttpsModeSettings
    // itself.
    for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
      hierarchy.add(0, c);
    }
    for (Class<?> c : hierarchy) {
      for (Field field : c.getDeclaredFields()) {
        final BlockProperty blockProperty = field.getAnnotation(BlockProperty.class);
        if (blockProperty == null) {
          continue;
        }
        final Object value;
        try {
          // Block fields are private, so access must be forced; the checked failure is rethrown as
          // IllegalStateException, which aborts the whole dump.
          field.setAccessible(true);
          value = field.get(this);
        } catch (IllegalAccessException e) {
          throw new IllegalStateException("Cannot read block property " + field, e);
        }
        // A null field leaves any existing property of that name untouched rather than removing
        // it.
        if (value == null) {
          continue;
        }
        if (blockProperty.value().isEmpty()) {
          if (!(value instanceof DumpableBlock)) {
            throw new IllegalStateException("Block property " + field + " has no name and is not a block");
          }
          ((DumpableBlock) value).dump(properties, wizardBackendConfig);
        } else {
          properties.setProperty(blockProperty.value(), value.toString());
        }
      }
    }
  }
}
