/*
 * Lets issue search match issues by their VCS changes. One pair of methods finds issues that have
 * at least one change, and the other pair finds issues with a change whose version equals the
 * given text. Each pair has a database query returning many issues and a single-issue check that
 * tests the same condition.
 */
package jetbrains.youtrack.search.keyword.fields

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.integration.persistence.XdVcsChange
import jetbrains.youtrack.integration.persistence.vcsChanges
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.search.keyword.predefined.PredefinedField
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import kotlinx.dnq.util.getDBName
import org.springframework.stereotype.Service

@Service("predefinedFieldVcsChanges")
class PredefinedFieldVcsChanges : PredefinedField(2900, "predefined_field.vcs_changes", arrayOf(
    "TEXT"
)) {

    /**
     * Collects the issue of every change and drops duplicates, so an issue with three changes
     * appears once.
     */
    override fun filterHasField(context: IContext, me: Entity): Iterable<Entity>? {
        return XdVcsChange.all().mapDistinct(XdVcsChange::issue).entityIterable
    }

    override fun matchesHasField(issue: Entity, context: IContext, me: Entity): Boolean? {
        return XdVcsChange.query(XdVcsChange::issue eq issue.toXd()).isNotEmpty
    }

    /**
     * The value must be a String, or the cast throws ClassCastException. Matching is exact
     * equality on the stored version property, which is looked up by its database name.
     */
    override fun filter(filterField: IFieldValue<*>, context: IContext?, me: Entity): Iterable<Entity>? {
        val fieldValue = filterField.fieldValue as String
        return XdVcsChange.query(
                XdVcsChange::version.getDBName() eq fieldValue
            )
            .mapDistinct(XdVcsChange::issue)
            .entityIterable
    }

    /**
     * Tests the same condition as filter, but in memory over this issue's changes, and stops at
     * the first change whose version equals the value.
     */
    override fun matchesIssue(issue: Entity, filterField: IFieldValue<*>, context: IContext, me: Entity): Boolean {
        return issue.toXd<XdIssue>().vcsChanges.asSequence().any { it.version == filterField.fieldValue }
    }
}
