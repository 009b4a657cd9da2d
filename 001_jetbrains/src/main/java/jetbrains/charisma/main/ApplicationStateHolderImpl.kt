/*
 * Tracks the application's lifecycle state and lets it only move forward. The state starts at
 * SPRING_STARTING and is held in an AtomicReference. Each accepted change is logged and then
 * announced to every injected ApplicationStateListener.
 */
package jetbrains.charisma.main

import java.util.concurrent.atomic.AtomicReference

import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.ApplicationStateHolder
import jetbrains.youtrack.api.application.ApplicationStateListener

import mu.KLogging

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@LocalScoped
@Service("applicationStateHolder")
class ApplicationStateHolderImpl : KLogging(), ApplicationStateHolder {

    @Autowired
    private lateinit var listeneres: List<ApplicationStateListener>

    private val state: AtomicReference<ApplicationState> = AtomicReference(ApplicationState.SPRING_STARTING)

    override fun get(): ApplicationState {
        return state.get()
    }

    override fun set(applicationState: ApplicationState) {
        val oldState = state.get()
        // A change is accepted only when the current state reports itself earlier than the new
        // one. Otherwise it throws, leaving the state unchanged and notifying no listener.
        if (!oldState.isEarlierThan(applicationState)) {
            throw IllegalStateException("Seems we're running back in time: $oldState was not earlier than $applicationState")
        }

        logger.info("Application state changed from " + oldState + " to " + applicationState)

        // The state is stored before listeners run, so a listener calling get() sees the new
        // value. If a listener throws, the state has already changed and the later listeners are
        // skipped.
        state.set(applicationState)
        for (listener in listeneres) {
            listener.changed(applicationState)
        }
    }
}
