// Stand-in for the Xodus-DNQ transactional layer (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.entitystore.EntityId;

/** Names the entity and the field a validation error is about. */
public class EntityFieldHandler {
  private final EntityId entityId;
  private final String fieldName;

  public EntityFieldHandler(EntityId entityId, String fieldName) {
    this.entityId = entityId;
    this.fieldName = fieldName;
  }

  public static EntityFieldHandler create(EntityId entityId, String fieldName) {
    return new EntityFieldHandler(entityId, fieldName);
  }

  public EntityId getEntityId() {
    return entityId;
  }

  public String getFieldName() {
    return fieldName;
  }
}
