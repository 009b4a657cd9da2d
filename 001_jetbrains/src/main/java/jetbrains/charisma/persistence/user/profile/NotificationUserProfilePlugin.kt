/*
 * Provides the profile named "notifications" by wrapping, in NotificationsUserProfile, the
 * notifications profile that userProfileService returns for the user's entity.
 */
package jetbrains.charisma.persistence.user.profile

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.service.userProfileService
import org.springframework.stereotype.Service

@Service
class NotificationUserProfilePlugin : UserProfilePlugin {
    override val name: String = "notifications"

    override fun get(resource: User): UserProfile =
            NotificationsUserProfile(userProfileService.getNotificationsProfile(resource.entity))
}
