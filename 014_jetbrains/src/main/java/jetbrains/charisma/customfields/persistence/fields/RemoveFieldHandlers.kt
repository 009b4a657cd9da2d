/*
 * Reacts when an update leaves a field without the bundle it had before. It queues a silent
 * transactional job, run on behalf of the logged-in user or else root, that passes the field and
 * its former bundle to each injected RemoveFieldHandler. The old bundle is captured before the job
 * is queued, because current.bundle is already null by then.
 */
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.persistence.customfields.userActionJobContainer
import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.charisma.service.userService
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.exodus.database.transactional
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.persistent.listeners.GlobalXdListener
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class RemoveFieldHandlers : GlobalXdListener<XdField>() {
    @Autowired
    lateinit var handlers: List<RemoveFieldHandler>

    override fun updatedSyncBeforeConstraints(old: XdField, current: XdField) {
        val oldBundle = old.bundle
        if (current.bundle == null && oldBundle != null) {
            userActionJobContainer.getOrCreateSilentTransactionalJobOnBehalfOf(
                    loggedInUserOrNull ?: userService.root,
                    Runnable {
                        DnqUtils.getTransientStore().transactional {
                            handleRemove(current, oldBundle)
                        }
                    }, "Process ${current.name} remove", current.entity
            )
        }
    }

    private fun handleRemove(field: XdField, bundle: XdFieldBundle<*>) {
        handlers.forEach {
            it.handleFieldRemove(field, bundle)
            // Flushing after each handler stores its changes before the next handler runs.
            flush()
        }
    }
}
