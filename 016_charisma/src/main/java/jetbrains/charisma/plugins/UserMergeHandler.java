package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

/**
 * Moves what a user owns or is named in when the user is merged into another one or deleted with
 * a successor (see UserMergeHandlers, which runs the handlers by ascending priority).
 */
public interface UserMergeHandler {
  /**
   * The user from is merged into the user into, and removed afterwards.
   */
  void userMerged(Entity from, Entity into);

  /**
   * The user deleted is removed; what it held passes to the successor.
   */
  void userDeleted(Entity deleted, Entity successor);

  Integer priority();
}
