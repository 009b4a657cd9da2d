/*
 * Represents an issue custom field whose single value is a UserGroup. findDatabaseEntity resolves
 * an incoming entity either by its id through the base lookup or, when it has no id, by adapting
 * it and passing it to UserGroup.fromRing.
 */
package jetbrains.charisma.customfields.complex.group

import jetbrains.charisma.customfields.common.DatabaseSingleValueIssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.gap.resource.pojo.adapt
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KClass

open class SingleGroupIssueCustomField(issue: Issue? = null, pcf: ProjectCustomField? = null)
    : DatabaseSingleValueIssueCustomField<UserGroup>(issue, pcf) {
    public override val valueClass: KClass<UserGroup> get() = UserGroup::class

    override fun findDatabaseEntity(value: DatabaseEntity): UserGroup? {
        return when {
            // Only entities that provide an id use the base lookup, and all others go through
            // fromRing.
            value.provides(UserGroup::id) -> super.findDatabaseEntity(value)
            else -> UserGroup.fromRing(value.adapt(valueClass.java))
        }
    }
}
