/*
 * A Spring component that lets the integration REST layer pick out build configuration mappings
 * among change processors and show them as TeamcityChangesProcessor resources.
 */
package jetbrains.charisma.teamcity.gaprest

import jetbrains.charisma.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.gaprest.ChangesProcessorAware
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import org.springframework.stereotype.Component

/**
 * Gives the REST view of build configuration mappings.
 */
@Component
class TeamcityChangesProcessorAware : ChangesProcessorAware {
    /**
     * Wraps the processor's stored entity without checking its type; match is the check that tells
     * a mapping apart.
     */
    override fun wrap(processor: XdVcsChangeProcessor): TeamcityChangesProcessor =
            XodusDatabase.wrap(TeamcityChangesProcessor::class.java, processor.entity)

    override fun match(processor: XdVcsChangeProcessor): Boolean = processor is XdTeamcityChangeProcessor
}
