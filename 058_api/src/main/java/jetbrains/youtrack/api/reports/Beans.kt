/*
 * Exposes the dataExporterFactory bean, fetched from ServiceLocator and cast on each access.
 */
package jetbrains.youtrack.api.reports

import jetbrains.springframework.configuration.runtime.ServiceLocator

val dataExporterFactory: DataExporterFactory
  get() = ServiceLocator.getBean("dataExporterFactory") as DataExporterFactory
