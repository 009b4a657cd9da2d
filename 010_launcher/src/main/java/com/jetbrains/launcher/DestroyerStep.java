package com.jetbrains.launcher;

/**
 * Handle of an action registered with a Destroyer.
 */
public interface DestroyerStep {
  /**
   * Unregisters the action, so it will not run at destruction.
   */
  void remove();
}
