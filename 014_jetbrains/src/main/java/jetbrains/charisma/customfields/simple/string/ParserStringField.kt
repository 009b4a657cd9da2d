/*
 * Connects a string custom field to the issue query parser: parsed keys become StringFieldValue
 * objects, which are then used to filter, match, range-filter and sort issues by the field's
 * stored string. Filtering and matching share one rule: a value whose only asterisk is its last
 * character is matched as a prefix, and any other value must match exactly. Both range methods
 * first pass their bounds through getRange, which orders them ignoring case. Values that are not
 * StringFieldValue go to the CategorizedCustomField behaviour, except in the two range methods,
 * which return null.
 */
package jetbrains.charisma.customfields.simple.string

import jetbrains.charisma.customfields.complex.common.parser.CategorizedCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.stringFieldType
import jetbrains.charisma.customfields.simple.common.persistence.getFieldPropertyName
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.SortByProperty
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.query

class ParserStringField(field: XdCustomFieldPrototype) : CategorizedCustomField(field) {
    override val customFieldType: CustomFieldType<*, *>
        get() = stringFieldType
    override fun getTreeKeys(): Iterable<String> = StringFieldType.STRINGS_TREES

    override fun findKeyWord(it: Any?, grouping: DateGrouping?): IFieldValue<*> =
        StringFieldValue(it as String, "")

    override fun acceptsFieldValue(context: IContext, activity: IContext.Activity, projects: Collection<Entity>?, value: IFieldValue<*>): Boolean {
        if (value is StringFieldValue) {
            return true
        }
        return super.acceptsFieldValue(context, activity, projects, value)
    }

    override fun filter(filterField: IFieldValue<*>, context: IContext, me: Entity): Iterable<Entity>? {
        if (filterField is StringFieldValue) {
            val stringValue = filterField.fieldValue as String
            // "abc*" gives "abc", so issues are queried by prefix; "*" gives an empty prefix and
            // "a*c" gives null, so both fall back to an exact match on the raw string.
            val wildcardedValue = getWildcardedValue(stringValue)
            return if (wildcardedValue != null && wildcardedValue.isNotEmpty())
                stringFieldType.filterIssuesStartWith(XdIssue.all().entityIterable, customFieldPrototype, wildcardedValue)
            else
                stringFieldType.filterIssues(XdIssue.all().entityIterable, customFieldPrototype, stringValue)
        }
        return super.filter(filterField, context, me)
    }

    override fun matchesIssue(issue: Entity, filterField: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        if (filterField is StringFieldValue) {
            val stringValue = filterField.fieldValue as String
            val wildcardedValue = getWildcardedValue(stringValue)
            // This in-memory check follows the same rule as filter: an issue with no value never
            // matches a prefix, and the exact comparison is case-sensitive.
            val issueValue = stringFieldType.getValue(issue, customFieldPrototype) as String?
            return if (wildcardedValue != null && wildcardedValue.isNotEmpty())
                issueValue != null && issueValue.startsWith(wildcardedValue)
            else
                issueValue == stringValue
        }
        return super.matchesIssue(issue, filterField, context, me)
    }

    /**
     * Returns null unless both bounds are string values; otherwise it runs a store range query on
     * the ordered pair.
     */
    override fun getIssueRange(leftBound: IFieldValue<*>, rightBound: IFieldValue<*>, context: IContext, me: Entity): Iterable<Entity>? {
        val range = getRange(leftBound, rightBound)
        return if (range != null) {
            stringFieldType.rangeFilterIssues(XdIssue.all().entityIterable, customFieldPrototype, range.first, range.second)
        } else {
            null
        }
    }

    override fun matchesIssueRange(issue: Entity, leftBound: IFieldValue<*>, rightBound: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        val range = getRange(leftBound, rightBound)
        if (range != null) {
            val value = stringFieldType.getValue(issue, customFieldPrototype) as String?
            if (value != null && value.isNotEmpty()) {
                // An empty bound leaves that side open, and the comparison ignores case: with
                // bounds "b" and "d", a value of "C" matches.
                val matchesLeft = range.first.isEmpty() || range.first.compareTo(value, true) <= 0
                val matchesRight = range.second.isEmpty() || range.second.compareTo(value, true) >= 0
                return matchesLeft && matchesRight
            }
        }
        return null
    }

    private fun getRange(leftBound: IFieldValue<*>, rightBound: IFieldValue<*>): Pair<String, String>? {
        if (leftBound is StringFieldValue && rightBound is StringFieldValue) {
            // A null bound becomes "", which matchesIssueRange treats as unbounded; bounds are
            // swapped when needed, so ("z", "a") becomes ("a", "z").
            var left = leftBound.fieldValue as String? ?: ""
            var right = rightBound.fieldValue as String? ?: ""
            if (left.compareTo(right, true) > 0) {
                val buff = right
                right = left
                left = buff
            }
            return Pair(left, right)
        }
        return null
    }

    override fun sort(issues: Iterable<Entity>, ascDirection: Boolean?): Iterable<Entity> {
        // A null direction sorts descending.
        val asc = ascDirection ?: false
        val propertyName = customFieldPrototype.getFieldPropertyName()
        return issues.asQuery(XdIssue)
                .query(SortByProperty(null, propertyName, asc))
                .entityIterable
    }

    private fun getWildcardedValue(value: String?): String? {
        // indexOf finds the first asterisk, so "a*b*" is rejected (first index 1, length 4) and
        // only a single trailing asterisk counts as a wildcard.
        return if (value != null && value.isNotEmpty() && value.indexOf('*') == value.length - 1) {
            value.substring(0, value.length - 1)
        } else {
            null
        }
    }
}
