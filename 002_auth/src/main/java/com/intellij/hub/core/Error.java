package com.intellij.hub.core;

import java.net.URI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An error as the service reports it to clients: a short code, the HTTP status, a message for the
 * user and one for the developer, a link to its documentation and the input field it concerns.
 */
public interface Error {

  @NotNull
  String getError();

  int getStatusCode();

  @NotNull
  String getMessage();

  @Nullable
  String getDeveloperMessage();

  @Nullable
  URI getURI();

  @Nullable
  String getField();
}
