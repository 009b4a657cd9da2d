package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.search.keyword.predefined.UserPredefinedField
import kotlin.reflect.KProperty1
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

/**
 * The "updated by" field: the user who last changed the issue. Its user and group values come from
 * the USER and GROUP trees that UserTreeKeyExtender and GroupTreeKeyExtender add; filtering is done
 * by UserFieldValue, GroupFieldValue and EmptyUserFieldValue.
 */
@Service("predefinedFieldUpdatedBy")
internal class PredefinedFieldUpdatedBy : UserPredefinedField(
        1850,
        "predefined_field.updated_by",
        -1,
        80) {
    /**
     * Returns the last updater. issueProperty must name the same property so that filtering and
     * matching agree.
     */
    override fun getUser(issue: Entity): Entity {
        return issue.toXd<XdIssue>().updatedBy.entity
    }

    override val issueProperty: KProperty1<XdIssue, XdUser?> get() = XdIssue::updatedBy
}
