/*
 * Serves as the base for date-valued predefined issue fields, registered with the "DATE_TIME" and
 * "DATE_PERIOD" arrays. Filter, range and match requests are first turned into a DatePeriod, then
 * handed to the subclass's filterIssuesByPeriod for queries over all issues or
 * matchesIssueByPeriod for one issue; a value that is not a period, or bounds that form no period,
 * give null. getValues maps the timestamp from getValue into a grouped period, and getUsedValues
 * lets dateFieldService find periods among the issues through filterIssuesByPeriod with the
 * logged-in user.
 */
package jetbrains.youtrack.search.keyword.predefined

import jetbrains.charisma.parser.dateFieldService
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.search.date.DateFieldServiceImpl
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.toXd

/**
 * Date-related field.
 * Uses [INSTANT_FIELD_TYPE] as its value type.
 */
abstract class DatePredefinedField(ordinal: Int, aliasKey: String, visualFilterPosition: Int) :
        PredefinedField(ordinal, aliasKey, arrayOf("DATE_TIME", "DATE_PERIOD"), visualFilterPosition = visualFilterPosition) {

    override val valueType: String? get() = INSTANT_FIELD_TYPE

    /**
     * A value that is not a date period yields null instead of a result; otherwise the period
     * filters all issues.
     */
    override fun filter(filterField: IFieldValue<*>, context: IContext?, me: Entity): Iterable<Entity>? =
            if (!dateFieldService.isDatePeriodFieldValue(filterField)) null else {
                filterIssuesByPeriod(XdIssue.all(), filterField.fieldValue as DatePeriod, me.toXd()).entityIterable
            }

    override fun getIssueRange(leftBound: IFieldValue<*>, rightBound: IFieldValue<*>, context: IContext, me: Entity): Iterable<Entity>? {
        // Null here means the two bounds could not form a period, and the method then returns
        // null.
        val period = dateFieldService.createRangeDatePeriod(leftBound, rightBound)
        return if (period != null)
            filterIssuesByPeriod(XdIssue.all(), period, me.toXd()).entityIterable
        else
            null
    }

    override fun getValues(issue: Entity, meUser: Entity, grouping: DateGrouping?): Iterable<IFieldValue<*>>? {
        val value = getValue(issue.toXd())
        if (value != null) {
            // With no grouping given, DEFAULT_GROUPING turns the timestamp into its period; a null
            // timestamp falls back to the superclass values.
            return listOf((grouping ?: DateFieldServiceImpl.DEFAULT_GROUPING).period(value))
        }
        return super.getValues(issue, meUser, grouping)
    }

    /**
     * Defaults to null, so a subclass that does not override it always gets the superclass values
     * from getValues.
     */
    open fun getValue(issue: XdIssue): Long? = null

    abstract fun filterIssuesByPeriod(issues: XdQuery<XdIssue>, period: DatePeriod, me: XdUser): XdQuery<XdIssue>

    override fun matchesIssue(issue: Entity, filterField: IFieldValue<*>, context: IContext, me: Entity): Boolean? =
            if (!dateFieldService.isDatePeriodFieldValue(filterField)) null else {
                matchesIssueByPeriod(issue.toXd(), filterField.fieldValue as DatePeriod, me)
            }

    override fun matchesIssueRange(issue: Entity, leftBound: IFieldValue<*>, rightBound: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        val period = dateFieldService.createRangeDatePeriod(leftBound, rightBound)
        return if (period != null)
            matchesIssueByPeriod(issue.toXd(), period, me)
        else
            null
    }

    /**
     * Receives either the period of a single filter value or one built from two range bounds.
     */
    abstract fun matchesIssueByPeriod(issue: XdIssue, period: DatePeriod, me: Entity): Boolean?

    override fun getUsedValues(issues: Iterable<Entity>, singleProject: Entity?, meUser: Entity, useMeValue: Boolean)
            : Iterable<IFieldValue<*>>? =
            dateFieldService.findDatePeriodFieldValues(issues.asQuery(XdIssue)) { period, items ->
                filterIssuesByPeriod(items, period, loggedInUser.toXd())
            }

    companion object {

        /**
         * Returned as valueType by every date field.
         */
        val INSTANT_FIELD_TYPE = "instant"
    }
}
