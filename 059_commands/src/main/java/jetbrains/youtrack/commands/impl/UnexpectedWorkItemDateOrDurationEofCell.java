/*
 * The end-of-input form of the work-item date or duration cell. It builds suggestions from the
 * same trees and the same work-type predicate.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.charisma.timeTracking.TimeTrackingProvider;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.IContext;

public class UnexpectedWorkItemDateOrDurationEofCell extends UnexpectedEofCell {
    /**
     * Suggestion tree names passed to addSuggestions for this cell.
     */
    private Iterable<String> trees;
    private final IContext context;

    public UnexpectedWorkItemDateOrDurationEofCell(int lastToken, int eof, String whatIsExpected, Iterable<String> trees, IContext context) {
        // The command type and category are null; only the expectation text reaches the base
        // class.
        super(lastToken, eof, null, null, whatIsExpected);
        this.trees = trees;
        this.context = context;
    }

    @Override
    SuggestCollector addThisCellSuggestions(SuggestCollector collector, int pos) {
        // This cell's index is used as both the start and end index, which limits suggestions to
        // this position in the command list.
        int thisCellIndex = command.getCommandList().getCellIndex(this);
        return addSuggestions(collector, pos, trees, ((TimeTrackingProvider) ServiceLocator.getBean("timeTrackingProvider")).
            createWorkTypeFieldValuePredicate(context), thisCellIndex, thisCellIndex);
    }
}
