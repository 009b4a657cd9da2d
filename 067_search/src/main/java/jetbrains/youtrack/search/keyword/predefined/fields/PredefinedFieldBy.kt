/*
 * Predefined user field bound to the issue's reporter. getUser reads the reporter of one issue,
 * and issueProperty exposes the same link as a property reference. The unnamed constructor
 * arguments are passed straight to UserPredefinedField.
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.search.keyword.predefined.UserPredefinedField
import kotlin.reflect.KProperty1
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service("predefinedFieldBy")
internal class PredefinedFieldBy : UserPredefinedField(
        1800,
        "predefined_field.by",
        4,
        90) {
    override fun getUser(issue: Entity): Entity {
        return issue.toXd<XdIssue>().reporter.entity
    }

    override val issueProperty: KProperty1<XdIssue, XdUser?> get() = XdIssue::reporter
}
