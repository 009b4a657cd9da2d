package com.jetbrains.hub.service;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * Hub properties that the bundle passes to the service through its service-config.properties.
 * The Jetty service hands every property of that file to the web application as a servlet init
 * parameter, so each constant names such a servlet parameter.
 */
public enum HubInternalProperties {
  /**
   * The password of the admin (root) user that Hub creates or restores on start.
   */
  ADMIN_PASSWORD("jetbrains.jetpass.admin.password");

  private final String myServletParameterName;

  HubInternalProperties(String servletParameterName) {
    myServletParameterName = servletParameterName;
  }

  public String getServletParameterName() {
    return myServletParameterName;
  }

  /**
   * Removes this parameter from the given service properties; returns the removed value, or null
   * when it was not set.
   */
  public String removeServletParameter(@NotNull Properties properties) {
    return (String) properties.remove(myServletParameterName);
  }
}
