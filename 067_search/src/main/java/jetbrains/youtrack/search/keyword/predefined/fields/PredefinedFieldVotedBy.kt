/*
 * Offers the users who voted for issues as values of a search field, collected across many issues
 * by getUsedValues or read from one issue by getValues. Both paths pass the voter entities to the
 * injected userFieldService, which Spring must set before either method is called.
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import com.jetbrains.teamsys.dnq.association.AssociationSemantics

import jetbrains.charisma.smartui.keyword.UserFieldService
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.LinkEqual
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.search.keyword.predefined.PredefinedField

import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("predefinedFieldVotedBy")
class PredefinedFieldVotedBy : PredefinedField(
        2100,
        "predefined_field.voted_by",
        emptyArray(),
        false,
        0,
        100
) {
    @Autowired
    lateinit var userFieldService: UserFieldService

    override fun getUsedValues(issues: Iterable<Entity>, singleProject: Entity?, meUser: Entity, useMeValue: Boolean): Iterable<IFieldValue<*>>? {
        // Wraps the plain iterable as a query so the voter filters below can be expressed as
        // queries.
        val votedIssues = issues.asQuery(XdIssue)
        // issues that have no voters at all
        val noVoteIssues = votedIssues.query(LinkEqual("voters", null))
        // Collects the voters of every issue without repeats, so a user who voted on several
        // issues appears once.
        val users = votedIssues.flatMapDistinct(XdIssue::voters)
        return userFieldService.findUserFieldValues(meUser, useMeValue, noVoteIssues.isEmpty(), users.entityIterable)
    }

    override fun getValues(issue: Entity, meUser: Entity, grouping: DateGrouping?): Iterable<IFieldValue<*>>? {
        // For a single issue the me-value is always allowed and the third flag is fixed at false,
        // unlike in getUsedValues.
        return AssociationSemantics.getToMany(issue, "voters").let { userFieldService.findUserFieldValues(meUser, true, false, it) }
    }
}
