/*
 * Reacts to a single application state: changed(newState) calls the no-argument changed() only
 * when newState equals targetState, and ignores every other state.
 */
package jetbrains.charisma.main

import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.ApplicationStateListener

abstract class SingleElementApplicationStateListener(val targetState: ApplicationState) : ApplicationStateListener {
  override fun changed(newState: ApplicationState) {
    if (newState == targetState) {
      changed()
    }
  }

  abstract fun changed()
}
