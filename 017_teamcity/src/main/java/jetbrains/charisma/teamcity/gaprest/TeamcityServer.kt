/*
 * Shows a stored build server in the entity REST API, adding its login, password and two timeouts
 * to the common VCS server fields. Its mappings are TeamcityChangesProcessor in REST and
 * TeamcityBuildConfMappingImpl in persistence. updateFrom applies the common fields first, then
 * these four fields from the incoming resource.
 */
package jetbrains.charisma.teamcity.gaprest

import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingImpl
import jetbrains.charisma.teamcity.persistence.XdTeamcityServer
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.integration.gaprest.VcsServer
import kotlinx.dnq.toXd
import kotlin.reflect.KClass

/**
 * A build server in the entity REST API.
 */
open class TeamcityServer : VcsServer<TeamcityChangesProcessor>() {

    override val xdEntity: XdTeamcityServer
        get() = entity.toXd()

    final override fun changesProcessorClass(): KClass<TeamcityChangesProcessor> = TeamcityChangesProcessor::class

    override fun changesProcessorMpsClass(): KClass<TeamcityBuildConfMappingImpl> = TeamcityBuildConfMappingImpl::class

    /**
     * Login and password are read and written through VcsServer.securityFilter.
     */
    var login by string().filter(VcsServer.securityFilter)

    var password by string().filter(VcsServer.securityFilter)

    var socketTimeOut: Int by integer()

    var readTimeOut: Int by integer()

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        apply(that, TeamcityServer::login)
        apply(that, TeamcityServer::password)
        apply(that, TeamcityServer::socketTimeOut)
        apply(that, TeamcityServer::readTimeOut)
    }
}
