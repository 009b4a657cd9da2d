package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;

/**
 * Human readable application name in the spellings used by messages.
 */
public interface AppName {
  @NotNull
  String getName();

  @NotNull
  String getCapitalizedName();

  @NotNull
  String getAllWordsCapitalizedName();

  @NotNull
  AppName withSuffix(@NotNull String suffix);
}
