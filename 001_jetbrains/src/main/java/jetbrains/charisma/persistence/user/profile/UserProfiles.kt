package jetbrains.charisma.persistence.user.profile

import com.fasterxml.jackson.annotation.JsonAnyGetter
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.plugin.PluggableResourceExtensionPoint
import jetbrains.springframework.configuration.runtime.ServiceLocator

class UserProfiles(parent: User? = null) : PluggableResourceExtensionPoint<User, UserProfile>(parent, "profiles") {
    /**
     * Each profile is serialized as a top-level JSON property. The provider is looked up by bean
     * name when an instance is created.
     */
    @JsonAnyGetter
    override fun getAll(): Map<String, UserProfile> = super.getAll()
    override val extensionProvider: UserProfileExtensionProvider = ServiceLocator.getBean("userProfileExtensionProvider") as UserProfileExtensionProvider
}
