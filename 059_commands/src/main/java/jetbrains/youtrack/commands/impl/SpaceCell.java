package jetbrains.youtrack.commands.impl;

import jetbrains.youtrack.api.parser.IField;

/**
 * Cell of one white-space token between commands. It keeps the command type and field in force
 * and the ones inherited from the cell before it, so a caret on the space is offered the values
 * of that field too.
 */
public class SpaceCell extends AbstractTokensCell {

  public SpaceCell(int token, CommandType commandType, IField field, CommandType addForCommandType, IField addForField) {
    super(token, token, commandType, field, addForCommandType, addForField);
  }

  public String getDebugDescription() {
    return "space";
  }

  public String getUnderlineStyle() {
    return "";
  }
}
