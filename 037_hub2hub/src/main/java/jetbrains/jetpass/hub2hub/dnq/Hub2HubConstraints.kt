/*
 * Copies the resolution set on a project's conflict to that conflict's project-team child
 * conflicts. A listener on XdConflictResolution is added to the injected events multiplexer after
 * construction and removed before destruction. Each added resolution, or updated one not yet
 * removed, has its resolution type and default flag copied to every project-team child, creating
 * child resolutions where they are missing.
 */
package jetbrains.jetpass.hub2hub.dnq

import javax.annotation.PostConstruct
import javax.annotation.PreDestroy
import javax.inject.Inject
import javax.inject.Named

import jetbrains.exodus.entitystore.EventsMultiplexer
import jetbrains.jetpass.hub2hub.ResolutionType
import jetbrains.jetpass.userManagement.persistence.dnq.XdGlobalProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam

import kotlinx.dnq.XdModel
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.listener.removeListener
import kotlinx.dnq.query.asSequence

@Named("hub2HubConstraints")
class Hub2HubConstraints @Inject constructor(private val eventsMultiplexer: EventsMultiplexer) {
    /**
     * A single listener instance is kept so the same object that was added can be removed in
     * stopListen.
     */
    private val resolutionListener = ResolutionListener()

    @PostConstruct
    fun startListen() {
        eventsMultiplexer.addListener(XdConflictResolution, resolutionListener)
    }

    @PreDestroy
    fun stopListen() {
        eventsMultiplexer.removeListener(XdConflictResolution, resolutionListener)
    }

    inner class ResolutionListener : XdEntityListener<XdConflictResolution> {
        override fun addedSyncBeforeConstraints(added: XdConflictResolution) {
            updateChildResolutions(added)
        }

        override fun updatedSyncBeforeConstraints(old: XdConflictResolution, current: XdConflictResolution) {
            // A removed resolution is not pushed down to the children.
            if (!current.isRemoved) {
                updateChildResolutions(current)
            }
        }

        private fun updateChildResolutions(parentResolution: XdConflictResolution) {
            val conflict = parentResolution.conflict
            // Child resolutions written here fire this listener again, but their project-team
            // conflicts match neither branch, so nothing cascades further.
            when (getXdType(conflict)) {
                XdGlobalProject -> Unit    //do nothing

                XdProject -> {
                    updateChildResolutions(conflict, parentResolution.resolutionType, parentResolution.isDefault)
                }
            }
        }

        // Only project team children take over the resolution of their project
        private fun updateChildResolutions(conflict: XdEntityConflict, resolutionType: ResolutionType, isDefault: Boolean) {

            (conflict
                    .children
                    .asSequence()
                    .filter {
                        val type = getXdType(it)
                        // Unregistered types give null and are skipped.
                        type != null && type.entityType == XdProjectTeam.entityType
                    })
                    .forEach { entityConflict -> updateResolution(entityConflict, resolutionType, isDefault) }

        }

        private fun updateResolution(entity: XdEntityConflict, resolutionType: ResolutionType, isDefault: Boolean) {
            // A child without a resolution gets a new one linked back to it, and the checks below
            // are then no-ops.
            val resolution = entity.resolution
                    ?: XdConflictResolution.create(resolutionType, isDefault).apply {
                        this.conflict = entity
                    }

            // Only differing values are written, so a child already in step is left unmodified.
            if (resolution.resolutionType != resolutionType) {
                resolution.resolutionType = resolutionType
            }
            if (resolution.isDefault != isDefault) {
                resolution.isDefault = isDefault
            }
        }
    }

    /**
     * Returns the model type registered under the conflict's entity-type name, or null.
     */
    private fun getXdType(conflict: XdEntityConflict) = XdModel.get(conflict.entityType)?.entityType
}
