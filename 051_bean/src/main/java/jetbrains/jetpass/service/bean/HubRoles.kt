/*
 * Defines four fixed roles, each built once when the object is first used by filling a fresh
 * RoleImpl inside apply. Their permission lists are nested: observer's two permissions all appear
 * in developer's three, developer's all appear in project admin's thirteen, and those all appear
 * in system admin's thirty. Each val holds one instance with settable fields, so every caller
 * shares that same object and any change to it is seen by all readers.
 */
package jetbrains.jetpass.service.bean

import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.pojo.api.security.RoleImpl

object HubRoles {
    /**
     * JvmStatic lets Java callers reach the role as a static getter on HubRoles instead of going
     * through the INSTANCE field.
     */
    @JvmStatic
    val systemAdminRole: Role = RoleImpl().apply {
        // The key is the role's identifier; each of the four roles here uses a distinct one.
        key = "system-admin"
        name = "System Admin"
        // Thirty entries: create, read, update and delete for projects, roles, groups, services
        // and auth providers, create and delete for project roles, six user permissions including
        // the two self ones, and the two low-level admin permissions.
        permissions = listOf(
                HubPermissions.createProjectPermission,
                HubPermissions.readProjectPermission,
                HubPermissions.updateProjectPermission,
                HubPermissions.deleteProjectPermission,
                HubPermissions.createRolePermission,
                HubPermissions.readRolePermission,
                HubPermissions.updateRolePermission,
                HubPermissions.deleteRolePermission,
                HubPermissions.createProjectRolePermission,
                HubPermissions.deleteProjectRolePermission,
                HubPermissions.createUserPermission,
                HubPermissions.readUserPermission,
                HubPermissions.readUserSelfPermission,
                HubPermissions.updateUserPermission,
                HubPermissions.deleteUserPermission,
                HubPermissions.updateUserSelfPermission,
                HubPermissions.createGroupPermission,
                HubPermissions.readGroupPermission,
                HubPermissions.updateGroupPermission,
                HubPermissions.deleteGroupPermission,
                HubPermissions.createServicePermission,
                HubPermissions.readServicePermission,
                HubPermissions.updateServicePermission,
                HubPermissions.deleteServicePermission,
                HubPermissions.createAuthProviderPermission,
                HubPermissions.readAuthProviderPermission,
                HubPermissions.updateAuthProviderPermission,
                HubPermissions.deleteAuthProviderPermission,
                HubPermissions.lowLevelJetPassAdminPermission,
                HubPermissions.readLowLevelJetPassAdminPermission
        )
    }

    @JvmStatic
    val projectAdminRole: Role = RoleImpl().apply {
        key = "project-admin"
        name = "Project Admin"
        // Only project admin and developer set isTeamRole; system admin and observer leave the
        // RoleImpl default.
        isTeamRole = true
        // Compared with system admin, this list leaves out project creation and deletion, role
        // writes, updating or deleting other users, and all service and auth-provider permissions.
        permissions = listOf(
                HubPermissions.readProjectPermission,
                HubPermissions.updateProjectPermission,
                HubPermissions.readRolePermission,
                HubPermissions.createProjectRolePermission,
                HubPermissions.deleteProjectRolePermission,
                HubPermissions.createUserPermission,
                HubPermissions.readUserPermission,
                HubPermissions.readUserSelfPermission,
                HubPermissions.updateUserSelfPermission,
                HubPermissions.createGroupPermission,
                HubPermissions.readGroupPermission,
                HubPermissions.updateGroupPermission,
                HubPermissions.deleteGroupPermission
        )
    }

    @JvmStatic
    val developerRole: Role = RoleImpl().apply {
        key = "developer"
        name = "Developer"
        isTeamRole = true
        // Grants only project read plus the user's own read and update.
        permissions = listOf(
                HubPermissions.readProjectPermission,
                HubPermissions.readUserSelfPermission,
                HubPermissions.updateUserSelfPermission
        )
    }

    @JvmStatic
    val observerRole: Role = RoleImpl().apply {
        key = "observer"
        name = "Observer"
        // Observer gets no project access, only the self-service pair that every role here also
        // holds.
        permissions = listOf(
                HubPermissions.readUserSelfPermission,
                HubPermissions.updateUserSelfPermission
        )
    }
}
