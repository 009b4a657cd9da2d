package jetbrains.charisma.teamcity.gaprest

import jetbrains.charisma.teamcity.rest.TeamcityRest

/**
 * Projects and build configurations read live from a build server.
 */
class TeamcityRestDatabase(val rest: TeamcityRest) {
    fun projects(): List<TeamcityProject> = rest.projects.map { TeamcityProject(it.id, it.name, this, null) }

    fun buildTypes(projectId: String): List<TeamcityBuildConfig> = rest.getBuildTypes(projectId).map { TeamcityBuildConfig(it.id, it.name) }
}
