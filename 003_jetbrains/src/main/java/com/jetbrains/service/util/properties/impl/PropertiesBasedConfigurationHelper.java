package com.jetbrains.service.util.properties.impl;

import com.jetbrains.service.util.properties.ServiceConfigurationHelper;
import com.jetbrains.service.util.properties.adapters.PropertiesAdapter;

import java.util.Properties;

/**
 * Implementation of the {@code ServiceConfigurationHelper},
 * which provides access to the service properties
 * stored in a {@link java.util.Properties Properties} object.
 *
 */
public class PropertiesBasedConfigurationHelper extends ServiceConfigurationHelper<Properties> {
  /**
   * PropertiesAdapter keeps no state, so this one shared helper can serve every Properties object.
   */
  private static final PropertiesBasedConfigurationHelper theInstance = new PropertiesBasedConfigurationHelper();

  public static PropertiesBasedConfigurationHelper getHelper() {
    return theInstance;
  }
  
  /**
   * Package-private, so code outside this package obtains the instance through getHelper.
   */
  PropertiesBasedConfigurationHelper() {
    super(new PropertiesAdapter());
  }
}
