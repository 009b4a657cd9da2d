/*
 * Spring injects into extensions every ResourceExtension bean for User and UserActivity; with none
 * present, required = false keeps the empty list instead of failing context startup.
 */
package jetbrains.charisma.persistence.user.profile

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.plugin.ResourceExtension
import jetbrains.charisma.plugin.ResourceExtensionProvider
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("userActivityExtensionProvider")
class UserActivityExtensionProvider : ResourceExtensionProvider<User, UserActivity, ResourceExtension<User, UserActivity>>() {
    /**
     * Every bean that adds an activity kind to users; none is required.
     */
    @Autowired(required = false)
    override var extensions: Collection<ResourceExtension<User, UserActivity>> = emptyList()
}
