/*
 * Stand-in for the MPS parser runtime (parser base), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.base;

/**
 * A suggestion whose properties are set one by one. Unless set, the caret goes right after the
 * inserted prefix, option and suffix.
 */
public class SuggestItemImpl implements SuggestItem {
  private String option;
  private String description;
  private boolean htmlDescription;
  private boolean complete;
  private String prefix;
  private String suffix;
  private Integer caretPosition;
  private int completionStart;
  private int completionEnd;
  private int matchingStart;
  private int matchingEnd;
  private String group;
  private String icon;
  private int suggestionType;

  public SuggestItemImpl() {
  }

  public SuggestItemImpl(String option, String description, int completionStart, int completionEnd, int matchingStart, int matchingEnd) {
    this.option = option;
    this.description = description;
    this.completionStart = completionStart;
    this.completionEnd = completionEnd;
    this.matchingStart = matchingStart;
    this.matchingEnd = matchingEnd;
  }

  public String getOption() {
    return option;
  }

  public void setOption(String option) {
    this.option = option;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public boolean isHtmlDescription() {
    return htmlDescription;
  }

  public void setHtmlDescription(boolean htmlDescription) {
    this.htmlDescription = htmlDescription;
  }

  public boolean isComplete() {
    return complete;
  }

  public void setComplete(boolean complete) {
    this.complete = complete;
  }

  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public String getSuffix() {
    return suffix;
  }

  public void setSuffix(String suffix) {
    this.suffix = suffix;
  }

  public int getCaretPosition() {
    if (caretPosition != null) {
      return caretPosition;
    }
    return completionStart + length(prefix) + length(option) + length(suffix);
  }

  public void setCaretPosition(int caretPosition) {
    this.caretPosition = caretPosition;
  }

  public int getCompletionStart() {
    return completionStart;
  }

  public void setCompletionStart(int completionStart) {
    this.completionStart = completionStart;
  }

  public int getCompletionEnd() {
    return completionEnd;
  }

  public void setCompletionEnd(int completionEnd) {
    this.completionEnd = completionEnd;
  }

  public int getMatchingStart() {
    return matchingStart;
  }

  public void setMatchingStart(int matchingStart) {
    this.matchingStart = matchingStart;
  }

  public int getMatchingEnd() {
    return matchingEnd;
  }

  public void setMatchingEnd(int matchingEnd) {
    this.matchingEnd = matchingEnd;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public int getSuggestionType() {
    return suggestionType;
  }

  public void setSuggestionType(int suggestionType) {
    this.suggestionType = suggestionType;
  }

  private static int length(String s) {
    return s == null ? 0 : s.length();
  }

  @Override
  public String toString() {
    return (prefix == null ? "" : prefix) + option + (suffix == null ? "" : suffix) + " [" + completionStart + ".." + completionEnd + ", match " + matchingStart + ".." + matchingEnd + "] " + description;
  }
}
