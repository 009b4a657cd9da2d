/*
 * Matches services by their key: findFirst returns the first service in all() whose key equals the
 * given string, or null when none does, and getValue reads that same field back.
 */
package jetbrains.jetpass.hub2hub.conflicts.collectors

import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull

class ServiceKeysCollector(container: ExecutorsContainer) : ServiceBaseCollector(container) {
  override val propertyName: String get() = "key"

  override fun findFirst(key: String): XdService? {
    return all().firstOrNull(XdService::key eq key)
  }

  override fun getValue(entity: XdService): String? = entity.key
}
