/*
 * Predefined field that answers whether an issue has attachments, in two ways. filterHasField
 * returns the whole set of such issues for query evaluation, while matchesHasField tests one issue
 * by checking its attachment list.
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.filter.issuesWithAttachments
import jetbrains.youtrack.search.keyword.predefined.PredefinedField
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service("predefinedFieldAttachments")
internal class PredefinedFieldAttachments : PredefinedField(
        ordinal = 2800,
        aliasKey = "predefined_field.attachments",
        treeKey = arrayOf("CUSTOM")) {

    override fun filterHasField(context: IContext, me: Entity): Iterable<Entity>? {
        return issuesWithAttachments.entityIterable
    }

    /**
     * Returns true only for a non-empty attachment list and never returns null, even though the
     * return type allows it.
     */
    override fun matchesHasField(issue: Entity, context: IContext, me: Entity): Boolean? {
        val xIssue = issue.toXd<XdIssue>()
        return xIssue.attachments.isNotEmpty()
    }
}
