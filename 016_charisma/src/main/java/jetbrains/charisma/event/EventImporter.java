package jetbrains.charisma.event;

import jetbrains.exodus.entitystore.Entity;

/**
 * Records events for data brought in by an import (bean "eventImporter"), which the issue event
 * listener skips while the import runs: the events get the imported author and time instead of
 * the importing user and now.
 */
public interface EventImporter {
  /**
   * Records that {@code target} (e.g. an attachment) was added to {@code issue} by {@code author}
   * at {@code timestamp} (ms).
   */
  void importAddEvent(Entity issue, Entity target, Entity author, long timestamp);
}
