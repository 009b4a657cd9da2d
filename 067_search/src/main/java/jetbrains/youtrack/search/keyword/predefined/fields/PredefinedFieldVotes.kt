/*
 * Implements the vote-count search field over XdIssue.votes, accepting integer values and
 * open-range values. Each check comes in two forms that must agree: a store query (filterHasField,
 * filter, getIssueRange) and an in-memory test of one issue (matchesHasField, matchesIssue,
 * matchesIssueRange). An open range on its own means any issue with at least one vote, while
 * inside a range it removes the limit on its side.
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.charisma.customfields.simple.integer.IntegerFieldValue
import jetbrains.charisma.keyword.OpenRangeFieldValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.search.keyword.predefined.PredefinedField

import kotlinx.dnq.query.and
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.ge
import kotlinx.dnq.query.gt
import kotlinx.dnq.query.le
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.toXd

import org.springframework.stereotype.Service

@Service("predefinedFieldVotes")
class PredefinedFieldVotes : PredefinedField(
        2150,
        "predefined_field.votes",
        arrayOf("INTEGER", "OPEN_RANGE")
) {

    override fun filterHasField(context: IContext, me: Entity): Iterable<Entity>? {
        return XdIssue.query(XdIssue::votes gt 0)
                .entityIterable
    }

    override fun matchesHasField(issue: Entity, context: IContext, me: Entity): Boolean? {
        return issue.toXd<XdIssue>().votes > 0
    }

    /**
     * With no direction given, issues sort by votes descending, so the most-voted come first.
     */
    override fun sort(issues: Iterable<Entity>, ascDirection: Boolean?): Iterable<Entity> =
            issues.asQuery(XdIssue)
                    .sortedBy(XdIssue::votes, ascDirection ?: false)
                    .entityIterable

    /**
     * Only integers and open ranges are accepted, the two value kinds that the filter and range
     * methods handle.
     */
    override fun acceptsFieldValue(context: IContext?, activity: IContext.Activity?, projects: Collection<Entity>?, value: IFieldValue<*>) = (value is IntegerFieldValue || value is OpenRangeFieldValue)

    override fun filter(filterField: IFieldValue<*>, context: IContext?, me: Entity): Iterable<Entity>? {
        // An open range matches issues with more than zero votes; when context is null, an open
        // range falls through both branches and the method returns null.
        if (filterField is OpenRangeFieldValue && context != null) {
            return filterHasField(context, me)

        } else if (filterField is IntegerFieldValue) {
            return XdIssue.query(XdIssue::votes eq filterField.fieldValue).entityIterable
        }
        return null
    }

    override fun matchesIssue(issue: Entity, filterField: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        // Unlike filter, there is no null check on context here because the parameter is non-null.
        if (filterField is OpenRangeFieldValue) {
            return matchesHasField(issue, context, me)

        } else if (filterField is IntegerFieldValue) {
            return issue.toXd<XdIssue>().votes == filterField.fieldValue
        }
        return null
    }

    override fun getIssueRange(leftBound: IFieldValue<*>, rightBound: IFieldValue<*>, context: IContext, me: Entity): Iterable<Entity>? {
        // Any other value kind on either side makes the method return null rather than an empty
        // result.
        if ((leftBound is IntegerFieldValue || leftBound is OpenRangeFieldValue) && (rightBound is IntegerFieldValue || rightBound is OpenRangeFieldValue)) {

            // an open bound leaves that side of the range unlimited
            val lowerBound = (leftBound as? IntegerFieldValue)?.fieldValue ?: Integer.MIN_VALUE
            val upperBound = (rightBound as? IntegerFieldValue)?.fieldValue ?: Integer.MAX_VALUE
            // Both bounds are inclusive: a left bound of 3 with an open right bound gives 3 <=
            // votes <= Integer.MAX_VALUE.
            return XdIssue.query(XdIssue::votes ge lowerBound and (XdIssue::votes le upperBound)).entityIterable
        }
        return null
    }

    override fun matchesIssueRange(issue: Entity, leftBound: IFieldValue<*>, rightBound: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        if ((leftBound is IntegerFieldValue || leftBound is OpenRangeFieldValue) && (rightBound is IntegerFieldValue || rightBound is OpenRangeFieldValue)) {

            val issueValue = issue.toXd<XdIssue>().votes
            val lowerBound = (leftBound as? IntegerFieldValue)?.fieldValue ?: Integer.MIN_VALUE
            val upperBound = (rightBound as? IntegerFieldValue)?.fieldValue ?: Integer.MAX_VALUE
            // Inclusive on both ends, matching getIssueRange: with bounds 2 and 5, an issue with 5
            // votes passes both checks and is true, while one with 6 fails the upper check.
            if (lowerBound > issueValue) return false
            if (upperBound < issueValue) return false
            return true
        }
        return null
    }
}
