package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.persistence.customfields.getUserActionJobContainer
import jetbrains.charisma.persistent.getLoggedInUserOrNull
import jetbrains.charisma.service.getUserService
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.persistent.listeners.GlobalXdListener
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class RemoveFieldHandlers : GlobalXdListener<XdField>() {
    @Autowired
    lateinit var handlers: List<RemoveFieldHandler>

    override fun updatedSyncBeforeConstraints(old: XdField, current: XdField) {
        // Captured here because the current state no longer has a bundle for the handlers to use.
        val oldBundle = old.bundle
        if (current.bundle == null && oldBundle != null) {
            // Handlers run later in their own job and transaction, on behalf of the logged-in
            // user, or of root when nobody is logged in.
            getUserActionJobContainer().getOrCreateSilentTransactionalJobOnBehalfOf(
                    getLoggedInUserOrNull() ?: getUserService().root,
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
            // Flushing after each handler lets later handlers see earlier handlers' changes.
            flush()
        }
    }
}
