package jetbrains.youtrack.api.parser;

/**
 * The kind of a query or command suggestion; its number is what SuggestItem.getSuggestionType
 * reports (0 is left for items of no kind).
 */
public enum SuggestionType {
  CATEGORY_NAME(1),
  CATEGORY_VALUE(2),
  COMMAND_TYPE(3),
  ERROR(4);

  public final int type;

  SuggestionType(int type) {
    this.type = type;
  }
}
