// Stand-in for the Xodus-DNQ transactional layer (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import org.jetbrains.annotations.Nullable;

/** One broken constraint found by a flush; a ConstraintsValidationException carries a set of them. */
public abstract class DataIntegrityViolationException extends RuntimeException {
  private final String displayMessage;
  private final EntityId entityId;
  private final EntityFieldHandler entityFieldHandler;

  protected DataIntegrityViolationException(String message) {
    this(message, message, (EntityId) null, null);
  }

  protected DataIntegrityViolationException(String message, String displayMessage) {
    this(message, displayMessage, (EntityId) null, null);
  }

  protected DataIntegrityViolationException(String message, String displayMessage, @Nullable Entity entity) {
    this(message, displayMessage, entity == null ? null : entity.getId(), null);
  }

  protected DataIntegrityViolationException(String message, String displayMessage, @Nullable Entity entity, @Nullable String fieldName) {
    this(message, displayMessage, entity == null ? null : entity.getId(), fieldName);
  }

  protected DataIntegrityViolationException(String message, String displayMessage, @Nullable EntityId entityId, @Nullable String fieldName) {
    super(message);
    this.displayMessage = displayMessage;
    this.entityId = entityId;
    this.entityFieldHandler = fieldName == null ? null : new EntityFieldHandler(entityId, fieldName);
  }

  public String getDisplayMessage() {
    return displayMessage;
  }

  @Nullable
  public EntityId getEntityId() {
    return entityId;
  }

  @Nullable
  public EntityFieldHandler getEntityFieldHandler() {
    return entityFieldHandler;
  }

  /** True if this violation is about the given entity. */
  public boolean relatesTo(TransientEntity entity, Object what) {
    return entity != null && entityId != null && entityId.equals(entity.getId());
  }
}
