/*
 * Registered as a Spring service, it attaches a relevantTags sub-resource to projects and builds a
 * RelevantTagsResource from the project's persistent entity.
 */
package jetbrains.charisma.persistent.issueFolders

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.plugin.PluginResource
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service
class ProjectRelevantTagsPlugin : PluginResource<Project> {
    override val path: String = "relevantTags"

    override fun invoke(item: Project): RelevantTagsResource = RelevantTagsResource(item.entity.toXd<XdProject>())
}
