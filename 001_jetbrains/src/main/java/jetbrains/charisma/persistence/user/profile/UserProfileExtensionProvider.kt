/*
 * Gathers the UserProfilePlugin beans into extensions through injection; the list is empty until
 * injected. UserProfiles looks this provider up by its bean name.
 */
package jetbrains.charisma.persistence.user.profile

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.plugin.ResourceExtensionProvider
import org.springframework.stereotype.Service
import javax.inject.Inject

@Service("userProfileExtensionProvider")
class UserProfileExtensionProvider : ResourceExtensionProvider<User, UserProfile, UserProfilePlugin>() {
    @Inject
    override var extensions: Collection<UserProfilePlugin> = emptyList()
}
