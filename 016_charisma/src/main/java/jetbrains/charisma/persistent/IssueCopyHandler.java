package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;

/**
 * Copies what a plugin keeps about an issue to a copy of the issue (see IssueCopyHandlers).
 */
public interface IssueCopyHandler {
  void handle(Entity from, Entity to);
}
