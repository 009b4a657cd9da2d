package com.jetbrains.service.util.contract.callbacks;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A single action invoked with a map of named parameter values.
 */
public interface Callback {
  void perform(@NotNull Map<String, Object> parameters);
}
