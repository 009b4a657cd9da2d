/*
 * Stand-in for the MPS parser runtime (parse context), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jetbrains.mps.parser.runtime.base.SuggestItem;

/**
 * One step of a parse: whether it matched (accepted), where it starts and how many words it covers
 * (position and length, counted in words). Symbols are appended to the symbol they are part of,
 * rejected tries included, so the whole attempt can be walked for suggestions in the order it was
 * made. A symbol marked stopSuggest ends that walk: nothing tried after it is suggested.
 */
public class Symbol {
  public boolean accepted;
  public int position;
  public int length;
  public boolean stopSuggest;

  private List<Symbol> parts;
  private List<SuggestItem> suggestions;

  public Symbol(int position, boolean accepted) {
    this.position = position;
    this.accepted = accepted;
  }

  /**
   * Records a symbol tried as part of this one.
   */
  public void append(Symbol part) {
    if (parts == null) {
      parts = new ArrayList<Symbol>();
    }
    parts.add(part);
  }

  public List<Symbol> getParts() {
    return parts == null ? Collections.<Symbol>emptyList() : parts;
  }

  /**
   * Records a completion offered at this symbol for the caret.
   */
  public void addSuggestion(SuggestItem item) {
    if (suggestions == null) {
      suggestions = new ArrayList<SuggestItem>();
    }
    suggestions.add(item);
  }

  public List<SuggestItem> getSuggestions() {
    return suggestions == null ? Collections.<SuggestItem>emptyList() : suggestions;
  }
}
