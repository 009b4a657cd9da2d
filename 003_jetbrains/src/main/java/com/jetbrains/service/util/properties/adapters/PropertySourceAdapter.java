/*
 * Declares the four operations a concrete adapter supplies for a container type T, and builds on
 * get to offer a lookup that fails when a required property has no value.
 */
package com.jetbrains.service.util.properties.adapters;

import com.jetbrains.service.util.StatusException;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Implementations of this class interact with the service
 * configuration source to read and modify service properties.
 *
 */
public abstract class PropertySourceAdapter<T> {
  public abstract String get(@NotNull String property, @NotNull T allProperties);
  public abstract void set(@NotNull String property, String value, @NotNull T allProperties);
  public abstract Set<String> stringPropertyNames(@NotNull T allProperties);
  public abstract boolean containsKey(@NotNull String property, @NotNull T allProperties);

  @NotNull
  public final String getMandatory(@NotNull String propertyName, @NotNull T allProperties) {
    // A missing key and a key stored with a null value both give null from get, so either case
    // raises a StatusException that names the property.
    String value = get(propertyName, allProperties);
    checkNotNullProperty(value, propertyName);
    return value;
  }

  public void checkNotNullProperty(String value, @NotNull String propertyName) {
    if (value == null) {
      throw new StatusException(String.format("Mandatory config property '%s' is not found", propertyName));
    }
  }
}
