/*
 * Visibility that limits a command to the given groups and users; both lists default to empty.
 */
package jetbrains.youtrack.commands.rest

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.security.UserGroup

class CommandLimitedVisibility(val permittedGroups: List<UserGroup> = emptyList(), val permittedUsers: List<User> = emptyList()) : CommandVisibility() {
  @Suppress("unused")
  override val id get() = "commandVisibility"
}
