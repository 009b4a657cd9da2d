package com.jetbrains.launcher;

/**
 * A launcher command running inside this JVM, seen as a process: its streams are the launcher's
 * console, its exit value is the launcher's exit code.
 */
public abstract class EmbeddedProcess extends Process {
  /**
   * Stops the command together with everything it started (e.g. the application process of run).
   */
  public abstract void destroyTree();
}
