/*
 * Marks a resource extension that builds a UserProfile for a User.
 */
package jetbrains.charisma.persistence.user.profile

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.plugin.ResourceExtension

interface UserProfilePlugin : ResourceExtension<User, UserProfile>
