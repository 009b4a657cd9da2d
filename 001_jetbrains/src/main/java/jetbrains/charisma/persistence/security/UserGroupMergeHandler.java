package jetbrains.charisma.persistence.security;

import jetbrains.exodus.entitystore.Entity;

/**
 * Moves what refers to a user group over to another group when the group is merged into it or
 * deleted in favour of a successor, and tells whether anything still refers to a group.
 */
public interface UserGroupMergeHandler {
  void groupMerged(Entity from, Entity to);

  void groupDeleted(Entity deleted, Entity successor);

  boolean hasUsages(Entity group);
}
