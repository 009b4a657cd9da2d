/*
 * Has a name and a primary flag, and can offer a suggestion for the text between two positions, or
 * null.
 */
package jetbrains.youtrack.api.parser;

import org.jetbrains.annotations.Nullable;

public interface Suggestable {
  String getName();

  boolean isPrimary();

  @Nullable
  Suggestion getSuggestion(LocalContext context, String text, int startPosition, int endPosition);
}
