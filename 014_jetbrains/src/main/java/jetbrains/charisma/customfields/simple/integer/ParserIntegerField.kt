/*
 * Query-language view of an integer custom field. It names the prefix trees that supply its
 * keywords and turns parsed IntegerFieldValue and open-range bounds into issue sets, per-issue
 * matches and sorting. Sets are built by filter and getIssueRange, which query all issues through
 * integerFieldType. matchesIssue and matchesIssueRange test one issue's stored value instead.
 * Values of any other kind fall through to the inherited handling.
 */
package jetbrains.charisma.customfields.simple.integer

import jetbrains.charisma.customfields.complex.common.parser.CategorizedCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.integerFieldType
import jetbrains.charisma.customfields.simple.common.persistence.SimpleIssueFieldValueComparator
import jetbrains.charisma.customfields.simple.common.persistence.getFieldPropertyName
import jetbrains.charisma.keyword.OpenRangeFieldValue
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.SortByProperty
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.query

open class ParserIntegerField(prototype: XdCustomFieldPrototype) : CategorizedCustomField(prototype) {
    override fun getTreeKeys(): Iterable<String> = IntegerFieldType.INTEGERS_TREES

    override val customFieldType: CustomFieldType<*, *> get() {
        return integerFieldType
    }

    @Suppress("UNCHECKED_CAST")
    override fun getFieldValuesComparator(): Comparator<IFieldValue<*>?> {
        return SimpleIssueFieldValueComparator as Comparator<IFieldValue<*>?>
    }

    /**
     * The argument is cast to Int?, and null becomes 0 with an empty description.
     */
    public override fun findKeyWord(it: Any?, grouping: DateGrouping?): IFieldValue<*> {
        return IntegerFieldValue(it as Int? ?: 0, "") as IFieldValue<Any>
    }

    override fun acceptsFieldValue(context: IContext, activity: IContext.Activity, projects: Collection<Entity>?, value: IFieldValue<*>): Boolean {
        return value is IntegerFieldValue || super.acceptsFieldValue(context, activity, projects, value)
    }

    override fun filter(filterField: IFieldValue<*>, context: IContext, me: Entity): Iterable<Entity>? {
        if (filterField is IntegerFieldValue) {
            val value = filterField.fieldValue
            // This is an equality filter on the stored value, run over every issue.
            return integerFieldType.filterIssues(XdIssue.all().entityIterable, customFieldPrototype, value)
        }
        return super.filter(filterField, context, me)
    }

    override fun matchesIssue(issue: Entity, filterField: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        if (filterField is IntegerFieldValue) {
            // The issue's stored value is compared with the filter's value by equality.
            return integerFieldType.getValue(issue, customFieldPrototype) == filterField.fieldValue
        }
        return super.matchesIssue(issue, filterField, context, me)
    }

    override fun getIssueRange(leftBound: IFieldValue<*>, rightBound: IFieldValue<*>, context: IContext, me: Entity): Iterable<Entity>? {
        val bounds = getRange(leftBound, rightBound)
        // getRange returns null when either bound is neither an integer nor an open-range value,
        // and then no issue set is built.
        return if (bounds != null) {
            integerFieldType.rangeFilterIssues(XdIssue.all().entityIterable, customFieldPrototype, bounds.first, bounds.second)
        } else {
            null
        }
    }

    override fun matchesIssueRange(issue: Entity, leftBound: IFieldValue<*>, rightBound: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        val bounds = getRange(leftBound, rightBound)
        // Both bounds are inclusive. For example, an open left bound with right bound 10 gives
        // (Int.MIN_VALUE, 10), and a value of 10 matches. Unsupported bounds, or an issue with no
        // value, return null rather than false.
        if (bounds != null) {
            val value = integerFieldType.getValue(issue, customFieldPrototype)
            if (value != null) {
                return bounds.first <= value && value <= bounds.second
            }
        }
        return null
    }

    private fun getRange(leftBound: IFieldValue<*>, rightBound: IFieldValue<*>): Pair<Int, Int>? {
        // Each bound must be either an IntegerFieldValue or an OpenRangeFieldValue.
        if ((leftBound !is IntegerFieldValue && leftBound !is OpenRangeFieldValue)
                || (rightBound !is IntegerFieldValue && rightBound !is OpenRangeFieldValue)) {
            return null
        }
        // An open bound stretches to the limit of the Int range
        val left = (leftBound as? IntegerFieldValue)?.fieldValue ?: Integer.MIN_VALUE
        val right = (rightBound as? IntegerFieldValue)?.fieldValue ?: Integer.MAX_VALUE
        return Pair(left, right)
    }

    override fun sort(issues: Iterable<Entity>, ascDirection: Boolean?): Iterable<Entity> {
        // A null direction sorts ascending. The sort is expressed as a query on the property name
        // derived from the prototype.
        val asc = ascDirection ?: true
        val propertyName = customFieldPrototype.getFieldPropertyName()
        return issues.asQuery(XdIssue).query(SortByProperty(null, propertyName, asc)).entityIterable
    }

    /**
     * Open ranges are accepted. getRange turns an open bound into the Int limit on that side.
     */
    override fun acceptsOpenRange(): Boolean {
        return true
    }
}
