/*
 * Spring service that specializes the generic resource extension provider for projects and their
 * plugins, holding project plugin extensions.
 */
package jetbrains.charisma.persistent

import jetbrains.charisma.plugin.ResourceExtensionProvider
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("projectPluginExtensionProvider")
open class ProjectPluginExtensionProvider()
    : ResourceExtensionProvider<Project, ProjectPlugin, ProjectPluginExtension>() {

    /**
     * With no matching beans, Spring skips this injection and the list stays empty.
     */
    @Autowired(required = false)
    override var extensions: Collection<ProjectPluginExtension> = emptyList()
}
