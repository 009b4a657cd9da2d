// Stand-in for the Xodus-DNQ transactional layer (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.TransientEntity;

/** Another entity of the type already has the same values of a unique key. */
public class UniqueIndexViolationException extends SimplePropertyValidationException {

  public UniqueIndexViolationException(TransientEntity entity, String propertyName, Object value) {
    super("Unique key [" + entity.getType() + "." + propertyName + "] violated by [" + entity + "]: value [" + value + "] is already in use",
        "Value [" + value + "] of " + propertyName + " is already in use", entity, propertyName);
  }
}
