/*
 * Matches services by name and, when names clash, defaults to creating the service under a new
 * name built from the local name and the current time.
 */
package jetbrains.jetpass.hub2hub.conflicts.collectors

import jetbrains.jetpass.hub2hub.Property
import jetbrains.jetpass.hub2hub.conflicts.resolution.AbstractConflictResolution
import jetbrains.jetpass.hub2hub.conflicts.resolution.CreateConflictResolution
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class ServiceNameCollector(container: ExecutorsContainer) : ServiceBaseCollector(container) {
  override fun getDefaultResolution(local: XdService,
                                    remote: XdService): AbstractConflictResolution {
    // The pattern stops at minutes and adds the short zone name of the new DateTime, so two
    // clashes resolved within the same minute produce the same suffixed name.
    val fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm (z)")
    val importedServiceName = "${local.name} ${fmt.print(DateTime())}"
    return CreateConflictResolution(
        executors,
        listOf(Property(propertyName, importedServiceName))
    )
  }

  override val propertyName: String get() = "name"

  override fun findFirst(key: String): XdService? {
    return all().firstOrNull(XdService::name eq key)
  }

  override fun getValue(entity: XdService): String? = entity.name
}
