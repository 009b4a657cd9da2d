package jetbrains.youtrack.integration.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermissionInProject
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.MpsDatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.integration.misc.ProgressStateHolder
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl

/**
 * A changes processor in the entity REST API: the tracker project and the integrated server it
 * joins, whether it is on, and what it is doing now.
 */
abstract class ChangesProcessor : MpsDatabaseEntity(), Secured {

    companion object {
        /**
         * Settings of a processor are shown to those who may change it.
         */
        val securityFilter: (ChangesProcessor, Any?) -> Boolean = { processor, _ -> processor.canUpdate() }
    }

    override val mpsClass: ChangesProcessorImpl
        get() = DnqUtils.getPersistentClassInstance(entity, "ChangesProcessor")

    @get:JsonIgnore
    abstract val xdEntity: XdVcsChangeProcessor

    var enabled: Boolean by boolean()

    val project by directed(Project::class)

    open val server by directed(VcsServer::class)

    /**
     * What the processor is doing now, while it runs.
     */
    val progressMessage: String?
        get() = (ServiceLocator.getBean("progressStateHolder") as ProgressStateHolder).getProgressMessage(entity)

    /**
     * The last problem of the processor that needs attention.
     */
    val stateMessage: String?
        get() = (ServiceLocator.getBean("progressStateHolder") as ProgressStateHolder).getStateMessage(entity)

    /**
     * Copies the processor's on/off switch.
     */
    fun updateProgress(that: jetbrains.gap.resource.Entity) {
        apply(that, ChangesProcessor::enabled)
    }

    /**
     * Seen by those who may see its changes.
     */
    override fun canAccess(): Boolean = mpsClass.isAccessible(loggedInUser, entity)

    /**
     * Changed by those who may update its project.
     */
    override fun canUpdate(): Boolean = loggedInUser.hasPermissionInProject(Permission.UPDATE_PROJECT, xdEntity.project.entity)
}
