package jetbrains.charisma.teamcity.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.teamcity.persistence.TeamcityServerImpl
import jetbrains.gap.resource.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

/**
 * A project of a build server: listed live from the server (with its build configurations), or
 * the one a mapping is set to (with the link to it on the server).
 */
open class TeamcityProject(private val projectId: String? = null,
                           open val name: String? = null,
                           @field:JsonIgnore val database: TeamcityRestDatabase? = null,
                           @field:JsonIgnore val processor: TeamcityChangesProcessor? = null) : Entity() {
    override val id: String
        get() = projectId ?: ""

    /**
     * Read from the server when the project was listed from it.
     */
    open val buildTypes: List<TeamcityBuildConfig>
        get() = database?.buildTypes(id) ?: emptyList()

    /**
     * The project's page on the mapping's server.
     */
    open val href: String?
        get() {
            val server = processor?.entity?.getLink("server") ?: return null
            return DnqUtils.getPersistentClassInstance<TeamcityServerImpl>(server, "TeamcityServer").getProjectHref(id, server)
        }
}
