/*
 * Matches services by uuid: findFirst returns the first service in all() whose uuid equals the
 * key, or null when none does, and getValue reads the uuid back.
 */
package jetbrains.jetpass.hub2hub.conflicts.collectors

import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull

class ServiceUUIDsCollector(container: ExecutorsContainer) : ServiceBaseCollector(container) {
  override val propertyName: String get() = "uuid"

  override fun findFirst(key: String): XdService? {
    return all().firstOrNull(XdService::uuid eq key)
  }

  override fun getValue(entity: XdService): String? = entity.uuid
}
