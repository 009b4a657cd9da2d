package jetbrains.youtrack.commands.impl;

import jetbrains.youtrack.api.parser.IField;

/**
 * Cell covering the tokens of a field value, underlined with the "field" style.
 */
public class FieldValueCell extends AbstractTokensCell {

  public FieldValueCell(int startToken, int endToken, CommandType defCommandType, IField field) {
    super(startToken, endToken, defCommandType, field);
  }

  public String getDebugDescription() {
    return "keyword:" + super.getCellText();
  }

  public String getUnderlineStyle() {
    return "field";
  }
}
