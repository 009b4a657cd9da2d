/*
 * Base for parser field values that wrap a typed value with an interned name, an optional
 * description and a query offset. It builds completion suggestions through overridable hooks and
 * holds project-context checks that subclasses reuse. Equality depends on the runtime class and
 * the wrapped value only. Many methods return neutral defaults (null, true, false, or the object
 * itself) for subclasses to override.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringInterner;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.api.parser.LocalContext;
import jetbrains.youtrack.api.parser.Suggestion;
import jetbrains.youtrack.api.parser.SuggestionType;

import org.jetbrains.annotations.Nullable;

public abstract class BaseFieldValue<T> implements IFieldValue<T>, ProjectContextual {
    /**
     * The wrapped value; equals and hashCode depend on it, while name and description do not.
     */
    private final T entity;
    protected final String name;
    protected final String description;
    protected final int matchingStart;
    private final boolean shouldSuggest;

    /**
     * Leaves every value null with offset 0, so such an instance counts as primary.
     */
    protected BaseFieldValue() {
        this(null, null, null, 0);
    }

    protected BaseFieldValue(String name, int matchingStart) {
        this(null, name, null, matchingStart);
    }

    protected BaseFieldValue(T entity, String name, String description, int matchingStart) {
        this(entity, name, description, matchingStart, true);
    }

    /**
     * Name and description are interned so repeated strings share one instance; null is kept as
     * null.
     */
    protected BaseFieldValue(T entity, String name, String description, int matchingStart, boolean shouldSuggest) {
        this.entity = entity;
        this.name = name == null ? null : StringInterner.intern(name);
        this.description = description == null ? null : StringInterner.intern(description);
        this.matchingStart = matchingStart;
        this.shouldSuggest = shouldSuggest;
    }

    /**
     * Builds the base suggestion, then sets its completion and matching ranges, type and
     * multi-value description. specifySuggestion runs last so a subclass can override any of these
     * settings. With matchingStart 3 and matching "fix", the matching span is 3 to 6.
     */
    @Override
    public Suggestion getSuggestion(LocalContext localCtx, String matching, int completionStart, int completionEnd) {
        Suggestion suggestion = this.createFieldValueSuggestion(localCtx);
        suggestion.setCompletionStart(completionStart);
        suggestion.setCompletionEnd(completionEnd);
        suggestion.setMatchingStart(this.matchingStart);
        suggestion.setMatchingEnd(this.matchingStart + matching.length());
        suggestion.setType(this.getSuggestionType());
        suggestion.setMultiValueDescription(this.getMultiValueDescription());
        this.specifySuggestion(localCtx, suggestion);
        return suggestion;
    }

    protected Suggestion createFieldValueSuggestion(LocalContext localCtx) {
        return new Suggestion(this.getName(), this.getDescription());
    }

    protected void specifySuggestion(LocalContext localCtx, Suggestion suggestion) {
    }

    /**
     * Prefers the given field and otherwise falls back to getAloneField, which is null unless a
     * subclass overrides it.
     */
    @Nullable
    protected IField getCommandField(IField field) {
        return field != null ? field : this.getAloneField();
    }

    protected SuggestionType getSuggestionType() {
        return SuggestionType.CATEGORY_VALUE;
    }


    /**
     * An empty context means there is no project restriction, so the check passes.
     */
    protected boolean containMatchingProject(Iterable<Entity> contextProjects) {
        return QueryOperations.isEmpty(contextProjects) || QueryOperations.contains(contextProjects, this.getMatchingProject());
    }
    
    /**
     * Passes when either collection is empty, or when the two share at least one project.
     */
    protected boolean containProjects(Iterable<Entity> contextProjects, Iterable<Entity> projects) {
        return QueryOperations.isEmpty(contextProjects) || QueryOperations.isEmpty(projects) || !QueryOperations.isEmpty(QueryOperations.intersect(contextProjects, projects));
    }

    public boolean matchesContext(IContext context) {
        return true;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Nullable
    public IField getAloneField() {
        return null;
    }

    public String getName(T value) {
        return value.toString();
    }

    public String getRangeEndName() {
        return null;
    }

    public String getDisplayName(IField filterGroup) {
        return this.getName();
    }

    public boolean isUnintersectable() {
        return false;
    }

    public String getTooltip(IField filterGroup) {
        return this.getName();
    }

    public String getDescription() {
        return this.description;
    }

    public String getMultiValueDescription() {
        return null;
    }

    public boolean isPrimary() {
        return this.matchingStart == 0;
    }

    @Override
    public T getFieldValue() {
        return this.entity;
    }

    @Override
    public Entity getMatchingProject() {
        return null;
    }

    /**
     * A missing command type is treated as add. Both null gives true, null and add gives true,
     * null and any other type gives false, and otherwise the two types must be equal.
     */
    protected boolean compareCommandTypes(PredefinedCommandType existed, PredefinedCommandType created) {
        if (created == null && existed == null) {
            return true;
        }
        if (existed == null) {
            return PredefinedCommandType.add.equals(created);
        }
        if (created == null) {
            return PredefinedCommandType.add.equals(existed);
        }
        return existed.equals(created);
    }

    /**
     * Requires the exact same runtime class, so subclasses never equal each other even when they
     * wrap the same value.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && this.getClass().equals(o.getClass())) {
            BaseFieldValue that = (BaseFieldValue) o;
            return this.getFieldValue() == that.getFieldValue() || this.getFieldValue() != null && this.getFieldValue().equals(that.getFieldValue());
        }
        return false;
    }

    /**
     * Mixes in the class hash, matching the class check in equals.
     */
    public int hashCode() {
        int result = this.getFieldValue() != null ? this.getFieldValue().hashCode() : 0;
        result = 31 * result + this.getClass().hashCode();
        return result;
    }

    public boolean shouldSuggest() {
        return this.shouldSuggest;
    }

    /**
     * Ignores the command by default and answers the plain suggestion flag.
     */
    public boolean shouldSuggest(@Nullable PredefinedCommandType command) {
        return this.shouldSuggest();
    }

    /**
     * By default a value is its own categorized synonym.
     */
    public BaseFieldValue getCategorizedSynonym() {
        return this;
    }
}
