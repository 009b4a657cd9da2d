/*
 * Holds a trimmed application name and computes its capitalized forms on first request, then
 * caches them. withSuffix returns a new instance and leaves this one unchanged.
 */
package com.jetbrains.launcher;

import com.jetbrains.launcher.util.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppNameImpl implements AppName
{
  @NotNull
  public static AppName detectAppName()
  {
    // Falls back to "application" when the system property is unset.
    return new AppNameImpl(StringUtil.notNullize(System.getProperty("launcher.app.name"), "application"));
  }

  @NotNull
  private final String myName;

  @Nullable
  private String myCapitalizedName;

  @Nullable
  private String myAllWordsCapitalizedName;

  public AppNameImpl(@NotNull String name)
  {
    // Names built by withSuffix are also trimmed here, so trailing whitespace in a suffix is
    // dropped.
    myName = name.trim();
  }

  @Override
  @NotNull
  public String getName()
  {
    return myName;
  }

  @NotNull
  @Override
  public String getCapitalizedName()
  {
    // The name is final, so the cached value never goes stale.
    if (myCapitalizedName == null)
      myCapitalizedName = StringUtil.capitalize(myName);
    return myCapitalizedName;
  }

  @NotNull
  @Override
  public String getAllWordsCapitalizedName()
  {
    if (myAllWordsCapitalizedName == null)
      myAllWordsCapitalizedName = StringUtil.capitalizeAllWords(myName);
    return myAllWordsCapitalizedName;
  }

  @NotNull
  @Override
  public AppName withSuffix(@NotNull String suffix)
  {
    return new AppNameImpl(myName + suffix);
  }
}
