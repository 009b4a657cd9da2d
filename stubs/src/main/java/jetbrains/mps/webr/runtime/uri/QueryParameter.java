// Stand-in for the webr web framework's URL building, written from the project's callers.
package jetbrains.mps.webr.runtime.uri;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;

/**
 * A parameter of a URL query: its name and the string its value stands for.
 */
public class QueryParameter {
  private final String name;
  private final String value;
  private final boolean encode;

  public QueryParameter(String name, String value) {
    this.name = name;
    this.value = value;
    this.encode = true;
  }

  public static QueryParameter newQueryParameter(String name, String value) {
    return new QueryParameter(name, value);
  }

  /**
   * The value is converted to its string by the converter; null stays null.
   */
  public QueryParameter(String name, Object value, TypeConvertManager converter) {
    this(name, value, converter, true);
  }

  /**
   * encode false keeps the value as it is in the URL (for a placeholder such as
   * "{searchTerms}").
   */
  public QueryParameter(String name, Object value, TypeConvertManager converter, boolean encode) {
    this.name = name;
    this.value = value == null ? null : converter.toString(value);
    this.encode = encode;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  /**
   * Whether the value is URL-encoded when written into a URL.
   */
  public boolean isEncode() {
    return encode;
  }
}
