/*
 * One class serves as the configure, startup, status and shutdown context, and its three factories
 * fix what it carries. Only forConfigure supplies properties, so getProperties throws for contexts
 * from the other factories. Only forShutdown chooses the soft flag and the suggested exit code;
 * the other factories fix them to true and OK.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.contexts.ConfiguringContext;
import com.jetbrains.launcher.contexts.ShutdownContext;
import com.jetbrains.launcher.contexts.StartupContext;
import com.jetbrains.launcher.contexts.StatusContext;
import com.jetbrains.launcher.exceptions.ConfiguringException;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The contexts the launcher hands to a service: its files and log level, plus the properties to
 * configure (configure only) and the kind of stop (shutdown only).
 */
public class ServiceContext implements ConfiguringContext, StartupContext, StatusContext, ShutdownContext {
  @NotNull
  private final AppFiles myAppFiles;
  @NotNull
  private final LogLevel myLogLevel;
  /**
   * Null marks a context made outside configure.
   */
  @Nullable
  private final Map<String, String> myProperties;
  private final boolean mySoft;
  @NotNull
  private final AppExitCode mySuggestedExitCode;

  private ServiceContext(@NotNull AppFiles appFiles, @NotNull LogLevel logLevel, @Nullable Map<String, String> properties,
                         boolean soft, @NotNull AppExitCode suggestedExitCode) {
    myAppFiles = appFiles;
    myLogLevel = logLevel;
    myProperties = properties;
    mySoft = soft;
    mySuggestedExitCode = suggestedExitCode;
  }

  @NotNull
  public static ServiceContext forConfigure(@NotNull AppFiles appFiles, @NotNull LogLevel logLevel, @NotNull Map<String, String> properties) {
    // The soft flag and OK exit code are placeholders here; only shutdown reads them.
    return new ServiceContext(appFiles, logLevel, properties, true, AppExitCode.OK);
  }

  @NotNull
  public static ServiceContext forStart(@NotNull AppFiles appFiles, @NotNull LogLevel logLevel) {
    return new ServiceContext(appFiles, logLevel, null, true, AppExitCode.OK);
  }

  @NotNull
  public static ServiceContext forShutdown(@NotNull AppFiles appFiles, @NotNull LogLevel logLevel, boolean soft, @NotNull AppExitCode suggestedExitCode) {
    return new ServiceContext(appFiles, logLevel, null, soft, suggestedExitCode);
  }

  @NotNull
  @Override
  public AppFiles getAppFiles() {
    return myAppFiles;
  }

  @NotNull
  @Override
  public LogSettings getLogSettings() {
    // Builds a new LogSettings on each call, reading the level fixed at construction.
    return new LogSettings() {
      @NotNull
      @Override
      public LogLevel getLogLevel() {
        return myLogLevel;
      }
    };
  }

  @NotNull
  @Override
  public Map<String, String> getProperties() throws ConfiguringException {
    if (myProperties == null) {
      throw new ConfiguringException("No properties are given outside of configure");
    }
    // A read-only view, not a copy, so later changes to the caller's map still show through.
    return Collections.unmodifiableMap(myProperties);
  }

  @Override
  public boolean isSoft() {
    return mySoft;
  }

  @NotNull
  @Override
  public AppExitCode getSuggestedExitCode() {
    return mySuggestedExitCode;
  }
}
