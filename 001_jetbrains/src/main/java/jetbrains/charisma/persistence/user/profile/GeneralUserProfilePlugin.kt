/*
 * Provides the profile named "general" by wrapping, in GeneralUserProfile, the general profile
 * that userProfileService returns for the user's entity.
 */
package jetbrains.charisma.persistence.user.profile

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.service.userProfileService
import org.springframework.stereotype.Service

@Service
class GeneralUserProfilePlugin : UserProfilePlugin {
    override val name: String = "general"

    override fun get(resource: User): UserProfile =
            GeneralUserProfile(userProfileService.getGeneralUserProfile(resource.entity))
}
