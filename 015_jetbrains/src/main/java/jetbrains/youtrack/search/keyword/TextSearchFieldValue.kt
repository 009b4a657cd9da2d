/*
 * Turns a plain text search term into issue matching against the full-text index.
 * acceptsPredefinedField admits six predefined text fields, and getPrefix maps a field to the
 * index field name to search. Both filter (a query over all issues) and matchesIssue (a check of
 * one issue) use that mapping and the same quoting step, so the two paths search the same place.
 * The term is wrapped in double quotes when the context marks it as quoted.
 */
package jetbrains.youtrack.search.keyword

import jetbrains.charisma.parser.filter.AbstractPredefinedFieldValue
import jetbrains.charisma.persistent.textIndexManager
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.charisma.smartui.parser.filterCreator.FieldValueUtil
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.search.keyword.fields.ParserTextField
import jetbrains.youtrack.search.keyword.predefined.fields.getPredefinedFieldAttachmentName
import jetbrains.youtrack.search.keyword.predefined.fields.getPredefinedFieldCode
import jetbrains.youtrack.search.keyword.predefined.fields.getPredefinedFieldCommentText
import jetbrains.youtrack.search.keyword.predefined.fields.getPredefinedFieldDescription
import jetbrains.youtrack.search.keyword.predefined.fields.getPredefinedFieldSummary
import jetbrains.youtrack.search.keyword.predefined.fields.getPredefinedFieldVcsChanges

/**
 * The raw term serves as both the value and its presentation; the remaining base arguments are
 * null and 0.
 */
class TextSearchFieldValue(value: String) : BaseFieldValue<String>(value, value, null, 0), TextSearchValue, AbstractPredefinedFieldValue {

    override fun getDescription(): String = DESCRIPTION

    override fun acceptsPredefinedField(context: IContext?, activity: IContext.Activity?, projects: Iterable<Entity>?, field: IField?): Boolean {
        // Uses identity (===), so only these exact predefined field instances are accepted, not
        // merely equal ones.
        return field === getPredefinedFieldSummary() || field === getPredefinedFieldDescription() || field === getPredefinedFieldCommentText() || field === getPredefinedFieldAttachmentName() || field === getPredefinedFieldCode() || field === getPredefinedFieldVcsChanges()
    }

    override fun filter(field: IField, context: IContext, me: Entity): Iterable<Entity> {
        // May be null for an unmapped field; the null is passed straight to searchField.
        val textSearchFieldName = getPrefix(field)
        var value = fieldValue
        if (context.isQuotedValue) {
            // Example: the term foo bar with isQuotedValue set becomes "foo bar", quotes included.
            value = '"'.toString() + value + '"'
        }
        // The search is limited to the issue entity type.
        return TextIndexOperations.searchField(XdIssue.entityType, value, textSearchFieldName)
    }

    override fun matchesIssue(it: Entity, filterGroup: IField, context: IContext, me: Entity): Boolean? {
        val textSearchFieldName = getPrefix(filterGroup)
        var query = fieldValue
        if (context.isQuotedValue) {
            query = '"'.toString() + query + '"'
        }
        // A field with no mapping in getPrefix ends up here and matches against all indexed fields.
        if (textSearchFieldName == null) {
            return textIndexManager.matchesQuery(it, query)
        }
        // For example, a summary term is checked only against the index field returned by
        // FieldValueUtil.getSummaryField().
        return textIndexManager.matchesQuery(it, query, textSearchFieldName)
    }

    // Text index field to search in; null means all indexed fields.
    private fun getPrefix(field: IField): String? {
        if (field === getPredefinedFieldSummary()) {
            return FieldValueUtil.getSummaryField()
        } else if (field === getPredefinedFieldDescription()) {
            return FieldValueUtil.getDescriptionField()
        } else if (field === getPredefinedFieldCommentText()) {
            return COMMENTS_PREFIX
        } else if (field === getPredefinedFieldAttachmentName()) {
            return ATTACHMENTS_PREFIX
        } else if (field === getPredefinedFieldCode()) {
            return CODE_PREFIX
        } else if (field === getPredefinedFieldVcsChanges()) {
            return VCS_CHANGES_PREFIX
        }
        // For a field outside the six predefined ones, a ParserTextField uses its prototype's id
        // as the index field name, and any other field yields null.
        return if (field is ParserTextField) {
            field.prototype.id
        } else null
    }

    /**
     * These prefixes are the index field names returned by getPrefix; "vcs changes" contains a
     * space.
     */
    companion object {

        private val DESCRIPTION = "string value"
        private val COMMENTS_PREFIX = "comments"
        private val ATTACHMENTS_PREFIX = "attachments"
        private val CODE_PREFIX = "code"
        private val VCS_CHANGES_PREFIX = "vcs changes"
    }


}
