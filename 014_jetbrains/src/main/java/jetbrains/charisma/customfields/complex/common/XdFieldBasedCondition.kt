package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdCustomFieldCondition
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N

/**
 * Shows the project field it belongs to only while another bundle field of the project has one of
 * the given values, or no value when showForNullValue is set.
 */
class XdFieldBasedCondition(entity: Entity) : XdCustomFieldCondition(entity) {
    companion object : XdLegacyEntityType<FieldBasedConditionImpl, XdFieldBasedCondition>()

    var field by xdLink0_1(XdBundleProjectCustomField)
    var showForNullValue by xdBooleanProp()
    val values by xdLink0_N(XdField)

    override fun isVisibleInIssue(issue: XdIssue): Boolean = mpsType.isVisibleInIssue(issue.entity, entity)

    override fun becomesVisibleInIssue(issue: XdIssue): Boolean =
            !mpsType.wasVisibleInIssue(issue.entity, entity) && isVisibleInIssue(issue)

    override fun becomesInvisibleInIssue(issue: XdIssue): Boolean =
            mpsType.wasVisibleInIssue(issue.entity, entity) && !isVisibleInIssue(issue)

    /**
     * A value can't be given to a field the condition hides in the issue.
     */
    override fun assertIsVisibleInIssue(issue: XdIssue) {
        if (!isVisibleInIssue(issue)) {
            throw ConstraintsValidationException(UserConstraintValidationException(
                    "Field " + parent.prototype.presentation + " is hidden in issue " + issue.idReadable + " and can't have a value"))
        }
    }
}
