/*
 * Binds an issue custom field to one User value, reusing the generic single-value database field
 * and changing only how an incoming value is turned into a stored User.
 */
package jetbrains.charisma.customfields.complex.user

import jetbrains.charisma.customfields.common.DatabaseSingleValueIssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KClass

class SingleUserIssueCustomField(issue: Issue? = null, pcf: ProjectCustomField? = null) : DatabaseSingleValueIssueCustomField<User>(issue, pcf) {
    override val valueClass: KClass<User>
        get() = User::class

    // Values without an id are adapted from the POJO and resolved via fromRing
    override fun findDatabaseEntity(value: DatabaseEntity) = if (value.provides(User::id)) {
        super.findDatabaseEntity(value)
    } else {
        // The cast throws ClassCastException when an id-less value is not a POJO.
        User.fromRing((value as POJO).adapt(valueClass.java))
    }
}
