/*
 * Binds an issue's multi-user project field to User values, resolving each incoming entity either
 * by database lookup or by adapting it to a User for User.fromRing.
 */
package jetbrains.charisma.customfields.complex.user

import jetbrains.charisma.customfields.common.DatabaseMultiValueIssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt
import jetbrains.youtrack.gaprest.db.DatabaseEntity

import kotlin.reflect.KClass

class MultiUserIssueCustomField(issue: Issue? = null, pcf: ProjectCustomField? = null) : DatabaseMultiValueIssueCustomField<User>(issue, pcf) {

    override val valueClass: KClass<User> get() {
        return User::class
    }

    override fun findDatabaseEntity(value: DatabaseEntity): User? {
        // A value that provides User::id is found through the parent's database lookup. Any other
        // value is cast to POJO, which fails if it is not one, and adapted to User.
        return if (value.provides(User::id)) {
            super.findDatabaseEntity(value)
        } else {
            User.fromRing((value as POJO).adapt(valueClass.java))
        }
    }

}
