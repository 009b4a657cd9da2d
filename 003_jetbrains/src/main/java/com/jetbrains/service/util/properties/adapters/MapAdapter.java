package com.jetbrains.service.util.properties.adapters;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of the {@code PropertySourceAdapter}, which interacts with a set of
 * service properties represented by {@link java.util.Map Map} of key/value pairs.
 *
 */
public class MapAdapter extends PropertySourceAdapter<Map<String, String>> {
  @Override
  public String get(@NotNull String property, @NotNull Map<String, String> allProperties) {
    // Returns null both for an absent key and for a key mapped to null; use containsKey to tell
    // them apart.
    return allProperties.get(property);
  }

  @Override
  public void set(@NotNull String property, String value, @NotNull Map<String, String> allProperties) {
    allProperties.put(property, value);
  }

  @Override
  public Set<String> stringPropertyNames(@NotNull Map<String, String> allProperties) {
    // Live key set: removing a name here also removes that property from the map.
    return allProperties.keySet();
  }

  @Override
  public boolean containsKey(@NotNull String property, @NotNull Map<String, String> allProperties) {
    return allProperties.containsKey(property);
  }
}
