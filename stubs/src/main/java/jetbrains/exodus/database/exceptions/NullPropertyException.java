// Stand-in for the Xodus-DNQ transactional layer (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.TransientEntity;

/** A required property (or link) has no value. */
public class NullPropertyException extends SimplePropertyValidationException {

  public NullPropertyException(TransientEntity entity, String propertyName) {
    this(entity, propertyName, propertyName);
  }

  public NullPropertyException(TransientEntity entity, String propertyName, String displayName) {
    super("Property [" + entity.getType() + "." + propertyName + "] of [" + entity + "] is required",
        displayName + " is required", entity, propertyName);
  }
}
