// Stand-in for the webr web framework's URL building, written from the project's callers.
package jetbrains.mps.webr.runtime.uri;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;

/**
 * A parameter of a URL query: its name and the string its value stands for.
 */
public class QueryParameter {
  private final String name;
  private final String value;

  public QueryParameter(String name, String value) {
    this.name = name;
    this.value = value;
  }

  /**
   * The value is converted to its string by the converter; null stays null.
   */
  public QueryParameter(String name, Object value, TypeConvertManager converter) {
    this.name = name;
    this.value = value == null ? null : converter.toString(value);
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
