// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.entitystore.Entity;

/**
 * The hooks an entity type's class (an MPS BasePersistentClassImpl or a Kotlin entity type) lends
 * to the session: run before a flush, before a delete, and extra required-property rules.
 */
public interface EntityLifecycle {
  void beforeFlush(Entity entity);

  void beforeRemove(Entity entity);

  /** Null if the type has no opinion about the property. */
  Boolean requiresProperty(String name, Entity entity);
}
