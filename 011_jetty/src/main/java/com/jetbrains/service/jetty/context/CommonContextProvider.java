package com.jetbrains.service.jetty.context;

import com.jetbrains.launcher.LogLevel;

import java.io.File;

/**
 * What a Jetty service needs from the launcher in every phase: its folders and its log level.
 */
public interface CommonContextProvider {
  /**
   * The service folder of the bundle (holds web/).
   */
  File getServiceHome();

  File getLogsDirectory();

  /**
   * Folder of service-config.properties.
   */
  File getAppConfFolder();

  LogLevel getLogLevel();
}
