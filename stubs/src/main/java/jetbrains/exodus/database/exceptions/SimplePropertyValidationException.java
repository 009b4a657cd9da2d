// Stand-in for the Xodus-DNQ transactional layer (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.TransientEntity;
import org.jetbrains.annotations.NotNull;

/** A property value breaks a constraint of the property. */
public class SimplePropertyValidationException extends DataIntegrityViolationException {
  private final String propertyName;

  public SimplePropertyValidationException(String message, String displayMessage, TransientEntity entity, String propertyName) {
    super(message, displayMessage, entity, propertyName);
    this.propertyName = propertyName;
  }

  public String getPropertyName() {
    return propertyName;
  }

  @NotNull
  @Override
  public EntityFieldHandler getEntityFieldHandler() {
    return super.getEntityFieldHandler();
  }
}
