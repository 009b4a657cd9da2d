// Stand-in for the webr web framework's template runtime, written from the project's callers.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Collections;

/**
 * Reads registered input values in the form a template needs.
 */
public class InputUtil {
  private InputUtil() {
  }

  /**
   * Null is false; a String is parsed ("true", "on" and "checked" are true).
   */
  public static boolean toBoolean(Object value) {
    if (value == null) {
      return false;
    }
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    String s = value.toString().trim();
    return "true".equalsIgnoreCase(s) || "on".equalsIgnoreCase(s) || "checked".equalsIgnoreCase(s);
  }

  /**
   * Null is the empty sequence.
   */
  @SuppressWarnings("unchecked")
  public static <T> T toSequence(Object value) {
    if (value == null) {
      return (T) Collections.emptyList();
    }
    return (T) value;
  }
}
