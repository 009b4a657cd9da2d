/*
 * Callback that receives an old entity and its replacement.
 */
package jetbrains.charisma.persistence.customfields;

import jetbrains.exodus.entitystore.Entity;

public abstract class CustomFieldReplaceHandler {
  public abstract void processReplace(Entity oldEntity, Entity newEntity);
}
