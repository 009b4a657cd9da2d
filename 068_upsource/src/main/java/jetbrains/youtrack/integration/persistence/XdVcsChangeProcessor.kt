package jetbrains.youtrack.integration.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1

/**
 * Brings the changes of one project of an integrated server into one project of the tracker.
 * It goes away with its project or server.
 */
abstract class XdVcsChangeProcessor(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<ChangesProcessorImpl, XdVcsChangeProcessor>()

    var isEnabled by xdBooleanProp(dbName = "enabled")

    /**
     * Set while the processor's first run is to come: that run stores the history of changes
     * without applying their commands.
     */
    var taxidermy by xdBooleanProp()

    var project: XdProject by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)

    var server: XdVcsServer? by xdLink0_1(XdVcsServer, onTargetDelete = OnDeletePolicy.CASCADE)

    /**
     * Called once when a new entity is created, to set the values of a new processor.
     */
    abstract fun constructor()
}
