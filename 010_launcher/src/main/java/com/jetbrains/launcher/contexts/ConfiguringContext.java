package com.jetbrains.launcher.contexts;

import com.jetbrains.launcher.exceptions.ConfiguringException;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface ConfiguringContext extends ApplicationContext {
  /**
   * The properties to configure, already under the names the application reads (e.g. port,
   * listen, context).
   */
  @NotNull
  Map<String, String> getProperties() throws ConfiguringException;
}
