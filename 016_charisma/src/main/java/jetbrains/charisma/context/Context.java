package jetbrains.charisma.context;

import jetbrains.exodus.entitystore.Entity;

/**
 * What a request collects for its client while it changes issues.
 */
public interface Context {
  /**
   * A message to show with the issue (e.g. from a workflow rule).
   */
  void addMessage(String message, Entity issue);
}
