package jetbrains.youtrack.commands.impl;

import jetbrains.charisma.timeTracking.TimeTrackingProvider;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Cell covering the work item type of a work command. Its suggestions are the work item types
 * the time tracking allows in the context, from the given trees.
 */
public class WorkTypeCell extends AbstractTokensCell {
  private final Iterable<String> trees;

  public WorkTypeCell(int startToken, int endToken, Iterable<String> trees) {
    // No command type or field applies here, so both are null.
    super(startToken, endToken, null, null);
    this.trees = trees;
  }

  @Override
  SuggestCollector addThisCellSuggestions(SuggestCollector collector, int pos) {
    int thisCellIndex = command.getCommandList().getCellIndex(this);
    return addSuggestions(collector, pos, trees, ((TimeTrackingProvider) ServiceLocator.getBean("timeTrackingProvider")).createWorkTypeFieldValuePredicate(getContext()), thisCellIndex, thisCellIndex);
  }

  public String getDebugDescription() {
    return "workType:" + super.getCellText();
  }

  public String getUnderlineStyle() {
    return "field";
  }
}
