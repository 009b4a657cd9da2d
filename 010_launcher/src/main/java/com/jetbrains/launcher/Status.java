package com.jetbrains.launcher;

/**
 * Life-cycle state of an application, as reported to the launcher.
 */
public enum Status {
  STARTING,
  RUNNING,
  SHUTTING_DOWN
}
