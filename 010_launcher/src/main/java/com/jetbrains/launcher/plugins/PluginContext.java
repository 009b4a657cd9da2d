package com.jetbrains.launcher.plugins;

import com.jetbrains.launcher.AppName;

import org.jetbrains.annotations.NotNull;

/**
 * What the launcher tells its plugins about the application.
 */
public interface PluginContext {
  @NotNull
  AppName getAppName();
}
