package com.jetbrains.launcher;

import java.net.URL;

import org.jetbrains.annotations.NotNull;

/**
 * A located configuration resource: its URL, and whether anything exists there.
 */
public class Resource {
  @NotNull
  private final URL myUrl;
  private final boolean myExists;

  public Resource(@NotNull URL url, boolean exists) {
    myUrl = url;
    myExists = exists;
  }

  @NotNull
  public URL getURL() {
    return myUrl;
  }

  public boolean exists() {
    return myExists;
  }
}
