/*
 * Declares a single accessor that returns a field's value as a string.
 */
package jetbrains.youtrack.search.keyword;

public interface TextSearchValue {
  String getFieldValue();
}
