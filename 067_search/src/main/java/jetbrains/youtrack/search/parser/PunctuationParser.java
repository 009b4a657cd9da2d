/*
 * Recognises the punctuation terminals of the search query grammar: a space, an optional space, a
 * check that the next word is neither a space nor the end of input, the and/or keywords, and the
 * two parentheses. Each rule method wraps one symbol from the BaseParser factory methods in an
 * ASTNode tagged with one of the ASTType constants. It brackets that work with
 * fireNonTerminalEnter and fireNonTerminalExit, reporting the rule name, acceptance, start
 * position and matched length. Keyword and parenthesis text comes from LiteralUtils, not from
 * literals in this class.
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

public class PunctuationParser extends BaseParser {

  /**
   * Node types for the rules below; each rule creates its node with exactly one of these, so other
   * code can tell from a node which rule produced it.
   */
  public static final ASTType<ASTNode> SPACE = new ASTType<ASTNode>("SPACE");
  public static final ASTType<ASTNode> OPT_SPACE = new ASTType<ASTNode>("OPT_SPACE");
  public static final ASTType<ASTNode> NO_SPACE_NO_EOF = new ASTType<ASTNode>("NO_SPACE_NO_EOF");
  public static final ASTType<ASTNode> OR = new ASTType<ASTNode>("OR");
  public static final ASTType<ASTNode> AND = new ASTType<ASTNode>("AND");
  public static final ASTType<ASTNode> LEFT_PARENTHESIS = new ASTType<ASTNode>("LEFT_PARENTHESIS");
  public static final ASTType<ASTNode> RIGHT_PARENTHESIS = new ASTType<ASTNode>("RIGHT_PARENTHESIS");

  /**
   * Entry point: tries only the space rule at inPosition and returns its node whether or not it
   * was accepted.
   */
  public ASTNode start(List<Word> words, int inPosition, int caret) {
    ASTNode out = rulespace(words, inPosition, caret);
    return out;
  }

  public ASTNode rulespace(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("space");
    ASTNode astNode = new ASTNode(SPACE);
    astNode.setSymbol(words, this.<ASTNode>createTerminalSymbol(words, inPosition, " ", caret, "", false));
    fireNonTerminalExit("space", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  public ASTNode ruleoptSpace(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("optSpace");
    ASTNode astNode = new ASTNode(OPT_SPACE);

    // Wrapping the space terminal in an optional symbol lets this rule succeed at inPosition even
    // when no space word is there.
    astNode.setSymbol(words, createOptionalSymbol(inPosition, this.<ASTNode>createTerminalSymbol(words, inPosition, " ", caret, "", false)));
    fireNonTerminalExit("optSpace", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  public ASTNode rulenoSpaceNoEof(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("noSpaceNoEof");
    ASTNode astNode = new ASTNode(NO_SPACE_NO_EOF);
    // The acceptance of this custom symbol is overwritten below. For example, with words [a,
    // space] and caret -1, position 1 is rejected because it is a space word, and position 2 is
    // rejected because it equals the word count. Position 0 is accepted. The count check comes
    // first so getElement never indexes past the end.
    Symbol customSymbol = this.<ASTNode>createCustomSymbol(inPosition);

    // accepted while editing, otherwise only before a non-space word
    customSymbol.accepted = caret >= 0 || (customSymbol.position < ListSequence.fromList(words).count() && ListSequence.fromList(words).getElement(customSymbol.position).getType() != Word.Type.SPACE);
    astNode.setSymbol(words, customSymbol);
    fireNonTerminalExit("noSpaceNoEof", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  public ASTNode ruleor(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("or");
    ASTNode astNode = new ASTNode(OR);

    // The accepted spelling is whatever LiteralUtils.getOr() returns; the string key is handed to
    // createTerminalSymbol along with it.
    astNode.setSymbol(words, this.<ASTNode>createTerminalSymbol(words, inPosition, LiteralUtils.getOr(), caret, "Punctuation.add_alternative", true));
    fireNonTerminalExit("or", astNode.accepted, words, inPosition, astNode.length);
    // Both keyword rules give their node the keyword style; the parenthesis rules set no style.
    astNode.setStyle("keyword");
    astNode.setAtom(true, false);
    return astNode;
  }

  public ASTNode ruleand(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("and");

    ASTNode astNode = new ASTNode(AND);

    astNode.setSymbol(words, this.<ASTNode>createTerminalSymbol(words, inPosition, LiteralUtils.getAnd(), caret, "Punctuation.add_filter", true));
    fireNonTerminalExit("and", astNode.accepted, words, inPosition, astNode.length);
    astNode.setStyle("keyword");
    astNode.setAtom(true, false);
    return astNode;
  }

  public ASTNode ruleleftParenthesis(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("leftParenthesis");
    ASTNode astNode = new ASTNode(LEFT_PARENTHESIS);
    astNode.setSymbol(words, this.<ASTNode>createTerminalSymbol(words, inPosition, LiteralUtils.getLeftParenthesis(), caret, "Punctuation.open_block", false));
    fireNonTerminalExit("leftParenthesis", astNode.accepted, words, inPosition, astNode.length);
    // Parentheses use setAtom(true, true), whereas the and/or keyword rules use setAtom(true,
    // false).
    astNode.setAtom(true, true);
    return astNode;
  }

  public ASTNode rulerightParenthesis(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("rightParenthesis");
    ASTNode astNode = new ASTNode(RIGHT_PARENTHESIS);
    astNode.setSymbol(words, this.<ASTNode>createTerminalSymbol(words, inPosition, LiteralUtils.getRightParenthesis(), caret, "Punctuation.close_block", true));
    fireNonTerminalExit("rightParenthesis", astNode.accepted, words, inPosition, astNode.length);
    astNode.setAtom(true, true);
    return astNode;
  }
}
