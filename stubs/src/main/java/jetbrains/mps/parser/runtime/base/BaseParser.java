/*
 * Stand-in for the MPS parser runtime (parser base), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.base;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.Symbol;
import jetbrains.mps.parser.runtime.lexer.Tokenizer;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the recursive-descent parsers generated from a grammar. A parser works on the words of
 * the text (see {@link Tokenizer}); positions and lengths count words. Rules build their match from
 * the symbols made here and hand back AST nodes.
 * <p>
 * The caret is a character offset in the text, or negative when parsing without one. With a caret,
 * terminals at the caret offer themselves as completions, and {@link #suggest} collects everything
 * offered while parsing, in the order it was tried.
 */
public abstract class BaseParser {
  private static final Log log = LogFactory.getLog(BaseParser.class);

  private int depth;

  /**
   * Parses the words from the position on with the start rule.
   */
  public abstract ASTNode start(List<Word> words, int position, int caret);

  /**
   * Parses the whole text without a caret.
   */
  public ASTNode parse(String text) {
    return start(Tokenizer.toWords(text, false, false), 0, -1);
  }

  /**
   * Completions for the caret in the text. The text is parsed again with the caret, since what is
   * offered depends on where the caret is; the tree parsed without it is not needed for that.
   * Suggestions come in the order they were made, each one once; a symbol marked stopSuggest ends
   * the list.
   */
  public Iterable<SuggestItem> suggest(ASTNode parsed, String text, int caret) {
    String query = text == null ? "" : text;
    int at = Math.min(Math.max(caret, 0), query.length());
    ASTNode root = start(Tokenizer.toWords(query, false, false), 0, at);
    List<SuggestItem> result = new ArrayList<SuggestItem>();
    collectSuggestions(root, result, new HashSet<String>());
    return result;
  }

  /**
   * Returns false once a symbol marked stopSuggest has been passed.
   */
  private static boolean collectSuggestions(Symbol symbol, List<SuggestItem> result, Set<String> seen) {
    for (SuggestItem item : symbol.getSuggestions()) {
      String key = item.getPrefix() + "\u0000" + item.getOption() + "\u0000" + item.getSuffix() + "\u0000" + item.getCompletionStart() + "\u0000" + item.getCompletionEnd();
      if (seen.add(key)) {
        result.add(item);
      }
    }
    if (symbol instanceof ASTNode) {
      Symbol matched = ((ASTNode) symbol).getSymbol();
      if (matched != null && !collectSuggestions(matched, result, seen)) {
        return false;
      }
    }
    for (Symbol part : symbol.getParts()) {
      if (!collectSuggestions(part, result, seen)) {
        return false;
      }
    }
    return !symbol.stopSuggest;
  }

  /**
   * A sequence: rejected until the rule sets it from its last part.
   */
  protected Symbol createConcatenationSymbol(int position) {
    return new Symbol(position, false);
  }

  /**
   * A choice: rejected until one of the alternatives is accepted.
   */
  protected Symbol createAlternationSymbol(int position) {
    return new Symbol(position, false);
  }

  /**
   * A repetition, zero or more times: accepted, growing with every repeated part.
   */
  protected Symbol createTransitiveSymbol(int position) {
    return new Symbol(position, true);
  }

  /**
   * An empty step where a rule runs its own code; accepted unless the rule rejects it.
   */
  protected <T extends ASTNode> Symbol createCustomSymbol(int position) {
    return new Symbol(position, true);
  }

  /**
   * The inner symbol made optional: always accepted, as long as the inner one when that matched
   * and empty otherwise.
   */
  protected Symbol createOptionalSymbol(int position, Symbol inner) {
    Symbol symbol = new Symbol(position, true);
    symbol.append(inner);
    symbol.length = inner.accepted ? inner.length : 0;
    return symbol;
  }

  /**
   * Accepted only at the end of the words.
   */
  protected Symbol createEofSymbol(List<Word> words, int position) {
    return new Symbol(position, position >= words.size());
  }

  /**
   * One word that is none of the given texts (compared ignoring case; a white-space word counts as
   * " "). A null among them excludes the end of the words, where nothing else can match either.
   */
  protected Symbol createExceptSymbol(List<Word> words, int position, String[] except) {
    Symbol symbol = new Symbol(position, false);
    if (position >= words.size()) {
      boolean eofExcluded = false;
      for (String text : except) {
        eofExcluded |= text == null;
      }
      symbol.accepted = !eofExcluded;
      return symbol;
    }
    String word = text(words.get(position));
    for (String text : except) {
      if (text != null && text.equalsIgnoreCase(word)) {
        return symbol;
      }
    }
    symbol.accepted = true;
    symbol.length = 1;
    return symbol;
  }

  /**
   * The literal, made of as many words as it takes, compared ignoring case (a white-space word
   * counts as " ", so the literal " " matches any run of white space). With a caret at this
   * position, a literal with a description offers itself when the text typed there up to the caret
   * starts it; its description is the localized message of descriptionKey, and spaceAfter adds a
   * space after it.
   */
  protected <T extends ASTNode> Symbol createTerminalSymbol(List<Word> words, int position, String literal, int caret, String descriptionKey, boolean spaceAfter) {
    Symbol symbol = new Symbol(position, false);
    StringBuilder read = new StringBuilder();
    int end = position;
    while (end < words.size() && read.length() < literal.length()) {
      read.append(text(words.get(end)));
      end++;
    }
    if (literal.length() > 0 && read.toString().equalsIgnoreCase(literal)) {
      symbol.accepted = true;
      symbol.length = end - position;
    }
    if (caret >= 0 && descriptionKey != null && descriptionKey.length() > 0) {
      suggestTerminal(symbol, words, position, literal, caret, descriptionKey, spaceAfter);
    }
    return symbol;
  }

  private void suggestTerminal(Symbol symbol, List<Word> words, int position, String literal, int caret, String descriptionKey, boolean spaceAfter) {
    int start = position < words.size() ? words.get(position).getStartOffset() : (words.isEmpty() ? 0 : words.get(words.size() - 1).getEndOffset());
    if (caret < start) {
      return;
    }
    // the text typed from this position up to the caret
    StringBuilder typed = new StringBuilder();
    int completionEnd = caret;
    for (int i = position; i < words.size() && words.get(i).getStartOffset() < caret; i++) {
      Word word = words.get(i);
      typed.append(word.getWord(), 0, Math.min(word.getWord().length(), caret - word.getStartOffset()));
      completionEnd = Math.max(caret, word.getEndOffset());
    }
    if (position >= words.size() && caret != start) {
      return;
    }
    String prefix = typed.toString();
    if (!literal.toLowerCase().startsWith(prefix.toLowerCase())) {
      return;
    }
    SuggestItemImpl item = new SuggestItemImpl(literal, localize(descriptionKey), start, completionEnd, 0, prefix.length());
    item.setPrefix("");
    item.setSuffix(spaceAfter ? " " : "");
    item.setComplete(prefix.length() == literal.length());
    symbol.addSuggestion(item);
  }

  /**
   * The message for the key in the user's locale.
   */
  protected String localize(String key) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(key, new Object[0]);
  }

  private static String text(Word word) {
    return word.getType() == Word.Type.SPACE ? " " : word.getWord();
  }

  /**
   * Reports entering a grammar rule (traced in the log at trace level).
   */
  protected void fireNonTerminalEnter(String rule) {
    if (log.isTraceEnabled()) {
      log.trace(indent() + "> " + rule);
    }
    depth++;
  }

  /**
   * Reports leaving a grammar rule with its match (traced in the log at trace level).
   */
  protected void fireNonTerminalExit(String rule, boolean accepted, List<Word> words, int position, int length) {
    depth = Math.max(0, depth - 1);
    if (log.isTraceEnabled()) {
      log.trace(indent() + "< " + rule + (accepted ? " accepted \"" + Word.toString(words, position, position + length - 1) + "\"" : " rejected at word " + position));
    }
  }

  private String indent() {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < depth; i++) {
      result.append("  ");
    }
    return result.toString();
  }
}
