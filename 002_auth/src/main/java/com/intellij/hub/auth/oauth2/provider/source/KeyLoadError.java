/*
 * Error value describing a failure to load a key. The error code is fixed, no URI or field is
 * given, and status and messages come either from explicit values or from a caught Throwable.
 */
package com.intellij.hub.auth.oauth2.provider.source;

import com.intellij.hub.core.Error;

import java.net.URI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class KeyLoadError implements Error {
  private final int statusCode;
  private final String message;
  private final String devMessage;

  public KeyLoadError(int statusCode, String message, String devMessage) {
    this.statusCode = statusCode;
    this.message = message;
    this.devMessage = devMessage;
  }

  public KeyLoadError(Throwable ex) {
    // Maps any Throwable to status 500. The throwable's message becomes the user message, and the
    // cause's message, or null when there is no cause, becomes the developer message.
    this(500,
         ex.getMessage(),
         ex.getCause() != null ? ex.getCause().getMessage() : null);
  }

  @NotNull
  @Override
  public String getError() {
    // Fixed for every instance, whatever the status code.
    return "key_load_error";
  }

  @Override
  public int getStatusCode() {
    return statusCode;
  }

  @NotNull
  @Override
  public String getMessage() {
    return message;
  }

  @Nullable
  public String getDeveloperMessage() {
    return devMessage;
  }

  @Nullable
  @Override
  public URI getURI() {
    return null;
  }

  @Nullable
  public String getField() {
    return null;
  }
}
