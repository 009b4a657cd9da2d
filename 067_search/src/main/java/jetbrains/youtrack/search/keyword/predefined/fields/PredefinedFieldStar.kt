/*
 * Backs the star predefined field with the star tag that starService finds for a user. Filtering
 * keeps issues carrying that tag, matching asks the issue itself, and sorting splits issues into
 * starred and unstarred groups. Filtering and matching use the user passed in, but sorting uses
 * the logged-in user. A user with no star tag gets no issues from the filter and an unchanged
 * order from sort.
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.search.keyword.predefined.PredefinedField
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.plus
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service("predefinedFieldStar")
class PredefinedFieldStar : PredefinedField(150, "predefined_field.star", emptyArray<String>(), true) {
    override fun filterHasField(context: IContext, me: Entity): Iterable<Entity> {
        // With no star tag for this user the result is an empty query, not every issue.
        return starService.findStar(me.toXd<XdUser>())?.let {
            val star = it
            XdIssue.query(XdIssue::tags.contains(star)).entityIterable
        } ?: XdIssue.emptyQuery().entityIterable
    }

    override fun matchesHasField(issue: Entity, context: IContext, me: Entity): Boolean {
        return issue.toXd<XdIssue>().hasStar(me.toXd<XdUser>())
    }

    override fun sort(issues: Iterable<Entity>, ascDirection: Boolean?): Iterable<Entity> {
        // A null direction means descending here, so starred issues come first by default.
        val asc = ascDirection ?: false
        return starService.findStar(loggedInUser.toXd<XdUser>())?.let {
            val starTag = it
            val xdIssues = issues.asQuery(XdIssue)
            val starred = starTag.issues intersect xdIssues
            val unstarred = xdIssues exclude starTag.issues
            // starred issues go first unless ascending order is requested
            if (asc) (unstarred + starred).entityIterable else (starred + unstarred).entityIterable
        } ?: issues
    }
}
