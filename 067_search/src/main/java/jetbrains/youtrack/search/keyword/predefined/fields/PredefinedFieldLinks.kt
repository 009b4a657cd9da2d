/*
 * Registers a Spring service for the links predefined field, which tests whether an issue has any
 * links in two ways: as a filter over all issues and as a check on one issue, both through
 * IssueLinkPrototypeUtil.
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.search.keyword.predefined.PredefinedField
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.isNotEmpty
import org.springframework.stereotype.Service

@Service("predefinedFieldLinks")
class PredefinedFieldLinks : PredefinedField(1950, "predefined_field.links", arrayOf("ISSUE_ID", "ISSUE_NUMBER")) {

    override fun filterHasField(context: IContext, me: Entity): Iterable<Entity> {
        // Starts from every issue, so the context and user passed in have no effect on the result.
        return IssueLinkPrototypeUtil.whereHasLinks(XdIssue.all().entityIterable)
    }

    override fun matchesHasField(issue: Entity, context: IContext, me: Entity): Boolean {
        return IssueLinkPrototypeUtil.getAllLinkedIssues(issue).asQuery(XdIssue).isNotEmpty()
    }
}
