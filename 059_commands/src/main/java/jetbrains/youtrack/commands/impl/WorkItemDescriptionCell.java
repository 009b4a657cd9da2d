/*
 * A cell spanning the free-text description of a work item. It offers no completions, underlines
 * as a field and shows its own text in debug output.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.mps.parser.runtime.base.SuggestItem;

public class WorkItemDescriptionCell extends AbstractTokensCell {
    public WorkItemDescriptionCell(int startToken, int endToken) {
        // The command type and field are null; only the token span is stored.
        super(startToken, endToken, null, null);
    }

    @Override
    public Iterable<SuggestItem> getSuggestions(int pos) {
        // Free text has nothing to complete, so the empty suggestion set is always returned.
        return SuggestItem.EMPTY;
    }

    @Override
    public String getDebugDescription() {
        // The cell text is prefixed with "description:" in debug output.
        return "description:" + super.getCellText();
    }

    @Override
    public String getUnderlineStyle() {
        return "field";
    }
}
