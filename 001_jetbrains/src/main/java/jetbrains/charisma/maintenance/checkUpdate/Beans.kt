package jetbrains.charisma.maintenance.checkUpdate

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.misc.UpdateChecker

/**
 * Resolved by bean name on every call; a bean of another type throws ClassCastException.
 */
fun getUpdateChecker(): UpdateChecker = ServiceLocator.getBean("updateChecker") as UpdateChecker
