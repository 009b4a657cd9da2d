/*
 * Exposes a project's plugins as an extension point named "plugins" and fetches its extension
 * provider from the service locator by bean name.
 */
package jetbrains.charisma.persistent

import com.fasterxml.jackson.annotation.JsonAnyGetter
import jetbrains.charisma.plugin.PluggableResourceExtensionPoint
import jetbrains.springframework.configuration.runtime.ServiceLocator

public open class ProjectPlugins(parent: Project? = null) :
    PluggableResourceExtensionPoint<Project, ProjectPlugin>(parent, "plugins") {
    override val extensionProvider = ServiceLocator.getBean("projectPluginExtensionProvider") as ProjectPluginExtensionProvider

    /**
     * The annotation makes Jackson write each map entry as a top-level JSON property keyed by
     * plugin name, not as a nested map.
     */
    @JsonAnyGetter
    override fun getAll(): Map<String, ProjectPlugin> {
        return super.getAll()
    }
}
