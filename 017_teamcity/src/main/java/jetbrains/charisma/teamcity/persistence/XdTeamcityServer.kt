package jetbrains.charisma.teamcity.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.integration.build.XdBuildServer
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdStringProp

/**
 * A build server; without a login it is read as guest.
 */
class XdTeamcityServer(entity: Entity) : XdBuildServer(entity) {
    companion object : XdLegacyEntityType<TeamcityServerImpl, XdTeamcityServer>()

    var login by xdStringProp()
    var password by xdStringProp()
    /**
     * Seconds; 0 means the longest timeout.
     */
    var socketTimeOut by xdIntProp()
    var readTimeOut by xdIntProp()

    override fun constructor() {
        // New servers start enabled.
        this.isEnabled = true
    }
}
