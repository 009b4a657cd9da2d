package com.jetbrains.service.jetty.context;

import com.jetbrains.launcher.exceptions.ConfiguringException;

import java.util.Map;

/**
 * Context provider for configuring a jetty service.
 */
public interface ConfiguringContextProvider extends CommonContextProvider {
  /**
   * The properties to save in the service configuration.
   */
  Map<String, String> getNewProperties() throws ConfiguringException;
}
