package jetbrains.jetpass.dao.dnq.impl

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.ItemSequence
import jetbrains.jetpass.dao.api.RoleDAO
import jetbrains.jetpass.dao.api.SecurityViolationException
import jetbrains.jetpass.dao.api.authority.UserGroupDAO
import jetbrains.jetpass.dao.dnq.api.authority.JetPassUserDAO
import jetbrains.jetpass.dao.dnq.permissionCache.XdPermissionCache
import jetbrains.jetpass.dao.dnq.query.XdQueryFilter
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdAllUsersGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.addRole
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.firstOrNull

/**
 * The items a DAO lists, read when iterated: those the [query] of the service's search language
 * names (all without one). A further query narrows it.
 */
class XdItemSequence<T>(private val items: (String?) -> List<T>, private val query: String? = null) : ItemSequence<T> {
    override fun iterator(): MutableIterator<T> = items(query).toMutableList().iterator()

    override fun query(query: String?): ItemSequence<T> = when {
        query.isNullOrEmpty() -> this
        this.query == null -> XdItemSequence(items, query)
        else -> XdItemSequence(items, "(${this.query}) and ($query)")
    }
}

/** The items the query names (all without one) that the principal may read. */
private fun <I : IdItem, XD : XdUUIDObject> XdEntityDAO<I, XD>.search(filter: XdQueryFilter<XD>, query: String?): List<I> =
        if (query == null) allItems
        else legacyTransactional { filter.execute(query).filter { security.canRead(it) }.map { wrapEntity(it) } }

/** The user groups as the API DAO (the container's "userGroupDAO"), over the group entity DAO. */
class XdApiUserGroupDAO(private val groups: XdUserGroupDAO, private val users: JetPassUserDAO) : UserGroupDAO {

    override fun get(id: String): UserGroup? = groups[id]

    /**
     * Searched by `user: {user id}` (the groups the user is a member of) and
     * `access(project: {project id}, with: {permission or role id})` (the groups given it there).
     */
    override fun getAllItems(): ItemSequence<UserGroup> = XdItemSequence({ query -> groups.search(filter, query) })

    private val permissions = XdPermissionCache()

    private val filter = XdQueryFilter({ XdBaseUserGroup.all().asSequence() }, { it.name },
            mapOf("user" to { id: String -> XdBaseUser.resolve(id)?.let { user -> XdBaseUserGroup.all().asSequence().filter { it.hasMember(user) } } ?: emptySequence() }),
            mapOf("access" to (listOf("project", "with") to { fields: Map<String, String> ->
                val with = fields.getValue("with")
                val byPermission = XdPermission.resolve(with) != null
                XdBaseUserGroup.all().asSequence().filter { group ->
                    val query = permissions.group(group.uuid).toProject(fields.getValue("project"))
                    (if (byPermission) query.withPermission(with) else query.withRole(with)).canAccess()
                }
            })))

    override fun getFirstByName(name: String): UserGroup? = groups.getFirstByName(name)

    /** The single group of all users, made the first time it is asked for. */
    override fun getRootUserGroup(): UserGroup = legacyTransactional {
        groups.wrapEntity(XdAllUsersGroup.all().firstOrNull() ?: XdAllUsersGroup.new { name = ALL_USERS_GROUP_NAME })
    }

    override fun addUser(groupId: String, userId: String): User = legacyTransactional {
        val user = resolveUser(userId)
        updatable(groupId).users.add(user)
        users.wrapEntity(user)
    }

    override fun removeUser(groupId: String, userId: String): Unit = legacyTransactional {
        updatable(groupId).users.remove(resolveUser(userId))
    }

    // The store keeps no group hierarchy: a subgroup's members are members of the parent themselves.
    override fun addSubgroup(parentId: String, childId: String): UserGroup = legacyTransactional {
        val child = updatable(childId)
        val parent = updatable(parentId)
        child.users.asSequence().toList().forEach { parent.users.add(it) }
        groups.wrapEntity(child)
    }

    override fun removeSubgroup(parentId: String, childId: String): Unit = legacyTransactional {
        val child = updatable(childId)
        val parent = updatable(parentId)
        child.users.asSequence().toList().forEach { parent.users.remove(it) }
    }

    /**
     * The first group takes the members and roles of the others, which are deleted, and the name
     * and description given. Groups store no auto-join flag, project or parent, so those are not kept.
     */
    override fun merge(items: Iterable<UserGroup>, name: String?, description: String?, autoJoin: Boolean?,
                       projectUUID: String?, parentGroupUUID: String?): UserGroup = legacyTransactional {
        val merged = items.map { updatable(it.id) }.distinct()
        val target = merged.firstOrNull() ?: throw ItemNotFoundException("No user group to merge")
        merged.drop(1).forEach { other ->
            other.users.asSequence().toList().forEach { target.users.add(it) }
            other.projectRoles.asSequence().toList().forEach { target.addRole(it.project, it.role) }
            other.delete()
        }
        name?.let { target.name = it }
        description?.let { target.description = it }
        groups.wrapEntity(target)
    }

    private fun updatable(groupId: String): XdBaseUserGroup {
        val group = groups.resolve(groupId, true) ?: throw ItemNotFoundException("There is no user group with id $groupId")
        if (!groups.security.canUpdate(group)) {
            throw SecurityViolationException("Update of ${group.presentation} is not permitted")
        }
        return group
    }

    private fun resolveUser(userId: String): XdBaseUser =
            users.resolve(userId, true) ?: throw ItemNotFoundException("There is no user with id $userId")

    companion object {
        /** The name the group of all users is made with. */
        const val ALL_USERS_GROUP_NAME = "All Users"
    }
}

/** The roles as the API DAO (the container's "roleDAO"), over the role entity DAO. */
class XdApiRoleDAO(private val roles: XdRoleDAO) : RoleDAO {

    override fun get(id: String): Role? = roles[id]

    /** Searched by `permission: {permission id}` (the roles that hold it). */
    override fun getAllItems(): ItemSequence<Role> = XdItemSequence({ query -> roles.search(filter, query) })

    private val filter = XdQueryFilter({ XdRole.all().asSequence() }, { it.name },
            mapOf("permission" to { id: String -> XdRole.all().asSequence().filter { role -> role.permissions.asSequence().any { it.uuid == id } } }))

    override fun getFirstByName(name: String): Role? = legacyTransactional {
        XdRole.all().asSequence().firstOrNull { it.name == name && roles.security.canRead(it) }?.let { roles.wrapEntity(it) }
    }
}
