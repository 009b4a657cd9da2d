/*
 * Callback given an old and a new entity plus the projects a replacement covers.
 */
package jetbrains.charisma.persistence.customfields;

import jetbrains.exodus.entitystore.Entity;

public abstract class CustomFieldMultiProjectReplaceHandler {
  public abstract void handleReplace(Entity oldEntity, Entity newEntity, Iterable<Entity> projects);
}
