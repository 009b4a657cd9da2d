/*
 * Immutable pair of a life-cycle status and an optional user message.
 */
package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A status with an optional message for the user.
 */
public class StatusDescriptor {
  @NotNull
  private final Status myStatus;
  @Nullable
  private final String myMessage;

  public StatusDescriptor(@NotNull Status status, @Nullable String message) {
    myStatus = status;
    myMessage = message;
  }

  @NotNull
  public Status getStatus() {
    return myStatus;
  }

  @Nullable
  public String getMessage() {
    return myMessage;
  }

  @Override
  public String toString() {
    // With no message this gives just the name, e.g. "RUNNING"; otherwise, e.g. "STARTING: loading
    // data".
    return myMessage == null ? myStatus.name() : myStatus.name() + ": " + myMessage;
  }
}
