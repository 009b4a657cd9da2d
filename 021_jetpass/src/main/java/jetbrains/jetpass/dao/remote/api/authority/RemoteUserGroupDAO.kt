/*
 * Adapts the remote user-group client to the UserGroupDAO contract. The base class drives
 * fetching, creating, updating and deleting through the fetch, do, toJSON and newJSON hooks here,
 * while the subgroup, user and merge methods call sub-clients directly. Each of those mutations
 * checks its ends exist, calls the client, wraps any WebApplicationException through the owning
 * DAO, then runs remoteAPI.syncNow() before returning. newEvent resets cached proxy fields of
 * ancestor groups and members on UPDATE events, then hands the event to the base class.
 */
package jetbrains.jetpass.dao.remote.api.authority

import javax.ws.rs.WebApplicationException

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.client.BaseFilter
import jetbrains.jetpass.client.FieldPartial
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.client.accounts.UserGroupClient
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.authority.UserGroupDAO
import jetbrains.jetpass.dao.api.permissionCache.PermissionQuery
import jetbrains.jetpass.dao.remote.api.RemoteAuthHolderNamedMutableDAO
import jetbrains.jetpass.dao.remote.api.RemoteInvocationHandler
import jetbrains.jetpass.dao.remote.api.util.IdRemoteRelationEnd
import jetbrains.jetpass.dao.remote.api.util.packed.PackedID
import jetbrains.jetpass.dao.remote.api.util.proxyInvocationHandler
import jetbrains.jetpass.rest.dto.ProjectRoleJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.mps.webr.rpc.rest.json.common.runtime.Page

/**
 * The default partial given to the base class asks for the id, aliases, and only the ids of the
 * parent, teams and project roles.
 */
class RemoteUserGroupDAO(var client: UserGroupClient) : RemoteAuthHolderNamedMutableDAO<UserGroup, UserGroupJSON, Partial.UserGroup>(Partial.userGroup(Partial.UserGroup.ID, Partial.UserGroup.ALIASES(), Partial.UserGroup.PARENT(Partial.UserGroup.ID), Partial.UserGroup.TEAMS(Partial.ProjectTeam.ID), Partial.UserGroup.PROJECT_ROLES(Partial.ProjectRole.ID)) as FieldPartial<Partial.UserGroup>), UserGroupDAO {
    override fun fetchPage(filter: BaseFilter<*>, partial: FieldPartial<Partial.UserGroup>): Page<UserGroupJSON> = client.getUserGroupPage(filter, partial) as Page<UserGroupJSON>
    override fun fetchItem(id: String, partial: FieldPartial<Partial.UserGroup>): UserGroupJSON? = client.getUserGroup(id, partial)
    /**
     * Builds a partial for a single field; the relation methods pass "id" so the server returns
     * only the id of the result.
     */
    override fun createPartial(fieldName: String): FieldPartial<Partial.UserGroup> = Partial.userGroup(Partial.UserGroup(fieldName)) as FieldPartial<Partial.UserGroup>

    override fun doCreate(json: UserGroupJSON, partial: FieldPartial<Partial.UserGroup>): UserGroupJSON = client.createUserGroup(json, partial)

    override fun doUpdate(id: String, change: UserGroupJSON) = client.updateUserGroup(id, change)
    override fun doDelete(id: String, successor: String?) = client.deleteUserGroup(id, successor)

    override fun toJSON(item: UserGroup): UserGroupJSON = UserGroupJSON.wrap(item)
    /**
     * Only the id is set; every other field of the new JSON stays at its default.
     */
    override fun newJSON(id: String): UserGroupJSON = UserGroupJSON().apply { this.id = id }

    /**
     * Roles are added through the per-group project roles sub-client, keyed by the group id.
     */
    override fun doCreateRole(id: String, roleJSON: ProjectRoleJSON, partial: FieldPartial<Partial.ProjectRole>): ProjectRoleJSON
            = client.getProjectrolesClient(id).addProjectRole(roleJSON, partial)

    override fun doDeleteRole(id: String, roleId: String) {
        client.getProjectrolesClient(id).removeProjectRole(roleId)
    }

    // Both ends are checked for existence before the remote call; the store is synced afterwards.
    @Throws(DataAccessException::class)
    override fun addSubgroup(parentId: String, childId: String): UserGroup {
        val parentEnd = IdRemoteRelationEnd(this, parentId)
        // The child end is bound to remoteAPI.userGroupDAO, while the parent end is bound to this
        // instance.
        val childEnd = IdRemoteRelationEnd(remoteAPI.userGroupDAO, childId)
        val checkedParentId = parentEnd.checkExists()
        childEnd.checkExists()
        val childJSON = childEnd.toJSON()
        // The partial comes from the child's DAO, so the response carries only the child id and
        // the full group is resolved locally afterwards.
        val idPartial = childEnd.dao.createPartial("id")
        val dao = parentEnd.dao
        val json = try {
            client.getSubgroupsClient(checkedParentId).addSubgroup(childJSON as UserGroupJSON, idPartial)
        } catch (ex: WebApplicationException) {
            // Client failures are reported against the parent id, not the child.
            throw dao.wrapClientException(ex, checkedParentId)
        }
        // The sync runs before resolve, so the child is looked up only after local data has been
        // synced.
        dao.remoteAPI.syncNow()
        return childEnd.resolve(json.id) as UserGroup
    }

    @Throws(DataAccessException::class)
    override fun removeSubgroup(parentId: String, childId: String) {
        val parentEnd = IdRemoteRelationEnd(this, parentId)
        // Unlike addSubgroup, both ends here are bound to this instance.
        val childEnd = IdRemoteRelationEnd(this, childId)
        val checkedParentId = parentEnd.checkExists()
        val checkedChildId = childEnd.checkExists()
        val dao = parentEnd.dao
        try {
            client.getSubgroupsClient(checkedParentId).removeSubgroup(checkedChildId)
        } catch (ex: WebApplicationException) {
            throw dao.wrapClientException(ex, checkedParentId)
        }
        dao.remoteAPI.syncNow()
    }

    @Throws(DataAccessException::class)
    override fun addUser(groupID: String, userID: String): User {
        val groupEnd = IdRemoteRelationEnd(this, groupID)
        val userEnd = IdRemoteRelationEnd(remoteAPI.userDAO, userID)
        val groupId = groupEnd.checkExists()
        userEnd.checkExists()
        val userJSON = userEnd.toJSON()
        val idPartial = userEnd.dao.createPartial("id")
        val dao = groupEnd.dao
        val json = try {
            // The user's JSON goes to the group's users sub-client; only the id comes back.
            client.getUsersClient(groupId).addUser(userJSON as UserJSON, idPartial)
        } catch (ex: WebApplicationException) {
            throw dao.wrapClientException(ex, groupId)
        }
        dao.remoteAPI.syncNow()
        return userEnd.resolve(json.id) as User
    }

    @Throws(DataAccessException::class)
    override fun removeUser(groupID: String, userID: String) {
        val groupEnd = IdRemoteRelationEnd(this, groupID)
        val userEnd = IdRemoteRelationEnd(remoteAPI.userDAO, userID)
        val groupId = groupEnd.checkExists()
        val userId = userEnd.checkExists()
        val dao = groupEnd.dao
        try {
            client.getUsersClient(groupId).removeUser(userId)
        } catch (ex: WebApplicationException) {
            throw dao.wrapClientException(ex, groupId)
        }
        dao.remoteAPI.syncNow()
    }

    /**
     * The root request asks only for the id; getNotNull then loads the full group through this
     * DAO.
     */
    override fun getRootUserGroup(): UserGroup = getNotNull(client.root(Partial.userGroup(Partial.UserGroup.ID) as FieldPartial<Partial.UserGroup>).id) as UserGroup

    override fun merge(groups: Iterable<UserGroup>, name: String?, description: String?, authJoin: Boolean?, projectUUID: String?, parentGroupUUID: String?): UserGroup {
        // Every group is converted with UserGroupJSON.wrap before being sent; the optional
        // arguments are passed to the client as they are, nulls included.
        val groupJSONs = groups.map { toJSON(it) }.toTypedArray()
        val idPartial = createPartial("id")
        val mergedJSON = try {
            client.merge(name, description, authJoin, projectUUID, parentGroupUUID, groupJSONs, idPartial)
        } catch (ex: WebApplicationException) {
            // No single entity id applies to a merge, so null is passed to the exception wrapper.
            throw wrapClientException(ex, null)
        }
        remoteAPI.syncNow()
        return getNotNull(mergedJSON.id) as UserGroup
    }


    /**
     * Permission queries for a group go to the shared permission cache with the flag set to true.
     */
    override fun getPermissionQuery(authHolderId: String): PermissionQuery = remoteAPI.permissionCache.group(authHolderId, true)


    override fun newEvent(event: Event) {
        val type = Event.Type.fromString(event.type)
        var gid: String? = event.targetId
        if (type == Event.Type.UPDATE) {
            // Walks up from the target's parent: for C under B under A, all cached, B and then A
            // get their user fields reset, and the loop ends when A has no parent.
            while (gid != null) {
                val ug = dataStore[PackedID(gid)] ?: break
                val id = ug.parent?.id ?: break
                // The walk stops at the first parent that is missing from the data store, so
                // uncached ancestors are never refreshed.
                if (dataStore[PackedID(id)] == null) break
                remoteAPI.userGroupDAO.refreshGroupUsers(id)
                gid = id
            }

            // When the change list names "teams", every cached member's transitive teams field is
            // reset; members without a proxy handler are dropped by mapNotNull.
            if (event.changes.asSequence().map { it.name }.contains("teams")) {
                dataStore[PackedID(event.targetId)]?.users?.mapNotNull { it.proxyInvocationHandler() }?.forEach { (it as RemoteInvocationHandler).resetField(Partial.User.TRANSITIVE_TEAMS().name) }
            }
        }
        // The base handling runs only after the cache resets above.
        super.newEvent(event)
    }

    fun refreshGroupUsers(groupId: String) {
        // Throws IllegalArgumentException when the group is not in the data store or has no proxy
        // handler, with the same message in both cases.
        val ug = dataStore[PackedID(groupId)] ?: throw IllegalArgumentException("No group with id $groupId resolved")
        val handler = ug.proxyInvocationHandler() ?: throw IllegalArgumentException("No group with id $groupId resolved")
        (handler as RemoteInvocationHandler).run {
            // Clears both the users field and the user count so they stay consistent with each
            // other.
            resetField(Partial.UserGroup.USERS().name)
            resetField(Partial.UserGroup.USER_COUNT.name)
        }
    }
}
