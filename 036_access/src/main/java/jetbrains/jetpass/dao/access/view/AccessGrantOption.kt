package jetbrains.jetpass.dao.access.view

import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.Role

/**
 * One way to give a principal access in a project, offered by [AccessGranter].
 */
sealed class AccessGrantOption

/** Add the user to an existing group that has the access. */
class AddGroupOption(val userGroup: UserGroup) : AccessGrantOption()

/** Create a group [name] with the role in the project, and add the user to it. */
class AddNewGroupOption(val name: String, val project: Project, val role: Role) : AccessGrantOption()

/** Give the principal the role in the project directly. */
class GrantRoleOption(val project: Project, val role: Role) : AccessGrantOption()
