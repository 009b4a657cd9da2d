/*
 * A validation error that lists the forbidden values. One message is built with the property name
 * and the other with the display name.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.SimplePropertyValidationException;

/**
 * A property value is one of the names it must not be.
 */
public class BadNameException extends SimplePropertyValidationException {
  private final String[] restrictedNames;

  public BadNameException(TransientEntity entity, String propertyName, String displayPropertyName, String... restrictedNames) {
    super(message(propertyName, restrictedNames), message(displayPropertyName, restrictedNames), entity, propertyName);
    // Keeps the varargs array as passed, and getRestrictedNames returns that same array.
    this.restrictedNames = restrictedNames;
  }

  /**
   * Quotes each name and joins them with commas: {"a", "b"} gives name should not be "a", "b"; an
   * empty array leaves nothing after "should not be ".
   */
  private static String message(String name, String[] restrictedNames) {
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < restrictedNames.length; i++) {
      if (i > 0) {
        names.append(", ");
      }
      names.append('"').append(restrictedNames[i]).append('"');
    }
    return name + " should not be " + names;
  }

  public String[] getRestrictedNames() {
    return restrictedNames;
  }
}
