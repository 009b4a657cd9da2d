/*
 * Holds the built-in permission keys as string constants, all starting with jetbrains.jetpass.
 * Most have an entity-operation shape echoing BuiltinEntity and BuiltinOperation, but nothing in
 * this object derives them from those names, so each key is a literal that must be kept in step by
 * hand.
 */
package jetbrains.jetpass.service.api.builtin

object BuiltinPermission {
    val createProjectPermissionKey: String = "jetbrains.jetpass.project-create"
    val readProjectPermissionKey: String = "jetbrains.jetpass.project-read"
    val updateProjectPermissionKey: String = "jetbrains.jetpass.project-update"
    val deleteProjectPermissionKey: String = "jetbrains.jetpass.project-delete"
    val createRolePermissionKey: String = "jetbrains.jetpass.role-create"
    val readRolePermissionKey: String = "jetbrains.jetpass.role-read"
    val updateRolePermissionKey: String = "jetbrains.jetpass.role-update"
    val deleteRolePermissionKey: String = "jetbrains.jetpass.role-delete"
    /**
     * Project roles get only create and delete keys, with no read or update key.
     */
    val createProjectRolePermissionKey: String = "jetbrains.jetpass.projectrole-create"
    val deleteProjectRolePermissionKey: String = "jetbrains.jetpass.projectrole-delete"
    val createUserPermissionKey: String = "jetbrains.jetpass.user-create"
    val readUserPermissionKey: String = "jetbrains.jetpass.user-read"
    val updateUserPermissionKey: String = "jetbrains.jetpass.user-update"
    val deleteUserPermissionKey: String = "jetbrains.jetpass.user-delete"
    /**
     * Self-service keys use the profile entity and a Self suffix instead of the user pattern;
     * there is no delete-self key.
     */
    val readUserSelfPermissionKey: String = "jetbrains.jetpass.profile-readSelf"
    val updateUserSelfPermissionKey: String = "jetbrains.jetpass.profile-updateSelf"
    val createGroupPermissionKey: String = "jetbrains.jetpass.group-create"
    val readGroupPermissionKey: String = "jetbrains.jetpass.group-read"
    val updateGroupPermissionKey: String = "jetbrains.jetpass.group-update"
    val deleteGroupPermissionKey: String = "jetbrains.jetpass.group-delete"
    val createServicePermissionKey: String = "jetbrains.jetpass.service-create"
    val readServicePermissionKey: String = "jetbrains.jetpass.service-read"
    val updateServicePermissionKey: String = "jetbrains.jetpass.service-update"
    val deleteServicePermissionKey: String = "jetbrains.jetpass.service-delete"
    /**
     * The entity part stays camel case here, unlike the lowercase projectrole, so keys must be
     * copied exactly.
     */
    val createAuthProviderPermissionKey: String = "jetbrains.jetpass.authProvider-create"
    val readAuthProviderPermissionKey: String = "jetbrains.jetpass.authProvider-read"
    val updateAuthProviderPermissionKey: String = "jetbrains.jetpass.authProvider-update"
    val deleteAuthProviderPermissionKey: String = "jetbrains.jetpass.authProvider-delete"
    /**
     * This key is a string prefix of readLowLevelJetPassAdminPermissionKey, so prefix matching
     * would not tell them apart.
     */
    val lowLevelJetPassAdminPermissionKey: String = "jetbrains.jetpass.low-level"
    val readLowLevelJetPassAdminPermissionKey: String = "jetbrains.jetpass.low-level-read"
}
