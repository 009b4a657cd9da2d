/*
 * Puts text-type custom fields into the query parser and sends free-text values to
 * TextSearchFieldValue; every other kind of value goes to the CategorizedCustomField base.
 * Accepting, filtering and matching one issue each test for TextSearchFieldValue first. When it
 * matches, the value is given this field, so the search runs in the index field named by the
 * prototype id.
 */
package jetbrains.youtrack.search.keyword.fields

import jetbrains.charisma.customfields.complex.common.parser.CategorizedCustomField
import jetbrains.charisma.customfields.parser.EmptyCustomFieldPrefixTreeCreator
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.textFieldType
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.search.keyword.TextSearchFieldValue

open class ParserTextField(field: XdCustomFieldPrototype) : CategorizedCustomField(field) {

    override val customFieldType: CustomFieldType<*, *>
        get() = textFieldType

    override fun acceptsFieldValue(context: IContext, activity: IContext.Activity, projects: Collection<Entity>?, value: IFieldValue<*>): Boolean {
        return value is TextSearchFieldValue || super.acceptsFieldValue(context, activity, projects, value)
    }

    override fun filter(filterField: IFieldValue<*>, context: IContext, me: Entity): Iterable<Entity>? {
        if (filterField is TextSearchFieldValue) {
            return (filterField as TextSearchFieldValue).filter(this, context, me)
        }
        return super.filter(filterField, context, me)
    }

    override fun matchesIssue(issue: Entity, filterField: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        if (filterField is TextSearchFieldValue) {
            return (filterField as TextSearchFieldValue).matchesIssue(issue, this, context, me)
        }
        return super.matchesIssue(issue, filterField, context, me)
    }

    /**
     * A null keyword turns into an empty string, so a TextSearchFieldValue is always built. A
     * non-null value that is not a String fails the cast.
     */
    override fun findKeyWord(it: Any?, grouping: DateGrouping?): IFieldValue<*> = TextSearchFieldValue(it as String? ?: "")

    /**
     * Lists the field under the empty-custom-field key and under TEXT, the same tree key the
     * predefined text fields use.
     */
    override fun getTreeKeys(): Iterable<String> = listOf(EmptyCustomFieldPrefixTreeCreator.EMPTY_CUSTOM_FIELD, "TEXT")
}
