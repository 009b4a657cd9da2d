/*
 * Adapts a java.util.Properties object to the PropertySourceAdapter operations, so shared helper
 * code can read, write, list and test property names without depending on the Properties API
 * itself.
 */
package com.jetbrains.service.util.properties.adapters;

import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of the {@code PropertySourceAdapter}, which interacts with a set of
 * service properties represented by {@link java.util.Properties Properties}.
 *
 */
public class PropertiesAdapter extends PropertySourceAdapter<Properties> {
  @Override
  public String get(@NotNull String property, @NotNull Properties allProperties) {
    // getProperty also consults the Properties defaults chain, and returns null when the key is
    // absent or its value is not a String.
    return allProperties.getProperty(property);
  }

  @Override
  public void set(@NotNull String property, String value, @NotNull Properties allProperties) {
    allProperties.setProperty(property, value);
  }

  @Override
  public Set<String> stringPropertyNames(@NotNull Properties allProperties) {
    return allProperties.stringPropertyNames();
  }

  @Override
  public boolean containsKey(@NotNull String property, @NotNull Properties allProperties) {
    // Unlike get, this checks only the object's own entries, not its defaults.
    return allProperties.containsKey(property);
  }
}
