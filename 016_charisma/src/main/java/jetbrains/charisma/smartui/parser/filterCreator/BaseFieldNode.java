/*
 * Wraps a query field and the alias typed for it, and turns them into a category-name completion
 * suggestion when the alias allows suggesting. The matching offset places the highlighted span
 * inside the query, and an offset of 0 marks the node as primary. Identity depends on the field
 * alone.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.LocalContext;
import jetbrains.youtrack.api.parser.Suggestable;
import jetbrains.youtrack.api.parser.Suggestion;
import jetbrains.youtrack.api.parser.SuggestionType;

import org.jetbrains.annotations.Nullable;

public class BaseFieldNode implements Suggestable {
    private IField field;
    private FieldAlias alias;
    public boolean expired;
    /**
     * Query offset where the matched text begins; the highlighted span runs from here for the
     * length of the matching text.
     */
    protected final int matchingStart;

    public BaseFieldNode(IField field, FieldAlias alias) {
        this(field, alias, 0);
    }

    public BaseFieldNode(IField field, FieldAlias alias, int matchingStart) {
        this.field = field;
        this.alias = alias;
        this.matchingStart = matchingStart;
    }

    /**
     * Fills in the default localized description of the form "by <field presentation>" and
     * delegates to the four-argument overload.
     */
    public Suggestion getSuggestion(LocalContext localCtx, String matching, int completionStart, int completionEnd) {
        return this.getSuggestion(matching, completionStart, completionEnd, this.getSuggestionDescription());
    }

    public String getSuggestionDescription() {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BaseFieldNode.by_{field_name}", new Object[]{this.field.getPresentation()});
    }

    /**
     * Returns null when the alias says it should not be suggested. Otherwise, with matchingStart 4
     * and matching "ass", the matching span is 4 to 7.
     */
    @Nullable
    public Suggestion getSuggestion(String matching, int completionStart, int completionEnd, String description) {
        if (this.alias.shouldSuggest()) {
            return new Suggestion(this.alias.getAlias(), description, completionStart, completionEnd, this.matchingStart, this.matchingStart + matching.length(), SuggestionType.CATEGORY_NAME);
        }
        return null;
    }

    public IField getField() {
        return this.field;
    }

    public FieldAlias getFieldAlias() {
        return this.alias;
    }

    /**
     * Alias and offset are ignored, so two nodes for the same field under different aliases are
     * equal; hashCode uses the field alone to stay consistent.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof BaseFieldNode)) {
            return false;
        }
        BaseFieldNode that = (BaseFieldNode) o;
        return this.field.equals(that.field);
    }

    public int hashCode() {
        return this.field.hashCode();
    }

    public String getName() {
        return this.alias.getAlias();
    }

    public boolean isPrimary() {
        return this.matchingStart == 0;
    }

}
