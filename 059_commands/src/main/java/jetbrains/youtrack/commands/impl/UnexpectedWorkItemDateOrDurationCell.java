/*
 * An unexpected-token cell for a work item's date or duration. Its suggestions come from the given
 * trees, filtered by a work-type value predicate that the time tracking service builds from the
 * context.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.charisma.timeTracking.TimeTrackingProvider;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.IContext;

public class UnexpectedWorkItemDateOrDurationCell extends UnexpectedCell {
    /**
     * Names of the suggestion trees passed to addSuggestions.
     */
    @SuppressWarnings({"FieldCanBeLocal"})
    private final Iterable<String> trees;
    private final IContext context;

    public UnexpectedWorkItemDateOrDurationCell(int tokenNum, String description, Iterable<String> trees, IContext context) {
        // Created with a null command type and field; only the description, trees and context are
        // kept.
        super(tokenNum, null, null, description);
        this.trees = trees;
        this.context = context;
    }

  @Override
    SuggestCollector addThisCellSuggestions(SuggestCollector collector, int pos) {
        // The cell's own index in the command list is passed as both range bounds, so suggestions
        // are computed for this cell alone.
        int thisCellIndex = command.getCommandList().getCellIndex(this);
        return addSuggestions(collector, pos, trees, ((TimeTrackingProvider) ServiceLocator.getBean("timeTrackingProvider")).
            createWorkTypeFieldValuePredicate(context), thisCellIndex, thisCellIndex);
    }
}
