/*
 * Exposes the update checker bean, looked up by name from the service locator on every read.
 */
package jetbrains.charisma.maintenance.checkUpdate

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.misc.UpdateChecker

val updateChecker: UpdateChecker get() = ServiceLocator.getBean("updateChecker") as UpdateChecker
