/*
 * An end-of-input error cell that offers issue-id completions through AnyIssueIdCell.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.youtrack.api.parser.IField;

public class UnexpectedIssueIdEofCell extends UnexpectedEofCell {

    public UnexpectedIssueIdEofCell(int lastToken, int eof, CommandType type, IField category, String whatIsExpected) {
        super(lastToken, eof, type, category, whatIsExpected);
    }

    @Override
    public Iterable<SuggestItem> getSuggestions(int pos) {
        // No tokens exist, so null and -1 bounds are passed with an empty prefix and a match of 0.
        // The replacement range collapses to pos, so any suggestion is inserted there.
        return AnyIssueIdCell.getSuggestions(null, -1, -1, getContext(), pos, pos, 0, "");
    }
}
