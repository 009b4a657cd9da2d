package jetbrains.charisma.teamcity.gaprest

import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.impl.ReadOnlyEntity

/**
 * The projects of a build server, read from it on each request.
 */
class TeamcityProjectSequenceResource(val database: TeamcityRestDatabase) : SequenceGetter<TeamcityProject> {
    override fun getAll(): Sequence<TeamcityProject> = database.projects().asSequence()

    override fun getElementResource(element: TeamcityProject): Any = ReadOnlyEntity(element)
}
