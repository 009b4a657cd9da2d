/*
 * An unexpected-token cell whose completions are issue ids valid for a link. It passes the command
 * type's link prototype and direction to LinkedIssueIdCell.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.youtrack.api.parser.IField;

public class UnexpectedLinkedIssueIdCell extends UnexpectedCell {

    public UnexpectedLinkedIssueIdCell(int tokenNum, CommandType type, IField category, String description) {
        super(tokenNum, type, category, description);
    }

    @Override
    public Iterable<SuggestItem> getSuggestions(int pos) {
        // Same span, offsets and prefix as the plain issue-id variant. The link prototype and
        // direction from commandType narrow the candidates.
        return LinkedIssueIdCell.getSuggestions(getTokens(), startToken, stopToken, getContext(), getStartOffset(pos), getEndOffset(pos), getMatch(pos), getText(startToken, pos), commandType.getLinkPrototype(), commandType.getOuward());
    }

}
