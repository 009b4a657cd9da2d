package com.jetbrains.launcher.configs;

import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.plugins.PluginContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Launcher plugin that adds JVM options to the application process. Implementations are found
 * with java.util.ServiceLoader in the launcher plugins folder (launcher/plugins: the folder itself
 * and the jars in it).
 */
public interface JvmOptionsProvider {
  @NotNull
  List<String> getJvmOptions(@NotNull PluginContext context, @NotNull AppFiles appFiles);
}
