/*
 * Stand-in for the MPS parser runtime (parser base), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.base;

import java.util.Collections;

/**
 * One completion offered for a query: the option text, what to put before and after it, the range
 * of the query it replaces (completion) and the part of the option the typed text matched.
 */
public interface SuggestItem {
  /**
   * No suggestions.
   */
  Iterable<SuggestItem> EMPTY = Collections.<SuggestItem>emptyList();

  String getOption();

  String getDescription();

  boolean isHtmlDescription();

  /**
   * The typed text already is the whole option.
   */
  boolean isComplete();

  String getPrefix();

  String getSuffix();

  /**
   * Where the caret goes once the suggestion is applied.
   */
  int getCaretPosition();

  int getCompletionStart();

  int getCompletionEnd();

  int getMatchingStart();

  int getMatchingEnd();

  String getGroup();

  String getIcon();

  /**
   * Kind of suggestion, as numbered by the application.
   */
  int getSuggestionType();
}
