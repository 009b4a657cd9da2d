package jetbrains.youtrack.commands.impl;

import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.api.parser.IField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FieldCell extends AbstractTokensCell {

  public FieldCell(int startToken, int endToken, @Nullable CommandType defCommandType, @NotNull IField field) {
    super(startToken, endToken, defCommandType, field);
  }

  public String getDebugDescription() {
    return "category:" + super.getCellText();
  }

  SuggestCollector addThisCellSuggestions(SuggestCollector collector, int pos) {
    // With no command type yet, every kind of suggestion is offered.
    if (this.commandType == null) {
      return addAllSuggestions(collector, pos);
    }
    // Only a predefined add or remove may come before a field cell; any other command type throws.
    // && binds tighter than ||.
    if (!this.commandType.isPredefined() ||
        this.commandType.getPredefinedCommandType() != PredefinedCommandType.add && this.commandType.getPredefinedCommandType() != PredefinedCommandType.remove) {
      throw new IllegalStateException("Field cell after link command type!");
    }
    return addLinkTypesAndFieldsAndFieldValuesSuggestions(this.commandType, collector, pos);
  }

  public String getUnderlineStyle() {
    return "keyword";
  }
}
