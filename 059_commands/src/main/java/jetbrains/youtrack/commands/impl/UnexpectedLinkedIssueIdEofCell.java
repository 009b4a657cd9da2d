/*
 * An end-of-input error cell that offers linked issue ids, using the link prototype and direction
 * from its command type.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.youtrack.api.parser.IField;

public class UnexpectedLinkedIssueIdEofCell extends UnexpectedEofCell {

    public UnexpectedLinkedIssueIdEofCell(int lastToken, int eof, CommandType type, IField category, String whatIsExpected) {
        super(lastToken, eof, type, category, whatIsExpected);
    }

    @Override
    public Iterable<SuggestItem> getSuggestions(int pos) {
        // With no tokens, null, -1, -1 and an empty prefix are passed, and the insert range
        // collapses to pos. commandType must be non-null here for the link arguments.
        return LinkedIssueIdCell.getSuggestions(null, -1, -1, getContext(), pos, pos, 0, "", commandType.getLinkPrototype(), commandType.getOuward());
    }

}
