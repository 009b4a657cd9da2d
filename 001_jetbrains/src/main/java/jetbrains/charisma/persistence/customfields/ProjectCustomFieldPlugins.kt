/*
 * Holds the plugin values of one project custom field under the name "plugins", using the
 * extension provider looked up by bean name from the service locator.
 */
package jetbrains.charisma.persistence.customfields

import com.fasterxml.jackson.annotation.JsonAnyGetter
import jetbrains.charisma.plugin.PluggableResourceExtensionPoint
import jetbrains.springframework.configuration.runtime.ServiceLocator

open class ProjectCustomFieldPlugins @JvmOverloads constructor(parent: ProjectCustomField? = null) : PluggableResourceExtensionPoint<ProjectCustomField, ProjectCustomFieldPlugin>(parent, "plugins") {

    override val extensionProvider: ProjectPluginExtensionProvider =
        ServiceLocator.getBean("projectCustomFieldPluginExtensionProvider") as ProjectPluginExtensionProvider

    /**
     * Jackson writes each entry as a top-level property.
     */
    @JsonAnyGetter
    override fun getAll(): Map<String, ProjectCustomFieldPlugin> {
        return super.getAll()
    }
}
