/*
 * Works out the ways a principal could be given a role or permission in a project, and whether the
 * permission cache already grants it. Users get two kinds of option: joining an existing group
 * that has the access, or, if none qualifies, creating a new group. Users, groups and services can
 * all also get a direct role grant. Every option is kept only if the current security checks allow
 * the matching create or update. Options are built as lazy sequences and made concrete when the
 * OptionList is created.
 */
package jetbrains.jetpass.dao.access.view

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.resolveOrNull

class AccessGranter(val daoContainer: JetPassDAOContainer, val permissionCache: PermissionCache) {
    /**
     * hasAccessAlready comes from the cache on its own, so options can be non-empty even when it
     * is true.
     */
    class OptionList(
        val hasAccessAlready: Boolean,
        val options: List<AccessGrantOption>
    )

    fun forUser(user: User, project: Project, role: Role): OptionList {
        val options = getGroupOptions(user, project, role) +
                getGrantRoleOptions(user, project, role)
        
        /**
         * The cache query is narrowed from user to project to role, and canAccess then answers for
         * that exact combination.
         */
        val permissionQuery = permissionCache
            .user(user.id)
            .toProject(project.id)
            .withRole(role.id)

        /**
         * toList evaluates the lazy option sequences here, running the DAO queries and security
         * checks.
         */
        return OptionList(
            hasAccessAlready = permissionQuery.canAccess(),
            options = options.toList()
        )
    }

    /**
     * Same as the role overload, except that group and grant options come from every role that
     * contains the permission.
     */
    fun forUser(user: User, project: Project, permission: Permission): OptionList {
        val options = getGroupOptions(user, project, permission) +
                getGrantRoleOptions(user, project, permission)

        val permissionQuery = permissionCache
            .user(user.id)
            .toProject(project.id)
            .withPermission(permission.id)

        return OptionList(
            hasAccessAlready = permissionQuery.canAccess(),
            options = options.toList()
        )
    }

    /**
     * Groups get only direct role grants, never group-membership options.
     */
    fun forGroup(group: UserGroup, project: Project, role: Role): OptionList {
        val options = getGrantRoleOptions(group, project, role)

        val permissionQuery = permissionCache
            .group(group.id)
            .toProject(project.id)
            .withRole(role.id)

        return OptionList(
            hasAccessAlready = permissionQuery.canAccess(),
            options = options.toList()
        )
    }

    fun forGroup(group: UserGroup, project: Project, permission: Permission): OptionList {
        val options = getGrantRoleOptions(group, project, permission)

        val permissionQuery = permissionCache
            .group(group.id)
            .toProject(project.id)
            .withPermission(permission.id)

        return OptionList(
            hasAccessAlready = permissionQuery.canAccess(),
            options = options.toList()
        )
    }

    /**
     * Services, like groups, get only direct role grants.
     */
    fun forService(service: Service, project: Project, role: Role): OptionList {
        val options = getGrantRoleOptions(service, project, role)

        val permissionQuery = permissionCache
            .service(service.id)
            .toProject(project.id)
            .withRole(role.id)

        return OptionList(
            hasAccessAlready = permissionQuery.canAccess(),
            options = options.toList()
        )
    }

    fun forService(service: Service, project: Project, permission: Permission): OptionList {
        val options = getGrantRoleOptions(service, project, permission)

        val permissionQuery = permissionCache
            .service(service.id)
            .toProject(project.id)
            .withPermission(permission.id)

        return OptionList(
            hasAccessAlready = permissionQuery.canAccess(),
            options = options.toList()
        )
    }

    private fun getGroupOptions(
        receiver: User,
        project: Project,
        permission: Permission
    ): Sequence<AccessGrantOption> {
        // Finds groups with this access in the project that the receiver is not already a member
        // of.
        val groupsWithAccessQuery = "access(project: {${project.id}}, with: {${permission.id}}) and not user: {${receiver.id}}"
        // toList().asSequence() runs the query and security checks once, so none() and the
        // caller's later iteration do not repeat them.
        val result = daoContainer
            .userGroupDAO
            .allItems
            .query(groupsWithAccessQuery)
            .asSequence()
            .mapNotNull(::createAddGroupOption)
            .toList()
            .asSequence()

        if (result.none()) {
            // No existing group grants access: offer to create a new one per matching role
            return rolesContainingPermission(permission).mapNotNull { role ->
                createNewGroupOption(project, role)
            }
        }

        return result
    }

    private fun getGroupOptions(
        receiver: User,
        project: Project,
        role: Role
    ): Sequence<AccessGrantOption> {
        val groupsWithAccessQuery = "access(project: {${project.id}}, with: {${role.id}}) and not user: {${receiver.id}}"
        val result = daoContainer
            .userGroupDAO
            .allItems
            .query(groupsWithAccessQuery)
            .asSequence()
            .mapNotNull(::createAddGroupOption)
            .toList()
            .asSequence()

        if (result.none()) {
            // No existing group grants access: offer to create a new one
            return sequenceOf(createNewGroupOption(project, role)).filterNotNull()
        }

        return result
    }

    /**
     * Creating a group needs rights both to create a user group and to create a project role in
     * the resolved project.
     */
    private fun createNewGroupOption(project: Project, role: Role): AccessGrantOption? {
        val xdProject = resolveOrNull(project, daoContainer.jetPassProjectDAO)
        return if (daoContainer.jetPassUserGroupDAO.security.canCreate(xdProject) &&
            daoContainer.jetPassProjectRoleDAO.security.canCreate(xdProject)
        ) {
            AddNewGroupOption(createUniqueGroupName(project, role), project, role)
        } else {
            null
        }
    }

    private fun createUniqueGroupName(
        project: Project,
        role: Role
    ): String {
        // For example, project "Alpha" and role "Developer" give "Alpha Developers", then "Alpha
        // Developers 1", "Alpha Developers 2" and so on while the name is taken.
        val groupNameBase = "${project.name} ${role.name}s"
        var groupName = groupNameBase
        var attempt = 1
        while (daoContainer.userGroupDAO.getFirstByName(groupName) != null) {
            groupName = "$groupNameBase $attempt"
            attempt++
        }
        return groupName
    }

    private fun createAddGroupOption(userGroup: UserGroup): AccessGrantOption? {
        val groupDAO = daoContainer.jetPassUserGroupDAO
        val resolved = groupDAO.resolveOrNull(userGroup)
        // A group is offered only if it resolves and the caller may update it, which adding a
        // member requires.
        return if (resolved != null && groupDAO.security.canUpdate(resolved)) {
            AddGroupOption(userGroup)
        } else {
            null
        }
    }

    private fun getGrantRoleOptions(
        receiver: AuthorityHolder,
        project: Project,
        permission: Permission
    ): Sequence<AccessGrantOption> {
        // Yields one grant option per role containing the permission that the receiver does not
        // already hold in the project.
        return rolesContainingPermission(permission).flatMap { role ->
            getGrantRoleOptions(receiver, project, role)
        }
    }

    private fun getGrantRoleOptions(
        receiver: AuthorityHolder,
        project: Project,
        role: Role
    ): Sequence<AccessGrantOption> {
        // Only the receiver's own projectRoles are compared by project and role id, so access held
        // through groups does not suppress the option.
        return if (receiver.projectRoles.any { pr -> pr.project.id == project.id && pr.role.id == role.id }) {
            emptySequence()
        } else {
            sequenceOf(createGrantRoleOption(project, role)).filterNotNull()
        }
    }

    private fun createGrantRoleOption(project: Project, role: Role): AccessGrantOption? {
        // The grant is offered only if the caller may create a project role in the resolved
        // project.
        return if (daoContainer.jetPassProjectRoleDAO.security.canCreate(resolveOrNull(project, daoContainer.jetPassProjectDAO))) {
            GrantRoleOption(project, role)
        } else {
            null
        }
    }

    private fun rolesContainingPermission(permission: Permission): Sequence<Role> {
        // Lazily matches roles by permission id, and the query runs when the sequence is iterated.
        return daoContainer.roleDAO.allItems.query("permission: {${permission.id}}").asSequence()
    }
}
