package jetbrains.charisma.teamcity.gaprest

import jetbrains.charisma.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.integration.gaprest.ChangesProcessor
import kotlinx.dnq.toXd

/**
 * A build configuration mapping in the entity REST API: the build configuration it reads (with
 * the last build processed) and the actions for builds of the default and of the other branches.
 */
open class TeamcityChangesProcessor : ChangesProcessor() {

    override val xdEntity: XdTeamcityChangeProcessor
        get() = entity.toXd()

    override val server by directed(TeamcityServer::class)

    val teamcity: Teamcity
        get() = Teamcity(this)

    var buildTaxidermy: Boolean by boolean()

    val defaultBranchActions by directed(ActionGroup::class)

    val featureBranchActions by directed(ActionGroup::class)

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        apply(that, TeamcityChangesProcessor::buildTaxidermy)
        if (that is TeamcityChangesProcessor && that.provides(TeamcityChangesProcessor::teamcity)) {
            teamcity.updateFrom(that.teamcity)
        }
        updateProgress(that)
    }
}
