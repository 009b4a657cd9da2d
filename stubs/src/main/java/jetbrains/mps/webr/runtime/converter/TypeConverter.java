// Stand-in for the webr web framework's type conversion, written from the project's callers.
package jetbrains.mps.webr.runtime.converter;

/**
 * Converts values of the types it accepts to the strings that stand for them in URLs and request
 * parameters, and back.
 */
public interface TypeConverter {
  boolean accepts(String type);

  String toString(Object value);

  Object fromString(String type, String value);
}
