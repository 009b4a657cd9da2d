/*
 * Backs date fields whose value is a nullable Long property of an issue, named by valueProperty.
 * Database filtering builds a PropertyRange on that property's name, single-issue matching tests
 * getValue against the period, and sorting orders by the same property, so one property reference
 * drives all three paths.
 */
package jetbrains.youtrack.search.keyword.predefined

import jetbrains.charisma.parser.dateFieldService
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyRange
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlin.reflect.KProperty1
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy

/**
 * Date field based on one of the date properties of the [XdIssue] item
 */
abstract class DateIssuePropertyPredefinedField(
        ordinal: Int,
        aliasKey: String,
        visualFilterPosition: Int
) : DatePredefinedField(ordinal, aliasKey, visualFilterPosition) {

    abstract val valueProperty: KProperty1<XdIssue, Long?>

    override fun filterIssuesByPeriod(issues: XdQuery<XdIssue>, period: DatePeriod, me: XdUser): XdQuery<XdIssue> {
        val to = period.to
        val toInstant = if (to != null) to else Long.MAX_VALUE
        val from = period.from
        // An open end of the period widens to the Long extreme; e.g. from=1000 with no to queries
        // the range 1000..Long.MAX_VALUE.
        val fromInstant = if (from != null) from else Long.MIN_VALUE
        return issues.query(PropertyRange(valueProperty.name, fromInstant, toInstant))
    }

    override fun matchesIssueByPeriod(issue: XdIssue, period: DatePeriod, me: Entity): Boolean? =
            period.matches(getValue(issue))

    override fun isAggregateable() = true

    /**
     * A null direction falls back to false, i.e. not ascending.
     */
    override fun sort(issues: Iterable<Entity>, ascDirection: Boolean?): Iterable<Entity> =
            issues.asQuery(XdIssue).sortedBy(valueProperty, ascDirection ?: false).entityIterable

    override fun getFieldValuesComparator(): Comparator<IFieldValue<*>> = dateFieldService.dateRangeComparator

}
