/*
 * Registers a project-level plugin resource under the path "teamcityChangesProcessors" that reuses
 * the inherited changes-processor endpoints. It narrows their source to TeamCity processors by
 * overriding changesProcessors.
 */
package jetbrains.charisma.teamcity.gaprest

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.plugin.PluginResource
import jetbrains.charisma.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.integration.gaprest.ProjectChangesProcessorsResource
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import kotlinx.dnq.query.XdQuery
import org.springframework.stereotype.Component

@Component
@LocalScoped
open class ProjectTeamcityChangesProcessorsResource : ProjectChangesProcessorsResource(), PluginResource<Project> {
    override val path: String = "teamcityChangesProcessors"

    /**
     * Being a getter, this builds a new query on each access instead of caching one.
     */
    override val changesProcessors: XdQuery<XdVcsChangeProcessor>
        get() = XdTeamcityChangeProcessor.all()
}
