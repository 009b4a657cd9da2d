package jetbrains.charisma.teamcity.gaprest

import jetbrains.gap.resource.Entity

/**
 * A build configuration of a build server.
 */
open class TeamcityBuildConfig(private val buildTypeId: String? = null, open val name: String? = null) : Entity() {
    override val id: String
        get() = buildTypeId ?: ""
}
