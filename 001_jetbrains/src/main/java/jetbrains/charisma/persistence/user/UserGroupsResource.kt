/*
 * Exposes user groups as a REST collection under admin/groups, backed by the transient entity
 * store, which maps UserGroupImpl to UserGroup. Reading requires the logged-in user to hold
 * READ_USERGROUP, and updates require CREATE_USERGROUP. A non-blank filter query goes to the
 * userGroupService prefix-tree search, and each match is wrapped as a UserGroup.
 */
package jetbrains.charisma.persistence.user

import javax.ws.rs.Path

import jetbrains.charisma.persistence.security.UserGroupImpl
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.service.UserGroupService
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.getTransientEntityStore

import kotlin.sequences.Sequence

@Path("admin/groups")
class UserGroupsResource() : XodusRootEntitySequenceResource(getTransientEntityStore(), arrayOf(UserGroupImpl::class.java to UserGroup::class.java)) {
    override fun assertAccess() {
        assertAccess((loggedInUser as Entity).hasPermission(Permission.READ_USERGROUP))
    }

    override fun assertUpdateAccess() {
        assertAccess((loggedInUser as Entity).hasPermission(Permission.CREATE_USERGROUP))
    }

    override fun filterAll(query: String?): Sequence<DatabaseEntity> {
        // a missing or blank query lists every group
        if (query.isNullOrBlank()) {
            return getAll()
        }
        val service = ServiceLocator.getBean("userGroupService") as UserGroupService
        // The service is looked up on every filtered call. Each result is cast to Entity before
        // wrapping, so a non-entity result would fail the cast instead of being skipped.
        return service.filterGroupsInPrefixTrees(query).map { XodusDatabase.wrap(UserGroup::class.java, it as Entity) }.asSequence()
    }

}
