/*
 * Matches trust store certificates by name, searching every XdCertificate, and keeps the inherited
 * default resolution because none is overridden here.
 */
package jetbrains.jetpass.hub2hub.conflicts.collectors

import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull

class TrustStoreEntryNamesCollector(container: ExecutorsContainer) : Collector<String, XdCertificate>(container) {
  override fun all(): XdQuery<XdCertificate> {
    return XdCertificate.all()
  }

  override val propertyName: String get() = "name"

  /**
   * Null when no certificate carries that name.
   */
  override fun findFirst(key: String): XdCertificate? {
    return all().firstOrNull(XdCertificate::name eq key)
  }

  override fun getValue(entity: XdCertificate): String? = entity.name
}
