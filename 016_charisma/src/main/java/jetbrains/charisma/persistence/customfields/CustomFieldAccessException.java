/*
 * Unchecked exception with an optional message for custom field access.
 */
package jetbrains.charisma.persistence.customfields;

public class CustomFieldAccessException extends RuntimeException {
  public CustomFieldAccessException() {
  }

  public CustomFieldAccessException(String message) {
    super(message);
  }
}
