/*
 * Spring service that gives the generic ResourceExtensionProvider base the project custom field
 * plugin extensions found in the application context.
 */
package jetbrains.charisma.persistence.customfields

import org.springframework.beans.factory.annotation.Autowired
import jetbrains.charisma.plugin.ResourceExtensionProvider
import org.springframework.stereotype.Service

@Service(value = "projectCustomFieldPluginExtensionProvider")
open class ProjectPluginExtensionProvider : ResourceExtensionProvider<ProjectCustomField, ProjectCustomFieldPlugin, ProjectCustomFieldPluginExtension>() {

    /**
     * With required = false, startup still succeeds when no extension beans exist, and the
     * collection stays empty.
     */
    @Autowired(required = false)
    override var extensions: Collection<ProjectCustomFieldPluginExtension> = emptyList()
}
