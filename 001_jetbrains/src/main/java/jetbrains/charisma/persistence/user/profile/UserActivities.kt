/*
 * Exposes a user's activities as the pluggable resource "activities". getAll only re-declares the
 * inherited map so that @JsonAnyGetter writes each entry as its own JSON property. The provider is
 * fetched by bean name whenever an instance is created.
 */
package jetbrains.charisma.persistence.user.profile

import com.fasterxml.jackson.annotation.JsonAnyGetter
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.plugin.PluggableResourceExtensionPoint
import jetbrains.springframework.configuration.runtime.ServiceLocator

class UserActivities(parent: User? = null) : PluggableResourceExtensionPoint<User, UserActivity>(parent, "activities") {
    @JsonAnyGetter
    override fun getAll(): Map<String, UserActivity> = super.getAll()
    override val extensionProvider: UserActivityExtensionProvider = ServiceLocator.getBean("userActivityExtensionProvider") as UserActivityExtensionProvider
}
