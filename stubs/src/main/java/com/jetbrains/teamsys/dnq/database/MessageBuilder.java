// Stand-in for the Xodus-DNQ runtime (not served by any reachable registry), written from the project's callers.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.entitystore.Entity;

/** Builds the message about entities still linking to an entity that is being removed. */
public interface MessageBuilder {
  String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore);
}
