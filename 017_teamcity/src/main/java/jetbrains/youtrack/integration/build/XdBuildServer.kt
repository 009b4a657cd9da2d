/*
 * Persistent entity type of the abstract build server, bound to BuildServerImpl through its legacy
 * companion type.
 */
package jetbrains.youtrack.integration.build

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.integration.persistence.XdVcsServer

/**
 * A build server.
 */
abstract class XdBuildServer(entity: Entity) : XdVcsServer(entity) {
    companion object : XdLegacyEntityType<BuildServerImpl, XdBuildServer>()
}
