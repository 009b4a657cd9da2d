/*
 * Holds optional per-call settings for command execution in an untyped map keyed by Param; values
 * are cast to whatever type the caller expects, so a mismatched type fails with ClassCastException
 * where the result is used.
 */
package com.jetbrains.service.util.cmd;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ExecutionContext {
  public enum Param {
    executionTimeoutInMillis,
    outputWaitTimeoutInMillis,
    logOutputToConsole,
    logErrorToConsole,
    collectOutput
  }

  private final Map<Param, Object> contextMap = new HashMap<>();

  @SuppressWarnings({"unchecked"})
  public <T> T put(Param param, T value){
    return (T) contextMap.put(param, value);
  }

  @SuppressWarnings({"unchecked"})
  public <T> T get(Param param){
    return (T) contextMap.get(param);

  }

  @NotNull
  @SuppressWarnings("unchecked")
  public <T> T get(Param param, @NotNull T defaultValue){
    final T value = (T) contextMap.get(param);
    return value != null ? value : defaultValue;
  }
}
