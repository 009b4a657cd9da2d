/*
 * Exposes the logFileService bean, looked up from ServiceLocator and cast on every read.
 */
package jetbrains.youtrack.api.misc

import jetbrains.springframework.configuration.runtime.ServiceLocator

val logFileService: LogFileService
  get() = ServiceLocator.getBean("logFileService") as LogFileService
