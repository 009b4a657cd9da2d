/*
 * Predefined field answering whether an issue has comments. filterHasField selects every issue
 * whose comments link is set, for query evaluation, and matchesHasField checks one issue's comment
 * list.
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.LinkNotNull
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.search.keyword.predefined.PredefinedField
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service("predefinedFieldComments")
internal class PredefinedFieldComments : PredefinedField(
        ordinal =  2320,
        aliasKey  = "predefined_field.comments",
        treeKey = arrayOf("CUSTOM")) {

    override fun filterHasField(context: IContext, me: Entity): Iterable<Entity>? {
        return XdIssue.query(LinkNotNull("comments")).entityIterable
    }

    /**
     * Gives true for any issue with at least one comment, and never returns null.
     */
    override fun matchesHasField(issue: Entity, context: IContext, me: Entity): Boolean? {
        return issue.toXd<XdIssue>().comments.isNotEmpty()
    }
}
