/*
 * Adapts a project's multi-group custom field to values typed as UserGroup. An incoming value that
 * provides an id is resolved by the base class's database lookup. Any other value is adapted as a
 * POJO and converted through UserGroup.fromRing.
 */
package jetbrains.charisma.customfields.complex.group

import jetbrains.charisma.customfields.common.DatabaseMultiValueIssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt
import jetbrains.youtrack.gaprest.db.DatabaseEntity

import kotlin.reflect.KClass

open class MultiGroupIssueCustomField constructor(issue: Issue? = null, pcf: ProjectCustomField? = null) : DatabaseMultiValueIssueCustomField<UserGroup>(issue, pcf) {

    override val valueClass: KClass<UserGroup> get() = UserGroup::class

    override fun findDatabaseEntity(value: DatabaseEntity): UserGroup? {
        return when {
            // A value without an id must be a POJO, or the cast throws ClassCastException.
            value.provides(UserGroup::id) -> super.findDatabaseEntity(value)
            else -> UserGroup.fromRing((value as POJO).adapt(valueClass.java))
        }
    }
}
