package com.jetbrains.bundle.hub_client.util.validation;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One validation error: its code, a human-readable message, the parameters the message was built
 * from, and the name of the field (as the client names it) that the error belongs to.
 */
public class ErrorInfo {
  @NotNull
  private final String code;
  @NotNull
  private final String message;
  @NotNull
  private final Map<String, String> params;
  @Nullable
  private final String field;

  public ErrorInfo(@NotNull String code, @NotNull String message, @Nullable Map<String, String> params, @Nullable String field) {
    this.code = code;
    this.message = message;
    this.params = params != null ? params : Collections.<String, String>emptyMap();
    this.field = field;
  }

  @NotNull
  public String getCode() {
    return code;
  }

  @NotNull
  public String getMessage() {
    return message;
  }

  @NotNull
  public Map<String, String> getParams() {
    return params;
  }

  @Nullable
  public String getField() {
    return field;
  }

  @Override
  public String toString() {
    return (field != null ? field + ": " : "") + message;
  }
}
