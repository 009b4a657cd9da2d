/*
 * A Spring bean for the predefined description search field, under tree key TEXT. It also answers
 * the has-description check: filterHasField queries every issue whose description is not null.
 */
package jetbrains.youtrack.search.keyword.fields

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.search.keyword.predefined.PredefinedField

import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd

import org.springframework.stereotype.Service

@Service("predefinedFieldDescription")
class PredefinedFieldDescription : PredefinedField(2310, "predefined_field.description", arrayOf("TEXT")) {
    override fun filterHasField(context: IContext, me: Entity): Iterable<Entity>? = XdIssue
        .query(XdIssue::description ne null)
        .entityIterable

    /**
     * Uses the same not-null rule as filterHasField for a single issue, so the set result and the
     * per-issue result agree.
     */
    override fun matchesHasField(issue: Entity, context: IContext, me: Entity): Boolean? =
        issue.toXd<XdIssue>().description != null
}
