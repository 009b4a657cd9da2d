/*
 * Defines a fixed catalog of built-in Permission values for projects, roles, project role
 * assignments, users, user groups, services, auth providers and two low-level administration
 * entries. Each value is a PermissionImpl built once with apply, which fills in a key from
 * BuiltinPermission, a display name, a description, an entity type from BuiltinEntity, an
 * operation from BuiltinOperation and an isGlobal flag. The properties are declared as Permission,
 * so callers see the interface and not the PermissionImpl setters used to build them. Because each
 * property holds one instance, every caller that reads it gets that same object.
 */
package jetbrains.jetpass.service.bean

import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.pojo.api.security.PermissionImpl
import jetbrains.jetpass.service.api.builtin.BuiltinEntity
import jetbrains.jetpass.service.api.builtin.BuiltinOperation
import jetbrains.jetpass.service.api.builtin.BuiltinPermission

import kotlin.jvm.JvmField

/**
 * A Kotlin object, so each property below is built once, when the class is first initialized, and
 * the same instance is shared from then on.
 */
object HubPermissions {
    /**
     * JvmField turns each property into a public static field, so Java code reads
     * HubPermissions.createProjectPermission directly instead of going through INSTANCE and a
     * getter; the same holds for every entry below.
     */
    @JvmField
    val createProjectPermission: Permission = PermissionImpl().apply {
        // The identifier comes from the BuiltinPermission constant, so the key is defined there
        // and only the display text is set in this file.
        key = BuiltinPermission.createProjectPermissionKey
        name = "Create Project"
        description = "Create new project"
        entityType = BuiltinEntity.PROJECT
        operation = BuiltinOperation.CREATE
        // Creating a project is the only global project entry; the read, update and delete project
        // entries below set isGlobal to false.
        isGlobal = true
    }

    @JvmField
    val readProjectPermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.readProjectPermissionKey
        name = "Read Project"
        description = "View project properties and content. List project resources. Is required (with Read Role) to read project roles of user/group/service"
        entityType = BuiltinEntity.PROJECT
        operation = BuiltinOperation.READ
        // Not global, unlike Read Role, so its description says that reading a user's project
        // roles needs both this entry and Read Role.
        isGlobal = false
    }

    @JvmField
    val updateProjectPermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.updateProjectPermissionKey
        name = "Update Project"
        description = "Edit project properties and content. Add/remove resources."
        entityType = BuiltinEntity.PROJECT
        operation = BuiltinOperation.UPDATE
        isGlobal = false
    }

    @JvmField
    val deleteProjectPermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.deleteProjectPermissionKey
        name = "Delete Project"
        description = "Delete project"
        entityType = BuiltinEntity.PROJECT
        operation = BuiltinOperation.DELETE
        // All four project entries share entityType PROJECT and differ only in operation and the
        // isGlobal flag.
        isGlobal = false
    }

    @JvmField
    val createRolePermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.createRolePermissionKey
        name = "Create Role"
        description = "Create new role"
        // The four role entries switch to entity ROLE and, unlike the project entries, all set
        // isGlobal to true.
        entityType = BuiltinEntity.ROLE
        operation = BuiltinOperation.CREATE
        isGlobal = true
    }

    @JvmField
    val readRolePermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.readRolePermissionKey
        name = "Read Role"
        description = "View the list of roles. View a set of role permissions. Is required (with Read Project to read project roles of user/group/service"
        entityType = BuiltinEntity.ROLE
        operation = BuiltinOperation.READ
        isGlobal = true
    }

    @JvmField
    val updateRolePermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.updateRolePermissionKey
        name = "Update Role"
        description = "Modify role properties and a set of role permissions"
        entityType = BuiltinEntity.ROLE
        operation = BuiltinOperation.UPDATE
        isGlobal = true
    }

    @JvmField
    val deleteRolePermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.deleteRolePermissionKey
        name = "Delete Role"
        description = "Delete role"
        entityType = BuiltinEntity.ROLE
        operation = BuiltinOperation.DELETE
        isGlobal = true
    }

    @JvmField
    val createProjectRolePermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.createProjectRolePermissionKey
        name = "Add Role in Project"
        description = "Assign to user/group/service the role in the project"
        // PROJECT_ROLE has only CREATE and DELETE entries in this catalog; assigning and revoking
        // a role in a project are the two operations listed.
        entityType = BuiltinEntity.PROJECT_ROLE
        operation = BuiltinOperation.CREATE
        // Both project role entries are non-global, matching the read, update and delete project
        // entries.
        isGlobal = false
    }

    @JvmField
    val deleteProjectRolePermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.deleteProjectRolePermissionKey
        name = "Remove Role in Project"
        description = "Revoke from user/group/service the role in the project"
        entityType = BuiltinEntity.PROJECT_ROLE
        operation = BuiltinOperation.DELETE
        isGlobal = false
    }

    @JvmField
    val createUserPermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.createUserPermissionKey
        name = "Create User"
        description = "Register new users. Invite new users."
        // The user entries all use entity USER and are all global, including the two self entries
        // further down.
        entityType = BuiltinEntity.USER
        operation = BuiltinOperation.CREATE
        isGlobal = true
    }

    @JvmField
    val readUserPermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.readUserPermissionKey
        name = "Read User"
        // The description states a pairing rule: changing a user's group membership needs this
        // entry together with Update User Group.
        description = "View the list of registered user accounts. Read user authorization details. Is required (with Update Group) to modify group membership for the user"
        entityType = BuiltinEntity.USER
        operation = BuiltinOperation.READ
        isGlobal = true
    }

    @JvmField
    val updateUserPermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.updateUserPermissionKey
        name = "Update User"
        description = "Edit user name, edit/create/delete user details, ban and merge user accounts"
        entityType = BuiltinEntity.USER
        operation = BuiltinOperation.UPDATE
        isGlobal = true
    }

    @JvmField
    val deleteUserPermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.deleteUserPermissionKey
        name = "Delete User"
        description = "Delete user accounts"
        entityType = BuiltinEntity.USER
        operation = BuiltinOperation.DELETE
        isGlobal = true
    }

    @JvmField
    val readUserSelfPermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.readUserSelfPermissionKey
        name = "Read Self"
        description = "Same as Read User but only for the logged in user"
        entityType = BuiltinEntity.USER
        // Uses READ_OWN rather than READ, so this entry and Read User share key family and entity
        // but differ by operation; the description limits it to the logged in user.
        operation = BuiltinOperation.READ_OWN
        isGlobal = true
    }

    @JvmField
    val updateUserSelfPermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.updateUserSelfPermissionKey
        name = "Update Self"
        description = "Same as Update User but only for the logged in user"
        entityType = BuiltinEntity.USER
        // Same pattern as Read Self: UPDATE_OWN instead of UPDATE on the same USER entity.
        operation = BuiltinOperation.UPDATE_OWN
        isGlobal = true
    }

    @JvmField
    val createGroupPermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.createGroupPermissionKey
        name = "Create User Group"
        description = "Create new user groups"
        entityType = BuiltinEntity.USER_GROUP
        operation = BuiltinOperation.CREATE
        // User group entries are non-global, unlike the user entries, which are all global.
        isGlobal = false
    }

    @JvmField
    val readGroupPermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.readGroupPermissionKey
        name = "Read User Group"
        // Per the description, seeing a subgroup needs this entry for the subgroup as well, and
        // listing members also needs Read User.
        description = "View the list of user groups. View group properties. View subgroups (Read User Group for subgroup is required). View members (Read User is required)"
        entityType = BuiltinEntity.USER_GROUP
        operation = BuiltinOperation.READ
        isGlobal = false
    }

    @JvmField
    val updateGroupPermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.updateGroupPermissionKey
        name = "Update User Group"
        // Per the description, adding or removing a subgroup needs this entry on both the parent
        // and the child group, and membership changes also need Read User.
        description = "Modify properties of a user group. Add/remove subgroups (Update User Group for parent and child groups is required). Is required (with Read User) to modify group membership"
        entityType = BuiltinEntity.USER_GROUP
        operation = BuiltinOperation.UPDATE
        isGlobal = false
    }

    @JvmField
    val deleteGroupPermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.deleteGroupPermissionKey
        name = "Delete User Group"
        description = "Delete user groups"
        entityType = BuiltinEntity.USER_GROUP
        operation = BuiltinOperation.DELETE
        isGlobal = false
    }

    @JvmField
    val createServicePermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.createServicePermissionKey
        name = "Create Service"
        description = "Register new service"
        // The four service entries use entity SERVICE and are all global.
        entityType = BuiltinEntity.SERVICE
        operation = BuiltinOperation.CREATE
        isGlobal = true
    }

    @JvmField
    val readServicePermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.readServicePermissionKey
        name = "Read Service"
        description = "View the list of services. View properties of a service. View service resources, permissions, default roles"
        entityType = BuiltinEntity.SERVICE
        operation = BuiltinOperation.READ
        isGlobal = true
    }

    @JvmField
    val updateServicePermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.updateServicePermissionKey
        name = "Update Service"
        // Per its description, this one entry covers creating, updating and deleting a service's
        // resources, permissions and default roles; there are no separate entries for those.
        description = "Modify properties of a service. Modify (create/update/delete) service resources, permissions, default roles"
        entityType = BuiltinEntity.SERVICE
        operation = BuiltinOperation.UPDATE
        isGlobal = true
    }

    @JvmField
    val deleteServicePermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.deleteServicePermissionKey
        name = "Delete Service"
        description = "Delete service"
        entityType = BuiltinEntity.SERVICE
        operation = BuiltinOperation.DELETE
        isGlobal = true
    }

    @JvmField
    val createAuthProviderPermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.createAuthProviderPermissionKey
        name = "Create Auth Module"
        description = "Create new authentication module"
        // The auth provider entries use entity AUTH_PROVIDER, while their display names say Auth
        // Module; all four are global.
        entityType = BuiltinEntity.AUTH_PROVIDER
        operation = BuiltinOperation.CREATE
        isGlobal = true
    }

    @JvmField
    val readAuthProviderPermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.readAuthProviderPermissionKey
        name = "Read Auth Module"
        description = "View the list of auth modules. View properties of an auth module"
        entityType = BuiltinEntity.AUTH_PROVIDER
        operation = BuiltinOperation.READ
        isGlobal = true
    }

    @JvmField
    val updateAuthProviderPermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.updateAuthProviderPermissionKey
        name = "Update Auth Module"
        description = "Modify properties of an auth module"
        entityType = BuiltinEntity.AUTH_PROVIDER
        operation = BuiltinOperation.UPDATE
        isGlobal = true
    }

    @JvmField
    val deleteAuthProviderPermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.deleteAuthProviderPermissionKey
        name = "Delete Auth Module"
        description = "Delete auth module"
        entityType = BuiltinEntity.AUTH_PROVIDER
        operation = BuiltinOperation.DELETE
        isGlobal = true
    }

    @JvmField
    val lowLevelJetPassAdminPermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.lowLevelJetPassAdminPermissionKey
        name = "Low-level Administration"
        description = "Manage low-level administrative actions like integrations with third-party services and database backup"
        // The operation is the string literal ADMIN rather than a BuiltinOperation constant, so
        // the operation property accepts plain strings. No entityType is assigned, so it keeps
        // whatever PermissionImpl holds by default.
        operation = "ADMIN"
        // Global like the other administration-level entries.
        isGlobal = true
    }

    @JvmField
    val readLowLevelJetPassAdminPermission: Permission = PermissionImpl().apply {
        key = BuiltinPermission.readLowLevelJetPassAdminPermissionKey
        name = "Low-level Read Administration"
        // Per its description, this is the read only form of Low-level Administration, and it
        // lists metrics where the full entry lists database backup.
        description = "Read only access to low-level administrative actions like integrations with third-party services and metrics"
        operation = "ADMIN"
        isGlobal = true
    }
}
