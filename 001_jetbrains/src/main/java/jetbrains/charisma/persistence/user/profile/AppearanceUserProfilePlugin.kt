/*
 * Provides the profile named "appearance" by wrapping, in AppearanceUserProfile, the display
 * profile that userProfileService returns for the user's entity.
 */
package jetbrains.charisma.persistence.user.profile

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.service.userProfileService
import org.springframework.stereotype.Service

@Service
class AppearanceUserProfilePlugin : UserProfilePlugin {
    override val name: String = "appearance"

    override fun get(resource: User): UserProfile =
            AppearanceUserProfile(userProfileService.getDisplayUserProfile(resource.entity))
}
