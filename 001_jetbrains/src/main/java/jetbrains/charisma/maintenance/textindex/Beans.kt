/*
 * Fetches the textIndexSettings bean from the service locator anew on each read, cast to
 * TransientEntity.
 */
package jetbrains.charisma.maintenance.textindex

import jetbrains.exodus.database.TransientEntity
import jetbrains.springframework.configuration.runtime.ServiceLocator

val textIndexSettings: TransientEntity
  get() = ServiceLocator.getBean("textIndexSettings") as TransientEntity
