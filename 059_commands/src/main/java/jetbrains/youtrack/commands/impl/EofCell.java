package jetbrains.youtrack.commands.impl;

import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.youtrack.api.parser.IField;

public class EofCell extends AbstractTokensCell {
  private int eof;

  public EofCell(int lastToken, int eof, CommandType defCommandType, IField field) {
    // Covers the empty token slot just after the last token: lastToken 4 gives start and end token
    // 5. Start and end positions both come from eof.
    super(lastToken + 1, lastToken + 1, null, null, defCommandType, field);
    this.eof = eof;
  }

  public EofCell(int lastToken, int eof) {
    this(lastToken, eof, null, null);
  }

  public boolean containsPos(int pos) {
    // Only the exact end position matches, not positions before it.
    return pos == eof;
  }

  public String getUnderlineStyle() {
    return "";
  }

  Word findWord(int pos) {
    return super.findWord(pos);
  }

  public String getDebugDescription() {
    return "eof";
  }

  public int getEnd() {
    return eof;
  }

  public int getStart() {
    return eof;
  }
}
