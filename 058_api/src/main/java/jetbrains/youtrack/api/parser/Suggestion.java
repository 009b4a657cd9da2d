/*
 * A completion option holding a description, completion and matching ranges, a SuggestionType, a
 * lazily computed category name, a CSS class and a multi-value description. The full constructor
 * derives the complete flag from the matching range. The short constructor marks the description
 * as HTML instead. The copy constructor copies every property through getters.
 */
package jetbrains.youtrack.api.parser;

import jetbrains.mps.parser.runtime.base.SuggestItemImpl;

import org.jetbrains.annotations.Nullable;

public class Suggestion extends SuggestItemImpl {
  public static final int OPTIONS_LIMIT = 15;

  public static String RESOLVED_ISSUE_CSS_CLASS = "yt-issue-links-to_resolved";

  /**
   * Stays CATEGORY_VALUE until setType is called.
   */
  private SuggestionType type = SuggestionType.CATEGORY_VALUE;
  private String categoryName = null;
  private String multiValueDescription = null;

  /**
   * Reading copy.getCategoryName() may compute a category on the source and cache it there.
   */
  public Suggestion(Suggestion copy) {
    super();
    setOption(copy.getOption());
    setDescription(copy.getDescription());
    setCompletionStart(copy.getCompletionStart());
    setCompletionEnd(copy.getCompletionEnd());
    setMatchingStart(copy.getMatchingStart());
    setMatchingEnd(copy.getMatchingEnd());
    setHtmlDescription(copy.isHtmlDescription());
    setType(copy.getType());
    setComplete(copy.isComplete());
    setCategoryName(copy.getCategoryName());
    setIcon(copy.getIcon());
    setGroup(copy.getGroup());
    setOptionCssClass(copy.getOptionCssClass());
    setMultiValueDescription(copy.getMultiValueDescription());
  }

  public Suggestion(String option, String description) {
    super();
    this.setOption(option);
    this.setDescription(description);
  }

  public Suggestion(String option, String description, int completionStart, int completionEnd, int matchingStart, int matchingEnd, SuggestionType type) {
    this(option, description);
    setCompletionStart(completionStart);
    setCompletionEnd(completionEnd);
    setMatchingStart(matchingStart);
    setMatchingEnd(matchingEnd);
    // option must not be null. The suggestion is complete only when the match spans the whole
    // option: "bug" with 0..3 is complete, and 0..2 is not.
    this.setComplete(matchingStart == 0 && matchingEnd == option.length());

    setType(type);
  }

  public Suggestion(String option, String description, int completionStart, int completionEnd, int matchingStart, int matchingEnd, SuggestionType type, String categoryName) {
    this(option, description, completionStart, completionEnd, matchingStart, matchingEnd, type);
    setCategoryName(categoryName);
  }

  public Suggestion(String option, String description, int completionStart, int completionEnd, SuggestionType type) {
    // The matching range is zero, so any non-empty option is left incomplete, and the description
    // is treated as HTML.
    this(option, description, completionStart, completionEnd, 0, 0, type);
    setHtmlDescription(true);
  }

  public String getMultiValueDescription() {
    return multiValueDescription;
  }

  public void setMultiValueDescription(String multiValueDescription) {
    this.multiValueDescription = multiValueDescription;
  }

  public void setType(SuggestionType type) {
    this.type = type;
  }

  public SuggestionType getType() {
    return type;
  }

  public int getSuggestionType() {
    // Returns the int code held by the current SuggestionType.
    return type.type;
  }

  private String optionCssClass;

  public String getOptionCssClass() {
    return optionCssClass;
  }

  public void setOptionCssClass(String optionCssClass) {
    this.optionCssClass = optionCssClass;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // Prefixes the base text with the type, as "TYPE: ...".
    builder.append(getType()).append(": ").append(super.toString());
    return builder.toString();
  }

  @Nullable
  public String getCategoryName() {
    // Cached on the first call, but while calculateCategoryName returns null the check keeps
    // failing and the name is recomputed on every call.
    if (categoryName == null) {
      categoryName = calculateCategoryName();
    }
    return categoryName;
  }

  /**
   * Returns null here. It is public and non-final, so a subclass can override it to supply the
   * lazy category.
   */
  public String calculateCategoryName() {
    return null;
  }

  public void setCategoryName(String categoryName) {
    this.categoryName = categoryName;
  }
}
