/*
 * An error cell for input that ends where more was expected. It sits at the end-of-input offset
 * instead of over a token span, and its text is only the expectation.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.youtrack.api.parser.IField;

public class UnexpectedEofCell extends AbstractTokensCell {
  protected String whatIsExpected;
  /**
   * Character offset of the end of input; the cell's start, end and hit test all use it.
   */
  protected int eof;

  public UnexpectedEofCell(int lastToken, int eof, CommandType type, IField category, String whatIsExpected) {
    // The token span starts one past the last token, so it points beyond the existing tokens.
    super(lastToken + 1, lastToken + 1, type, category);
    this.whatIsExpected = whatIsExpected;
    this.eof = eof;
  }

  /**
   * Only the exact end-of-input offset matches. Start and end are both eof, so the cell has zero
   * width.
   */
  @Override
  public boolean containsPos(int pos) {
    return pos == eof;
  }

  @Override
  public String getUnderlineStyle() {
    return "error";
  }

  @Override
  Word findWord(int pos) {
    return super.findWord(pos);
  }

  @Override
  public String getDebugDescription() {
    return "<" + whatIsExpected + ">";
  }

  @Override
  public boolean isError() {
    return true;
  }

  @Override
  public int getEnd() {
    return eof;
  }

  @Override
  public int getStart() {
    return eof;
  }

  @Override
  public String getText() {
    // Unlike UnexpectedCell, no token text is appended, because there is none.
    return whatIsExpected;
  }

}
