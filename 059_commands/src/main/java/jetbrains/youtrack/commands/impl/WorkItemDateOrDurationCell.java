package jetbrains.youtrack.commands.impl;

/**
 * Cell covering the date or the duration of a work command. Its suggestions come from the trees
 * the value was found in, unfiltered as when it was found.
 */
public class WorkItemDateOrDurationCell extends AbstractTokensCell {
  private final Iterable<String> trees;

  public WorkItemDateOrDurationCell(int startToken, int endToken, Iterable<String> trees) {
    // No command type or field applies here, so both are null.
    super(startToken, endToken, null, null);
    this.trees = trees;
  }

  @Override
  SuggestCollector addThisCellSuggestions(SuggestCollector collector, int pos) {
    int thisCellIndex = command.getCommandList().getCellIndex(this);
    return addSuggestions(collector, pos, trees, null, thisCellIndex, thisCellIndex);
  }

  public String getDebugDescription() {
    return "workItem:" + super.getCellText();
  }

  public String getUnderlineStyle() {
    return "field";
  }
}
