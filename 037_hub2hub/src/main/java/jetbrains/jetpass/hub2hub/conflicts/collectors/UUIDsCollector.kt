/*
 * Matches any UUID-bearing entity by uuid, including uuids kept in history records, which
 * findFirst replaces with the entity they belong to. A uuid clash resolves by default to a skip,
 * passing the remote entity id before the local one.
 */
package jetbrains.jetpass.hub2hub.conflicts.collectors

import jetbrains.jetpass.hub2hub.conflicts.resolution.AbstractConflictResolution
import jetbrains.jetpass.hub2hub.conflicts.resolution.SkipConflictResolution
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull

class UUIDsCollector(container: ExecutorsContainer) : Collector<String, XdUUIDObject>(container) {
  override fun all(): XdQuery<XdUUIDObject> {
    return XdUUIDObject.all()
  }

  override val propertyName: String get() = "uuid"

  override fun findFirst(key: String): XdUUIDObject? {
    // Null when nothing holds this uuid; a plain match is returned as is, while a history match
    // goes through the branch below.
    val result = all().firstOrNull(XdUUIDObject::uuid eq key)

    // A match in the UUID history stands for the entity that now owns it
    if (result is XdHistoryUUID) {
      logger.warn { "Found similar UUID in history: ${(result).uuid} double import possibly. Skipped." }
      return result.parent
    }
    return result
  }

  override fun getValue(entity: XdUUIDObject): String? {
    return entity.uuid
  }

  override fun getDefaultResolution(local: XdUUIDObject,
                                    remote: XdUUIDObject): AbstractConflictResolution {
    return SkipConflictResolution(executors, remote.entityId, local.entityId)
  }
}
