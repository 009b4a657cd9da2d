/*
 * Declares group operations: merging one group into another, deleting with a successor, checking
 * for usages, and prefix-based filtering of groups.
 */
package jetbrains.charisma.service;

import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.NotNull;

public interface UserGroupService {
  void merge(@NotNull Entity from, @NotNull Entity into);

  void deleteWithSuccessor(@NotNull Entity toDelete, @NotNull Entity successor);

  boolean hasUsages(Entity group);

  Iterable<Entity> filterGroupsInPrefixTrees(@NotNull String prefix);
}
