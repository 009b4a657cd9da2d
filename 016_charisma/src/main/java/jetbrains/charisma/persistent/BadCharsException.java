/*
 * A validation error that names the forbidden characters. One message is built with the property
 * name and the other with the display name.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.SimplePropertyValidationException;

/**
 * A property value holds a character it must not hold.
 */
public class BadCharsException extends SimplePropertyValidationException {
  private final String restrictedChars;

  public BadCharsException(TransientEntity entity, String propertyName, String displayPropertyName, String restrictedChars) {
    super(message(propertyName, restrictedChars), message(displayPropertyName, restrictedChars), entity, propertyName);
    this.restrictedChars = restrictedChars;
  }

  /**
   * Separates the characters with single spaces: "<>" gives "name should not contain any of the
   * characters: < >".
   */
  private static String message(String name, String restrictedChars) {
    StringBuilder chars = new StringBuilder();
    for (int i = 0; i < restrictedChars.length(); i++) {
      if (i > 0) {
        chars.append(' ');
      }
      chars.append(restrictedChars.charAt(i));
    }
    return name + " should not contain any of the characters: " + chars;
  }

  public String getRestrictedChars() {
    return restrictedChars;
  }
}
