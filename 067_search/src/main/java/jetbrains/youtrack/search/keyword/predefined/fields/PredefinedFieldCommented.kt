/*
 * Date field that matches issues by when they were commented on. Both paths start from
 * filterByCommented, which selects comments created within a period. filterIssuesByPeriod turns
 * those comments into an issue set, and matchesIssueByPeriod checks a single issue. Only readable
 * comments count.
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyRange
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.filter.applyReadPermissions
import jetbrains.youtrack.search.keyword.predefined.DatePredefinedField
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import org.springframework.stereotype.Service

@Service("predefinedFieldCommented")
internal class PredefinedFieldCommented : DatePredefinedField(
        ordinal = 400,
        aliasKey = "predefined_field.commented_at",
        visualFilterPosition = -1) {

    /**
     * Distinct mapping keeps an issue with several matching comments from appearing more than once
     * before the intersection.
     */
    override fun filterIssuesByPeriod(issues: XdQuery<XdIssue>, period: DatePeriod, me: XdUser): XdQuery<XdIssue> {
        val comments = filterByCommented(period).applyReadPermissions(me)
        val commentedIssues = comments.mapDistinct(XdIssueComment::issue)
        return issues.intersect(commentedIssues)
    }

    override fun matchesIssueByPeriod(issue: XdIssue, period: DatePeriod, me: Entity): Boolean? {
        val xComments = filterByCommented(period).query(XdIssueComment::issue eq issue)
        // Stops at the first readable comment; no comments in the period, or none readable, gives
        // false.
        return xComments.asIterable().any {
            it.isAccessible(Operation.READ)
        }
    }

    private fun filterByCommented(period: DatePeriod): XdQuery<XdIssueComment> {
        // An open end widens to the Long extreme, so a period with only to = 1000 selects every
        // comment created up to 1000.
        val from = period.from ?: Long.MIN_VALUE
        val to = period.to ?: Long.MAX_VALUE
        return XdIssueComment.query(PropertyRange(XdIssueComment::created.name, from, to))
    }
}
