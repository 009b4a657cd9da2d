/*
 * Fetches a named bean from ServiceLocator, cast to the reified type Target.
 */
package jetbrains.youtrack.core

import jetbrains.springframework.configuration.runtime.ServiceLocator

private inline fun <reified Target> getBean(name: String): Target = ServiceLocator.getBean(name) as Target
