/*
 * Adapts a date custom field to the query parser. Date-period and range values become
 * property-range queries over XdIssue, and other values fall through to CategorizedCustomField.
 * The private filter(period) is the shared path for filtering, range lookup and used-value
 * discovery. In-memory checks use DatePeriod.matches on the issue's stored value. Sorting and
 * range queries both address the same property name, taken from the prototype.
 */
package jetbrains.charisma.customfields.simple.date

import jetbrains.charisma.customfields.complex.common.parser.CategorizedCustomField
import jetbrains.charisma.customfields.parser.EmptyCustomFieldPrefixTreeCreator
import jetbrains.charisma.customfields.parser.EmptyCustomFieldValue
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.dateFieldType
import jetbrains.charisma.customfields.simple.common.persistence.getFieldPropertyName
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.charisma.parser.dateFieldService
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyRange
import jetbrains.exodus.query.SortByProperty
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IContext.Activity
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd

open class ParserDateField(prototype: XdCustomFieldPrototype) : CategorizedCustomField(prototype) {

    override fun getTreeKeys(): Iterable<String> = DATE_TREES

    override val customFieldType: CustomFieldType<*, *> get() = dateFieldType

    override fun isAggregateable(): Boolean = true

    override fun supportVisualFiltering(): Boolean = true

    /**
     * Maps a raw value to its period under the given grouping. A grouping is required, and a value
     * that is not a Long reaches period as null.
     */
    override fun findKeyWord(it: Any?, grouping: DateGrouping?): IFieldValue<*> {
        return grouping!!.period(it as? Long)
    }

    override fun acceptsFieldValue(context: IContext, activity: Activity, projects: Collection<Entity>?, value: IFieldValue<*>): Boolean {
        return dateFieldService.isDatePeriodFieldValue(value) ||
                super.acceptsFieldValue(context, activity, projects, value)

    }

    /**
     * A date-period value is answered by a range query on the stored property. Any other value,
     * such as an empty-field value, goes to the superclass.
     */
    override fun filter(filterField: IFieldValue<*>, context: IContext, me: Entity): Iterable<Entity>? {
        if (dateFieldService.isDatePeriodFieldValue(filterField)) {
            val period = filterField.fieldValue as DatePeriod

            return filter(period).entityIterable
        }
        return super.filter(filterField, context, me)
    }

    override fun matchesIssue(issue: Entity, filterField: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        if (dateFieldService.isDatePeriodFieldValue(filterField)) {
            val period = filterField.fieldValue as DatePeriod
            return period.matches(dateFieldType.getValue(issue, customFieldPrototype))
        }

        return super.matchesIssue(issue, filterField, context, me)
    }

    override fun acceptsOpenRange(): Boolean {
        return true
    }

    /**
     * createRangeDatePeriod builds one period from the two bounds. When it yields null, this
     * method returns null instead of a query.
     */
    override fun getIssueRange(leftBound: IFieldValue<*>, rightBound: IFieldValue<*>, context: IContext, me: Entity): Iterable<Entity>? {
        val period = dateFieldService.createRangeDatePeriod(leftBound, rightBound)
        if (period != null) {
            return filter(period).entityIterable
        }

        return null
    }

    override fun matchesIssueRange(issue: Entity, leftBound: IFieldValue<*>, rightBound: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        val period = dateFieldService.createRangeDatePeriod(leftBound, rightBound)
        if (period != null) {
            // An issue with no stored date gives null, which leaves the range check undecided
            // rather than false.
            val value = dateFieldType.getValue(issue, customFieldPrototype) ?: return null

            return period.matches(value)
        }

        return null
    }

    @Suppress("UNCHECKED_CAST")
    override fun getFieldValuesComparator(): Comparator<IFieldValue<*>?> {
        return dateFieldService.dateRangeComparator as Comparator<IFieldValue<*>?>
    }

    private val prototypeId: String
        get() = customFieldPrototype.getFieldPropertyName()

    /**
     * A null direction sorts descending, because ascDirection ?: false passes false to
     * SortByProperty.
     */
    override fun sort(issues: Iterable<Entity>, ascDirection: Boolean?): Iterable<Entity> {
        return query(issues.asQuery(XdIssue), SortByProperty(null, prototypeId, ascDirection ?: false)).entityIterable
    }

    /**
     * Example: a period with from = 1000 and to = null becomes PropertyRange(prototypeId, 1000,
     * Long.MAX_VALUE). A period with neither bound covers the whole Long range.
     */
    private fun filter(period: DatePeriod): XdQuery<XdIssue> {
        // Missing bounds of the period are treated as open ends
        val to = if (period.to != null) period.to!! else Long.MAX_VALUE
        val from = if (period.from != null) period.from!! else Long.MIN_VALUE

        return query(XdIssue, PropertyRange(prototypeId, from, to))
    }

    /**
     * The issues are handed to dateFieldService as an XdIssue query. The callback ignores its
     * second argument and builds the unrestricted XdIssue range query for each period the service
     * passes in.
     */
    override fun getUsedValues(issues: Iterable<Entity>, singleProject: Entity?, meUser: Entity?, useMeValue: Boolean): Iterable<IFieldValue<*>> {

        return dateFieldService.findDatePeriodFieldValues(
                issues.asQuery(XdIssue),
                { datePeriod, _ ->
                    filter(datePeriod)
                })
    }


    /**
     * Empty values are handled by the superclass. A DatePeriod is stored as the millis of its
     * reference date, so only that single instant is kept. Any other value returns false without
     * touching the issue.
     */
    override fun setIssueValue(issue: Entity, filterField: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        if (filterField is EmptyCustomFieldValue) {
            return super.setIssueValue(issue, filterField, context, me)
        }
        val period = filterField.fieldValue as? DatePeriod
        return period?.let {
            prototype.setValues(issue.toXd<XdIssue>(), listOf(period.referenceDate.millis))
            return@let true
        } ?: false
    }

    companion object {

        /**
         * Prefix-tree keys that getTreeKeys reports for this field, with the empty-field key
         * first.
         */
        private val DATE_TREES = listOf(
                EmptyCustomFieldPrefixTreeCreator.EMPTY_CUSTOM_FIELD,
                "OPEN_RANGE",
                "DATE_TIME",
                "DATE_PERIOD"
        )
    }
}
