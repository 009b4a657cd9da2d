package jetbrains.youtrack.commands.impl;

public class ErrorCell extends AbstractTokensCell {

  private String message;

  /**
   * The message is both the debug description and the displayed text.
   */
  public ErrorCell(int startToken, int endToken, String message) {
    super(startToken, endToken, null, null);
    this.message = message;
  }

  public String getDebugDescription() {
    return message;
  }

  public String getUnderlineStyle() {
    return "error";
  }

  public String getText() {
    return message;
  }
}
