/*
 * Parser rules for free-text search terms, run over a list of lexer words from a start position
 * with the caret index. Each rule opens a concatenation symbol and appends sub-symbols in order,
 * advancing pos only by the lengths of accepted parts. On success the rule stores the matched
 * words as queryWord on its AST node. The node is returned even when matching fails, after
 * setSymbol attaches the rule symbol. ruleNegativeText reuses ruleQuotedText under the child name
 * 'quotedText', and ruleText first calls the TreeSearchParser passed in for alone-value
 * suggestions.
 */
package jetbrains.youtrack.search.parser;

import java.util.List;

import jetbrains.charisma.smartui.parser.search.LiteralUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.parser.runtime.base.BaseParser;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.mps.parser.runtime.context.Symbol;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;

public class TextParser extends BaseParser {
  /**
   * ruleText uses this delegate for suggestions, and getImportedParsers reports it.
   */
  private final TreeSearchParser treeSearchParser;

  /**
   * Candidate alone values that ruleText passes to TreeSearchParser.ruleTreeSuggest.
   */
  private Iterable<String> aloneValues;

  public TextParser(TreeSearchParser treeSearchParser, Iterable<String> aloneValues) {
    this.aloneValues = aloneValues;
    this.treeSearchParser = treeSearchParser;
  }

  @Override
  public QuotedTextASTNode start(List<Word> in, final int inPosition, int caret) {
    QuotedTextASTNode  out = ruleQuotedText(in, inPosition, caret);
    return out;
  }

  public QuotedTextASTNode ruleQuotedText(List<Word> in, final int inPosition, int caret) {
    fireNonTerminalEnter("QuotedText");
    QuotedTextASTNode node = new QuotedTextASTNode(QUOTED_TEXT);
    int pos = inPosition;
    Symbol __thisRule__ = createConcatenationSymbol(pos);
    // If the opening quote fails, every remaining step is skipped and only the failed quote symbol
    // is recorded on the rule.
    Symbol openQuote = createTerminalSymbol(in, pos, "\"", caret, "Text.search_phrase", false);
    __thisRule__.append(openQuote);
    if (openQuote.accepted) {
      __thisRule__.length += openQuote.length;
      pos += openQuote.length;
      int lastPos = pos;
      Symbol content = createTransitiveSymbol(lastPos);
      // Consumes words until the except symbol rejects one; its list holds the quote and null.
      // Space is not excluded here, unlike in ruleText, so a phrase body runs across spaces.
      for (;;) {
        Symbol loop__iteration = createExceptSymbol(in, lastPos, new String[]{"\"", null});
        content.append(loop__iteration);
        if (!loop__iteration.accepted) {
          break;
        }
        content.length += loop__iteration.length;
        lastPos += loop__iteration.length;
      }
      __thisRule__.append(content);
      if (content.accepted) {
        __thisRule__.length += content.length;
        pos += content.length;
        // closing quote or end of input
        Symbol closing = createAlternationSymbol(pos);
        if (!closing.accepted) {
          // The closing quote is tried first and end of input second, so an unterminated phrase
          // such as '"foo bar' is still accepted.
          Symbol option = createTerminalSymbol(in, pos, "\"", caret, "Text.end_phrase", true);
          closing.accepted = option.accepted;
          closing.append(option);
          if (option.accepted) {closing.length = option.length;}
        }
        if (!closing.accepted) {
          Symbol option = createEofSymbol(in, pos);
          closing.accepted = option.accepted;
          closing.append(option);
          if (option.accepted) {closing.length = option.length;}
        }
        __thisRule__.append(closing);
        if (closing.accepted) {
          __thisRule__.length += closing.length;
          pos += closing.length;
          Symbol __thisSymbol__ = createCustomSymbol(pos);
          // Suggestions stop when the closing consumed no words, meaning end of input closed the
          // phrase rather than a quote.
          __thisSymbol__.stopSuggest = (closing.length == 0);
          // This is the text between the quotes. For the words '"', 'foo', ' ', 'bar', '"' the
          // content starts at 1 with length 3, so words 1 through 3 form queryWord and both quotes
          // are left out.
          node.queryWord = Word.toString(in, content.position, content.position + content.length - 1);
          __thisRule__.append(__thisSymbol__);
          __thisRule__.accepted = __thisSymbol__.accepted;
          __thisRule__.length += __thisSymbol__.length;
        }
      }
    }
    node.setSymbol(in, __thisRule__);
    fireNonTerminalExit("QuotedText", node.accepted, in, inPosition, node.length);
    node.setStyle("string");
    return node;
  }

  public ASTNode ruleNegativeText(List<Word> in, final int inPosition, int caret) {
    fireNonTerminalEnter("NegativeText");
    ASTNode node = new ASTNode(NEGATIVE_TEXT);
    int pos = inPosition;
    Symbol __thisRule__ = createConcatenationSymbol(pos);
    // The quoted phrase is parsed only when the minus matches, and it must start at the very next
    // word.
    Symbol minus = createTerminalSymbol(in, pos, "-", caret, "", false);
    __thisRule__.append(minus);
    if (minus.accepted) {
      __thisRule__.length += minus.length;
      pos += minus.length;
      QuotedTextASTNode __thisSymbol__ = ruleQuotedText(in, pos, caret);
      // TextSearchAnalyzer.getQueryForText looks up the child name 'quotedText' to read the
      // phrase.
      node.addChild("quotedText", __thisSymbol__);
      __thisRule__.append(__thisSymbol__);
      __thisRule__.accepted = __thisSymbol__.accepted;
      __thisRule__.length += __thisSymbol__.length;
    }
    node.setSymbol(in, __thisRule__);
    fireNonTerminalExit("NegativeText", node.accepted, in, inPosition, node.length);
    node.setStyle("string");
    return node;
  }

  public TextASTNode ruleText(List<Word> in, final int inPosition, int caret, IPredicate p) {
    fireNonTerminalEnter("Text");
    TextASTNode node = new TextASTNode(TEXT);
    int pos = inPosition;
    Symbol __thisRule__ = createConcatenationSymbol(pos);
    // The alone-value suggestion is tried first at the same position, through the '#'-marking
    // processor. Its length is added to pos before the text itself is matched.
    ASTNode suggest = treeSearchParser.ruleTreeSuggest(in, pos, caret, aloneValues, null, p, SuggestProcessor.TEXT_ALONE_VALUE_PROCESSOR);
    node.addChild(null, suggest);
    __thisRule__.append(suggest);
    if (suggest.accepted) {
      __thisRule__.length += suggest.length;
      pos += suggest.length;
      // The first word must not be null, a space, an OR/AND literal or a parenthesis, so a bare
      // operator is never read as text.
      Symbol head = createExceptSymbol(in, pos, new String[]{null, " ", LiteralUtils.getOr(), LiteralUtils.getAnd(), LiteralUtils.getLeftParenthesis(), LiteralUtils.getRightParenthesis()});
      __thisRule__.append(head);
      if (head.accepted) {
        __thisRule__.length += head.length;
        pos += head.length;
        int lastPos = pos;
        Symbol tail = createTransitiveSymbol(lastPos);
        for (;;) {
          // Later words exclude only null, space and parentheses, so operator literals after the
          // first word stay part of the text. The term ends at the first space or parenthesis.
          Symbol loop__iteration = createExceptSymbol(in, lastPos, new String[]{null, " ", LiteralUtils.getLeftParenthesis(), LiteralUtils.getRightParenthesis()});
          tail.append(loop__iteration);
          if (!loop__iteration.accepted) {
            break;
          }
          tail.length += loop__iteration.length;
          lastPos += loop__iteration.length;
        }
        __thisRule__.append(tail);
        if (tail.accepted) {
          __thisRule__.length += tail.length;
          pos += tail.length;
          Symbol __thisSymbol__ = createCustomSymbol(pos);
          // queryWord spans the head word through the last tail word and leaves out whatever the
          // suggest step consumed.
          node.queryWord = Word.toString(in, head.position, __thisSymbol__.position - 1);
          // Suggestions stop once the term reaches the end of input. With 3 words, a term whose
          // end position is 3 sets stopSuggest.
          __thisSymbol__.stopSuggest = (__thisSymbol__.position == ListSequence.fromList(in).count());
          __thisRule__.append(__thisSymbol__);
          __thisRule__.accepted = __thisSymbol__.accepted;
          __thisRule__.length += __thisSymbol__.length;
        }
      }
    }
    node.setSymbol(in, __thisRule__);
    fireNonTerminalExit("Text", node.accepted, in, inPosition, node.length);
    node.setStyle("string");
    node.setAtom(true, false);
    return node;
  }

  /**
   * These type tags are given to the nodes built here, and TextSearchAnalyzer checks them with
   * hasType to tell the three forms apart.
   */
  public static final ASTType<QuotedTextASTNode> QUOTED_TEXT = new ASTType<QuotedTextASTNode>("QUOTED_TEXT");
  public static final ASTType<ASTNode> NEGATIVE_TEXT = new ASTType<ASTNode>("NEGATIVE_TEXT");
  public static final ASTType<TextASTNode> TEXT = new ASTType<TextASTNode>("TEXT");

  /**
   * Lists the delegate parser because ruleText invokes its rules.
   */
  protected BaseParser[] getImportedParsers() {
    return new BaseParser[]{treeSearchParser};
  }

  public static class QuotedTextASTNode extends ASTNode {
    /**
     * Assigned only after the closing alternation is accepted; until then it stays null.
     */
    public String queryWord;

    public QuotedTextASTNode(ASTType aType) {
      super(aType);
    }
  }

  public static class TextASTNode extends ASTNode {
    /**
     * Assigned only after both the head word and the tail loop are accepted; until then it stays
     * null.
     */
    public String queryWord;

    public TextASTNode(ASTType aType) {
      super(aType);
    }
  }
}
