package com.jetbrains.service.util.properties.impl;

import com.jetbrains.service.util.properties.ServiceConfigurationHelper;
import com.jetbrains.service.util.properties.adapters.MapAdapter;

import java.util.Map;

/**
 * Implementation of the {@code ServiceConfigurationHelper},
 * which provides access to the service properties
 * stored in a {@link java.util.Map Map} of key/value pairs.
 *
 */
public class MapBasedConfigurationHelper extends ServiceConfigurationHelper<Map<String, String>> {
  /**
   * MapAdapter keeps no state, so this one shared helper can serve every map passed in.
   */
  private static final MapBasedConfigurationHelper theInstance = new MapBasedConfigurationHelper();
  
  public static MapBasedConfigurationHelper getHelper() {
    return theInstance;
  }
  
  /**
   * Package-private, so code outside this package obtains the instance through getHelper.
   */
  MapBasedConfigurationHelper() {
    super(new MapAdapter());
  }
}
