/*
 * Provides a special value that stands for every issue, but only under the predefined custom
 * field. Its suggestion is labelled with the localized "Header.Issues" message. Filtering and
 * matching both check the field. For the custom field, filtering returns all issues and matching
 * returns true. For any other field, both return null.
 */
package jetbrains.youtrack.search.filterCreator

import jetbrains.charisma.keyword.predefinedFieldCustom
import jetbrains.charisma.parser.filter.AbstractFieldValue
import jetbrains.charisma.parser.filter.AbstractPredefinedFieldValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.LocalContext
import jetbrains.youtrack.api.parser.Suggestion
import jetbrains.youtrack.api.parser.SuggestionType
import jetbrains.youtrack.persistent.XdIssue

class AllIssuesSpecialValue(private val name: String) : AbstractFieldValue<Any>, AbstractPredefinedFieldValue {

    override fun getSuggestion(context: LocalContext, matching: String, completionStart: Int, completionEnd: Int): Suggestion? {
        return Suggestion(name, localizer.localizedMsg("Header.Issues"), completionStart, completionEnd, 0, matching.length, SuggestionType.CATEGORY_VALUE)
    }

    override fun getName(): String = name

    override fun getAloneField(): IField? = predefinedFieldCustom

    /**
     * The context, activity and projects are ignored; only the field decides.
     */
    override fun acceptsPredefinedField(context: IContext?, activity: IContext.Activity?, projects: Iterable<Entity?>?, field: IField?): Boolean {
        return field == predefinedFieldCustom
    }

    override fun filter(filterGroup: IField, context: IContext, me: Entity): Iterable<Entity?>? {
        if (filterGroup == predefinedFieldCustom) {
            // Returns the entity iterable over all XdIssue records, with no further condition
            // applied.
            return XdIssue.all().entityIterable
        }
        return null
    }

    override fun matchesIssue(it: Entity, filterGroup: IField, context: IContext, me: Entity): Boolean? {
        // Matches the result of filter: true only where filter returns all issues.
        return if (filterGroup == predefinedFieldCustom) true else null
    }
}
