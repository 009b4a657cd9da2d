// Stand-in for the Xodus-DNQ transactional layer (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.entitystore.Entity;

/** The entity was removed and can't be changed. */
public class EntityRemovedException extends RuntimeException {
  private final Entity entity;

  public EntityRemovedException(Entity entity) {
    super("Entity [" + entity + "] was removed");
    this.entity = entity;
  }

  public Entity getEntity() {
    return entity;
  }
}
