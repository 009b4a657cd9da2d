/*
 * Declares filters over sequences of Xodus entities. Each one takes a user profile and,
 * optionally, a project collection or an include-deleted flag, and returns another entity
 * sequence.
 */
package jetbrains.youtrack.core.security;

import java.util.Collection;

import jetbrains.exodus.entitystore.Entity;

public interface Permissions {
  Iterable<Entity> excludeDraftsAndDeleted(Iterable<Entity> entities);

  Iterable<Entity> apply(Entity userProfile, Iterable<Entity> entities);

  Iterable<Entity> applyPreserveDraftsAndDeleted(Entity userProfile, Iterable<Entity> entities);

  Iterable<Entity> apply(Entity userProfile, Iterable<Entity> entities, Collection<Entity> listOfProjects);

  Iterable<Entity> apply(Entity userProfile, boolean includeDeleted, Iterable<Entity> entities);

}
