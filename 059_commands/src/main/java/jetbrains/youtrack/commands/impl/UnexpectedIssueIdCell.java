/*
 * An unexpected-token cell whose completions are issue ids, taken from the shared AnyIssueIdCell
 * suggestion routine.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.youtrack.api.parser.IField;

public class UnexpectedIssueIdCell extends UnexpectedCell {

    public UnexpectedIssueIdCell(int tokenNum, CommandType type, IField category, String description) {
        super(tokenNum, type, category, description);
    }

    @Override
    public Iterable<SuggestItem> getSuggestions(int pos) {
        // Passes the cell's token span, the replace offsets at pos, the match value and the typed
        // prefix from startToken up to pos, so suggestions replace what was typed.
        return AnyIssueIdCell.getSuggestions(getTokens(), startToken, stopToken, getContext(), getStartOffset(pos), getEndOffset(pos), getMatch(pos), getText(startToken, pos));
    }
}
