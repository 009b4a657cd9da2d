/*
 * Computes the user group count reported with import counters, as a two-argument function object.
 */
package jetbrains.jetpass.hub2hub.rest

import jetbrains.jetpass.hub2hub.rest.ImportSerializers.ImportCounters
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

import kotlinx.dnq.query.size

object CountUserGroups : Function2<ImportCounters, FieldQuery, Int> {
  override fun invoke(counters: ImportCounters, query: FieldQuery): Int {
    // Counts every stored user group; neither argument narrows it.
    return XdUserGroup.all().size();
  }
}
