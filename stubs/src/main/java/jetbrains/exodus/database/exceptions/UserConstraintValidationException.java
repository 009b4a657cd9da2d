// Stand-in for the Xodus-DNQ transactional layer (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.TransientEntity;

/** A rule of the application (not of the model) is broken; the message is shown to the user. */
public class UserConstraintValidationException extends DataIntegrityViolationException {

  public UserConstraintValidationException(String message) {
    super(message, message);
  }

  public UserConstraintValidationException(String message, TransientEntity entity) {
    super(message, message, entity);
  }

  public UserConstraintValidationException(String message, String displayMessage, TransientEntity entity, String fieldName) {
    super(message, displayMessage, entity, fieldName);
  }
}
